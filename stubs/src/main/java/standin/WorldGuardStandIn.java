// Stand-in for the WorldGuard plugin: regions from the host's region line.
package standin;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public final class WorldGuardStandIn extends org.bukkit.plugin.java.JavaPlugin {
    private final Map<String, RegionManager> worlds = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Any world name gets a manager, created empty on demand, whereas WorldGuard's container
        // can return null.
        WorldGuard.getInstance().setPlatform(() -> w -> manager(w.getName()));
        Host.current().addLine("region", w -> {
            int[] n = Arrays.stream(w, 3, 9).mapToInt(Integer::parseInt).toArray();
            manager(w[1]).getRegions().put(w[2], new ProtectedRegion(w[2], w.length > 9 ? Integer.parseInt(w[9]) : 0,
                    new BlockVector3(Math.min(n[0], n[3]), Math.min(n[1], n[4]), Math.min(n[2], n[5])),
                    new BlockVector3(Math.max(n[0], n[3]), Math.max(n[1], n[4]), Math.max(n[2], n[5]))));
        });
    }

    private RegionManager manager(String world) { return worlds.computeIfAbsent(world, k -> new RegionManager(new ConcurrentHashMap<>())); }
}
