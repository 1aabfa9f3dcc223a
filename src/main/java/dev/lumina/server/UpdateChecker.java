package dev.lumina.server;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.jspecify.annotations.Nullable;

/** Sprawdzanie aktualizacji (updates.url) i powiadomienie administracji. */
final class UpdateChecker implements Listener {

    private final LuminaServerPlugin plugin;
    private volatile @Nullable String newest;

    UpdateChecker(LuminaServerPlugin plugin) {
        this.plugin = plugin;
    }

    void start() {
        String url = plugin.getConfig().getString("updates.url", "");
        if (url == null || url.isBlank()) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (var client = HttpClient.newHttpClient()) {
                var response = client.send(HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode());
                String version = response.body().trim();
                String current = plugin.getPluginMeta().getVersion();
                if (version.isEmpty() || version.equals(current)) return;
                newest = version;
                plugin.getLogger().info("Dostępna nowa wersja Luminy: " + version + " (obecna: " + current + ")");
            } catch (Exception e) {
                plugin.getLogger().warning("Nie udało się sprawdzić aktualizacji (" + url + "): " + e);
            }
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Two seconds later, so that the client's hello has come and the notice is a toast
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (newest != null && player.isOnline() && plugin.has(player, "lumina.staff"))
                plugin.toast(player, "Aktualizacja Luminy", "Dostępna wersja " + newest);
        }, 40L);
    }
}
