/*
 * Builds a "regions" JSON message listing every WorldGuard region in the player's current world,
 * with its id, priority and two corners. The world's region manager comes from the WorldGuard
 * region container. When there is no manager, the message carries an empty list.
 */
package dev.lumina.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;

import org.bukkit.entity.Player;

/** Regiony WorldGuarda w świecie gracza dla panelu. */
final class WorldGuardHook {

    static JsonObject regions(Player player) {
        var regions = new JsonArray();
        var manager = WorldGuard.getInstance().getPlatform().getRegionContainer()
                .get(BukkitAdapter.adapt(player.getWorld()));
        if (manager != null) for (var region : manager.getRegions().values()) {
            var o = new JsonObject();
            o.addProperty("id", region.getId());
            o.addProperty("priority", region.getPriority());
            o.add("min", point(region.getMinimumPoint()));
            o.add("max", point(region.getMaximumPoint()));
            regions.add(o);
        }
        var msg = new JsonObject();
        msg.addProperty("t", "regions");
        msg.addProperty("world", player.getWorld().getName());
        msg.add("regions", regions);
        return msg;
    }

    /**
     * Each corner becomes a three-number array; a region from -5 0 -5 to 5 64 5 gives min
     * [-5,0,-5] and max [5,64,5].
     */
    private static JsonArray point(BlockVector3 v) {
        var a = new JsonArray();
        a.add(v.x());
        a.add(v.y());
        a.add(v.z());
        return a;
    }
}
