/*
 * Records each player's position from move events, at most once per second, in a deque per UUID,
 * and drops points older than five minutes. send delivers one player's trail to an admin as a
 * "replay" message. A player who stops moving records nothing more, so their track thins out and
 * can empty as old points expire.
 */
package dev.lumina.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/** Zapis ruchów graczy do powtórki w panelu: punkt na sekundę z ostatnich pięciu minut. */
final class Replay implements Listener {
    /**
     * Five minutes in milliseconds: 300 000.
     */
    private static final long KEEP = 5 * 60_000L;

    private final LuminaServerPlugin plugin;
    /**
     * Entries are not removed per player; only stop clears the map.
     */
    private final Map<UUID, Deque<JsonObject>> tracks = new HashMap<>();

    Replay(LuminaServerPlugin plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        long now = System.currentTimeMillis();
        var track = tracks.computeIfAbsent(event.getPlayer().getUniqueId(), id -> new ArrayDeque<>());
        // A move within 1000 ms of the last point is skipped: with the last point at 10 000 and
        // now at 10 700, nothing is recorded.
        if (!track.isEmpty() && now - track.getLast().get("time").getAsLong() < 1000) return;
        Location to = event.getTo();
        var point = new JsonObject();
        point.addProperty("time", now);
        point.addProperty("world", to.getWorld().getName());
        point.addProperty("x", to.getX());
        point.addProperty("y", to.getY());
        point.addProperty("z", to.getZ());
        track.addLast(point);
        // Pruning on every record keeps a moving player's deque to about 300 points.
        forgetOld(track, now);
    }

    Moderation.Result send(Player admin, UUID target) {
        // getOrDefault with a fresh deque leaves the map unchanged for players with no track.
        var track = tracks.getOrDefault(target, new ArrayDeque<>());
        // Pruning again here drops points that aged out since the player last moved.
        forgetOld(track, System.currentTimeMillis());
        if (track.isEmpty()) return new Moderation.Result(false, "Brak zapisanych ruchów tego gracza");
        var points = new JsonArray();
        track.forEach(points::add);
        var msg = new JsonObject();
        msg.addProperty("t", "replay");
        msg.addProperty("uuid", target.toString());
        msg.addProperty("name", Bukkit.getOfflinePlayer(target).getName());
        msg.add("points", points);
        plugin.send(admin, msg);
        return new Moderation.Result(true, "Powtórka: " + points.size() + " punktów");
    }

    private static void forgetOld(Deque<JsonObject> track, long now) {
        // A point exactly KEEP old is kept; only strictly older points are removed.
        track.removeIf(p -> now - p.get("time").getAsLong() > KEEP);
    }

    void stop() { tracks.clear(); }
}
