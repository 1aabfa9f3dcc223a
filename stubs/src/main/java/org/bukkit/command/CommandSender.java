// Stand-in for Paper's org.bukkit.command.CommandSender.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(Component message);

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String permission);

    boolean isOp();
}
