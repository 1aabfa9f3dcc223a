// Stand-in for Paper's org.bukkit.inventory.Inventory: item counts by material name.
package org.bukkit.inventory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public record Inventory(String title, Map<String, Integer> contents) {
    public Inventory(String title) { this(title, new ConcurrentHashMap<>()); }

    public void add(String material, int count) { contents.merge(material, count, Integer::sum); }
}
