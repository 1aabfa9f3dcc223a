// Stand-in for Paper's org.bukkit.BanEntry.
package org.bukkit;

import java.util.Date;
import org.jspecify.annotations.Nullable;

public record BanEntry<T>(T target, @Nullable String getReason, @Nullable String getSource, @Nullable Date getExpiration) {}
