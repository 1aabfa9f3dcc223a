/*
 * Tests daily restarts, the lumina restart command and rotating announcements, with scheduler
 * settings written by Harness.config before each Harness starts. Two tests run in real time: one
 * sits through a three-minute countdown, the other waits for a clock time and stalls the main
 * thread across it. Both rely on s.host.awaitStop to see the server stop.
 */
package dev.lumina.server;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SchedulerTest extends Harness.Base {

    @Test
    void restartCommandAnswers() throws Exception {
        // This rounds down to the minute two hours ahead, e.g. 14:37:52 gives 16:37, and
        // LocalTime.toString prints it as 16:37 because seconds and nanos are zero.
        String at = LocalTime.now().plusHours(2).withSecond(0).withNano(0).toString();
        // '25:99' is not a valid time, so it must be logged and skipped while the valid time is
        // kept.
        Harness.config(dir, "scheduler.restarts", List.of(at, "25:99"));
        s = new Harness(dir);
        var console = s.host.console.received();
        s.awaitLog("zła godzina restartu \"25:99\"");
        s.line("lumina restart");
        assertTrue(console.getLast().startsWith("Następny restart: ") && console.getLast().contains(at));
        s.line("lumina restart pięć");
        assertEquals("Podaj liczbę minut, np. /lumina restart 5", console.getLast());
        // A delay of 0 is announced as 1 min, and after anuluj the next restart falls back to the
        // daily time.
        s.line("lumina restart 0", "lumina restart anuluj", "lumina restart");
        assertTrue(console.contains("Restart serwera za 1 min — gracze zobaczą odliczanie"));
        assertTrue(console.getLast().contains(at));
        // Bob lacks lumina.admin.restart.
        s.line("join Bob", "cmd Bob lumina restart 5");
        s.awaitReceived("Bob", "Brak uprawnienia lumina.admin.restart");
    }

    /** A restart in three minutes with announcements every minute: three minutes of real time. */
    @Test
    void countdownRestartsAndAnnouncementsRotate() throws Exception {
        Harness.config(dir, "scheduler.announcements.interval-minutes", 1,
                "scheduler.announcements.messages", List.of("&aPierwsze", "&aDrugie"));
        s = new Harness(dir).line("join Ala", "lumina restart 3");
        // After about a minute the boss bar reads 2:5x, which the prefix 2:5 matches.
        s.awaitReceived("Ala", "bossbar: Restart serwera za 2:5");
        // 190 s allows the 180 s countdown plus 10 s of slack.
        assertTrue(s.host.awaitStop(190));
        var got = s.player("Ala").received();
        int first = got.indexOf("chat: Pierwsze"), warn = got.indexOf("chat: [Lumina] Restart serwera za 1 min");
        // The first announcement must come before the second, proving the messages rotate.
        assertTrue(first >= 0 && warn >= 0 && first < got.indexOf("chat: Drugie"));
        for (String left : List.of("30 s", "10 s", "1 s"))
            assertTrue(got.indexOf("chat: [Lumina] Restart serwera za " + left) > warn, left);
        assertEquals("kick: Restart serwera\nWróć za chwilę", got.getLast());
        s.awaitLog("Harmonogram: restart serwera");
    }

    /** A daily restart whose time passes while the server lags for three seconds still comes. */
    @Test
    void dailyRestartComesAfterLag() throws Exception {
        // at is the minute boundary at most 70 s and more than 10 s ahead, e.g. 12:00:30 gives
        // 12:01:40, rounded to 12:01:00, which is 30 s away.
        LocalDateTime at = LocalDateTime.now().plusSeconds(70).withSecond(0).withNano(0);
        Harness.config(dir, "scheduler.restarts", List.of(at.toLocalTime().toString()));
        s = new Harness(dir);
        while (LocalDateTime.now().isBefore(at.minusSeconds(2))) Thread.sleep(50);
        // The main thread is parked for 3 s, from about 2 s before the restart time to 1 s after,
        // so the restart must still fire after the stall.
        Bukkit.getScheduler().callOnMain(() -> LockSupport.parkNanos(3_000_000_000L));
        assertTrue(s.host.awaitStop(10));
    }
}
