/*
 * Connects a Bukkit server plugin to a custom client over one plugin messaging channel, exchanging
 * UTF-8 JSON objects whose "t" field names the message type. onEnable builds the helper services,
 * registers their listeners and commands, and starts two repeating tasks. Incoming messages are
 * routed by type to handlers, which check permissions through has and reply with JSON over the
 * same channel. A player's "hello" message adds them to luminaUsers; that map then decides who
 * gets stats, the client user list, report notices and permission refreshes, and onQuit removes
 * them. sentPermissions caches the last permission payload sent to each player, so the periodic
 * refresh only resends the welcome when something changed.
 */
package dev.lumina.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.lumina.server.api.LuminaApi;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Acts as the plugin entry point, the PlayerQuitEvent listener, the receiver for the channel and,
 * through JavaPlugin, the executor of its commands that have no other executor set.
 */
public final class LuminaServerPlugin extends JavaPlugin implements Listener, PluginMessageListener {

    /**
     * Used for sending and receiving; incoming messages on any other channel are dropped at the
     * top of onPluginMessageReceived.
     */
    public static final String CHANNEL = "lumina:main";

    /**
     * Maps a player UUID to the client version string from their "hello" ("?" when none was
     * given); an entry means the player announced the client, and onQuit removes it.
     */
    private final Map<UUID, String> luminaUsers = new ConcurrentHashMap<>();
    /**
     * Holds the JSON text of the permissions object last sent in a welcome; refreshPermissions
     * compares against it, and a missing entry means no welcome has been recorded since the player
     * joined.
     */
    private final Map<UUID, String> sentPermissions = new ConcurrentHashMap<>();

    /**
     * Stays null when LuckPerms is not enabled at startup or create returns null, which switches
     * has and rank to their fallback behaviour.
     */
    private @Nullable LuckPermsHook luckPerms;
    private @Nullable Moderation moderation;
    private @Nullable Reports reports;
    /**
     * Read once in onEnable, so WorldGuard being enabled later does not turn on the regions
     * feature.
     */
    private boolean worldGuard;
    private @Nullable ServerUi ui;
    private @Nullable LuckPermsPanel lpPanel;
    /**
     * Assigned only when network.enabled is true (missing key counts as true); the code subcommand
     * and onDisable both check for null.
     */
    private @Nullable NetworkLink network;
    /**
     * Built at construction, unlike the other services, so the lag handlers can use it without a
     * null check.
     */
    private final LagFinder lagFinder = new LagFinder();
    private @Nullable CoreProtectHook coreProtect;
    private @Nullable ChatService chat;
    private @Nullable SkinService skins;
    private @Nullable Scheduler scheduler;
    private @Nullable Spectate spectate;
    private @Nullable Replay replay;

