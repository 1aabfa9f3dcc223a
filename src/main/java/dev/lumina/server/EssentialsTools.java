/*
 * Implements ServerTools on EssentialsX. The query methods read state from the player's Essentials
 * User object. The action methods return console command strings in EssentialsX syntax without
 * running them. One action, warn, has no command and yields null. jails falls back to an empty
 * list if reading the jail list throws.
 */
package dev.lumina.server;

import com.earth2me.essentials.Essentials;
import com.earth2me.essentials.User;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/** Narzędzia EssentialsX: stan gracza z jego API, akcje jego komendami. */
final class EssentialsTools implements ServerTools {

    /**
     * Looked up and cast when the object is built, so the Essentials plugin must already be loaded
     * at that point.
     */
    private final Essentials ess = (Essentials) Bukkit.getPluginManager().getPlugin("Essentials");

    private User user(Player p) {
        return ess.getUser(p.getUniqueId());
    }

    public String name() { return "Essentials"; }

    public boolean muted(UUID playerId) {
        // Looks up the user by UUID rather than by an online Player. An id with no user counts as
        // not muted.
        var u = ess.getUser(playerId);
        return u != null && u.isMuted();
    }

    public @Nullable String nick(Player online) { return user(online).getNickname(); }

    public boolean afk(Player online) { return user(online).isAfk(); }

    public @Nullable String jail(Player online) {
        var u = user(online);
        return u.isJailed() ? u.getJail() : null;
    }

    public boolean god(Player p) { return user(p).isGodModeEnabled(); }

    /**
     * toPlainString avoids exponent notation: a balance held as 1E+3 is sent as "1000".
     */
    public @Nullable String balance(Player p) { return user(p).getMoney().toPlainString(); }

    public Map<String, Location> homes(Player online) {
        var u = user(online);
        // The LinkedHashMap keeps homes in the order Essentials lists them. A home whose location
        // resolves to null is skipped.
        Map<String, Location> homes = new LinkedHashMap<>();
        for (String home : u.getHomes()) {
            var loc = u.getHome(home);
            if (loc != null) homes.put(home, loc);
        }
        return homes;
    }

    public Collection<String> jails() {
        // Any exception while reading jails yields an empty list, so callers always get a
        // collection.
        try {
            return ess.getJails().getList();
        } catch (Exception e) {
            return List.of();
        }
    }

    public String kick(String target, String reason) { return "kick " + target + " " + reason; }

    public String ban(String target, String reason) { return "ban " + target + " " + reason; }

    public String tempban(String target, String duration, String reason) {
        return "tempban " + target + " " + duration + " " + reason;
    }

    public String mute(String target, @Nullable String duration, String reason) {
        // Example: ("Steve", null, "spam") gives "mute Steve spam", and with "1h" it gives "mute
        // Steve 1h spam".
        return "mute " + target + (duration == null ? "" : " " + duration) + " " + reason;
    }

    public String unmute(String target) { return "unmute " + target; }

    /** EssentialsX nie ma ostrzeżeń: zostaje wbudowane. */
    public @Nullable String warn(String target, String reason) { return null; }

    public String jail(String target, String jail, @Nullable String duration) {
        // Unlike CmiTools, the duration comes after the jail name: ("Steve", "mine", "10m") gives
        // "jail Steve mine 10m".
        return "jail " + target + " " + jail + (duration == null ? "" : " " + duration);
    }

    public String unjail(String target) { return "unjail " + target; }

    public String heal(String target) { return "heal " + target; }

    public String feed(String target) { return "feed " + target; }

    public String fly(String target) { return "fly " + target; }

    public String god(String target) { return "god " + target; }

    /**
     * The target comes before the new nick, the reverse of the CmiTools order.
     */
    public String nick(String target, String nick) { return "nick " + target + " " + nick; }

    public String money(String target, String operation, String amount) {
        // The Essentials economy command is eco: ("Steve", "give", "100") gives "eco give Steve
        // 100".
        return "eco " + operation + " " + target + " " + amount;
    }
}
