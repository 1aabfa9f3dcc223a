package dev.lumina.server;

// SHELL: to be written (issue 4)
import com.google.gson.JsonObject;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.entity.Player;

final class LuckPermsPanel {
    record Viewer(String name, Predicate<String> can, Consumer<JsonObject> reply) {}
    LuckPermsPanel(LuminaServerPlugin plugin) {}
    static Viewer of(LuminaServerPlugin plugin, Player player) {
        return new Viewer(player.getName(), node -> plugin.has(player, node), msg -> plugin.send(player, msg));
    }
    void handle(Viewer viewer, String type, JsonObject msg) {}
}
