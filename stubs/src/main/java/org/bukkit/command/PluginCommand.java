// Stand-in for Paper's org.bukkit.command.PluginCommand.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private @Nullable TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
        this.executor = owner;
    }

    public Plugin getPlugin() { return owner; }

    public CommandExecutor getExecutor() { return executor; }

    public void setExecutor(@Nullable CommandExecutor executor) { this.executor = executor == null ? owner : executor; }

    public @Nullable TabCompleter getTabCompleter() { return completer; }

    public void setTabCompleter(@Nullable TabCompleter completer) { this.completer = completer; }
}
