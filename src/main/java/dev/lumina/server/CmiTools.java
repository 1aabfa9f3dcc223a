/*
 * Implements ServerTools on top of CMI. The query methods read a player's mute, nickname, AFK,
 * jail, god mode, balance and home state from CMI user objects looked up by UUID. The action
 * methods only build /cmi command strings and return them without running them. Argument order
 * follows CMI syntax, so nick, jail and money place their arguments differently from
 * EssentialsTools.
 */
package dev.lumina.server;

import com.Zrips.CMI.CMI;
import com.Zrips.CMI.Containers.CMIUser;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/** Narzędzia CMI: stan gracza z jego API, akcje komendami /cmi. */
final class CmiTools implements ServerTools {

    /**
     * Each query fetches the user from CMI's player manager again rather than holding on to it.
     */
    private static CMIUser user(UUID id) {
        return CMI.getInstance().getPlayerManager().getUser(id);
    }

    public String name() { return "CMI"; }

    public boolean muted(UUID playerId) {
        var u = user(playerId);
        // A player id with no CMI user counts as not muted.
        return u != null && u.isMuted();
    }

    public @Nullable String nick(Player online) { return user(online.getUniqueId()).getNickName(); }

    public boolean afk(Player online) { return user(online.getUniqueId()).isAfk(); }

    public @Nullable String jail(Player online) {
        var u = user(online.getUniqueId());
        // CMI keeps the jail on the cell the player sits in
        var cell = u.isJailed() ? u.getCell() : null;
        // Both "not jailed" and "jailed without a cell" give null. Otherwise the jail's name is
        // read through the cell.
        return cell == null ? null : cell.getJail().getName();
    }

    /**
     * Comparing with Boolean.TRUE turns a null result into false instead of unboxing it.
     */
    public boolean god(Player p) { return Boolean.TRUE.equals(user(p.getUniqueId()).isGod()); }

    public @Nullable String balance(Player p) {
        var balance = user(p.getUniqueId()).getBalance();
        // A null balance stays null. Any other value is sent as its toString form.
        return balance == null ? null : balance.toString();
    }

    public Map<String, Location> homes(Player online) {
        return user(online.getUniqueId()).getHomesAsMap();
    }

    public Collection<String> jails() { return CMI.getInstance().getJailManager().getJails().keySet(); }

    /**
     * The reason is appended as is, so several words become trailing arguments: kick("Steve",
     * "spam ads") gives "cmi kick Steve spam ads".
     */
    public String kick(String target, String reason) { return "cmi kick " + target + " " + reason; }

    public String ban(String target, String reason) { return "cmi ban " + target + " " + reason; }

    public String tempban(String target, String duration, String reason) {
        return "cmi tempban " + target + " " + duration + " " + reason;
    }

    public String mute(String target, @Nullable String duration, String reason) {
        // Without a duration the gap collapses: ("Steve", null, "spam") gives "cmi mute Steve
        // spam", and with "1h" it gives "cmi mute Steve 1h spam".
        return "cmi mute " + target + (duration == null ? "" : " " + duration) + " " + reason;
    }

    public String unmute(String target) { return "cmi unmute " + target; }

    public String warn(String target, String reason) { return "cmi warn " + target + " " + reason; }

    /** Składnia CMI: czas przed nazwą więzienia. */
    public String jail(String target, String jail, @Nullable String duration) {
        // Example: ("Steve", "mine", "10m") gives "cmi jail Steve 10m mine", and a null duration
        // gives "cmi jail Steve mine".
        return "cmi jail " + target + (duration == null ? "" : " " + duration) + " " + jail;
    }

    public String unjail(String target) { return "cmi unjail " + target; }

    public String heal(String target) { return "cmi heal " + target; }

    public String feed(String target) { return "cmi feed " + target; }

    public String fly(String target) { return "cmi fly " + target; }

    public String god(String target) { return "cmi god " + target; }

    /** Składnia CMI: nowy nick przed graczem. */
    public String nick(String target, String nick) { return "cmi nick " + nick + " " + target; }

    public String money(String target, String operation, String amount) {
        // The operation goes before the target: ("Steve", "give", "100") gives "cmi money give
        // Steve 100".
        return "cmi money " + operation + " " + target + " " + amount;
    }
}
