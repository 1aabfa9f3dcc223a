/*
 * Implements the public API through which other plugins read a player's client version, show
 * toasts and open button menus, and sends each menu click back to the plugin's callback. toast and
 * openMenu build JSON messages and send them through the plugin. openMenu stores the callback
 * under the player's UUID and a menu id. onAction finds that callback when a click arrives, and
 * onClosed or forget remove it. Clicking does not remove a callback, so it keeps firing until a
 * close message or forget.
 */
package dev.lumina.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.lumina.server.api.LuminaApi;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/** Toasty i menu klienta Lumina: usługa LuminaApi dla innych pluginów. */
final class ServerUi implements LuminaApi {

    private final LuminaServerPlugin plugin;
    // Open menus by player and id
    private final Map<UUID, Map<String, IntConsumer>> menus = new ConcurrentHashMap<>();
    /**
     * One counter shared by all players, so menu ids do not repeat across players; the first menu
     * gets id 1.
     */
    private int nextId;

    ServerUi(LuminaServerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @Nullable String clientVersion(Player player) {
        return plugin.luminaVersion(player.getUniqueId());
    }

    @Override
    public void toast(Player player, String title, String text) {
        // A null version means the player never announced the Lumina client, so the text goes to
        // chat instead of a JSON toast.
        if (clientVersion(player) == null) {
            player.sendMessage("§d" + title + ": §f" + text);
            return;
        }
        var msg = new JsonObject();
        msg.addProperty("t", "toast");
        msg.addProperty("title", title);
        msg.addProperty("text", text);
        plugin.send(player, msg);
    }

    @Override
    public void openMenu(Player player, String title, List<String> buttons, IntConsumer onClick) {
        int id = ++nextId;
        // The key is the id as a string because id(msg) reads the reply's id with getAsString; a
        // reply with id 3 matches key "3".
        menus.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>()).put("" + id, onClick);
        var msg = new JsonObject();
        msg.addProperty("t", "gui_open");
        msg.addProperty("id", id);
        msg.addProperty("title", title);
        var list = new JsonArray();
        buttons.forEach(list::add);
        msg.add("buttons", list);
        plugin.send(player, msg);
    }

    void onAction(Player player, JsonObject msg) {
        // An unknown player or id finds nothing in the empty map and is ignored, and so is a reply
        // without a "button" field.
        IntConsumer onClick = menus.getOrDefault(player.getUniqueId(), Map.of()).get(id(msg));
        if (onClick != null && msg.has("button")) onClick.accept(msg.get("button").getAsInt());
    }

    void onClosed(Player player, JsonObject msg) {
        var own = menus.get(player.getUniqueId());
        // Removes only the closed menu; the player's other open menus stay registered.
        if (own != null) own.remove(id(msg));
    }

    void forget(UUID id) {
        menus.remove(id);
    }

    private static String id(JsonObject msg) {
        // A message without an id gets a key that no stored menu has, because stored keys are
        // numbers counted from 1.
        return msg.has("id") ? msg.get("id").getAsString() : "";
    }
}
