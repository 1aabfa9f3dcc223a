// Stand-in for Paper's org.bukkit.BanEntry.
package org.bukkit;

import java.util.Date;

import org.jspecify.annotations.Nullable;

public final class BanEntry<T> {
    private final T target;
    private final @Nullable String reason;
    private final @Nullable String source;
    private final @Nullable Date expiration;

    public BanEntry(T target, @Nullable String reason, @Nullable String source, @Nullable Date expiration) {
        this.target = target;
        this.reason = reason;
        this.source = source;
        this.expiration = expiration;
    }

    public @Nullable String getReason() { return reason; }

    public @Nullable String getSource() { return source; }

    public @Nullable Date getExpiration() { return expiration; }
}
