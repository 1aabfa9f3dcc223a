/*
 * Forwards every uncancelled chat message to a replaceable sink as a "chat" JSON object holding
 * the sender's name and plain text. Text coming the other way is broadcast to all players in light
 * purple behind a "[Launcher]" prefix.
 */
package dev.lumina.server;

import com.google.gson.JsonObject;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Czat między grą a launcherami (Lumina Network). */
final class ChatService implements Listener {

    /**
     * Starts as a no-op, so chat sent before a sink is set is dropped. It is volatile because
     * onChat runs on the asynchronous chat thread while the sink is assigned from another thread.
     */
    private volatile Consumer<JsonObject> sink = msg -> {};

    ChatService(LuminaServerPlugin plugin) {}

    void sink(Consumer<JsonObject> sink) { this.sink = sink; }

    /**
     * MONITOR priority with ignoreCancelled forwards only messages that got past every other
     * listener.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        var msg = new JsonObject();
        msg.addProperty("t", "chat");
        msg.addProperty("name", event.getPlayer().getName());
        // Plain-text serialization drops colours and formatting, leaving only the visible text.
        msg.addProperty("text", PlainTextComponentSerializer.plainText().serialize(event.message()));
        sink.accept(msg);
    }

    void say(String admin, String text) {
        Bukkit.broadcast(Component.text("[Launcher] " + admin + ": " + text, NamedTextColor.LIGHT_PURPLE));
    }
}
