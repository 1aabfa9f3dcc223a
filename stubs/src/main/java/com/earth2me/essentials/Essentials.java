// Stand-in for EssentialsX's com.earth2me.essentials.Essentials, with IJails nested.
package com.earth2me.essentials;

import java.util.*;

public class Essentials extends standin.ToolsStandIn {
    public interface IJails {
        Collection<String> getList() throws Exception;
    }

    @Override
    protected User create() { return new User(); }

    @Override
    public void onEnable() {
        // EssentialsX registers far more commands than these.
        for (String c : "kick ban tempban mute unmute jail unjail heal feed fly god nick eco sethome setjail afk".split(" "))
            standin.Host.current().addCommand(this, c, (s, x, l, args) -> run(s, c, args));
    }

    public User getUser(UUID id) { return (User) user(id); }

    public IJails getJails() { return jails::keySet; }
}
