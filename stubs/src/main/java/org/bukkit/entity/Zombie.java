// Stand-in for Paper's org.bukkit.entity.Zombie.
package org.bukkit.entity;

import org.bukkit.Location;

public class Zombie extends Entity {
    public Zombie(Location at) { super(at); }
}
