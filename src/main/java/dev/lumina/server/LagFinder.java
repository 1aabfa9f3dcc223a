package dev.lumina.server;

// SHELL: to be written (issue 6)
import com.google.gson.JsonObject;
import org.bukkit.entity.Player;

final class LagFinder {
    JsonObject scan(Player player) { return scan(player, false); }
    JsonObject scan(Player player, boolean refresh) { return new JsonObject(); }
    String teleport(Player player, String world, int cx, int cz) { return ""; }
    int clearItems(String world, int cx, int cz) { return 0; }
}
