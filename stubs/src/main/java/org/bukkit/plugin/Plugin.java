// Stand-in for Paper's org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.TabExecutor;

public interface Plugin extends TabExecutor {
    String getName();

    boolean isEnabled();

    Logger getLogger();

    File getDataFolder();

    Server getServer();

    void onEnable();

    void onDisable();
}
