/*
 * Runs server restarts and rotating announcements from a task that start schedules every second.
 * Each tick sends any due announcement, then finds the nearest restart among the daily times and
 * any manual one. Inside the largest warning window it shows a countdown boss bar and broadcasts
 * warnings, and at zero it kicks everyone and shuts down. lastTick lets a time passed during lag
 * still fire, and lastRestart stops one restart from firing twice. stop hides the bar.
 */
package dev.lumina.server;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/** Harmonogram: zaplanowane restarty, BossBar + ostrzeżenia, rotacja ogłoszeń. */
final class Scheduler {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final LuminaServerPlugin plugin;
    /**
     * Filled once in start. Later config edits to these times are not picked up, unlike the
     * announcement settings.
     */
    private final List<LocalTime> restarts = new ArrayList<>();
    private final List<Integer> warnMinutes = new ArrayList<>();
    /**
     * Set by scheduleRestart and cleared by it, for zero or less, or by restartNow.
     */
    private @Nullable LocalDateTime manualRestart;
    private @Nullable LocalDateTime lastRestart;
    private @Nullable LocalDateTime lastTick;
    private final BossBar bar = BossBar.bossBar(Component.empty(), 1f, BossBar.Color.PURPLE, BossBar.Overlay.PROGRESS);
    private boolean barShown;
    private int announcementIndex;
    private long nextAnnouncement;

    Scheduler(LuminaServerPlugin plugin) {
        this.plugin = plugin;
    }

    void start() {
        FileConfiguration cfg = plugin.getConfig();
        for (String s : cfg.getStringList("scheduler.restarts")) {
            try {
                // Entries that still fail to parse are logged and skipped.
                restarts.add(LocalTime.parse(s.length() == 4 ? "0" + s : s)); // 6:00 → 06:00
            } catch (DateTimeParseException e) {
                plugin.getLogger().warning("Harmonogram: zła godzina restartu \"" + s + "\" (użyj HH:mm)");
            }
        }
        warnMinutes.addAll(cfg.getIntegerList("scheduler.warn-minutes"));
        if (warnMinutes.isEmpty()) {
            // Used when the config gives no marks, which makes the window 15 minutes.
            warnMinutes.addAll(List.of(15, 10, 5, 1));
        }

        int interval = cfg.getInt("scheduler.announcements.interval-minutes", 0);
        if (interval > 0) {
            // The first announcement comes one interval after start. If the interval is 0 here,
            // nextAnnouncement stays 0.
            nextAnnouncement = System.currentTimeMillis() + interval * 60_000L;
        }
        if (!restarts.isEmpty()) {
            plugin.getLogger().info("Harmonogram: restarty o " + restarts);
        }
        // 20 ticks is about one second, both as the delay and as the period.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    /** Ręczny restart za podaną liczbę minut; ≤0 anuluje. */
    void scheduleRestart(int minutes) {
        this.manualRestart = minutes > 0 ? LocalDateTime.now().plusMinutes(minutes) : null;
        // Clears the duplicate guard so the new manual time cannot match an old one.
        this.lastRestart = null;
        if (manualRestart == null) {
            hideBar();
        }
    }

    @Nullable LocalDateTime nextRestart() {
        // Before the first tick there is no lastTick, so the current time is used.
        LocalDateTime from = lastTick != null ? lastTick : LocalDateTime.now();
        LocalDateTime best = manualRestart;
        for (LocalTime t : restarts) {
            LocalDateTime at = from.toLocalDate().atTime(t);
            // A daily time that is not later than the last tick counts as tomorrow's, so one that
            // passes while the server lags still comes due. The earliest restart wins.
            if (!at.isAfter(from)) {
                at = at.plusDays(1);
            }
            if (best == null || at.isBefore(best)) {
                best = at;
            }
        }
        return best;
    }

    private void tick() {
        announcements();
        LocalDateTime next = nextRestart();
        // Set after nextRestart, which works from the previous tick. If a tick at 05:59:59.6 runs
        // late at 06:00:00.4, a 06:00 restart is still today's, and seconds comes out as 0 or
        // less.
        lastTick = LocalDateTime.now();
        if (next == null) {
            hideBar();
            return;
        }
        // getSeconds rounds down, so 89.7 s shows as 1:29.
        long seconds = Duration.between(lastTick, next).getSeconds();
        int maxWarn = warnMinutes.stream().max(Integer::compare).orElse(15);
        if (seconds > maxWarn * 60L) {
            hideBar();
            return;
        }

        // BossBar odliczający
        String time = String.format("%d:%02d", seconds / 60, seconds % 60);
        bar.name(LEGACY.deserialize(plugin.getConfig().getString("scheduler.bar-text", "&dRestart serwera za &f{time}")
                .replace("{time}", time)));
        // The fraction of the window left. 450 s of 900 gives 0.5, clamped to 0–1.
        bar.progress(Math.max(0f, Math.min(1f, seconds / (maxWarn * 60f))));
        bar.color(seconds <= 60 ? BossBar.Color.RED : seconds <= 300 ? BossBar.Color.YELLOW : BossBar.Color.PURPLE);
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Sent every tick, so players who join during the countdown also see it.
            p.showBossBar(bar);
        }
        barShown = true;

        // Ostrzeżenia czatowe: co skonfigurowaną minutę + ostatnie 30 s / 10–1 s
        boolean minuteWarn = seconds % 60 == 0 && warnMinutes.contains((int) (seconds / 60));
        boolean secondWarn = seconds == 30 || (seconds <= 10 && seconds > 0);
        if (minuteWarn || secondWarn) {
            String text = seconds >= 60 ? (seconds / 60) + " min" : seconds + " s";
            Bukkit.broadcast(LEGACY.deserialize(plugin.getConfig().getString("scheduler.warn-text",
                            "&d[Lumina] &fRestart serwera za &e{time}")
                    .replace("{time}", text)));
        }

        // Covers being exactly due and being overdue.
        if (seconds <= 0) {
            restartNow(next);
        }
    }

    private void restartNow(LocalDateTime at) {
        if (at.equals(lastRestart)) {
            return; // ten restart już wykonano
        }
        lastRestart = at;
        manualRestart = null;
        hideBar();
        Component reason = LEGACY.deserialize(plugin.getConfig().getString("scheduler.restart-message",
                "&dRestart serwera\n&7Wróć za chwilę"));
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.kick(reason);
        }
        plugin.getLogger().info("Harmonogram: restart serwera");
        // wyłączenie sekundę po wyrzuceniu graczy
        Bukkit.getScheduler().runTaskLater(plugin, Bukkit::shutdown, 20L);
    }

    private void hideBar() {
        // Skips walking the players when the bar is not shown.
        if (!barShown) {
            return;
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.hideBossBar(bar);
        }
        barShown = false;
    }

    private void announcements() {
        // Read again on every call, so config changes apply without restarting the scheduler.
        int interval = plugin.getConfig().getInt("scheduler.announcements.interval-minutes", 0);
        List<String> messages = plugin.getConfig().getStringList("scheduler.announcements.messages");
        if (interval <= 0 || messages.isEmpty() || System.currentTimeMillis() < nextAnnouncement) {
            return;
        }
        nextAnnouncement = System.currentTimeMillis() + interval * 60_000L;
        // Round-robin. With 3 messages, index 4 picks 4 % 3 = 1.
        String msg = messages.get(announcementIndex++ % messages.size());
        Bukkit.broadcast(LEGACY.deserialize(msg));
    }

    void stop() {
        hideBar();
    }
}
