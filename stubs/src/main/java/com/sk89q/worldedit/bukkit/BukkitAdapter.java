// Stand-in for WorldEdit's BukkitAdapter.
package com.sk89q.worldedit.bukkit;

public final class BukkitAdapter {
    /**
     * Wraps only getName.
     */
    public static com.sk89q.worldedit.world.World adapt(org.bukkit.World world) { return world::getName; }
}
