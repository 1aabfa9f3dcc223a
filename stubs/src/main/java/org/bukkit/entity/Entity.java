// Stand-in for Paper's org.bukkit.entity.Entity.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID id;
    protected Location location;
    private boolean removed;

    public Entity(UUID id, Location location) {
        this.id = id;
        this.location = location;
    }

    protected Entity(Location location) { this(UUID.randomUUID(), location); }

    public UUID getUniqueId() { return id; }

    public Location getLocation() { return location; }

    public World getWorld() { return location.getWorld(); }

    /**
     * This always succeeds and just moves the entity, whereas Paper's teleport can be refused and
     * then returns false.
     */
    public boolean teleport(Location to) {
        location = to;
        return true;
    }

    public boolean teleport(Entity target) { return teleport(target.getLocation()); }

    public void remove() { removed = true; }

    public boolean isValid() { return !removed; }
}
