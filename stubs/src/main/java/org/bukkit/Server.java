// Stand-in for Paper's org.bukkit.Server: the whole in-memory server state behind the API.
package org.bukkit;

import io.papermc.paper.ban.BanListType;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiFunction;
import net.kyori.adventure.text.Component;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.*;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.jspecify.annotations.Nullable;

/**
 * A concrete class here, whereas Bukkit's Server is an interface; it adds methods such as
 * addPlayer, known and startTicking.
 */
public class Server {
    private final Map<UUID, Player> online = new ConcurrentHashMap<>();
    private final Map<UUID, Player> known = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager services = new ServicesManager();
    private final Messenger messenger = new Messenger();
    private final ProfileBanList bans = new ProfileBanList();
    private final CommandSender console;
    private final Deque<long[]> tickTimes = new ArrayDeque<>();
    private @Nullable Thread mainThread;
    private volatile long currentTick;
    private Runnable onShutdown = () -> {};
    public volatile @Nullable BiFunction<Player, String, Boolean> permissions;

    public Server(CommandSender console) {
        this.console = console;
        for (String name : List.of("world", "world_nether", "world_the_end")) createWorld(name);
    }

    public World createWorld(String name) { return worlds.computeIfAbsent(name, World::new); }

    public BukkitScheduler getScheduler() { return scheduler; }

    public PluginManager getPluginManager() { return pluginManager; }

    public ServicesManager getServicesManager() { return services; }

    public Messenger getMessenger() { return messenger; }

    public void registerCommand(PluginCommand command) { commands.put(command.getName().toLowerCase(Locale.ROOT), command); }

    public @Nullable PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return false;
        }
        try {
            if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length)))
                sender.sendMessage(Component.text(command.getUsage().replace("<command>", words[0])));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || command.getTabCompleter() == null) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void addPlayer(Player player) {
        online.put(player.getUniqueId(), player);
        known.put(player.getUniqueId(), player);
    }

    public void removePlayer(Player player) { online.remove(player.getUniqueId(), player); }

    public @Nullable Player getPlayer(UUID id) { return online.get(id); }

    public @Nullable Player getPlayerExact(String name) { return named(online, name); }

    public @Nullable Player known(@Nullable UUID id) { return id == null ? null : known.get(id); }

    public @Nullable Player known(@Nullable String name) { return named(known, name); }

    private static @Nullable Player named(Map<UUID, Player> players, @Nullable String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        OfflinePlayer p = known(id);
        return p != null ? p : new Player(this, id, null);
    }

    public @Nullable OfflinePlayer getOfflinePlayerIfCached(String name) { return known(name); }

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    public int broadcast(Component message) {
        var players = getOnlinePlayers();
        players.forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return players.size();
    }

    public List<World> getWorlds() { return List.copyOf(worlds.values()); }

    public @Nullable World getWorld(String name) { return worlds.get(name); }

    @SuppressWarnings("unchecked")
    public <B> B getBanList(BanListType<B> type) { return (B) bans; }

    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    public long currentTick() { return currentTick; }

    public void startTicking(Runnable onShutdown) {
        this.onShutdown = onShutdown;
        mainThread = new Thread(() -> {
            long next = System.nanoTime();
            while (!Thread.currentThread().isInterrupted()) {
                long start = System.nanoTime();
                currentTick++;
                scheduler.runDue(currentTick);
                long end = System.nanoTime();
                synchronized (tickTimes) {
                    tickTimes.addLast(new long[]{end, end - start});
                    if (tickTimes.size() > 1200) tickTimes.removeFirst();
                }
                next += 50_000_000L;
                long sleep = next - System.nanoTime();
                if (sleep > 0) LockSupport.parkNanos(sleep);
                else next = System.nanoTime();
            }
        }, "Server thread");
        mainThread.start();
    }

    /**
     * All three entries hold one rate over at most the last 1200 ticks, e.g. 1200 ticks spanning
     * 60 s give 1199 / 60 ≈ 19.98; Paper gives 1, 5 and 15 minute averages. Fewer than two ticks
     * give 20.
     */
    public double[] getTPS() {
        synchronized (tickTimes) {
            if (tickTimes.size() < 2) return new double[]{20, 20, 20};
            double seconds = (tickTimes.getLast()[0] - tickTimes.getFirst()[0]) / 1e9;
            double tps = (tickTimes.size() - 1) / seconds;
            return new double[]{tps, tps, tps};
        }
    }

    public double getAverageTickTime() {
        synchronized (tickTimes) {
            return tickTimes.stream().skip(Math.max(0, tickTimes.size() - 100))
                    .mapToLong(t -> t[1]).average().orElse(0) / 1e6;
        }
    }

    public void runOnMain(Runnable task) {
        if (isPrimaryThread()) task.run();
        else scheduler.callOnMain(task);
    }

    public void shutdown() {
        runOnMain(() -> {
            pluginManager.disableAll();
            for (Player p : getOnlinePlayers()) p.kick(Component.text("Server closed"));
            onShutdown.run();
            if (mainThread != null) mainThread.interrupt();
        });
    }
}
