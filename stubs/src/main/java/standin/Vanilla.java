// Stand-in for the game's own commands that the plugin dispatches: give.
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class Vanilla extends JavaPlugin {
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 2) return false;
        // Only an exact player name is taken, while vanilla give also accepts target selectors
        // such as @a.
        Player target = getServer().getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(Component.text("No player was found"));
            return true;
        }
        String item = args[1].replaceFirst("^minecraft:", "").split("[\\[{]")[0];
        int count = args[args.length - 1].matches("\\d+") && args.length > 2 ? Integer.parseInt(args[args.length - 1]) : 1;
        target.getInventory().add(item, count);
        sender.sendMessage(Component.text("Gave " + count + " [" + item + "] to " + target.getName()));
        return true;
    }
}
