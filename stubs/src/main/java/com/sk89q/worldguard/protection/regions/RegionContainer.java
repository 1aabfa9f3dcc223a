// Stand-in for WorldGuard's RegionContainer.
package com.sk89q.worldguard.protection.regions;

public interface RegionContainer {
    com.sk89q.worldguard.protection.managers.RegionManager get(com.sk89q.worldedit.world.World world);
}
