/*
 * Puts an admin into spectator mode on another player and later returns the admin to their earlier
 * place and game mode. start records a Watch holding the target and the admin's location and mode,
 * switches to spectator and tells the client. stop removes that record and restores the place and
 * mode. The map is the only state: onQuit ends the quitter's own watch and every watch aimed at
 * the quitter, and stopAll ends them all.
 */
package dev.lumina.server;

import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/** Obserwowanie graczy z panelu w trybie widza, z powrotem na miejsce i do trybu gry. */
final class Spectate implements Listener {
    /**
     * place and mode are what stop restores; target lets onQuit find everyone watching a player
     * who leaves.
     */
    private record Watch(UUID target, Location place, GameMode mode) {}

    private final LuminaServerPlugin plugin;
    private final Map<UUID, Watch> watches = new HashMap<>();

    Spectate(LuminaServerPlugin plugin) { this.plugin = plugin; }

    Moderation.Result start(Player admin, Player target) {
        // Comparing UUIDs refuses self-watching before any state is changed.
        if (admin.getUniqueId().equals(target.getUniqueId()))
            return new Moderation.Result(false, "Nie możesz obserwować siebie");
        // Switching targets keeps the place and mode from before the first watch.
        Watch old = watches.get(admin.getUniqueId());
        watches.put(admin.getUniqueId(), new Watch(target.getUniqueId(),
                old != null ? old.place() : admin.getLocation(), old != null ? old.mode() : admin.getGameMode()));
        admin.setGameMode(GameMode.SPECTATOR);
        admin.teleport(target);
        admin.setSpectatorTarget(target);
        var msg = new JsonObject();
        msg.addProperty("t", "spectate");
        msg.addProperty("uuid", target.getUniqueId().toString());
        msg.addProperty("name", target.getName());
        plugin.send(admin, msg);
        return new Moderation.Result(true, "Obserwujesz " + target.getName());
    }

    void stop(Player admin) {
        Watch watch = watches.remove(admin.getUniqueId());
        // An admin who is not watching is left alone, so onQuit can call stop for every player who
        // leaves.
        if (watch == null) return;
        admin.setSpectatorTarget(null);
        admin.teleport(watch.place());
        admin.setGameMode(watch.mode());
        var msg = new JsonObject();
        msg.addProperty("t", "spectate_stop");
        plugin.send(admin, msg);
    }

    void stopAll() {
        // Loops over a copy of the keys because each stop removes an entry from the map.
        for (UUID id : List.copyOf(watches.keySet())) stop(Bukkit.getPlayer(id));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        stop(event.getPlayer());
        // Loops over a copy again because stop removes the watcher's entry during the loop.
        for (var watch : List.copyOf(watches.entrySet()))
            if (watch.getValue().target().equals(id)) stop(Bukkit.getPlayer(watch.getKey()));
    }
}
