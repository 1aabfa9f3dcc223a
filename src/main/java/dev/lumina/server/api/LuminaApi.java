package dev.lumina.server.api;

import java.util.List;
import java.util.function.IntConsumer;

import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/** API Luminy dla innych pluginów: wersja klienta, powiadomienia i menu. Pobierane z ServicesManager. */
public interface LuminaApi {

    /** The client version the player announced in hello, or null without the Lumina client. */
    @Nullable String clientVersion(Player player);

    /** A toast on the client; a player without the client gets a chat line. */
    void toast(Player player, String title, String text);

    /** Opens a menu; onClick gets the index of the clicked button. */
    void openMenu(Player player, String title, List<String> buttons, IntConsumer onClick);
}
