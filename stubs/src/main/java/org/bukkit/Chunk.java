// Stand-in for Paper's org.bukkit.Chunk: 16 by 16 blocks of a world.
package org.bukkit;

import org.bukkit.entity.Entity;

public record Chunk(World getWorld, int getX, int getZ) {
    public Entity[] getEntities() {
        return getWorld.getEntities().stream().filter(e -> e.getLocation().getBlockX() >> 4 == getX
                && e.getLocation().getBlockZ() >> 4 == getZ).toArray(Entity[]::new);
    }
}
