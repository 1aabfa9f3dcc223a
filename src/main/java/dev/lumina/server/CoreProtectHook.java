/*
 * Links admin requests to CoreProtect. lookup reports a block's change history and rollback undoes
 * one named player's changes. Both query CoreProtect in an asynchronous task, then go back to the
 * main thread through the scheduler to reply, log or send. create yields null unless the
 * CoreProtect plugin is present and its API reports itself enabled, so callers must handle a
 * missing hook.
 */
package dev.lumina.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.coreprotect.CoreProtect;
import net.coreprotect.CoreProtectAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/** CoreProtect z panelu: historia bloku i cofanie zmian gracza. */
final class CoreProtectHook {

    private final LuminaServerPlugin plugin;
    private final CoreProtectAPI api;

    private CoreProtectHook(LuminaServerPlugin plugin, CoreProtectAPI api) {
        this.plugin = plugin;
        this.api = api;
    }

    static @Nullable CoreProtectHook create(LuminaServerPlugin plugin) {
        // The pattern-matching instanceof is false when no plugin by that name is loaded, so a
        // missing plugin gives null without a separate check.
        return plugin.getServer().getPluginManager().getPlugin("CoreProtect") instanceof CoreProtect cp
                && cp.getAPI().isEnabled() ? new CoreProtectHook(plugin, cp.getAPI()) : null;
    }

    static @Nullable String name(UUID id) {
        // Nullable because the offline player's name may be unknown.
        return Bukkit.getOfflinePlayer(id).getName();
    }

    void lookup(Player admin, String world, int x, int y, int z) {
        var w = Bukkit.getWorld(world);
        // An unknown world name gets a failure reply before any asynchronous work starts.
        if (w == null) {
            plugin.reply(admin, false, "Nie ma świata " + world);
            return;
        }
        // The block is resolved on the calling thread; only the CoreProtect query runs off it.
        var block = w.getBlockAt(x, y, z);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            var entries = new JsonArray();
            // The largest int is used as the lookup time, so no age limit cuts the history short.
            var rows = api.blockLookup(block, Integer.MAX_VALUE);
            // CoreProtect lists the newest change first.
            if (rows != null) for (var row : rows) {
                var r = api.parseResult(row);
                var entry = new JsonObject();
                entry.addProperty("player", r.getPlayer());
                entry.addProperty("action", r.getActionString());
                entry.addProperty("block", r.getType().name().toLowerCase(Locale.ROOT));
                entry.addProperty("time", r.getTimestamp());
                entries.add(entry);
            }
            var msg = new JsonObject();
            msg.addProperty("t", "co_block");
            msg.addProperty("world", world);
            msg.addProperty("x", x);
            msg.addProperty("y", y);
            msg.addProperty("z", z);
            msg.add("entries", entries);
            // The finished message is handed back to the main thread before plugin.send is called.
            Bukkit.getScheduler().runTask(plugin, () -> plugin.send(admin, msg));
        });
    }

    void rollback(Player admin, String name, int seconds, int radius) {
        // The location is captured before the task, so the rollback centres on where the admin
        // stood when asking.
        var at = admin.getLocation();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The player name is the only user filter. A radius of 0 passes no location and covers
            // the whole server, while a radius of 10 centres on the captured spot.
            var rows = api.performRollback(seconds, List.of(name), null, null, null, null, radius,
                    radius > 0 ? at : null);
            // A null result counts as zero rolled-back rows.
            int count = rows == null ? 0 : rows.size();
            Bukkit.getScheduler().runTask(plugin, () -> {
                // A radius of 0 is logged as the whole server rather than as a number.
                plugin.getLogger().info("[CoreProtect] " + admin.getName() + " cofnął zmiany gracza " + name + ": "
                        + count + " (" + seconds + " s, promień " + (radius == 0 ? "cały serwer" : radius) + ")");
                plugin.reply(admin, true, "Cofnięto zmiany gracza " + name + ": " + count);
            });
        });
    }
}
