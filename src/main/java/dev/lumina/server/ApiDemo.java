package dev.lumina.server;

import dev.lumina.server.api.LuminaApi;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

/** Pokaz API Luminy: /lumina demo. */
final class ApiDemo {

    static void run(LuminaServerPlugin plugin, LuminaApi api, Player player) {
        if (api.clientVersion(player) == null) {
            player.sendMessage(Component.text("Demo wymaga klienta Lumina.", NamedTextColor.RED));
            return;
        }
        String title = plugin.getName() + " API";
        api.toast(player, title, "Witaj, " + player.getName() + "!");
        List<String> buttons = List.of("Diament", "Szmaragd", "Złoto");
        api.openMenu(player, title + " — demo", buttons,
                i -> api.toast(player, title, "Kliknięto: " + buttons.get(i)));
    }
}
