/*
 * Reads a version string once from the configured updates.url in the background and tells staff
 * about it when they join. start compares the trimmed body with the plugin's own version and
 * stores it in newest only when they differ. onJoin later toasts that value to players with
 * lumina.staff. With no URL or a failed fetch, newest stays null and joins show nothing.
 */
package dev.lumina.server;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.jspecify.annotations.Nullable;

/** Sprawdzanie aktualizacji (updates.url) i powiadomienie administracji. */
final class UpdateChecker implements Listener {

    private final LuminaServerPlugin plugin;
    /**
     * Volatile because the async fetch writes it and main-thread join tasks read it.
     */
    private volatile @Nullable String newest;

    UpdateChecker(LuminaServerPlugin plugin) {
        this.plugin = plugin;
    }

    void start() {
        String url = plugin.getConfig().getString("updates.url", "");
        if (url.isBlank()) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (var in = URI.create(url).toURL().openStream()) {
                String version = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                String current = plugin.getPluginMeta().getVersion();
                // Any text that differs counts as newer; only an exact match leaves newest null.
                if (version.equals(current)) return;
                newest = version;
                plugin.getLogger().info("Dostępna nowa wersja Luminy: " + version + " (obecna: " + current + ")");
            } catch (Exception e) {
                plugin.getLogger().warning("Nie udało się sprawdzić aktualizacji: " + e);
            }
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Two seconds on, so that the client's hello has come
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The isOnline check covers a player who left during the delay.
            if (newest != null && player.isOnline() && plugin.has(player, "lumina.staff"))
                plugin.toast(player, "Aktualizacja Luminy", "Dostępna wersja " + newest);
        }, 40L);
    }
}
