/*
 * Builds a "map" message listing every world with the uuid, name and exact coordinates of its
 * players. Players the plugin reports as vanished are skipped. A world with no visible players
 * still appears, with an empty list.
 */
package dev.lumina.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** Mapa w launcherze: gracze w każdym świecie, bez ukrytych. */
final class MapService {

    private final LuminaServerPlugin plugin;

    MapService(LuminaServerPlugin plugin) {
        this.plugin = plugin;
    }

    JsonObject map() {
        var worlds = new JsonArray();
        for (World world : Bukkit.getWorlds()) {
            var players = new JsonArray();
            for (Player p : world.getPlayers()) {
                // Vanished players are left out entirely, so their names and positions never enter
                // the message.
                if (plugin.isVanished(p)) continue;
                var o = new JsonObject();
                var at = p.getLocation();
                o.addProperty("uuid", p.getUniqueId().toString());
                o.addProperty("name", p.getName());
                // Coordinates are the exact doubles from the player's location, not block
                // coordinates.
                o.addProperty("x", at.getX());
                o.addProperty("y", at.getY());
                o.addProperty("z", at.getZ());
                players.add(o);
            }
            var w = new JsonObject();
            w.addProperty("name", world.getName());
            w.add("players", players);
            worlds.add(w);
        }
        var msg = new JsonObject();
        msg.addProperty("t", "map");
        msg.add("worlds", worlds);
        return msg;
    }
}
