// Stand-in for Paper's org.bukkit.block.Block.
package org.bukkit.block;

public record Block(org.bukkit.World getWorld, int getX, int getY, int getZ) {}