    @Override
    public void onEnable() {
        getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL);
        getServer().getMessenger().registerIncomingPluginChannel(this, CHANNEL, this);
        saveDefaultConfig();
        getServer().getPluginManager().registerEvents(this, this);
        luckPerms = getServer().getPluginManager().isPluginEnabled("LuckPerms")
                ? LuckPermsHook.create(getLogger()) : null;
        // lpPanel is non-null exactly when luckPerms is, which is what luckPermsPresent relies on.
        if (luckPerms != null) lpPanel = new LuckPermsPanel(this);
        spectate = new Spectate(this);
        getServer().getPluginManager().registerEvents(spectate, this);
        replay = new Replay(this);
        getServer().getPluginManager().registerEvents(replay, this);
        scheduler = new Scheduler(this);
        scheduler.start();
        UpdateChecker updates = new UpdateChecker(this);
        getServer().getPluginManager().registerEvents(updates, this);
        updates.start();
        chat = new ChatService(this);
        getServer().getPluginManager().registerEvents(chat, this);
        skins = new SkinService(this);
        getServer().getPluginManager().registerEvents(skins, this);
        PluginCommand skinCommand = getCommand("skorka");
        if (skinCommand != null) skinCommand.setExecutor(skins);
        if (getConfig().getBoolean("network.enabled", true)) {
            // lpPanel is passed even when it is null because LuckPerms is absent.
            network = new NetworkLink(this, lpPanel, new MapService(this), chat);
            network.start();
        }
        if (getServer().getPluginManager().isPluginEnabled("CoreProtect"))
            coreProtect = CoreProtectHook.create(this);
        if (coreProtect != null) getLogger().info("Integracja z CoreProtect: historia bloków i cofanie zmian");
        moderation = new Moderation(this);
        // detect may return null; the null is still stored through setTools, and extra and
        // sendWelcome check moderation.tools() before using it.
        ServerTools tools = ServerTools.detect(getLogger());
        moderation.setTools(tools);
        if (tools != null) getLogger().info("Integracja z " + tools.name() + ": kary i akcje w panelu graczy");
        getServer().getPluginManager().registerEvents(moderation, this);
        worldGuard = getServer().getPluginManager().isPluginEnabled("WorldGuard");
        reports = new Reports(this);
        PluginCommand reportCommand = getCommand("report");
        if (reportCommand != null) {
            reportCommand.setExecutor(reports);
            reportCommand.setTabCompleter(reports);
        }
        ui = new ServerUi(this);
        // Exposes ui to other plugins as the LuminaApi service; onDisable removes it with
        // unregisterAll.
        getServer().getServicesManager().register(
                LuminaApi.class, ui, this, ServicePriority.Normal);
        // Stats go out every 20 ticks (one second at full tick rate) and permissions are rechecked
        // every 100 ticks, each after the same initial delay.
        getServer().getScheduler().runTaskTimer(this, this::sendStats, 20L, 20L);
        getServer().getScheduler().runTaskTimer(this, this::refreshPermissions, 100L, 100L);
        getLogger().info("Lumina gotowa" + (luckPerms != null ? " (LuckPerms: tak)" : " (LuckPerms: brak)"));
    }

    @Override
    public void onDisable() {
        if (network != null) network.stop();
        if (scheduler != null) scheduler.stop();
        if (spectate != null) spectate.stopAll();
        if (replay != null) replay.stop();
        getServer().getServicesManager().unregisterAll(this);
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
    }

    @Override
    public void onPluginMessageReceived(@NonNull String channel, @NonNull Player player, byte @NonNull [] data) {
        if (!CHANNEL.equals(channel)) return;
        JsonObject msg;
        try {
            msg = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException ignored) {
            return;
        }
        String type = msg.has("t") ? msg.get("t").getAsString() : "";
        switch (type) {
            case "hello" -> {
                String version = msg.has("v") ? msg.get("v").getAsString() : "?";
                // put returns the previous version, so only the first hello per session is logged;
                // a repeated hello updates the stored version and still schedules another welcome.
                boolean first = luminaUsers.put(player.getUniqueId(), version) == null;
                if (first) getLogger().info(player.getName() + " używa klienta Lumina " + version);
                // Welcome and user list are sent 10 ticks after hello
                Bukkit.getScheduler().runTaskLater(this, () -> {
                    // The player may have left during the 10-tick wait, and sending to an offline
                    // player would be pointless, so the task stops here.
                    if (!player.isOnline()) return;
                    sendWelcome(player);
                    broadcastUsers();
                }, 10L);
            }
            case "skin_set" -> {
                String nick = msg.has("nick") ? msg.get("nick").getAsString() : "";
                // break leaves the switch without a reply when the nick is missing or the player
                // lacks lumina.skin.
                if (nick.isEmpty() || !has(player, "lumina.skin")) break;
                // Feedback text from the skin service uses legacy section-sign colour codes, so it
                // is converted to a component before being sent to the player.
                skins.choose(player, nick,
                        text -> player.sendMessage(LegacyComponentSerializer.legacySection().deserialize(text)));
            }
            case "command" -> {
                String cmd = msg.has("cmd") ? msg.get("cmd").getAsString() : "";
                // Only /give commands of up to 8192 characters from Lumina users are forwarded over the channel
                if (!cmd.startsWith("give ") || cmd.length() > 8192
                        || !luminaUsers.containsKey(player.getUniqueId())) return;
                // The log keeps at most 120 characters of the command; a 500-character give logs
                // its first 120 followed by an ellipsis.
                getLogger().info(player.getName() + " issued long command via Lumina: /"
                        + (cmd.length() > 120 ? cmd.substring(0, 120) + "…" : cmd));
                // The player is the sender, so the dispatched command runs with that player's own
                // permissions.
                Bukkit.dispatchCommand(player, cmd);
            }
            // All LuckPerms panel message types share one handler, and they are ignored when the
            // panel was not created.
            case "lp_groups", "lp_user", "lp_user_action", "lp_group", "lp_group_action", "lp_track" -> {
                if (lpPanel == null) break;
                lpPanel.handle(LuckPermsPanel.of(this, player), type, msg);
            }
            case "extra_info", "extra" -> extra(player, type, msg);
            case "lag" -> {
                if (has(player, "lumina.admin.lag")) send(player, lagFinder.scan(player));
            }
            case "lag_tp" -> {
                if (has(player, "lumina.admin.lag"))
                    reply(player, true, lagFinder.teleport(player, str(msg, "world"),
                            num(msg, "cx"), num(msg, "cz")));
            }
            case "lag_clear" -> {
                if (!has(player, "lumina.admin.lag")) break;
                // The count of removed entities is used three times: in the log, in the reply text
                // and, through the rescan with the extra flag, in the refreshed panel.
                int removed = lagFinder.clearItems(str(msg, "world"), num(msg, "cx"), num(msg, "cz"));
                getLogger().info("[Lag] " + player.getName() + " usunął " + removed
                        + " itemów z chunka " + num(msg, "cx") + ", " + num(msg, "cz"));
                reply(player, true, "Usunięto " + removed + " leżących itemów, kulek XP i strzał");
                send(player, lagFinder.scan(player, true)); // odśwież wyniki w panelu
            }
            case "co_block" -> {
                if (coreProtect == null || !has(player, "lumina.admin.coreprotect")) break;
                // An empty or missing world falls back to the world the admin is standing in.
                String world = str(msg, "world").isEmpty()
                        ? player.getWorld().getName() : str(msg, "world");
                coreProtect.lookup(player, world, num(msg, "x"), num(msg, "y"), num(msg, "z"));
            }
            case "co_rollback" -> {
                if (coreProtect == null || !has(player, "lumina.admin.coreprotect")) break;
                String name;
                try {
                    // An empty or malformed target fails UUID parsing and the message is dropped
                    // without a reply; a valid UUID with no known name reaches the error reply
                    // below.
                    name = CoreProtectHook.name(UUID.fromString(str(msg, "target")));
                } catch (IllegalArgumentException e) { break; }
                Duration duration = Moderation.parseDuration(str(msg, "time"));
                if (name == null || duration == null) {
                    reply(player, false, "Podaj czas, np. 1h albo 2d");
                    break;
                }
                // Clamps the radius to 0..500, so 900 becomes 500 and -3 becomes 0.
                int radius = Math.max(0, Math.min(500, num(msg, "radius")));
                coreProtect.rollback(player, name,
                        (int) Math.min(Integer.MAX_VALUE, duration.toSeconds()), radius);
            }
            case "gui_action" -> ui.onAction(player, msg);
            case "gui_closed" -> ui.onClosed(player, msg);
            case "player_info" -> {
                // Requires both the permission and a "uuid" field; an unparseable UUID or an
                // offline target gives no reply.
                if (!has(player, "lumina.admin.playerinfo") || !msg.has("uuid")) break;
                try {
                    Player target = Bukkit.getPlayer(UUID.fromString(msg.get("uuid").getAsString()));
                    if (target != null) send(player, playerInfo(player, target));
                } catch (IllegalArgumentException ignored) {}
            }
            case "regions" -> {
                // Needs WorldGuard to have been enabled at startup as well as the player's
                // permission.
                if (worldGuard && has(player, "lumina.admin.regions"))
                    send(player, WorldGuardHook.regions(player));
            }
            case "reports" -> {
                if (has(player, "lumina.admin.reports")) send(player, reports.list());
            }
            case "report_action" -> {
                // A missing id becomes -1, and a missing action becomes "", before the request
                // goes to Reports.
                int id = msg.has("id") ? msg.get("id").getAsInt() : -1;
                var result = reports.action(player, id,
                        msg.has("action") ? msg.get("action").getAsString() : "");
                var reply = new JsonObject();
                reply.addProperty("t", "action_result");
                reply.addProperty("ok", result.ok());
                reply.addProperty("message", result.message());
                reply.addProperty("vanished", moderation.isVanished(player.getUniqueId()));
                send(player, reply);
                // Update the report panel of all online staff in real time
                for (UUID staffId : luminaUsers.keySet()) {
                    Player staff = Bukkit.getPlayer(staffId);
                    // Only client users are considered, and the acting player is included when
                    // they hold the permission, so they also get the fresh list.
                    if (staff != null && has(staff, "lumina.admin.reports")) send(staff, reports.list());
                }
            }
            case "players" -> {
                if (has(player, "lumina.admin.panel")) send(player, playerList(player));
            }
            case "spectate_stop" -> spectate.stop(player);
            case "action" -> {
                String action = msg.has("action") ? msg.get("action").getAsString() : "";
                UUID targetId = null;
                try {
                    // A malformed target UUID leaves targetId null, the same as when no target is
                    // given.
                    if (msg.has("target")) targetId = UUID.fromString(msg.get("target").getAsString());
                } catch (IllegalArgumentException ignored) {}
                // target is null for an offline player while targetId stays set, and perform
                // receives both.
                Player target = targetId != null ? Bukkit.getPlayer(targetId) : null;
                String reason = msg.has("reason") ? msg.get("reason").getAsString() : "";
                // Both a missing duration and an explicit JSON null give a Java null rather than
                // an empty string.
                String duration = msg.has("duration") && !msg.get("duration").isJsonNull()
                        ? msg.get("duration").getAsString() : null;
                var result = moderation.perform(player, action, target, targetId, reason, duration);
                var reply = new JsonObject();
                reply.addProperty("t", "action_result");
                reply.addProperty("ok", result.ok());
                reply.addProperty("message", result.message());
                reply.addProperty("vanished", moderation.isVanished(player.getUniqueId()));
                send(player, reply);
                // Refresh the acting player's list after the change
                if (player.isOnline() && has(player, "lumina.admin.panel")) send(player, playerList(player));
            }
            default -> {}
        }
    }

    /** Notifies the Lumina admin of a newly created report. */
    void sendReportNotice(Player staff, JsonObject report, int open) {
        if (!luminaUsers.containsKey(staff.getUniqueId())) return;
        var msg = new JsonObject();
        msg.addProperty("t", "report_new");
        msg.add("report", report);
        msg.addProperty("open", open);
        send(staff, msg);
    }

    /**
     * Builds a snapshot of every online player, including moderation state from Moderation, for
     * the admin panel; the IP is added only for viewers with lumina.admin.ip and players whose
     * address is known.
     */
    private JsonObject playerList(Player viewer) {
        var msg = new JsonObject();
        msg.addProperty("t", "players");
        var list = new JsonArray();
        for (Player p : Bukkit.getOnlinePlayers()) {
            var o = new JsonObject();
            o.addProperty("uuid", p.getUniqueId().toString());
            o.addProperty("name", p.getName());
            o.addProperty("ping", p.getPing());
            o.addProperty("world", p.getWorld().getName());
            o.addProperty("gamemode", p.getGameMode().name().toLowerCase());
            o.addProperty("health", p.getHealth());
            // "" marks players who have not announced the client.
            o.addProperty("lumina", luminaUsers.getOrDefault(p.getUniqueId(), ""));
            o.addProperty("muted", moderation.isMuted(p.getUniqueId()));
            o.addProperty("warns", moderation.warnCount(p.getUniqueId()));
            o.addProperty("vanished", moderation.isVanished(p.getUniqueId()));
            // PLAY_ONE_MINUTE counts ticks played, which is why the key is playtimeTicks.
            o.addProperty("playtimeTicks", p.getStatistic(Statistic.PLAY_ONE_MINUTE));
            var rank = rank(p);
            if (rank != null) o.add("rank", rank);
            if (has(viewer, "lumina.admin.ip") && p.getAddress() != null)
                o.addProperty("ip", p.getAddress().getAddress().getHostAddress());
            list.add(o);
        }
        msg.add("players", list);
        return msg;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Dropping the cached permissions means the next welcome starts from scratch, and
        // refreshPermissions will not treat it as a change.
        sentPermissions.remove(id);
        ui.forget(id);
        // Other client users get a new list only when the leaving player was a client user, and
        // the entry is removed first so the list no longer contains them.
        if (luminaUsers.remove(id) != null) broadcastUsers();
    }

    @Nullable String luminaVersion(UUID player) {
        return luminaUsers.get(player);
    }

    Set<UUID> luminaPlayers() {
        // Returns a copy, so callers do not see later joins and quits while they iterate.
        return Set.copyOf(luminaUsers.keySet());
    }

    /**
     * Both message types need moderation tools and lumina.admin.panel, and the target must be
     * online; "extra_info" sends the target's info at once, while "extra" runs the action, replies
     * with the result and then resends the info 5 ticks later if both players are still online.
     */
    private void extra(Player admin, String type, JsonObject msg) {
        var tools = moderation.tools();
        if (tools == null || !has(admin, "lumina.admin.panel")) return;
        Player target = null;
        try {
            if (msg.has("target")) target = Bukkit.getPlayer(
                    UUID.fromString(msg.get("target").getAsString()));
        } catch (IllegalArgumentException ignored) {}
        if (target == null) return;
        if (type.equals("extra")) {
            String action = msg.has("action") ? msg.get("action").getAsString() : "";
            var result = moderation.extra(admin, action, target,
                    msg.has("value") ? msg.get("value").getAsString() : "",
                    msg.has("time") ? msg.get("time").getAsString() : "");
            var reply = new JsonObject();
            reply.addProperty("t", "action_result");
            reply.addProperty("ok", result.ok());
            reply.addProperty("message", result.message());
            reply.addProperty("vanished", moderation.isVanished(admin.getUniqueId()));
            send(admin, reply);
            // Refresh the target's info shortly after the action
            final Player t = target;
            Bukkit.getScheduler().runTaskLater(this, () -> {
                if (admin.isOnline() && t.isOnline()) send(admin, tools.info(t));
            }, 5L);
        } else {
            send(admin, tools.info(target));
        }
    }

    static String str(JsonObject o, String key) {
        // Missing keys and JSON null both give "", and a numeric value is returned as its text.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int num(JsonObject o, String key) {
        // Missing keys give 0, and so does any value Gson cannot read as an int; "12" becomes 12
        // and "abc" becomes 0.
        try { return o.has(key) ? o.get(key).getAsInt() : 0; } catch (RuntimeException e) { return 0; }
    }

    /**
     * Uses the same action_result shape that the report, action and extra handlers build inline,
     * including the sender's current vanish state.
     */
    void reply(Player player, boolean ok, String message) {
        var reply = new JsonObject();
        reply.addProperty("t", "action_result");
        reply.addProperty("ok", ok);
        reply.addProperty("message", message);
        reply.addProperty("vanished", moderation.isVanished(player.getUniqueId()));
        send(player, reply);
    }

    boolean coreProtectPresent() {
        return coreProtect != null;
    }

    void toast(Player player, String title, String text) {
        // Does nothing when ui has not been created yet.
        if (ui != null) ui.toast(player, title, text);
    }

    Replay replay() { return replay; }

    Spectate spectate() { return spectate; }

    Reports reports() { return reports; }

    boolean isVanished(Player player) { return moderation.isVanished(player.getUniqueId()); }

    boolean luckPermsPresent() {
        // Reads lpPanel, which is set exactly when the LuckPerms hook exists.
        return lpPanel != null;
    }

    void send(Player player, JsonObject msg) {
        // Counterpart of the parsing in onPluginMessageReceived: the object is serialized to JSON
        // text and sent as UTF-8 on CHANNEL.
        player.sendPluginMessage(this, CHANNEL, msg.toString().getBytes(StandardCharsets.UTF_8));
    }

    boolean has(Player player, String permission) {
        // With LuckPerms, hasPermission alone decides (including negations);
        // without it, op also grants access.
        if (luckPerms != null) return player.hasPermission(permission);
        return player.isOp() || player.hasPermission(permission);
    }

    @Nullable JsonObject rank(Player player) {
        // With LuckPerms, the rank comes only from the hook, even if it returns null.
        if (luckPerms != null) return luckPerms.rank(player.getUniqueId());
        // Without LuckPerms a rank can be assigned manually via the permission
        // lumina.rank.<group>[.<color>]
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            String node = info.getPermission();
            // Negated nodes are skipped, and the first granted lumina.rank node in the order
            // getEffectivePermissions iterates is used.
            if (!info.getValue() || !node.startsWith("lumina.rank.")) continue;
            String rest = node.substring("lumina.rank.".length());
            int dot = rest.lastIndexOf('.');
            // The last dot separates an optional colour: "vip_plus.gold" gives the name "vip plus"
            // and Ranks.color("gold"), "admin" gives "admin" with no colour, and ".red" (dot at
            // index 0) is used whole as the name.
            return Ranks.json((dot > 0 ? rest.substring(0, dot) : rest).replace('_', ' '),
                    dot > 0 ? Ranks.color(rest.substring(dot + 1)) : null);
        }
        // An op with no rank node gets a fixed OP rank; anyone else gets null and no rank field.
        return player.isOp() ? Ranks.json("OP", "#FFAA00") : null;
    }

    /**
     * The serialized form of this object is what refreshPermissions compares, so a change in any
     * field, including the rank or the moderation permissions, triggers a new welcome.
     */
    private JsonObject permissions(Player player) {
        var perms = new JsonObject();
        // Unlike the other flags, this one calls hasPermission directly, so without LuckPerms
        // being op alone does not grant it.
        perms.addProperty("tps", player.hasPermission("lumina.tps"));
        perms.addProperty("playerinfo", has(player, "lumina.admin.playerinfo"));
        perms.addProperty("ip", has(player, "lumina.admin.ip"));
        perms.addProperty("xray", has(player, "lumina.xray"));
        perms.addProperty("freecam", has(player, "lumina.freecam"));
        perms.addProperty("staff", has(player, "lumina.staff"));
        var rank = rank(player);
        if (rank != null) perms.add("rank", rank);
        perms.add("admin", moderation.permissions(player));
        perms.addProperty("regions", worldGuard && has(player, "lumina.admin.regions"));
        return perms;
    }

    private void sendWelcome(Player player) {
        var msg = new JsonObject();
        msg.addProperty("t", "welcome");
        msg.addProperty("server", getName());
        msg.addProperty("v", getPluginMeta().getVersion());
        // The same perms object is sent and cached, so the stored string matches exactly what the
        // client received.
        var perms = permissions(player);
        msg.add("perms", perms);
        // The player's own data, independent of the admin permissions in "perms"
        var self = new JsonObject();
        var rank = rank(player);
        if (rank != null) self.add("rank", rank);
        msg.add("self", self);
        msg.add("reasons", moderation.reasons());
        if (moderation.tools() != null) msg.addProperty("tools", moderation.tools().name());
        msg.addProperty("vanished", moderation.isVanished(player.getUniqueId()));
        if (has(player, "lumina.admin.reports"))
            msg.addProperty("reportsOpen", reports.openCount());
        sentPermissions.put(player.getUniqueId(), perms.toString());
        send(player, msg);
    }

    /** Resends permissions to players whose rules changed (e.g. after removing op). */
    private void refreshPermissions() {
        // A change counts for staffChanged only when there was an earlier payload, so a player
        // with no cached welcome is sent one without triggering a user-list broadcast.
        boolean staffChanged = false;
        for (UUID id : luminaUsers.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player == null) continue;
            String perms = permissions(player).toString();
            String previous = sentPermissions.get(id);
            if (!perms.equals(previous)) {
                staffChanged |= previous != null;
                sendWelcome(player);
            }
        }
        // At most one broadcast per run, however many players changed.
        if (staffChanged) broadcastUsers();
    }

    private void sendStats() {
        // Skips building the message when no client users are online.
        if (luminaUsers.isEmpty()) return;
        var msg = new JsonObject();
        msg.addProperty("t", "stats");
        // Sends the first value of getTPS, the shortest average, capped at 20, so 20.03 is sent as
        // 20.0.
        msg.addProperty("tps", Math.min(20.0, Bukkit.getTPS()[0]));
        msg.addProperty("mspt", Bukkit.getAverageTickTime());
        for (UUID id : luminaUsers.keySet()) {
            Player player = Bukkit.getPlayer(id);
            // One message object is shared by all recipients; permission is checked with
            // hasPermission directly, as in permissions.
            if (player != null && player.hasPermission("lumina.tps")) send(player, msg);
        }
    }

    /**
     * Builds the list of online client users with their staff flag and rank once, then sends the
     * same list to each of them.
     */
    private void broadcastUsers() {
        var msg = new JsonObject();
        msg.addProperty("t", "users");
        var users = new JsonArray();
        for (UUID id : luminaUsers.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player == null) continue;
            var user = new JsonObject();
            user.addProperty("uuid", id.toString());
            user.addProperty("staff", has(player, "lumina.staff"));
            var rank = rank(player);
            if (rank != null) user.add("rank", rank);
            users.add(user);
        }
        msg.add("users", users);
        for (UUID id : luminaUsers.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) send(player, msg);
        }
    }

    /**
     * Builds the detail view of one online player; LuckPerms data is added by the hook when
     * present, and the IP only for viewers with lumina.admin.ip.
     */
    private JsonObject playerInfo(Player viewer, Player target) {
        var msg = new JsonObject();
        msg.addProperty("t", "player_info");
        msg.addProperty("uuid", target.getUniqueId().toString());
        msg.addProperty("name", target.getName());
        msg.addProperty("world", target.getWorld().getName());
        msg.addProperty("lumina", luminaUsers.getOrDefault(target.getUniqueId(), ""));
        // getFirstPlayed is milliseconds since the epoch, or 0 if the player has never played
        // before.
        msg.addProperty("firstPlayed", target.getFirstPlayed());
        msg.addProperty("playtimeTicks", target.getStatistic(Statistic.PLAY_ONE_MINUTE));
        if (luckPerms != null) luckPerms.fill(target.getUniqueId(), msg);
        var rank = rank(target);
        if (rank != null) msg.add("display", rank);
        if (has(viewer, "lumina.admin.ip") && target.getAddress() != null)
            msg.addProperty("ip", target.getAddress().getAddress().getHostAddress());
        return msg;
    }

    /**
     * Handles the code, restart and demo subcommands and otherwise lists client users; permission
     * checks apply only to players, so the console passes them.
     */
    @Override
    public boolean onCommand(@NonNull CommandSender sender, @NonNull Command command,
                             @NonNull String label, String @NonNull [] args) {
        // Two aliases, both case-insensitive, lead to the same subcommand.
        if (args.length > 0 && (args[0].equalsIgnoreCase("kod") || args[0].equalsIgnoreCase("code"))) {
            // Either of the two admin permissions is enough.
            if (sender instanceof Player p && !(has(p, "lumina.admin.luckperms") || has(p, "lumina.admin.map"))) {
                sender.sendMessage(Component.text("Brak uprawnienia lumina.admin.luckperms / lumina.admin.map",
                        NamedTextColor.RED));
                return true;
            }
            // network is null when network.enabled is false, so there is no code to show.
            if (network == null) {
                sender.sendMessage(Component.text("Panel w launcherze wymaga network.enabled: true w config.yml",
                        NamedTextColor.RED));
                return true;
            }
            sender.sendMessage(Component.text("Kod serwera do launchera Lumina (Admin → Panel LuckPerms / Mapa): ",
                            NamedTextColor.LIGHT_PURPLE)
                    .append(Component.text(network.code(), NamedTextColor.WHITE)
                            .clickEvent(ClickEvent.copyToClipboard(network.code()))
                            .hoverEvent(HoverEvent.showText(Component.text("Kliknij, aby skopiować")))));
            sender.sendMessage(Component.text("Połączenie z Lumina Network: "
                    + (network.connected() ? "tak" : "nie"),
                    network.connected() ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("restart")) {
            if (sender instanceof Player p && !has(p, "lumina.admin.restart")) {
                sender.sendMessage(Component.text("Brak uprawnienia lumina.admin.restart", NamedTextColor.RED));
                return true;
            }
            if (args.length < 2) {
                // Without an argument, shows the next restart from the scheduler, or a usage line
                // when none is planned.
                LocalDateTime next = scheduler.nextRestart();
                sender.sendMessage(Component.text(next == null
                        ? "Brak zaplanowanego restartu. Użycie: /lumina restart <minuty|anuluj>"
                        : "Następny restart: " + next.toLocalDate() + " "
                                + next.toLocalTime().withNano(0) + ". Użycie: /lumina restart <minuty|anuluj>",
                        NamedTextColor.LIGHT_PURPLE));
                return true;
            }
            if (args[1].equalsIgnoreCase("anuluj") || args[1].equalsIgnoreCase("cancel")) {
                // Cancelling passes 0 minutes to the scheduler, which the reply describes as
                // keeping the fixed restart hours from config.yml.
                scheduler.scheduleRestart(0);
                sender.sendMessage(Component.text("Anulowano ręczny restart (stałe godziny z config.yml zostają)",
                        NamedTextColor.GREEN));
                return true;
            }
            try {
                // Values below 1 become 1, so "0" and "-5" both schedule in one minute;
                // non-numeric or out-of-int-range text goes to the catch below.
                int minutes = Math.max(1, Integer.parseInt(args[1]));
                scheduler.scheduleRestart(minutes);
                sender.sendMessage(Component.text("Restart serwera za " + minutes
                        + " min — gracze zobaczą odliczanie", NamedTextColor.GREEN));
            } catch (NumberFormatException e) {
                sender.sendMessage(Component.text("Podaj liczbę minut, np. /lumina restart 5",
                        NamedTextColor.RED));
            }
            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("demo")) {
            if (sender instanceof Player player) {
                // Needs a player because the demo runs through ui for that player.
                ApiDemo.run(this, ui, player);
            } else {
                sender.sendMessage(Component.text("Tylko dla graczy.", NamedTextColor.RED));
            }
            return true;
        }
        sender.sendMessage(Component.text("Lumina " + getPluginMeta().getVersion()
                + " — gracze z klientem: " + luminaUsers.size(), NamedTextColor.LIGHT_PURPLE));
        luminaUsers.forEach((id, version) -> {
            Player player = Bukkit.getPlayer(id);
            if (player == null) return;
            // Staff get a marker and a different colour in the list.
            boolean staff = has(player, "lumina.staff");
            sender.sendMessage(Component.text(" • " + player.getName() + " (" + version + ")"
                    + (staff ? " [admin]" : ""), staff ? NamedTextColor.GOLD : NamedTextColor.GRAY));
        });
        return true;
    }
}
