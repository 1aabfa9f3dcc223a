package dev.lumina.server;

// SHELL: to be written (issue 7)
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

final class Spectate implements Listener {
    Spectate(LuminaServerPlugin plugin) {}
    Moderation.Result start(Player admin, Player target) { return new Moderation.Result(false, ""); }
    void stop(Player admin) {}
    void stopAll() {}
}
