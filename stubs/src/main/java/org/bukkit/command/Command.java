// Stand-in for Paper's org.bukkit.command.Command.
package org.bukkit.command;

public class Command {
    private final String name;
    /**
     * The default is this literal text, whereas Bukkit's default usage is "/" plus the command
     * name.
     */
    private String usage = "/<command>";

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }

    public String getUsage() { return usage; }

    public Command setUsage(String usage) {
        this.usage = usage;
        return this;
    }
}
