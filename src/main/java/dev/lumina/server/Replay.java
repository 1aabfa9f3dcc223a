package dev.lumina.server;

// SHELL: to be written (issue 7)
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

final class Replay implements Listener {
    Replay(LuminaServerPlugin plugin) {}
    Moderation.Result send(Player admin, UUID target) { return new Moderation.Result(false, ""); }
    void stop() {}
}
