// Stand-in for Paper's org.bukkit.World: a flat world whose ground is at y 63.
package org.bukkit;

import java.util.*;
import java.util.concurrent.*;

import org.bukkit.block.Block;
import org.bukkit.entity.*;

public class World {
    private final String name;
    private final Set<Chunk> chunks = ConcurrentHashMap.newKeySet();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    /**
     * Always returns this fixed point, whereas Paper returns the world's configured spawn.
     */
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).map(p -> (Player) p).toList();
    }

    public List<Entity> getEntities() {
        var all = new ArrayList<Entity>(getPlayers());
        for (Entity e : entities) if (e.isValid()) all.add(e);
        return all;
    }

    public <T extends Entity> T addEntity(T entity) {
        entities.add(entity);
        return entity;
    }

    // loaded: asked for, or where an entity is
    public Chunk[] getLoadedChunks() {
        getEntities().forEach(e -> getChunkAt(e.getLocation().getBlockX() >> 4, e.getLocation().getBlockZ() >> 4));
        return chunks.toArray(Chunk[]::new);
    }

    /**
     * Each chunk asked for is added to the loaded set and is never unloaded.
     */
    public Chunk getChunkAt(int x, int z) {
        var chunk = new Chunk(this, x, z);
        chunks.add(chunk);
        return chunk;
    }

    /**
     * Only blocks stored by setType count, so any other column gives 63.
     */
    public int getHighestBlockYAt(int x, int z) {
        return blocks.entrySet().stream().filter(b -> b.getKey().get(0) == x && b.getKey().get(2) == z && !b.getValue().equals(Material.AIR))
                .mapToInt(b -> b.getKey().get(1)).max().orElse(63);
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Material getType(int x, int y, int z) { return blocks.getOrDefault(List.of(x, y, z), new Material(y < 64 ? "DIRT" : "AIR")); }

    public void setType(int x, int y, int z, Material type) { blocks.put(List.of(x, y, z), type); }
}
