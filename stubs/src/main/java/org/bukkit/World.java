// Stand-in for Paper's org.bukkit.World: a flat world whose ground is at y 63.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

public class World {
    private final String name;

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).map(p -> (Player) p).toList();
    }
}
