// Stand-in for Paper's org.bukkit.event.player.AsyncPlayerPreLoginEvent.
package org.bukkit.event.player;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private final PlayerProfile profile;
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();

    public AsyncPlayerPreLoginEvent(PlayerProfile profile) { this.profile = profile; }

    public PlayerProfile getPlayerProfile() { return profile; }

    public String getName() { return profile.getName(); }

    public UUID getUniqueId() { return profile.getId(); }

    public Result getLoginResult() { return result; }

    public Component kickMessage() { return message; }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.message = message;
    }
}
