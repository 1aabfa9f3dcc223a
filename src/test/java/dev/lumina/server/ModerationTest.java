package dev.lumina.server;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ModerationTest {

    @TempDir
    Path dir;

    private static String act(Harness server, String action, String target, String more) {
        server.line("send Ala {t:action,action:" + action + ",target:" + server.id(target) + more + "}");
        return server.await("Ala", "action_result").get("message").getAsString();
    }

    @Test
    void playersAndPlayerInfo() {
        try (var server = new Harness(dir)) {
            server.client("Ala", true);
            server.line("join Bob");
            server.line("send Ala {t:players}", "send Ala {t:player_info,uuid:" + server.id("Bob") + "}");
            var players = server.await("Ala", "players").getAsJsonArray("players");
            assertEquals(2, players.size());
            assertEquals("127.0.0.1", players.get(0).getAsJsonObject().get("ip").getAsString());
            assertEquals("Bob", server.await("Ala", "player_info").get("name").getAsString());
            server.line("perm Bob lumina.admin.panel true", "perm Bob lumina.admin.playerinfo true",
                    "send Bob {t:players}", "send Bob {t:player_info,uuid:" + server.id("Ala") + "}");
            assertFalse(server.await("Bob", "players").getAsJsonArray("players").get(0).getAsJsonObject().has("ip"));
            assertFalse(server.await("Bob", "player_info").has("ip"));
        }
    }

    @Test
    void builtInPunishments() throws Exception {
        try (var server = new Harness(dir)) {
            server.client("Ala", true);
            server.line("join Bob", "join Cezary");
            assertEquals("Wyrzucono Bob", act(server, "kick", "Bob", ",reason:spam"));
            server.awaitReceived("Bob", "kick: Zostałeś wyrzucony z serwera\nPowód: spam");
            server.line("join Bob");
            assertEquals("Wyciszono Bob na 10 min", act(server, "mute", "Bob", ",duration:10m"));
            server.line("chat Bob psst", "chat Cezary hej");
            server.awaitReceived("Ala", "<Cezary> hej");
            assertFalse(server.player("Ala").received().contains("chat: <Bob> psst"));
            assertEquals(2, server.player("Bob").received().stream().filter(r -> r.startsWith("chat: Jesteś wyciszony")).count());
            assertEquals("Odciszono Bob", act(server, "unmute", "Bob", ""));
            assertEquals("Bob nie jest wyciszony", act(server, "unmute", "Bob", ""));
            act(server, "warn", "Cezary", "");
            act(server, "warn", "Cezary", "");
            assertEquals("Ostrzeżono Cezary (3) — automatyczny mute na 1 h", act(server, "warn", "Cezary", ""));
            server.awaitReceived("Cezary", "Ostrzeżenie (3): Brak powodu");
            assertEquals("Teleport do Bob", act(server, "tp", "Bob", ""));
            act(server, "invsee", "Bob", "");
            act(server, "endersee", "Bob", "");
            server.awaitReceived("Ala", "inventory: Bob (enderchest)");
            act(server, "vanish", "Ala", "");
            server.line("join Dawid op", "join Eryk");
            assertFalse(server.player("Bob").canSee(server.player("Ala")));
            assertFalse(server.player("Eryk").canSee(server.player("Ala")));
            assertTrue(server.player("Dawid").canSee(server.player("Ala")));
            assertEquals("Zbanowano Bob na 1 dni", act(server, "ban", "Bob", ",reason:cheaty,duration:1d"));
            server.line("join Bob", "send Eryk {t:action,action:kick,target:" + server.id("Ala") + "}");
            server.awaitLog("Bob could not join: Zostałeś zbanowany na tym serwerze\n\nPowód: cheaty\nNałożył: Ala");
            assertFalse(server.await("Eryk", "action_result").get("ok").getAsBoolean());
        }
        assertTrue(Files.readString(dir.resolve("plugins/Lumina/punishments.log")).contains("BAN Bob przez Ala na 1 dni — cheaty"));
        try (var server = new Harness(dir)) {
            server.client("Ala", true);
            server.line("join Cezary", "send Ala {t:players}");
            var cezary = server.await("Ala", "players").getAsJsonArray("players").get(1).getAsJsonObject();
            assertEquals(3, cezary.get("warns").getAsInt());
            assertTrue(cezary.get("muted").getAsBoolean());
        }
    }
}
