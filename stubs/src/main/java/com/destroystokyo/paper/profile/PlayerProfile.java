// Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile; complete() looks the name
// up among the players who have joined the stand-in server.
package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * A final class here, whereas Paper's PlayerProfile is an interface.
 */
public final class PlayerProfile {
    private @Nullable UUID id;
    private @Nullable String name;
    private final Set<ProfileProperty> properties = ConcurrentHashMap.newKeySet();

    public PlayerProfile(@Nullable UUID id, @Nullable String name) {
        this.id = id;
        this.name = name;
    }

    public @Nullable UUID getId() { return id; }

    public @Nullable String getName() { return name; }

    public Set<ProfileProperty> getProperties() { return properties; }

    public void setProperty(ProfileProperty property) {
        properties.removeIf(p -> p.getName().equals(property.getName()));
        properties.add(property);
    }

    public boolean complete() {
        Player known = id != null ? Bukkit.getServer().known(id) : Bukkit.getServer().known(name);
        if (known == null) return false;
        id = known.getUniqueId();
        name = known.getName();
        known.originalProfile().getProperties().forEach(this::setProperty);
        return true;
    }
}
