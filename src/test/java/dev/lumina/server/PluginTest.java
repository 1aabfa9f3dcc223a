package dev.lumina.server;

import dev.lumina.server.api.LuminaApi;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class PluginTest {

    @TempDir
    Path dir;
    Harness server;

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void enablesAndDisables() {
        server = new Harness(dir);
        server.awaitLog("Lumina gotowa (LuckPerms: brak)");
        assertNotNull(Bukkit.getServicesManager().load(LuminaApi.class));
        assertNotNull(Bukkit.getServer().getPluginCommand("report"));
        var plugin = server.plugin();
        assertTrue(plugin.getServer().getMessenger().isOutgoingRegistered(plugin, LuminaServerPlugin.CHANNEL));
        server.close();
        assertFalse(plugin.isEnabled());
        assertFalse(plugin.getServer().getMessenger().isOutgoingRegistered(plugin, LuminaServerPlugin.CHANNEL));
        assertNull(plugin.getServer().getServicesManager().load(LuminaApi.class));
    }

    @Test
    void helloWelcomesAndListsUsers() {
        server = new Harness(dir);
        var welcome = server.client("Ala", true);
        var perms = welcome.getAsJsonObject("perms");
        assertTrue(perms.getAsJsonObject("admin").get("ban").getAsBoolean());
        assertEquals("OP", welcome.getAsJsonObject("self").getAsJsonObject("rank").get("name").getAsString());
        assertEquals("Spam", welcome.getAsJsonArray("reasons").get(0).getAsJsonObject().get("label").getAsString());
        assertEquals(0, welcome.get("reportsOpen").getAsInt());
        assertFalse(welcome.get("vanished").getAsBoolean());
        server.line("join Bob", "perm Bob lumina.rank.vip_plus.gold true");
        var bob = server.client("Bob", false);
        assertFalse(bob.has("reportsOpen"));
        assertFalse(bob.getAsJsonObject("perms").getAsJsonObject("admin").get("ban").getAsBoolean());
        assertEquals("{\"name\":\"vip plus\",\"color\":\"#FFAA00\"}", bob.getAsJsonObject("self").get("rank").toString());
        server.await("Ala", "users");
        assertEquals(2, server.await("Ala", "users").getAsJsonArray("users").size());
        server.line("deop Ala");
        assertFalse(server.await("Ala", "welcome").getAsJsonObject("perms").get("staff").getAsBoolean());
        server.line("quit Bob");
        Harness.waitFor(() -> server.json("Ala", "users").getLast().getAsJsonArray("users").size() == 1, "no users after quit");
    }

    @Test
    void statsOnlyWithTpsPermission() throws InterruptedException {
        server = new Harness(dir);
        server.client("Ala", true);
        server.client("Bob", false);
        var stats = server.await("Ala", "stats");
        assertTrue(stats.get("tps").getAsDouble() > 0 && stats.get("tps").getAsDouble() <= 20);
        server.await("Ala", "stats");
        assertTrue(server.json("Bob", "stats").isEmpty());
    }

    @Test
    void luminaListsClientUsers() {
        server = new Harness(dir);
        server.client("Ala", true);
        server.line("join Bob", "lumina");
        assertTrue(server.host.console.received().contains("Lumina 1.0.0 — gracze z klientem: 1"));
        assertTrue(server.host.console.received().contains(" • Ala (1.2) [admin]"));
    }

    @Test
    void onlyClientGiveCommandsAreDispatched() {
        server = new Harness(dir);
        server.client("Ala", false);
        server.line("join Bob");
        String give = "give Ala diamond_sword[custom_name=" + "x".repeat(300) + "] 1";
        server.line("send Bob {t:command,cmd:'" + give.replace("Ala", "Bob") + "'}", "send Ala {t:command,cmd:'op Ala'}",
                "send Ala {t:command,cmd:'" + give + "'}");
        server.awaitLog("Ala issued long command via Lumina: /give");
        assertEquals(1, server.player("Ala").getInventory().contents().get("diamond_sword"));
        assertNull(server.player("Bob").getInventory().contents().get("diamond_sword"));
        assertFalse(server.player("Ala").isOp());
    }
}
