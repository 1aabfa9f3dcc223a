package dev.lumina.server;

import java.nio.file.Path;
import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class SchedulerTest {

    @TempDir
    Path dir;

    @Test
    void restartCommandAnswers() {
        String at = LocalTime.now().plusHours(2).withSecond(0).withNano(0).toString();
        Harness.config(dir, "scheduler.restarts", List.of(at, "25:99"));
        try (var server = new Harness(dir)) {
            var console = server.host.console.received();
            server.awaitLog("zła godzina restartu \"25:99\"");
            server.line("lumina restart");
            assertTrue(console.getLast().startsWith("Następny restart: ") && console.getLast().contains(at));
            server.line("lumina restart pięć");
            assertEquals("Podaj liczbę minut, np. /lumina restart 5", console.getLast());
            server.line("lumina restart 0", "lumina restart anuluj", "lumina restart");
            assertTrue(console.contains("Restart serwera za 1 min — gracze zobaczą odliczanie"));
            assertTrue(console.getLast().contains(at));
            server.line("join Bob", "cmd Bob lumina restart 5");
            server.awaitReceived("Bob", "Brak uprawnienia lumina.admin.restart");
        }
    }

    /** A restart in three minutes with announcements every minute: three minutes of real time. */
    @Test
    void countdownRestartsAndAnnouncementsRotate() throws InterruptedException {
        Harness.config(dir, "scheduler.announcements.interval-minutes", 1,
                "scheduler.announcements.messages", List.of("&aPierwsze", "&aDrugie"));
        var server = new Harness(dir);
        server.line("join Ala", "lumina restart 3");
        server.awaitReceived("Ala", "bossbar: Restart serwera za 2:5");
        assertTrue(server.host.awaitStop(190));
        var got = server.player("Ala").received();
        int first = got.indexOf("chat: Pierwsze");
        int warn = got.indexOf("chat: [Lumina] Restart serwera za 1 min");
        assertTrue(first >= 0 && warn >= 0 && first < got.indexOf("chat: Drugie"));
        for (String s : List.of("30 s", "10 s", "1 s"))
            assertTrue(got.indexOf("chat: [Lumina] Restart serwera za " + s) > warn, s);
        assertTrue(got.getLast().startsWith("kick: Restart serwera"));
        server.awaitLog("Harmonogram: restart serwera");
    }
}
