// Stand-in for Paper's org.bukkit.inventory.Inventory: item counts by material name.
package org.bukkit.inventory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Inventory {
    private final String title;
    private final Map<String, Integer> items = new ConcurrentHashMap<>();

    public Inventory(String title) { this.title = title; }

    public String title() { return title; }

    public void add(String material, int count) { items.merge(material, count, Integer::sum); }

    public Map<String, Integer> contents() { return items; }
}
