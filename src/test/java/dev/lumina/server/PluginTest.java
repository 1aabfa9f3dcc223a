package dev.lumina.server;

import dev.lumina.server.api.LuminaApi;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginTest {

    @TempDir
    Path dir;

    @Test
    void enablesAndDisables() {
        var server = new Harness(dir);
        server.awaitLog("Lumina gotowa (LuckPerms: brak)");
        assertNotNull(Bukkit.getServicesManager().load(LuminaApi.class));
        assertNotNull(Bukkit.getServer().getPluginCommand("report"));
        assertTrue(Bukkit.getServer().getMessenger().isOutgoingRegistered(server.plugin(), LuminaServerPlugin.CHANNEL));
        var plugin = server.plugin();
        server.close();
        assertFalse(plugin.isEnabled());
        assertFalse(plugin.getServer().getMessenger().isOutgoingRegistered(plugin, LuminaServerPlugin.CHANNEL));
        assertNull(plugin.getServer().getServicesManager().load(LuminaApi.class));
    }
}
