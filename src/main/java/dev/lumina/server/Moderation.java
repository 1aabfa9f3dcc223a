/*
 * Carries out moderation actions requested from a panel: permission-gated kick, ban, mute, warn,
 * teleport, inventory views, vanish, and extra commands through a detected Essentials/CMI helper.
 * perform and extra either build a command string through ServerTools and dispatch it as the
 * admin, or act directly through the Paper API and the local mutes and warns maps. Those two
 * concurrent maps are filled by load() at construction, and save() rewrites both YAML files whole
 * after each change; most actions are also appended to punishments.log by log(). Listeners enforce
 * the state: chat from muted players is cancelled, joining players get vanish visibility applied,
 * and banned profiles are refused at pre-login with the same screen shown when the ban is issued.
 */
package dev.lumina.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.papermc.paper.ban.BanListType;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.BanEntry;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.jspecify.annotations.Nullable;

/** Moderacja z panelu: kary, vanish, podgląd ekwipunku i narzędzia Essentials/CMI. */
final class Moderation implements Listener {

    private final LuminaServerPlugin plugin;
    private final File mutesFile;
    private final File warnsFile;
    private final File logFile;
    /** uuid → [until-ms, reason] */
    private final Map<UUID, Object[]> mutes = new ConcurrentHashMap<>();
    /**
     * Running warn count per player; perform's warn branch only ever increments it.
     */
    private final Map<UUID, Integer> warns = new ConcurrentHashMap<>();
    /**
     * Admins who switched vanish on; kept only in memory, since save() writes only mutes and
     * warns.
     */
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();

    /**
     * load() runs in the constructor, so both maps are populated before any listener or panel
     * call; a missing YAML file simply gives no entries.
     */
    Moderation(LuminaServerPlugin plugin) {
        this.plugin = plugin;
        this.mutesFile = new File(plugin.getDataFolder(), "mutes.yml");
        this.warnsFile = new File(plugin.getDataFolder(), "warns.yml");
        this.logFile = new File(plugin.getDataFolder(), "punishments.log");
        load();
    }

    /**
     * Null means no helper was detected: extra then refuses every action and delegate() is false,
     * so punishments use the local maps and Paper.
     */
    private @Nullable ServerTools tools;

    void setTools(@Nullable ServerTools tools) { this.tools = tools; }

    @Nullable ServerTools tools() { return tools; }

    /**
     * Komendy zewnętrzne używane tylko wtedy, gdy sami je wykryliśmy i NIE ma
     * override "lumina". Bez żadnego pluginu kary idą wprost przez Paper.
     */
    private boolean delegate() {
        // Example: with tools set and integrations.punishments left at the default "auto" this is
        // true; the value "LUMINA" in any letter case makes it false.
        return tools != null && !"lumina".equalsIgnoreCase(plugin.getConfig().getString("integrations.punishments", "auto"));
    }

    /** Jakie akcje gracz ma w panelu – wprost z uprawnień. */
    JsonObject permissions(Player p) {
        // Each key is a UI flag, true only when the player holds lumina.admin.<key>.
        JsonObject o = new JsonObject();
        for (String action : new String[]{
                "panel", "kick", "ban", "mute", "warn", "vanish", "invsee", "tp", "spectate", "replay", "reports"}) {
            o.addProperty(action, plugin.has(p, "lumina.admin." + action));
        }
        boolean lp = plugin.luckPermsPresent();
        o.addProperty("luckperms", lp && plugin.has(p, "lumina.admin.luckperms"));
        // ranks is granted by either the ranks or the luckperms permission, but both flags stay
        // false without LuckPerms.
        o.addProperty("ranks", lp && (plugin.has(p, "lumina.admin.ranks") || plugin.has(p, "lumina.admin.luckperms")));
        o.addProperty("lag", plugin.has(p, "lumina.admin.lag"));
        o.addProperty("coreprotect", plugin.coreProtectPresent() && plugin.has(p, "lumina.admin.coreprotect"));
        // dodatki wykrywane automatycznie — pokaż tylko gdy faktycznie dostępne
        for (String extra : new String[]{"extras", "jail", "economy", "homes"}) {
            // These four flags are always false when no helper is set, whatever permissions the
            // player has.
            o.addProperty(extra, tools != null && plugin.has(p, "lumina.admin." + extra));
        }
        return o;
    }

