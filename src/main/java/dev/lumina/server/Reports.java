/*
 * Keeps player reports in memory keyed by id and rewrites the whole map to reports.yml after every
 * change. /report checks the arguments and a per-sender cooldown, resolves the target, builds a
 * Report, stores and saves it, then alerts online staff. Staff change a report through action,
 * which runs in game, checks permission and can teleport, or through remoteAction, which only
 * changes status. list and toJson turn reports into JSON for the admin panel. The constructor
 * calls load, so stored reports are in the map before any command runs.
 */
package dev.lumina.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** /report + kolejka admina (reports.yml). */
final class Reports implements TabExecutor {

    /**
     * Mutable report record. action and remoteAction move status between "open", "claimed" and
     * "closed"; handler holds the acting admin's name and is cleared on reopen.
     */
    static final class Report {
        int id;
        UUID reporter;
        String reporterName;
        UUID target;
        String targetName;
        String reason;
        String world;
        double x, y, z;
        long createdAt;
        String status = "open"; // open | claimed | closed
        @Nullable String handler;
    }

    private final LuminaServerPlugin plugin;
    private final File file;
    /**
     * Concurrent map keyed by report id. Its iteration order does not follow ids, so list sorts a
     * copy.
     */
    private final Map<Integer, Report> reports = new ConcurrentHashMap<>();
    /**
     * Last successful report time per reporter id, in milliseconds. It lives only in memory and is
     * not written by save.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Read from next-id in load and written by every save, so ids keep rising across restarts.
     */
    private int nextId = 1;

