/*
 * Runs a short client API demo for one player. A player whose client version is null gets an error
 * message and nothing else. Anyone else gets a greeting toast, then a three-button menu whose
 * callback toasts the clicked button's label, found by index.
 */
package dev.lumina.server;

import dev.lumina.server.api.LuminaApi;

import java.util.List;

import org.bukkit.entity.Player;

/** Pokaz API Luminy: /lumina demo. */
final class ApiDemo {

    static void run(LuminaServerPlugin plugin, LuminaApi api, Player player) {
        if (api.clientVersion(player) == null) {
            player.sendMessage("§cDemo wymaga klienta Lumina.");
            return;
        }
        String title = plugin.getName() + " API";
        api.toast(player, title, "Witaj, " + player.getName() + "!");
        List<String> buttons = List.of("Diament", "Szmaragd", "Złoto");
        api.openMenu(player, title, buttons, i -> api.toast(player, title, "Kliknięto: " + buttons.get(i)));
    }
}
