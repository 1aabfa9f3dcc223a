// Stand-in for Paper's org.bukkit.ban.ProfileBanList: bans by profile id, kept in memory.
package org.bukkit.ban;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.BanEntry;
import org.jspecify.annotations.Nullable;

public final class ProfileBanList {
    private final Map<UUID, BanEntry<PlayerProfile>> bans = new ConcurrentHashMap<>();

    /**
     * Still returns expired bans, whereas Bukkit's list drops them on lookup.
     */
    public @Nullable BanEntry<PlayerProfile> getBanEntry(PlayerProfile target) {
        return target.getId() == null ? null : bans.get(target.getId());
    }

    public BanEntry<PlayerProfile> addBan(PlayerProfile target, @Nullable String reason, @Nullable Date expires,
                                          @Nullable String source) {
        var entry = new BanEntry<>(target, reason, source, expires);
        bans.put(target.getId(), entry);
        return entry;
    }

    public boolean isBanned(PlayerProfile target) {
        var entry = getBanEntry(target);
        return entry != null && (entry.getExpiration() == null || entry.getExpiration().after(new Date()));
    }
}
