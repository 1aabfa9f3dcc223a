// Stand-in for Paper's org.bukkit.entity.AbstractArrow.
package org.bukkit.entity;

import org.bukkit.Location;

public class AbstractArrow extends Entity {
    public AbstractArrow(Location at) { super(at); }
}
