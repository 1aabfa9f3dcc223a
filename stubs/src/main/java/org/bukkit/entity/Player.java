// Stand-in for Paper's org.bukkit.entity.Player: what the player receives is kept in received()
// and printed by the host.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

public class Player extends Entity implements OfflinePlayer, CommandSender {
    private final Server server;
    private final @Nullable String name;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private final Set<BossBar> bars = ConcurrentHashMap.newKeySet();
    private final Inventory inventory;
    private final Inventory enderChest;
    private final PlayerProfile original;
    private PlayerProfile profile;
    private volatile boolean online;
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20;
    private boolean allowFlight;
    private int food = 20;
    private final long firstPlayed = System.currentTimeMillis();
    private final long joinTick;

    public Player(Server server, UUID id, @Nullable String name) {
        super(id, server.getWorlds().getFirst().getSpawnLocation());
        this.server = server;
        this.name = name;
        this.inventory = new Inventory(name);
        this.enderChest = new Inventory(name + " (enderchest)");
        this.profile = this.original = new PlayerProfile(id, name);
        this.joinTick = server.currentTick();
    }

    public void join(boolean op) {
        this.op = op;
        online = true;
        server.addPlayer(this);
    }

    public void quit() {
        if (!online) return;
        online = false;
        server.getPluginManager().callEvent(new PlayerQuitEvent(this));
        server.removePlayer(this);
    }

    public List<String> received() { return received; }

    private static String plain(Component text) { return PlainTextComponentSerializer.plainText().serialize(text); }

    public void receive(String kind, String text) {
        received.add(kind + ": " + text);
        standin.Host.out("[to " + name + "] " + kind + ": " + text);
    }

    @Override
    public @Nullable String getName() { return name; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public void sendMessage(Component message) { receive("chat", plain(message)); }

    @Override
    public void sendMessage(String message) { sendMessage(LegacyComponentSerializer.legacySection().deserialize(message)); }

    @Override
    public boolean hasPermission(String node) {
        var hook = server.permissions;
        Boolean decided = hook == null ? null : hook.apply(this, node);
        return decided != null ? decided : permissions.getOrDefault(node, op);
    }

    public void setPermission(String node, @Nullable Boolean value) {
        if (value == null) permissions.remove(node);
        else permissions.put(node, value);
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return permissions.entrySet().stream().map(e -> new PermissionAttachmentInfo(e.getKey(), e.getValue()))
                .collect(Collectors.toSet());
    }

    @Override
    public boolean isOp() { return op; }

    public void setOp(boolean op) { this.op = op; }

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
        receive("gamemode", mode.name());
    }

    public void setSpectatorTarget(@Nullable Entity target) { receive("spectating", target == null ? "-" : "" + target.getUniqueId()); }

    public double getHealth() { return health; }

    /**
     * Any value is accepted here, whereas Paper throws IllegalArgumentException for health below 0
     * or above the maximum.
     */
    public void setHealth(double health) { this.health = health; }

    public int getFoodLevel() { return food; }

    public void setFoodLevel(int food) { this.food = food; }

    public boolean getAllowFlight() { return allowFlight; }

    public void setAllowFlight(boolean allow) { allowFlight = allow; }

    /**
     * Always 0, whereas Paper reports the measured latency to the client.
     */
    public int getPing() { return 0; }

    /**
     * Gives a fixed loopback address on port 25565 while online, not the client's actual address.
     */
    public @Nullable InetSocketAddress getAddress() { return online ? new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565) : null; }

    /**
     * This is when this object was built, not the player's first recorded join.
     */
    public long getFirstPlayed() { return firstPlayed; }

    /**
     * The statistic argument is ignored, so every statistic gives the ticks since this object was
     * built, whereas Paper keeps a separate stored count for each.
     */
    public int getStatistic(Statistic statistic) { return (int) (server.currentTick() - joinTick); }

    @Override
    public boolean teleport(Location to) {
        super.teleport(to);
        receive("teleport", to.toString());
        return true;
    }

    public void moveTo(Location to) { location = to; }

    public void kick(Component reason) {
        receive("kick", plain(reason));
        quit();
    }

    public BanEntry<PlayerProfile> ban(@Nullable String reason, @Nullable Duration duration, @Nullable String source,
                                       boolean kickPlayer) {
        var entry = server.getBanList(io.papermc.paper.ban.BanListType.PROFILE).addBan(original, reason,
                duration == null ? null : new Date(System.currentTimeMillis() + duration.toMillis()), source);
        if (kickPlayer) kick(Component.text(reason == null ? "Banned" : reason));
        return entry;
    }

    public Inventory getInventory() { return inventory; }

    public Inventory getEnderChest() { return enderChest; }

    public void openInventory(Inventory inventory) { receive("inventory", inventory.title()); }

    public void hidePlayer(Plugin plugin, Player other) {
        if (hidden.add(other.getUniqueId())) receive("hide", other.getName());
    }

    public void showPlayer(Plugin plugin, Player other) {
        if (hidden.remove(other.getUniqueId())) receive("show", other.getName());
    }

    public boolean canSee(Player other) { return !hidden.contains(other.getUniqueId()); }

    public void sendPluginMessage(Plugin plugin, String channel, byte[] data) {
        // An unregistered channel throws IllegalArgumentException here, whereas Paper's messenger
        // throws ChannelNotRegisteredException.
        if (!server.getMessenger().isOutgoingRegistered(plugin, channel))
            throw new IllegalArgumentException("Plugin " + plugin.getName() + " has not registered channel " + channel);
        receive("json", new String(data, StandardCharsets.UTF_8));
    }

    public void showBossBar(BossBar bar) {
        if (bars.add(bar)) receive("bossbar", plain(bar.name()));
    }

    public void hideBossBar(BossBar bar) {
        if (bars.remove(bar)) receive("bossbar hidden", plain(bar.name()));
    }

    public PlayerProfile getPlayerProfile() {
        var copy = new PlayerProfile(getUniqueId(), name);
        profile.getProperties().forEach(copy::setProperty);
        return copy;
    }

    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
        receive("profile", profile.getProperties().toString());
    }

    public PlayerProfile originalProfile() { return original; }
}
