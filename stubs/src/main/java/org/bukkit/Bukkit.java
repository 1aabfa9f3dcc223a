// Stand-in for Paper's org.bukkit.Bukkit: static access to the one stand-in server.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.ban.BanListType;
import java.util.*;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.jspecify.annotations.Nullable;

public final class Bukkit {
    private static @Nullable Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /**
     * This stub accepts null and replaces an existing server, unlike Bukkit, which throws when a
     * server is already set.
     */
    public static void setServer(@Nullable Server s) { server = s; }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static ServicesManager getServicesManager() { return server.getServicesManager(); }

    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }

    public static @Nullable Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static @Nullable Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }

    public static @Nullable OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static List<World> getWorlds() { return server.getWorlds(); }

    public static @Nullable World getWorld(String name) { return server.getWorld(name); }

    public static int broadcast(Component message) { return server.broadcast(message); }

    public static void shutdown() { server.shutdown(); }

    public static double[] getTPS() { return server.getTPS(); }

    public static double getAverageTickTime() { return server.getAverageTickTime(); }

    public static <B> B getBanList(BanListType<B> type) { return server.getBanList(type); }

    public static PlayerProfile createProfile(String name) { return new PlayerProfile(null, name); }
}
