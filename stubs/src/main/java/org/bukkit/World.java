// Stand-in for Paper's org.bukkit.World: a flat world whose ground is at y 63.
package org.bukkit;

import java.util.List;
import java.util.*;
import java.util.concurrent.*;

import org.bukkit.entity.Player;
import org.bukkit.entity.*;

public class World {
    private final String name;
    private final Set<Chunk> chunks = ConcurrentHashMap.newKeySet();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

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

    public Chunk getChunkAt(int x, int z) {
        var chunk = new Chunk(this, x, z);
        chunks.add(chunk);
        return chunk;
    }

    public int getHighestBlockYAt(int x, int z) { return 63; }
}
