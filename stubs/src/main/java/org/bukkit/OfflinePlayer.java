// Stand-in for Paper's org.bukkit.OfflinePlayer.
package org.bukkit;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

public interface OfflinePlayer {
    @Nullable String getName();

    UUID getUniqueId();

    boolean isOnline();
}