    /** Gotowe powody kar z configu → podpowiedzi w UI. */
    JsonArray reasons() {
        JsonArray arr = new JsonArray();
        // String.valueOf turns a missing label or type into the text "null"; duration is only
        // added when the entry has one.
        for (Map<?, ?> r : plugin.getConfig().getMapList("reasons")) {
            JsonObject o = new JsonObject();
            o.addProperty("label", String.valueOf(r.get("label")));
            o.addProperty("type", String.valueOf(r.get("type")));
            if (r.get("duration") != null) o.addProperty("duration", String.valueOf(r.get("duration")));
            arr.add(o);
        }
        return arr;
    }

    boolean isVanished(UUID id) {
        return vanished.contains(id);
    }

    boolean isMuted(UUID id) {
        // When delegating, only the helper's answer counts and the local map is not consulted.
        if (delegate()) return tools.muted(id);
        Object[] m = mutes.get(id);
        if (m == null) return false;
        // Expired entries are removed lazily on the first check and the files are rewritten;
        // Long.MAX_VALUE never passes this test.
        if ((long) m[0] < System.currentTimeMillis()) {
            mutes.remove(id);
            save();
            return false;
        }
        return true;
    }

    /**
     * Success flag plus the message shown to the admin in the panel.
     */
    record Result(boolean ok, String message) {}

    /**
     * Rozszerzone narzędzia dynamicznie wykryte (Essentials/CMI). Wywołuje ich
     * komendy w imieniu admina, po sprawdzeniu uprawnienia do danej grupy akcji.
     */
    Result extra(Player admin, String action, @Nullable Player target, String value, String time) {
        if (tools == null) return new Result(false, "Brak Essentials/CMI na serwerze");
        if (target == null) return offline();
        // Chooses the permission group for the action, e.g. "heal" or "fly" fall to
        // lumina.admin.extras and "unjail" to lumina.admin.jail.
        var perm = switch (action) {
            case "jail", "unjail" -> "lumina.admin.jail";
            case "money_give", "money_take", "money_set" -> "lumina.admin.economy";
            case "home" -> "lumina.admin.homes";
            default -> "lumina.admin.extras";
        };
        if (!plugin.has(admin, perm)) return new Result(false, "Brak uprawnienia " + perm);
        String name = target.getName();
        // Blank time becomes null, which jail receives as no time limit.
        String t = time == null || time.isBlank() ? null : time.trim();

        if (action.equals("home")) {
            // teleport do domu idzie przez Bukkit, nie komendą
            Location loc = tools.homes(target).get(value);
            if (loc == null) return new Result(false, "Nie ma domu " + value);
            admin.teleport(loc);
            log(admin, "HOME_TP", name, value, null);
            return new Result(true, "Teleport do domu " + value + " gracza " + name);
        }

        String cmd = switch (action) {
            case "heal" -> tools.heal(name);
            case "feed" -> tools.feed(name);
            case "fly" -> tools.fly(name);
            case "god" -> tools.god(name);
            // A blank value turns the nickname off; spaces become underscores, so "Big Bob" is
            // sent as "Big_Bob".
            case "nick" -> tools.nick(name, value.isBlank() ? "off" : value.replace(' ', '_'));
            case "money_give" -> tools.money(name, "give", amount(value));
            case "money_take" -> tools.money(name, "take", amount(value));
            case "money_set" -> tools.money(name, "set", amount(value));
            // Jail needs a jail name in value; a blank one yields null and the "unknown action"
            // error.
            case "jail" -> value.isBlank() ? null : tools.jail(name, value, t);
            case "unjail" -> tools.unjail(name);
            default -> null;
        };
        if (cmd == null) return new Result(false, "Nieznana akcja albo brak wartości");
        // amount() marks bad input as "NaN", so a command ending that way is rejected before
        // anything is dispatched.
        if (cmd.endsWith(" NaN")) return new Result(false, "Podaj poprawną kwotę");
        // The command runs with the admin as sender, so it succeeds or fails under that sender.
        boolean ok = Bukkit.dispatchCommand(admin, cmd);
        // The action is logged whether or not the dispatch succeeded.
        log(admin, action.toUpperCase(Locale.ROOT) + " (" + tools.name() + ")", name, value.isBlank() ? "-" : value, null);
        return new Result(ok, (ok ? tools.name() + ": /" : "Komenda nie zadziałała: /") + cmd);
    }

