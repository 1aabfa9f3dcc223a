package dev.lumina.server;

import com.Zrips.CMI.CMI;
import com.Zrips.CMI.Containers.CMIUser;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/** Narzędzia CMI: stan gracza z jego API, akcje komendami /cmi (te z EssentialsX i własne). */
final class CmiTools extends EssentialsTools {

    private static CMIUser user(UUID id) {
        return CMI.getInstance().getPlayerManager().getUser(id);
    }

    public String name() { return "CMI"; }

    public boolean muted(UUID playerId) {
        var u = user(playerId);
        return u != null && u.isMuted();
    }

    public @Nullable String nick(Player online) { return user(online.getUniqueId()).getNickName(); }

    public boolean afk(Player online) { return user(online.getUniqueId()).isAfk(); }

    public @Nullable String jail(Player online) {
        var u = user(online.getUniqueId());
        // CMI keeps the jail on the cell the player sits in
        var cell = u.isJailed() ? u.getCell() : null;
        return cell == null ? null : cell.getJail().getName();
    }

    public boolean god(Player p) { return Boolean.TRUE.equals(user(p.getUniqueId()).isGod()); }

    public @Nullable String balance(Player p) {
        var balance = user(p.getUniqueId()).getBalance();
        return balance == null ? null : balance.toString();
    }

    public Map<String, Location> homes(Player online) {
        return user(online.getUniqueId()).getHomesAsMap();
    }

    public Collection<String> jails() { return CMI.getInstance().getJailManager().getJails().keySet(); }

    @Override
    String command(String line) { return "cmi " + line; }

    public String warn(String target, String reason) { return "cmi warn " + target + " " + reason; }

    /** Składnia CMI: czas przed nazwą więzienia. */
    public String jail(String target, String jail, @Nullable String duration) {
        return "cmi jail " + target + (duration == null ? "" : " " + duration) + " " + jail;
    }

    /** Składnia CMI: nowy nick przed graczem. */
    public String nick(String target, String nick) { return "cmi nick " + nick + " " + target; }

    public String money(String target, String operation, String amount) {
        return "cmi money " + operation + " " + target + " " + amount;
    }
}
