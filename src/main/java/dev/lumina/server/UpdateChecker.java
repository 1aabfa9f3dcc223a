package dev.lumina.server;

// SHELL: to be written (issue 11)
import org.bukkit.event.Listener;

final class UpdateChecker implements Listener {
    UpdateChecker(LuminaServerPlugin plugin) {}
    void start() {}
}
