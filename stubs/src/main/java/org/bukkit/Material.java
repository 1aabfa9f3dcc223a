// Stand-in for Paper's org.bukkit.Material.
package org.bukkit;

public record Material(String name) {
    public static final Material AIR = new Material("AIR");

    /**
     * This never returns null, while Bukkit returns null for unknown names.
     */
    public static Material matchMaterial(String name) { return new Material(name.toUpperCase()); }
}
