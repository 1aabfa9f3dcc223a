// Stand-in for WorldGuard's RegionManager: one world's regions by id.
package com.sk89q.worldguard.protection.managers;

public record RegionManager(java.util.Map<String, com.sk89q.worldguard.protection.regions.ProtectedRegion> getRegions) {}
