// Stand-in for Paper's org.bukkit.Location.
package org.bukkit;

import org.jspecify.annotations.Nullable;

/**
 * Immutable, with no yaw or pitch, unlike Bukkit's Location.
 */
public record Location(@Nullable World getWorld, double getX, double getY, double getZ) {
    public int getBlockX() { return (int) Math.floor(getX); }

    public int getBlockY() { return (int) Math.floor(getY); }

    public int getBlockZ() { return (int) Math.floor(getZ); }

    /**
     * Bukkit prints Location{world=…,x=…} with yaw and pitch instead.
     */
    @Override
    public String toString() { return (getWorld == null ? "?" : getWorld.getName()) + " " + getX + " " + getY + " " + getZ; }
}
