// Stand-in for Paper's org.bukkit.entity.Item.
package org.bukkit.entity;

import org.bukkit.Location;

public class Item extends Entity {
    public Item(Location at) { super(at); }
}
