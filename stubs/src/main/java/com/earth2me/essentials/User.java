// Stand-in for EssentialsX's com.earth2me.essentials.User.
package com.earth2me.essentials;

import java.util.List;

public class User extends standin.ToolsStandIn.Data {
    public String getNickname() { return nick; }

    public String getJail() { return jail; }

    public boolean isGodModeEnabled() { return god; }

    public java.math.BigDecimal getMoney() { return money; }

    public List<String> getHomes() { return List.copyOf(homes.keySet()); }

    public org.bukkit.Location getHome(String name) { return homes.get(name); }
}
