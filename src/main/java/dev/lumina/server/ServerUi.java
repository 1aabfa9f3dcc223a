package dev.lumina.server;

// SHELL: to be written (issue 9)
import com.google.gson.JsonObject;
import dev.lumina.server.api.LuminaApi;
import java.util.List;
import java.util.UUID;
import java.util.function.IntConsumer;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

final class ServerUi implements LuminaApi {
    ServerUi(LuminaServerPlugin plugin) {}
    public @Nullable String clientVersion(Player player) { return null; }
    public void toast(Player player, String title, String text) {}
    public void openMenu(Player player, String title, List<String> buttons, IntConsumer onClick) {}
    void onAction(Player player, JsonObject msg) {}
    void onClosed(Player player, JsonObject msg) {}
    void forget(UUID id) {}
}
