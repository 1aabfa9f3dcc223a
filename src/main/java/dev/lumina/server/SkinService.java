package dev.lumina.server;

// SHELL: to be written (issue 8)
import java.util.function.Consumer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

final class SkinService implements Listener, CommandExecutor {
    SkinService(LuminaServerPlugin plugin) {}
    void choose(Player player, String nick, Consumer<String> reply) {}
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return true; }
}
