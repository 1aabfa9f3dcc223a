// Stand-in for CoreProtect's API: lookup and rollback on the block history.
package net.coreprotect;

import java.util.*;
import org.bukkit.*;

public class CoreProtectAPI {
    final Deque<String[]> rows = new java.util.concurrent.ConcurrentLinkedDeque<>();

    public boolean isEnabled() { return Bukkit.getPluginManager().isPluginEnabled("CoreProtect"); }

    public List<String[]> blockLookup(org.bukkit.block.Block b, int time) {
        var at = List.of(b.getWorld().getName(), "" + b.getX(), "" + b.getY(), "" + b.getZ());
        return select(time, r -> Arrays.asList(r).subList(2, 6).equals(at));
    }

    /**
     * The block, exclusion and action filters are ignored here, while CoreProtect applies them;
     * radius 0 means no area limit.
     */
    public List<String[]> performRollback(int time, List<String> users, List<String> excludeUsers, List<Object> blocks,
            List<Object> excludeBlocks, List<Integer> actions, int radius, Location at) {
        var done = select(time, r -> r[8] == null && users.contains(r[1]) && (radius == 0 || r[2].equals(at.getWorld().getName())
                && Math.abs(n(r[3]) - at.getX()) <= radius && Math.abs(n(r[5]) - at.getZ()) <= radius));
        for (String[] r : done) {
            Bukkit.getWorld(r[2]).setType((int) n(r[3]), (int) n(r[4]), (int) n(r[5]),
                    r[6].equals("place") ? Material.AIR : Material.matchMaterial(r[7]));
            r[8] = "";
        }
        return done;
    }

    public ParseResult parseResult(String[] r) { return new ParseResult(r); }

    private List<String[]> select(int time, java.util.function.Predicate<String[]> filter) {
        return rows.stream().filter(r -> n(r[0]) >= System.currentTimeMillis() - time * 1000L && filter.test(r)).toList();
    }

    private static long n(String s) { return Long.parseLong(s); }

    public record ParseResult(String[] r) {
        public String getPlayer() { return r[1]; }

        public long getTimestamp() { return n(r[0]); }

        public Material getType() { return Material.matchMaterial(r[7]); }

        public String getActionString() { return r[6].equals("place") ? "Placement" : "Removal"; }
    }
}
