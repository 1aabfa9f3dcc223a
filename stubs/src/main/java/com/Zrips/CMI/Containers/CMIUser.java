// Stand-in for CMI's com.Zrips.CMI.Containers.CMIUser.
package com.Zrips.CMI.Containers;

import com.Zrips.CMI.CMI.*;
import java.util.LinkedHashMap;

public class CMIUser extends standin.ToolsStandIn.Data {
    public String getNickName() { return nick; }

    public Boolean isGod() { return god; }

    public Double getBalance() { return money.doubleValue(); }

    public CMIJailCell getCell() { return isJailed() ? new CMIJailCell(new CMIJail(jail)) : null; }

    public LinkedHashMap<String, org.bukkit.Location> getHomesAsMap() { return new LinkedHashMap<>(homes); }
}
