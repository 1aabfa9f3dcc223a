// Stand-in for CMI's com.Zrips.CMI.CMI, with the API types it hands out nested.
package com.Zrips.CMI;

import com.Zrips.CMI.Containers.CMIUser;
import java.util.*;

public class CMI extends standin.ToolsStandIn {
    public record PlayerManager() {
        public CMIUser getUser(UUID id) { return (CMIUser) instance.user(id); }
    }

    public record JailManager(SortedMap<String, CMIJail> getJails) {}

    public record CMIJail(String getName) {}

    public record CMIJailCell(CMIJail getJail) {}

    private static CMI instance;

    public CMI() { instance = this; }

    @Override
    protected CMIUser create() { return new CMIUser(); }

    public static CMI getInstance() { return instance; }

    public PlayerManager getPlayerManager() { return new PlayerManager(); }

    public JailManager getJailManager() {
        var map = new TreeMap<String, CMIJail>();
        jails.keySet().forEach(n -> map.put(n, new CMIJail(n)));
        return new JailManager(map);
    }

    @Override
    public void onEnable() {
        standin.Host.current().addCommand(this, "cmi", (sender, c, l, args) -> {
            String[] a = Arrays.copyOfRange(args, 1, args.length);
            // CMI's nick [nick] [player] and jail [player] (time) [jail]
            if (args[0].equals("nick")) a = new String[]{a[1], a[0]};
            if (args[0].equals("jail") && a.length > 2) a = new String[]{a[0], a[2], a[1]};
            // CMI's money subcommand is served by the shared eco handler, and other names pass
            // through as given.
            return run(sender, args[0].equals("money") ? "eco" : args[0], a);
        });
    }
}
