// Stand-in for Paper's org.bukkit.World: a flat world whose ground is at y 63.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class World {
    private final String name;
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).map(p -> (Player) p).toList();
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Material getType(int x, int y, int z) { return blocks.getOrDefault(List.of(x, y, z), new Material(y < 64 ? "DIRT" : "AIR")); }

    public void setType(int x, int y, int z, Material type) { blocks.put(List.of(x, y, z), type); }
}