    /**
     * Accepts a comma as decimal point and rejects negatives: "12,50" gives "12.50", "-5" gives
     * "NaN", "1e3" gives "1000", and blank or "abc" throws and gives "NaN".
     */
    private static String amount(String value) {
        try {
            var d = new BigDecimal(value.trim().replace(',', '.'));
            return d.signum() < 0 ? "NaN" : d.toPlainString();
        } catch (NumberFormatException e) {
            return "NaN";
        }
    }

    Result perform(Player admin, String action, @Nullable Player target, @Nullable UUID targetId, String reason, @Nullable String durationText) {
        // The first check uses the action name itself, so unmute needs lumina.admin.unmute, and
        // the local unmute and endersee branches add a second check.
        if (!plugin.has(admin, "lumina.admin." + action)) {
            return new Result(false, "Brak uprawnienia lumina.admin." + action);
        }
        // The replaced reason is what appears in messages, commands and the log.
        if (reason.isBlank()) reason = "Brak powodu";
        // Null here means permanent, either because the text was empty or "perm" or because
        // nothing in it parsed.
        Duration duration = parseDuration(durationText);
        // Display name for messages and the log: online name, else the UUID text, else "?".
        String who = target != null ? target.getName() : (targetId != null ? targetId.toString() : "?");

        // kick/ban/mute/unmute/warn idą przez komendy Essentials/CMI, jeśli sami je wykryliśmy
        if (delegate() && List.of("kick", "ban", "mute", "unmute", "warn").contains(action)) {
            String name = target != null ? target.getName()
                    : (targetId != null ? Bukkit.getOfflinePlayer(targetId).getName() : null);
            if (name == null) return offline();
            // The raw text, e.g. "7d", is passed to the helper instead of the parsed Duration;
            // blank or "perm" means a permanent ban through tools.ban.
            String time = durationText == null || durationText.isBlank() || durationText.equalsIgnoreCase("perm")
                    ? null : durationText.trim();
            UUID id = target != null ? target.getUniqueId() : targetId;
            String cmd = switch (action) {
                case "kick" -> target == null ? null : tools.kick(name, reason);
                case "ban" -> time == null ? tools.ban(name, reason) : tools.tempban(name, time, reason);
                case "mute" -> tools.mute(name, time, reason);
                // Unmute is only sent when the helper reports the player as muted.
                case "unmute" -> id != null && tools.muted(id) ? tools.unmute(name) : null;
                // Only "warn" reaches this branch, because the list check above restricts the
                // action.
                default -> tools.warn(name, reason);
            };
            // If a helper method returns null for ban, mute or warn, none of these returns fire
            // and control falls through to the local handling below.
            if (cmd == null && action.equals("unmute")) return new Result(false, who + " nie jest wyciszony");
            if (cmd == null && action.equals("kick")) return offline();
            if (cmd != null) {
                boolean ok = Bukkit.dispatchCommand(admin, cmd);
                log(admin, action.toUpperCase(Locale.ROOT) + " (" + tools.name() + ")", who, reason, duration);
                // po chwili sprawdź, czy wyciszenie faktycznie zadziałało
                if (ok && action.equals("mute") && id != null) {
                    String pluginName = tools.name();
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        if (admin.isOnline() && !tools.muted(id)) {
                            plugin.reply(admin, false, pluginName + " nie wyciszył " + who
                                    + " — gracz może mieć ochronę przed wyciszeniem (np. essentials.mute.exempt)");
                        }
                    }, 10L);
                }
                return new Result(ok, (ok ? tools.name() + ": /" : "Komenda nie zadziałała: /") + cmd);
            }
        }

        switch (action) {
            case "kick" -> {
                if (target == null) return offline();
                // The kick text comes from messages.kicked with {reason} filled in.
                target.kick(color(msg("kicked").replace("{reason}", reason)));
                log(admin, "KICK", who, reason, null);
                return new Result(true, "Wyrzucono " + who);
            }
            case "ban" -> {
                if (target == null) return offline();
                // A null duration makes the profile ban permanent; onPreLogin later reads this
                // same ban entry.
                target.ban(reason, duration, admin.getName(), false);
                // od razu wyrzucamy z tym samym ekranem co przy próbie wejścia
                target.kick(banScreen(reason, admin.getName(),
                        duration == null ? null : new Date(System.currentTimeMillis() + duration.toMillis())));
                log(admin, "BAN", who, reason, duration);
                return new Result(true, "Zbanowano " + who + " " + describe(duration));
            }
            case "mute" -> {
                if (target == null) return offline();
                // Permanent mutes store Long.MAX_VALUE, which onChat shows as "na zawsze".
                long until = duration == null ? Long.MAX_VALUE : System.currentTimeMillis() + duration.toMillis();
                mutes.put(target.getUniqueId(), new Object[]{until, reason});
                save();
                target.sendMessage(color(msg("muted").replace("{time}", describe(duration)).replace("{reason}", reason)));
                log(admin, "MUTE", who, reason, duration);
                return new Result(true, "Wyciszono " + who + " " + describe(duration));
            }
            case "unmute" -> {
                if (!plugin.has(admin, "lumina.admin.mute")) {
                    return new Result(false, "Brak uprawnienia lumina.admin.mute");
                }
                UUID id = target != null ? target.getUniqueId() : targetId;
                // Only the local map is checked; remove returns non-null just when an entry
                // existed.
                if (id != null && mutes.remove(id) != null) {
                    save();
                    log(admin, "UNMUTE", who, "-", null);
                    return new Result(true, "Odciszono " + who);
                }
                return new Result(false, who + " nie jest wyciszony");
            }
            case "warn" -> {
                if (target == null) return offline();
                // First warning stores 1, each later one adds 1.
                int count = warns.merge(target.getUniqueId(), 1, Integer::sum);
                save();
                target.sendMessage(color(msg("warned").replace("{reason}", reason).replace("{count}", "" + count)));
                log(admin, "WARN", who, reason, null);
                // automatyczna kara za serię ostrzeżeń
                int limit = plugin.getConfig().getInt("warns-to-mute", 0);
                // Example: warns-to-mute 3 mutes on the 3rd, 6th and 9th warning; 0 or less
                // disables the automatic mute.
                if (limit > 0 && count % limit == 0) {
                    String muteFor = plugin.getConfig().getString("warns-mute-duration", "1h");
                    // Falls back to one hour when the configured text parses to null, e.g. "perm"
                    // or text without units.
                    Duration d = Objects.requireNonNullElse(parseDuration(muteFor), Duration.ofHours(1));
                    if (delegate()) {
                        // The helper gets the configured text unparsed, and the dispatch result is
                        // not checked.
                        Bukkit.dispatchCommand(admin, tools.mute(target.getName(), muteFor, "Za dużo ostrzeżeń"));
                    } else {
                        mutes.put(target.getUniqueId(), new Object[]{
                            System.currentTimeMillis() + d.toMillis(), "Za dużo ostrzeżeń"});
                        save();
                    }
                    return new Result(true, "Ostrzeżono " + who + " (" + count + ") — automatyczny mute " + describe(d));
                }
                return new Result(true, "Ostrzeżono " + who + " (" + count + ")");
            }
            case "tp" -> {
                if (target == null) return offline();
                admin.teleport(target);
                return new Result(true, "Teleport do " + who);
            }
            case "replay" -> {
                if (targetId == null) return offline();
                log(admin, "REPLAY", who, "-", null);
                // Works from the UUID alone, so the target may be offline.
                return plugin.replay().send(admin, targetId);
            }
            case "spectate" -> {
                if (target == null) return offline();
                log(admin, "SPECTATE", who, "-", null);
                return plugin.spectate().start(admin, target);
            }
            case "invsee" -> {
                if (target == null) return offline();
                admin.openInventory(target.getInventory());
                log(admin, "INVSEE", who, "-", null);
                return new Result(true, "Ekwipunek " + who);
            }
            case "endersee" -> {
                // enderchest wymaga tego samego uprawnienia co ekwipunek
                if (!plugin.has(admin, "lumina.admin.invsee")) {
                    return new Result(false, "Brak uprawnienia lumina.admin.invsee");
                }
                if (target == null) return offline();
                admin.openInventory(target.getEnderChest());
                log(admin, "ENDERSEE", who, "-", null);
                return new Result(true, "Enderchest " + who);
            }
            case "vanish" -> {
                // remove returns true when the admin was vanished, so now becomes false; otherwise
                // the admin is added and now is true.
                boolean now = !vanished.remove(admin.getUniqueId());
                if (now) vanished.add(admin.getUniqueId());
                // Applies the new state to every online viewer; applyVisibility skips the admin.
                for (Player other : Bukkit.getOnlinePlayers()) applyVisibility(admin, other);
                return new Result(true, now ? "Vanish WŁĄCZONY — inni gracze Cię nie widzą" : "Vanish wyłączony");
            }
            default -> {
                return new Result(false, "Nieznana akcja " + action);
            }
        }
    }

    private static Result offline() {
        return new Result(false, "Gracz jest offline");
    }

    private void applyVisibility(Player vanishedPlayer, Player viewer) {
        if (viewer.equals(vanishedPlayer)) return;
        // Hides only while vanished and from viewers without lumina.vanish.see; every other case
        // shows the player, which is how turning vanish off restores visibility.
        if (vanished.contains(vanishedPlayer.getUniqueId()) && !plugin.has(viewer, "lumina.vanish.see")) {
            viewer.hidePlayer(plugin, vanishedPlayer);
        } else {
            viewer.showPlayer(plugin, vanishedPlayer);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Vanished players who are offline are skipped here but stay in the set.
        for (UUID id : vanished) {
            Player v = Bukkit.getPlayer(id);
            if (v != null) applyVisibility(v, event.getPlayer());
        }
    }

    /**
     * LOWEST priority runs before other handlers, and ignoreCancelled skips chat already
     * cancelled; the event is asynchronous, so an expiry in isMuted saves from the chat thread.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        if (!isMuted(id)) return;
        event.setCancelled(true);
        Object[] m = mutes.get(id);
        // wyciszenie z zewnętrznego pluginu nie ma wpisu w mutes
        if (m == null) return;
        long until = (long) m[0];
        // Remaining time for the message, e.g. 90 s left shows "na 1 min".
        Duration left = until == Long.MAX_VALUE ? null
                : Duration.ofMillis(until - System.currentTimeMillis());
        event.getPlayer().sendMessage(color(msg("muted").replace("{time}", describe(left))
                .replace("{reason}", String.valueOf(m[1]))));
    }

    /**
     * Matches a number, optional whitespace and one unit letter in either case.
     */
    private static final Pattern PART = Pattern.compile("(\\d+)\\s*([smhdw])", Pattern.CASE_INSENSITIVE);

    /** "1h30m" / "7d" / "perm" → Duration (null = na zawsze). */
    static @Nullable Duration parseDuration(@Nullable String text) {
        if (text == null || text.isBlank() || text.equalsIgnoreCase("perm")) return null;
        Matcher m = PART.matcher(text);
        long seconds = 0;
        // Each match adds its seconds: "1h30m" gives 3,600 + 1,800 = 5,400 s, and "1h and 5m"
        // gives 3,900 s because text between parts is ignored.
        while (m.find()) {
            long n = Long.parseLong(m.group(1));
            seconds += switch (Character.toLowerCase(m.group(2).charAt(0))) {
                case 's' -> n;
                case 'm' -> n * 60;
                case 'h' -> n * 3_600;
                case 'd' -> n * 86_400;
                default -> n * 604_800; // 'w'
            };
        }
        // No matches or only zeros, e.g. "abc" or "0m", give null, which callers treat as
        // permanent.
        return seconds > 0 ? Duration.ofSeconds(seconds) : null;
    }

    /** Ekran kicka dla zbanowanego – przy banie z panelu i przy próbie wejścia. */
    Component banScreen(@Nullable String reason, @Nullable String source, @Nullable Date expires) {
        String until;
        if (expires == null) {
            until = msg("banned-forever");
            // msg returns the key itself when the config lacks it, so equality with the key
            // detects the missing message.
            if (until.equals("banned-forever")) until = "&cna zawsze";
        } else {
            // Clamped to zero so an already passed expiry shows 0 s instead of a negative value.
            long left = Math.max(0, expires.getTime() - System.currentTimeMillis());
            // The date is formatted in the JVM default time zone; 2 days left turns "na 2 dni"
            // into "jeszcze 2 dni".
            until = "&f" + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(expires)
                    + " &7(" + describe(Duration.ofMillis(left)).replace("na ", "jeszcze ") + ")";
        }
        // A blank appeal-url makes {appeal} vanish from the screen.
        String appeal = plugin.getConfig().getString("appeal-url", "");
        String text = plugin.getConfig().getString("messages.banned",
                "&c&lZostałeś zbanowany na tym serwerze\n\n&7Powód: &f{reason}\n&7Nałożył: &f{admin}\n&7Do: {until}{appeal}");
        return color(text
                .replace("{reason}", reason == null || reason.isBlank() ? "brak" : reason)
                .replace("{admin}", source == null ? "administracja" : source)
                .replace("{until}", until)
                .replace("{appeal}", appeal.isBlank() ? "" : "\n\n&7Odwołanie: &b" + appeal));
    }

    /**
     * Ekran bana przy wejściu: przechwytujemy próbę logowania gracza z banem
     * na profil i pokazujemy własny ekran.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // With ban-screen false the event is left untouched.
        if (!plugin.getConfig().getBoolean("ban-screen", true)) return;
        ProfileBanList list = Bukkit.getBanList(BanListType.PROFILE);
        BanEntry<PlayerProfile> entry = list.getBanEntry(event.getPlayerProfile());
        if (entry == null) return;
        Date expires = entry.getExpiration();
        // Entries already past their expiry are let through here.
        if (expires != null && expires.before(new Date())) return; // wygasło – wpuść
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
                banScreen(entry.getReason(), entry.getSource(), expires));
    }

    static String describe(@Nullable Duration d) {
        if (d == null) return "na zawsze";
        long s = d.toSeconds();
        // Truncates to the largest whole unit: 90,000 s gives "na 1 dni", 5,400 s gives "na 1 h",
        // 59 s gives "na 59 s".
        if (s >= 86_400) return "na " + s / 86_400 + " dni";
        if (s >= 3_600) return "na " + s / 3_600 + " h";
        if (s >= 60) return "na " + s / 60 + " min";
        return "na " + s + " s";
    }

    private String msg(String key) {
        // Falls back to the key itself, so a missing message shows its key name as text.
        return plugin.getConfig().getString("messages." + key, key);
    }

    private static Component color(String text) {
        // A literal backslash-n from the config becomes a real line break before the & colour
        // codes are parsed.
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text.replace("\\n", "\n"));
    }

    /** Każda kara ląduje w punishments.log (kto / komu / za co / jak długo). */
    private void log(Player admin, String type, String target, String reason, @Nullable Duration d) {
        // The duration is appended when present, or always for plain BAN and MUTE so permanent
        // ones read "na zawsze"; delegated types like "BAN (CMI)" are not equal to "BAN" and get
        // no duration when permanent.
        String line = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                + " " + type + " " + target + " przez " + admin.getName()
                + (d == null && !type.equals("BAN") && !type.equals("MUTE") ? "" : " " + describe(d))
                + " — " + reason + "\n";
        plugin.getLogger().info(line.trim());
        try {
            // Creates the file on first use and appends after that; a write failure only logs a
            // warning.
            Files.writeString(logFile.toPath(), line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            plugin.getLogger().warning("Nie udało się zapisać punishments.log: " + e.getMessage());
        }
    }

    private void load() {
        YamlConfiguration m = YamlConfiguration.loadConfiguration(mutesFile);
        // Every top-level key must be a UUID, otherwise UUID.fromString throws out of the
        // constructor; a missing until reads as 0, so that mute expires on first check.
        for (String key : m.getKeys(false)) {
            mutes.put(UUID.fromString(key), new Object[]{m.getLong(key + ".until"), m.getString(key + ".reason", "")});
        }
        YamlConfiguration w = YamlConfiguration.loadConfiguration(warnsFile);
        for (String key : w.getKeys(false)) warns.put(UUID.fromString(key), w.getInt(key));
    }

    /**
     * Synchronized because it runs from both the main thread and the async chat thread; each call
     * snapshots both maps and rewrites both files.
     */
    private synchronized void save() {
        YamlConfiguration m = new YamlConfiguration();
        mutes.forEach((id, v) -> {
            m.set(id + ".until", v[0]);
            m.set(id + ".reason", v[1]);
        });
        YamlConfiguration w = new YamlConfiguration();
        warns.forEach((id, n) -> w.set(id.toString(), n));
        try {
            // Creates the data folder so the first save succeeds on a fresh install.
            plugin.getDataFolder().mkdirs();
            m.save(mutesFile);
            w.save(warnsFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Nie udało się zapisać mutes/warns: " + e.getMessage());
        }
    }

    int warnCount(UUID id) {
        // Players never warned report 0.
        return warns.getOrDefault(id, 0);
    }
}
