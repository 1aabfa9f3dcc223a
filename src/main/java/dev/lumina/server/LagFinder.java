/*
 * Finds chunks crowded with entities. scan counts all entities and litter (items, experience orbs
 * and arrows) in every loaded chunk of every world and returns the 20 busiest chunks as a "lag"
 * message. teleport puts a player on top of a chunk's centre column, and clearItems removes the
 * litter from one chunk. Both scan and clearItems use the same litter test, so the item count scan
 * reports matches what clearItems would remove.
 */
package dev.lumina.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;

/** Szukanie lagów: chunki z największą liczbą bytów, teleport do nich i sprzątanie itemów. */
final class LagFinder {
    /**
     * Uses refresh false. The refresh flag is only echoed back in the message.
     */
    JsonObject scan(Player player) { return scan(player, false); }

    JsonObject scan(Player player, boolean refresh) {
        List<JsonObject> found = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                Entity[] entities = chunk.getEntities();
                var o = new JsonObject();
                o.addProperty("world", world.getName());
                o.addProperty("cx", chunk.getX());
                o.addProperty("cz", chunk.getZ());
                o.addProperty("entities", entities.length);
                // "items" counts every litter entity, not just Item entities.
                o.addProperty("items", List.of(entities).stream().filter(LagFinder::litter).count());
                found.add(o);
            }
        }
        // Sorting on the negated count orders chunks from most to fewest entities. List.sort is
        // stable, so ties keep their world-then-chunk scan order.
        found.sort(Comparator.comparingInt(o -> -o.get("entities").getAsInt()));
        var chunks = new JsonArray();
        // Only the first 20 chunks after sorting are sent; the rest are dropped.
        found.stream().limit(20).forEach(chunks::add);
        var msg = new JsonObject();
        msg.addProperty("t", "lag");
        msg.addProperty("refresh", refresh);
        msg.addProperty("world", player.getWorld().getName());
        msg.add("chunks", chunks);
        return msg;
    }

    String teleport(Player player, String world, int cx, int cz) {
        World w = Bukkit.getWorld(world);
        if (w == null) return "Nie ma świata " + world;
        // These are the block coordinates of the chunk's centre: chunk (2, -1) gives x = 40, z =
        // -8.
        int x = cx * 16 + 8, z = cz * 16 + 8;
        // Adding 0.5 centres the player on the block. Adding 1 to the highest block's Y makes them
        // stand on top of it.
        player.teleport(new Location(w, x + 0.5, w.getHighestBlockYAt(x, z) + 1, z + 0.5));
        return "Teleport do chunka " + cx + ", " + cz;
    }

    int clearItems(String world, int cx, int cz) {
        World w = Bukkit.getWorld(world);
        // An unknown world removes nothing and reports 0.
        if (w == null) return 0;
        var litter = List.of(w.getChunkAt(cx, cz).getEntities()).stream().filter(LagFinder::litter).toList();
        litter.forEach(Entity::remove);
        return litter.size();
    }

    // what clearItems removes and scan counts as items
    private static boolean litter(Entity e) {
        return e instanceof Item || e instanceof ExperienceOrb || e instanceof AbstractArrow;
    }
}
