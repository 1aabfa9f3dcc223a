// Stand-in for Paper's org.bukkit.BanEntry.
package org.bukkit;

import java.util.Date;

import org.jspecify.annotations.Nullable;

public record BanEntry<T>(T target, @Nullable String reason, @Nullable String source, @Nullable Date expiration) {
    public @Nullable String getReason() { return reason; }

    public @Nullable String getSource() { return source; }

    public @Nullable Date getExpiration() { return expiration; }
}
