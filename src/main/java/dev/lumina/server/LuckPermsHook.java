/*
 * Reads rank and group data from LuckPerms. create loads the API from Bukkit's services manager
 * and, if none is registered, logs a warning and returns null. rank builds a name-and-colour
 * object from the user's primary group for the client. fill adds the primary and inherited group
 * names to a player-info message.
 */
package dev.lumina.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.node.NodeType;

import org.bukkit.Bukkit;
import org.jspecify.annotations.Nullable;

/** LuckPerms: ranga z grupy głównej gracza i jego grupy w informacjach o graczu. */
final class LuckPermsHook {

    private final LuckPerms api;

    private LuckPermsHook(LuckPerms api) {
        this.api = api;
    }

    static @Nullable LuckPermsHook create(Logger logger) {
        var api = Bukkit.getServicesManager().load(LuckPerms.class);
        if (api != null) return new LuckPermsHook(api);
        logger.warning("Brak API LuckPerms mimo włączonej wtyczki");
        return null;
    }

    @Nullable JsonObject rank(UUID id) {
        // Gives null when the user isn't loaded, the primary group can't be found, or the group is
        // "default", so default players show no rank. The display name is preferred over the name,
        // and the "color" meta goes through Ranks.color.
        var user = api.getUserManager().getUser(id);
        var group = user == null ? null : api.getGroupManager().getGroup(user.getPrimaryGroup());
        if (group == null || group.getName().equals("default")) return null;
        var color = group.getCachedData().getMetaData().getMetaValue("color");
        return Ranks.json(group.getDisplayName() != null ? group.getDisplayName() : group.getName(),
                color == null ? null : Ranks.color(color));
    }

    void fill(UUID id, JsonObject msg) {
        var user = api.getUserManager().getUser(id);
        // A user LuckPerms hasn't loaded leaves msg unchanged.
        if (user == null) return;
        msg.addProperty("group", user.getPrimaryGroup());
        msg.add("groups", groups(user));
    }

    static JsonArray groups(net.luckperms.api.model.PermissionHolder holder) {
        // Lists the group names of the holder's own inheritance nodes. LuckPermsPanel uses it for
        // both users and groups.
        var groups = new JsonArray();
        for (var node : holder.getNodes(NodeType.INHERITANCE)) groups.add(node.getGroupName());
        return groups;
    }
}
