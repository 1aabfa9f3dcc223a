// Stand-in for Paper's org.bukkit.entity.ExperienceOrb.
package org.bukkit.entity;

import org.bukkit.Location;

public class ExperienceOrb extends Entity {
    public ExperienceOrb(Location at) { super(at); }
}
