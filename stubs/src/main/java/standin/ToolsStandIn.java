// Shared base of the EssentialsX and CMI stand-ins: players' data, jails and the commands.
package standin;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.*;
import org.bukkit.Location;

public abstract class ToolsStandIn extends org.bukkit.plugin.java.JavaPlugin {
    public static class Data {
        protected String nick, jail;
        protected boolean afk, god;
        protected long muted, jailed;
        protected BigDecimal money = BigDecimal.ZERO;
        protected final Map<String, Location> homes = new LinkedHashMap<>();
        int warnings;

        public boolean isAfk() { return afk; }

        public boolean isMuted() { return muted > System.currentTimeMillis(); }

        public boolean isJailed() { return jailed > System.currentTimeMillis(); }
    }

    private final Map<UUID, Data> users = new java.util.concurrent.ConcurrentHashMap<>();
    protected final SortedMap<String, Location> jails = new TreeMap<>();
    protected abstract Data create();

    public Data user(UUID id) { return users.computeIfAbsent(id, i -> create()); }

    // Runs a command in EssentialsX's syntax.
    protected boolean run(org.bukkit.command.CommandSender sender, String cmd, String[] a) {
        // Any sender can run every command here, without the permission checks that EssentialsX
        // and CMI make first.
        if (cmd.equals("eco")) a = new String[]{a[1], a[0], a[2]};
        boolean own = cmd.matches("afk|set.*");
        var t = own ? (org.bukkit.entity.Player) sender : getServer().known(a[0]);
        var u = user(t.getUniqueId());
        String rest = own ? "" : String.join(" ", Arrays.copyOfRange(a, 1, a.length));
        var d = cmd.matches("tempban|mute") && a.length > 1 ? duration(a[1]) : null;
        if (d != null) rest = rest.substring(a[1].length()).trim();
        switch (cmd) {
            case "afk" -> u.afk ^= true;
            case "sethome" -> u.homes.put(a[0], t.getLocation());
            case "setjail" -> jails.put(a[0], t.getLocation());
            case "kick" -> t.kick(net.kyori.adventure.text.Component.text(rest));
            case "ban", "tempban" -> t.ban(rest, d, sender.getName(), true);
            case "mute" -> u.muted = t.hasPermission(getName().toLowerCase() + ".mute.exempt") ? u.muted : until(d);
            case "unmute" -> u.muted = 0;
            case "warn" -> t.sendMessage("Warning " + ++u.warnings + ": " + rest);
            case "jail" -> {
                if (!jails.containsKey(a[1])) { sender.sendMessage("Jail " + a[1] + " does not exist"); break; }
                t.teleport(jails.get(a[1]));
                u.jail = a[1];
                u.jailed = until(a.length > 2 ? duration(a[2]) : null);
            }
            case "unjail" -> u.jailed = 0;
            // Health is set to a fixed 20, whereas EssentialsX heal restores the player's maximum
            // health, which can differ.
            case "heal" -> t.setHealth(20);
            case "feed" -> t.setFoodLevel(20);
            case "fly" -> t.setAllowFlight(!t.getAllowFlight());
            case "god" -> u.god ^= true;
            case "nick" -> u.nick = a[1].equals("off") ? null : a[1];
            case "eco" -> {
                var n = new BigDecimal(a[2]);
                u.money = a[1].equals("set") ? n : a[1].equals("take") ? u.money.subtract(n) : u.money.add(n);
            }
        }
        return true;
    }

    private static Duration duration(String text) {
        long s = 0;
        for (var m = java.util.regex.Pattern.compile("(\\d+)([smhdw])").matcher(text); m.find(); )
            s += Long.parseLong(m.group(1)) * new long[]{1, 60, 3600, 86400, 604800}["smhdw".indexOf(m.group(2))];
        // Only the units s, m, h, d and w are read, while EssentialsX also accepts months, years
        // and longer unit words.
        return text.matches("(\\d+[smhdw])+") ? Duration.ofSeconds(s) : null;
    }

    private static long until(Duration d) { return d == null ? Long.MAX_VALUE : System.currentTimeMillis() + d.toMillis(); }
}
