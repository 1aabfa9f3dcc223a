package dev.lumina.server;

// SHELL: to be written (issue 3)
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

final class EssentialsTools implements ServerTools {
    public String name() { return "EssentialsTools"; }
    public boolean muted(UUID playerId) { return false; }
    public @Nullable String nick(Player online) { return null; }
    public boolean afk(Player online) { return false; }
    public @Nullable String jail(Player online) { return null; }
    public boolean god(Player p) { return false; }
    public @Nullable String balance(Player p) { return null; }
    public Map<String, Location> homes(Player online) { return Map.of(); }
    public Collection<String> jails() { return List.of(); }
    public String kick(String target, String reason) { return ""; }
    public String ban(String target, String reason) { return ""; }
    public String tempban(String target, String duration, String reason) { return ""; }
    public String mute(String target, @Nullable String duration, String reason) { return ""; }
    public String unmute(String target) { return ""; }
    public @Nullable String warn(String target, String reason) { return null; }
    public String jail(String target, String jail, @Nullable String duration) { return ""; }
    public String unjail(String target) { return ""; }
    public String heal(String target) { return ""; }
    public String feed(String target) { return ""; }
    public String fly(String target) { return ""; }
    public String god(String target) { return ""; }
    public String nick(String target, String nick) { return ""; }
    public String money(String target, String operation, String amount) { return ""; }
}
