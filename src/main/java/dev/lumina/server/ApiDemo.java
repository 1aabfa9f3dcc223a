package dev.lumina.server;

// SHELL: to be written (issue 9)
import dev.lumina.server.api.LuminaApi;
import org.bukkit.entity.Player;

final class ApiDemo {
    static void run(LuminaServerPlugin plugin, LuminaApi api, Player player) {}
}