    Reports(LuminaServerPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "reports.yml");
        load();
    }

    /**
     * Counts both open and claimed reports, meaning everything not yet closed.
     */
    int openCount() {
        return (int) reports.values().stream().filter(r -> !r.status.equals("closed")).count();
    }

    // ---- /report ----

    @Override
    public boolean onCommand(@NonNull CommandSender sender, @NonNull Command command, @NonNull String label, String @NonNull [] args) {

        Player player = sender instanceof Player p ? p : null;
        // Non-player senders all get one constant id. The cooldown check below skips them, but
        // their timestamp is still stored under that id.
        UUID reporterId = player != null ? player.getUniqueId() : new UUID(0, 0);

        // Needs a target name plus at least one word of reason.
        if (args.length < 2) {
            sender.sendMessage(Component.text("Użycie: /" + label + " <gracz> <powód>", NamedTextColor.RED));
            return true;
        }

        // The config value is in seconds and is converted to ms. With the default 60, a report 29
        // 000 ms after the last one is refused because 29 000 < 60 000.
        long cooldown = plugin.getConfig().getLong("report-cooldown-seconds", 60) * 1000L;
        long last = cooldowns.getOrDefault(reporterId, 0L);
        if (player != null && System.currentTimeMillis() - last < cooldown) {
            sender.sendMessage(Component.text("Odczekaj chwilę przed kolejnym zgłoszeniem.", NamedTextColor.RED));
            return true;
        }

        // Tries an exact online name first, then falls back to an offline player the server has
        // cached.
        OfflinePlayer target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            target = Bukkit.getOfflinePlayerIfCached(args[0]);
        }
        if (target == null || target.getName() == null) {
            sender.sendMessage(Component.text("Nie znaleziono gracza " + args[0], NamedTextColor.RED));
            return true;
        }
        // Compares ids, so a player cannot target themselves even with a different spelling of
        // their name.
        if (target.getUniqueId().equals(reporterId)) {
            sender.sendMessage(Component.text("Nie możesz zgłosić samego siebie.", NamedTextColor.RED));
            return true;
        }

        Report r = new Report();
        // The id is taken only after every check passes, so refused commands use up no id.
        r.id = nextId++;
        r.reporter = reporterId;
        r.reporterName = player != null ? player.getName() : "Konsola";
        r.target = target.getUniqueId();
        r.targetName = target.getName();
        // Joins all words after the target. "/report Bob uses fly hack" gives the reason "uses fly
        // hack".
        r.reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

        // Stores the target's position if they are online, otherwise the reporter's position,
        // otherwise the spawn of the first loaded world.
        Location loc = target instanceof Player online
                ? online.getLocation()
                : player != null ? player.getLocation() : Bukkit.getWorlds().getFirst().getSpawnLocation();
        r.world = loc.getWorld().getName();
        r.x = loc.getX();
        r.y = loc.getY();
        r.z = loc.getZ();
        r.createdAt = System.currentTimeMillis();

        // The cooldown is recorded only on success. Saving before notifying means the file already
        // holds the new report and next-id.
        reports.put(r.id, r);
        cooldowns.put(reporterId, System.currentTimeMillis());
        save();

        sender.sendMessage(Component.text("Dziękujemy! Zgłoszenie #" + r.id + " trafiło do administracji.", NamedTextColor.GREEN));
        notifyStaff(r);
        return true;
    }

    @Override
    public List<String> onTabComplete(@NonNull CommandSender sender, @NonNull Command command, @NonNull String alias, String @NonNull [] args) {
        if (args.length != 1) {
            return List.of();
        }
        // Suggests online names matching the first argument as a case-insensitive prefix.
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase()))
                .toList();
    }

    private void notifyStaff(Report r) {
        // Built once and sent to every staff member. Clicking [TP] runs /tp with the target's
        // name.
        Component msg = Component.text("[Zgłoszenie #" + r.id + "] ", NamedTextColor.GOLD)
                .append(Component.text(r.reporterName + " → " + r.targetName + ": ", NamedTextColor.YELLOW))
                .append(Component.text(r.reason, NamedTextColor.WHITE))
                .append(Component.text("  [TP]", NamedTextColor.AQUA)
                        .clickEvent(ClickEvent.runCommand("/tp " + r.targetName))
                        .hoverEvent(HoverEvent.showText(Component.text("Teleport do " + r.targetName))));

        for (Player p : Bukkit.getOnlinePlayers()) {
            // Only players with lumina.admin.reports get the chat line and the plugin notice.
            if (!plugin.has(p, "lumina.admin.reports")) {
                continue;
            }
            p.sendMessage(msg);
            // openCount already includes the report that was just added.
            plugin.sendReportNotice(p, toJson(r), openCount());
        }
    }

    // ---- kolejka admina ----

    /** Pełna lista dla panelu admina. */
    JsonObject list() {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", "reports");
        JsonArray arr = new JsonArray();
        List<Report> sorted = new ArrayList<>(reports.values());
        // Unresolved reports come first, because false sorts before true. Within each group the
        // newest come first, via the negated createdAt.
        sorted.sort(Comparator.<Report, Boolean>comparing(r -> r.status.equals("closed"))
                .thenComparing(r -> -r.createdAt));
        int closed = 0;
        for (Report r : sorted) {
            // ++closed runs only for closed reports. Because closed ones are sorted newest first,
            // the 31st and older are dropped. Open and claimed reports are always sent.
            if (r.status.equals("closed") && ++closed > 30) {
                continue; // tylko ostatnie 30 zamkniętych
            }
            arr.add(toJson(r));
        }
        msg.add("reports", arr);
        msg.addProperty("open", openCount());
        return msg;
    }

    JsonObject toJson(Report r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("reporter", r.reporterName);
        o.addProperty("target", r.targetName);
        o.addProperty("targetUuid", r.target.toString());
        // Online state is read when the JSON is built, not when the report was made.
        o.addProperty("targetOnline", Bukkit.getPlayer(r.target) != null);
        o.addProperty("reason", r.reason);
        o.addProperty("world", r.world);
        // Floors to block coordinates, so x = -0.5 becomes -1.
        o.addProperty("x", (int) Math.floor(r.x));
        o.addProperty("y", (int) Math.floor(r.y));
        o.addProperty("z", (int) Math.floor(r.z));
        o.addProperty("createdAt", r.createdAt);
        o.addProperty("status", r.status);
        // The handler key is left out while no one has claimed or closed the report.
        if (r.handler != null) {
            o.addProperty("handler", r.handler);
        }
        return o;
    }

    /**
     * Panel-side twin of action. It takes the admin name as given and does no permission check. It
     * changes status without reading the current one, so a closed report can be claimed again. The
     * teleport actions fall to default because there is no player to move.
     */
    Moderation.Result remoteAction(String adminName, int id, String action) {
        Report r = reports.get(id);
        if (r == null) {
            return new Moderation.Result(false, "Nie ma zgłoszenia #" + id);
        }
        switch (action) {
            case "claim" -> {
                r.status = "claimed";
                r.handler = adminName;
            }
            case "close" -> {
                r.status = "closed";
                r.handler = adminName;
                Player reporter = Bukkit.getPlayer(r.reporter);
                if (reporter != null) {
                    reporter.sendMessage(Component.text("Twoje zgłoszenie #" + id + " zostało rozpatrzone. Dziękujemy!", NamedTextColor.GREEN));
                }
            }
            case "reopen" -> {
                r.status = "open";
                r.handler = null;
            }
            default -> {
                return new Moderation.Result(false, "Ta akcja działa tylko w grze");
            }
        }
        // Reached only for claim, close and reopen, so every accepted change is persisted and
        // logged.
        save();
        plugin.getLogger().info("Zgłoszenie #" + id + ": " + action + " (" + adminName + ", launcher)");
        // Unknown actions have already returned, so default here can only be "reopen".
        return new Moderation.Result(true, switch (action) {
            case "claim" -> "Przejęto zgłoszenie #" + id;
            case "close" -> "Zamknięto zgłoszenie #" + id;
            default -> "Ponownie otwarto #" + id;
        });
    }

    /**
     * Checks permission first. Status actions save immediately. The teleport actions read the
     * report without changing it, so they do not save.
     */
    Moderation.Result action(Player admin, int id, String action) {
        if (!plugin.has(admin, "lumina.admin.reports")) {
            return new Moderation.Result(false, "Brak uprawnienia lumina.admin.reports");
        }
        Report r = reports.get(id);
        if (r == null) {
            return new Moderation.Result(false, "Nie ma zgłoszenia #" + id);
        }
        switch (action) {
            case "claim" -> {
                r.status = "claimed";
                r.handler = admin.getName();
                save();
                return new Moderation.Result(true, "Przejęto zgłoszenie #" + id);
            }
            case "close" -> {
                r.status = "closed";
                r.handler = admin.getName();
                save();
                // The reporter is told only if online at the moment of closing. Nothing is kept
                // for later.
                Player reporter = Bukkit.getPlayer(r.reporter);
                if (reporter != null) {
                    reporter.sendMessage(Component.text("Twoje zgłoszenie #" + id + " zostało rozpatrzone. Dziękujemy!", NamedTextColor.GREEN));
                }
                return new Moderation.Result(true, "Zamknięto zgłoszenie #" + id);
            }
            case "reopen" -> {
                r.status = "open";
                r.handler = null;
                save();
                return new Moderation.Result(true, "Ponownie otwarto #" + id);
            }
            case "tp_place" -> {
                // Uses the stored world name and coordinates. The action fails if no loaded world
                // has that name.
                World world = Bukkit.getWorld(r.world);
                if (world == null) {
                    return new Moderation.Result(false, "Świat " + r.world + " nie istnieje");
                }
                admin.teleport(new Location(world, r.x, r.y, r.z));
                return new Moderation.Result(true, "Teleport na miejsce zgłoszenia #" + id);
            }
            case "tp_target" -> {
                // Works only while the target is online.
                Player target = Bukkit.getPlayer(r.target);
                if (target == null) {
                    return new Moderation.Result(false, r.targetName + " jest offline");
                }
                admin.teleport(target);
                return new Moderation.Result(true, "Teleport do " + r.targetName);
            }
            default -> {
                return new Moderation.Result(false, "Nieznana akcja");
            }
        }
    }

    // ---- reports.yml ----

    private void load() {
        // For a missing file this yields an empty configuration. next-id then falls back to 1 and
        // the missing reports section ends loading.
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        nextId = y.getInt("next-id", 1);
        ConfigurationSection section = y.getConfigurationSection("reports");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(key);
            if (s == null) {
                continue;
            }
            Report r = new Report();
            // Section keys are the ids that save wrote as path segments, turned back into ints.
            r.id = Integer.parseInt(key);
            r.reporter = UUID.fromString(s.getString("reporter"));
            r.reporterName = s.getString("reporter-name", "?");
            r.target = UUID.fromString(s.getString("target"));
            r.targetName = s.getString("target-name", "?");
            r.reason = s.getString("reason", "");
            // Missing fields get defaults. Status defaults to "open", so such a report counts
            // toward openCount.
            r.world = s.getString("world", "world");
            r.x = s.getDouble("x");
            r.y = s.getDouble("y");
            r.z = s.getDouble("z");
            r.createdAt = s.getLong("created-at");
            r.status = s.getString("status", "open");
            r.handler = s.getString("handler");
            reports.put(r.id, r);
        }
    }

    /**
     * Synchronized so two saves cannot write the file at the same time. Each call rebuilds the
     * whole document from the map.
     */
    private synchronized void save() {
        YamlConfiguration y = new YamlConfiguration();
        y.set("next-id", nextId);
        for (Report r : reports.values()) {
            String k = "reports." + r.id + ".";
            y.set(k + "reporter", r.reporter.toString());
            y.set(k + "reporter-name", r.reporterName);
            y.set(k + "target", r.target.toString());
            y.set(k + "target-name", r.targetName);
            y.set(k + "reason", r.reason);
            y.set(k + "world", r.world);
            y.set(k + "x", r.x);
            y.set(k + "y", r.y);
            y.set(k + "z", r.z);
            y.set(k + "created-at", r.createdAt);
            y.set(k + "status", r.status);
            // Setting null leaves no handler key, which load reads back as null.
            y.set(k + "handler", r.handler);
        }
        try {
            // Creates the data folder on first save. A write failure is only logged, and the
            // in-memory state remains.
            plugin.getDataFolder().mkdirs();
            y.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Nie udało się zapisać reports.yml: " + e.getMessage());
        }
    }
}
