package dev.lumina.server;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ReportsTest {

    @TempDir
    Path dir;

    private static JsonObject act(Harness server, String action) {
        server.line("send Ala {t:report_action,id:1,action:" + action + "}");
        return server.await("Ala", "action_result");
    }

    @Test
    void reportThenHandleItInThePanel() {
        try (var server = new Harness(dir)) {
            server.client("Ala", true);
            server.line("join Bob", "join Cezary", "move Cezary world 10 70 -5");
            assertEquals(List.of("Cezary"), Bukkit.getServer().tabComplete(server.player("Bob"), "report c"));
            server.line("cmd Bob report Bob oszust", "cmd Bob report Nikt oszust", "cmd Bob report Cezary lata na fly",
                    "cmd Bob report Cezary znowu");
            assertEquals(List.of("chat: Nie możesz zgłosić samego siebie.", "chat: Nie znaleziono gracza Nikt",
                            "chat: Dziękujemy! Zgłoszenie #1 trafiło do administracji.",
                            "chat: Odczekaj chwilę przed kolejnym zgłoszeniem."),
                    server.player("Bob").received().stream().filter(r -> r.startsWith("chat: ")).toList());
            server.awaitReceived("Ala", "[Zgłoszenie #1] Bob → Cezary: lata na fly  [TP]");
            var notice = server.await("Ala", "report_new");
            assertEquals("lata na fly", notice.getAsJsonObject("report").get("reason").getAsString());
            assertEquals(1, notice.get("open").getAsInt());

            assertEquals("Przejęto zgłoszenie #1", act(server, "claim").get("message").getAsString());
            var report = server.await("Ala", "reports").getAsJsonArray("reports").get(0).getAsJsonObject();
            assertEquals("claimed", report.get("status").getAsString());
            assertEquals("Ala", report.get("handler").getAsString());
            assertTrue(act(server, "tp_place").get("ok").getAsBoolean());
            server.awaitReceived("Ala", "teleport: world 10.0 70.0 -5.0");
            server.line("quit Cezary");
            assertEquals("Cezary jest offline", act(server, "tp_target").get("message").getAsString());
            assertTrue(act(server, "close").get("ok").getAsBoolean());
            server.awaitReceived("Bob", "Twoje zgłoszenie #1 zostało rozpatrzone. Dziękujemy!");
            assertEquals("Ponownie otwarto #1", act(server, "reopen").get("message").getAsString());
        }
        try (var server = new Harness(dir)) {
            assertEquals(1, server.client("Ala", true).get("reportsOpen").getAsInt());
            server.line("join Cezary");
            assertEquals("Teleport do Cezary", act(server, "tp_target").get("message").getAsString());
            server.line("send Ala {t:reports}");
            var report = server.await("Ala", "reports").getAsJsonArray("reports").get(0).getAsJsonObject();
            assertEquals("open", report.get("status").getAsString());
            assertFalse(report.has("handler"));
        }
    }
}
