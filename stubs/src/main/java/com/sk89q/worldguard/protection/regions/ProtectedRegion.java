// Stand-in for WorldGuard's ProtectedRegion, a cuboid here.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

public record ProtectedRegion(String getId, int getPriority, BlockVector3 getMinimumPoint, BlockVector3 getMaximumPoint) {}
