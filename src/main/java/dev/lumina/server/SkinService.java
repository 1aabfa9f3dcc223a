/*
 * Lets a player copy another account's skin by nick and puts the saved choice back on each join.
 * choose looks up the named profile off the main thread. It then returns to the main thread to
 * apply the textures property, store its value and signature under the player's UUID in skins.yml,
 * and reply. onJoin reads the same two keys back, so the file carries the choice across restarts.
 */
package dev.lumina.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Skórki: /skorka i skin_set, wybór zapamiętany w skins.yml. */
final class SkinService implements Listener, CommandExecutor {

    private final LuminaServerPlugin plugin;
    private final File file;
    private final YamlConfiguration skins;

    SkinService(LuminaServerPlugin plugin) {
        this.plugin = plugin;
        file = new File(plugin.getDataFolder(), "skins.yml");
        // Loaded once at construction; later choices change this in-memory copy, and save writes
        // the whole copy back to the file.
        skins = YamlConfiguration.loadConfiguration(file);
    }

    void choose(Player player, String nick, Consumer<String> reply) {
        // Completing a profile may need a remote lookup, so it runs asynchronously; changes to the
        // player and the file write happen in the nested main-thread task.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            PlayerProfile source = Bukkit.createProfile(nick);
            // Both a failed complete() and a profile with no textures property end as null and
            // give the not-found reply.
            ProfileProperty textures = !source.complete() ? null : source.getProperties().stream()
                    .filter(p -> p.getName().equals("textures")).findFirst().orElse(null);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (textures == null) {
                    reply.accept("§cNie znaleziono gracza " + nick);
                    return;
                }
                wear(player, textures);
                String key = player.getUniqueId().toString();
                // Keys nest under the UUID as "<uuid>.value" and "<uuid>.signature", the same pair
                // that onJoin reads.
                skins.set(key + ".value", textures.getValue());
                skins.set(key + ".signature", textures.getSignature());
                try {
                    // A failed save is only logged: the skin is worn now but will not come back
                    // after a restart.
                    skins.save(file);
                } catch (IOException e) {
                    plugin.getLogger().warning("Nie udało się zapisać skins.yml: " + e.getMessage());
                }
                // Replies with the completed profile's name rather than the nick as typed.
                reply.accept("§aUstawiono skórkę gracza " + source.getName());
            });
        });
    }

    private static void wear(Player player, ProfileProperty textures) {
        PlayerProfile profile = player.getPlayerProfile();
        // The player's own profile receives the textures property and is set back on the player,
        // which makes the change take effect.
        profile.setProperty(textures);
        player.setPlayerProfile(profile);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        String key = event.getPlayer().getUniqueId().toString();
        String value = skins.getString(key + ".value");
        // Players with no saved choice keep their own skin; a missing signature is passed on as
        // null.
        if (value != null)
            wear(event.getPlayer(), new ProfileProperty("textures", value, skins.getString(key + ".signature")));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) sender.sendMessage("§cTylko dla graczy.");
        else if (!plugin.has(player, "lumina.skin")) sender.sendMessage("§cBrak uprawnienia lumina.skin");
        else if (args.length != 1) sender.sendMessage("§cUżycie: /" + label + " <nick>");
        else choose(player, args[0], player::sendMessage);
        // Returns true in every branch because each branch already sends its own message, so
        // Bukkit does not add a usage line.
        return true;
    }
}
