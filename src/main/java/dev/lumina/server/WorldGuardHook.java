package dev.lumina.server;

// SHELL: to be written (issue 5)
import com.google.gson.JsonObject;
import org.bukkit.entity.Player;

final class WorldGuardHook {
    static JsonObject regions(Player player) { return new JsonObject(); }
}
