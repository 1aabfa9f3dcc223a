// Stand-in for Paper's io.papermc.paper.ban.BanListType.
package io.papermc.paper.ban;

import org.bukkit.ban.ProfileBanList;

public final class BanListType<T> {
    /**
     * Only PROFILE exists here, while Paper also defines IP.
     */
    public static final BanListType<ProfileBanList> PROFILE = new BanListType<>();

    private BanListType() {}
}
