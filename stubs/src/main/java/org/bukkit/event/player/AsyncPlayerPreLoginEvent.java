// Stand-in for Paper's org.bukkit.event.player.AsyncPlayerPreLoginEvent.
package org.bukkit.event.player;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {
    /**
     * Only two results exist here, whereas Paper also has KICK_FULL, KICK_WHITELIST and
     * KICK_OTHER.
     */
    public enum Result { ALLOWED, KICK_BANNED }

    private final PlayerProfile profile;
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();

    public AsyncPlayerPreLoginEvent(PlayerProfile profile) { this.profile = profile; }

    public PlayerProfile getPlayerProfile() { return profile; }

    public Result getLoginResult() { return result; }

    public Component kickMessage() { return message; }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.message = message;
    }
}
