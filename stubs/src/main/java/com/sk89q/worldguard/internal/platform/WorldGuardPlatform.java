// Stand-in for WorldGuard's WorldGuardPlatform.
package com.sk89q.worldguard.internal.platform;

public interface WorldGuardPlatform {
    com.sk89q.worldguard.protection.regions.RegionContainer getRegionContainer();
}
