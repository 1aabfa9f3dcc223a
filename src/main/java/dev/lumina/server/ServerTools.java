/*
 * A shared interface over the CMI and Essentials admin plugins; detect picks one adapter. Query
 * methods describe a player's state, and action methods take target names and return a String,
 * some of them nullable. info gathers the queries, plus fly from Bukkit, into one "extra_info"
 * JSON object.
 */
package dev.lumina.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * Adaptery pluginów administracyjnych (CMI, Essentials): informacje o graczu i akcje admina.
 */
interface ServerTools {

    /**
     * CMI is checked first, so it wins when both plugins are enabled. Returns null when neither is
     * enabled, or when checking or building an adapter throws a LinkageError or RuntimeException,
     * which is logged.
     */
    static @Nullable ServerTools detect(Logger logger) {
        try {
            if (Bukkit.getPluginManager().isPluginEnabled("CMI")) {
                return new CmiTools();
            }
            if (Bukkit.getPluginManager().isPluginEnabled("Essentials")) {
                return new EssentialsTools();
            }
        } catch (LinkageError | RuntimeException e) {
            logger.warning("Integracja z Essentials/CMI niedostępna: " + e);
        }
        return null;
    }

    String name();

    boolean muted(UUID playerId);

    @Nullable String nick(Player online);

    boolean afk(Player online);

    @Nullable String jail(Player online);

    boolean god(Player onlineOrOffline);

    @Nullable String balance(Player onlineOrOffline);

    /** Domy gracza z lokalizacją; nazwa domu → lokalizacja. */
    Map<String, Location> homes(Player online);

    Collection<String> jails();

    // ---- akcje ----

    String kick(String target, String reason);

    String ban(String target, String reason);

    String tempban(String target, String duration, String reason);

    String mute(String target, @Nullable String duration, String reason);

    String unmute(String target);

    /** Ostrzeżenie gracza. */
    @Nullable String warn(String target, String reason);

    String jail(String target, String jail, @Nullable String duration);

    String unjail(String target);

    String heal(String target);

    String feed(String target);

    String fly(String target);

    String god(String target);

    String nick(String target, String nick);

    String money(String target, String operation, String amount);

    /**
     * nick is left out when null or blank, and jail and balance when null. fly is read from
     * Bukkit, not from the adapter.
     */
    default JsonObject info(Player p) {
        JsonObject o = new JsonObject();
        o.addProperty("t", "extra_info");
        o.addProperty("uuid", p.getUniqueId().toString());
        o.addProperty("plugin", name());
        String nick = nick(p);
        if (nick != null && !nick.isBlank()) {
            o.addProperty("nick", nick);
        }
        o.addProperty("afk", afk(p));
        String jail = jail(p);
        if (jail != null) {
            o.addProperty("jail", jail);
        }
        o.addProperty("god", god(p));
        o.addProperty("fly", p.getAllowFlight());
        o.addProperty("muted", muted(p.getUniqueId()));
        String balance = balance(p);
        if (balance != null) {
            o.addProperty("balance", balance);
        }

        JsonArray homes = new JsonArray();
        // Each home becomes a name with block coordinates. A location without a world gets "?" as
        // its world name.
        homes(p).forEach((name, loc) -> {
            JsonObject h = new JsonObject();
            h.addProperty("name", name);
            h.addProperty("world", loc.getWorld() != null ? loc.getWorld().getName() : "?");
            h.addProperty("x", loc.getBlockX());
            h.addProperty("y", loc.getBlockY());
            h.addProperty("z", loc.getBlockZ());
            homes.add(h);
        });
        o.add("homes", homes);

        JsonArray jails = new JsonArray();
        // Adds every name jails returns to a plain JSON array.
        jails().forEach(jails::add);
        o.add("jails", jails);
        return o;
    }
}
