/*
 * Serves LuckPerms management requests from in-game players and from launchers. handle checks the
 * viewer's rights and resolves the group, user and track named in the message. It then dispatches
 * on the message type to one of four things: the views (lp_groups, lp_group, lp_user), group
 * create or delete, node changes, or track promotion and demotion. A successful change is saved
 * and answered with an ok result followed by a fresh view; a failure sends only a failed result. A
 * Viewer bundles the requester's name, their permission test and their reply channel, so one code
 * path serves both players and the network link.
 */
package dev.lumina.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.track.Track;

import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/** Panel LuckPerms: grupy, ścieżki i uprawnienia graczy z klienta i launchera. */
final class LuckPermsPanel {

    /**
     * name is used in log lines, can tests a permission node, and reply receives each outgoing
     * JSON message.
     */
    record Viewer(String name, Predicate<String> can, Consumer<JsonObject> reply) {}

    /**
     * Holding this node passes every permission check in handle.
     */
    private static final String ALL = "lumina.admin.luckperms";

    private final LuminaServerPlugin plugin;
    /**
     * Taken from LuckPermsProvider when the panel is built, so LuckPerms must be loaded by then.
     */
    private final LuckPerms lp = LuckPermsProvider.get();

    LuckPermsPanel(LuminaServerPlugin plugin) {
        this.plugin = plugin;
    }

    static Viewer of(LuminaServerPlugin plugin, Player player) {
        // Binds a viewer to an online player: checks go through plugin.has and replies through
        // plugin.send.
        return new Viewer(player.getName(), node -> plugin.has(player, node), msg -> plugin.send(player, msg));
    }

    void handle(Viewer viewer, String type, JsonObject msg) {
        String action = LuminaServerPlugin.str(msg, "action"), value = LuminaServerPlugin.str(msg, "value"),
                name = LuminaServerPlugin.str(msg, "group"), who = LuminaServerPlugin.str(msg, "user");
        // The views and a user's groups need either node; groups and permission nodes need full rights.
        var need = type.matches("lp_group(_action)?") || action.endsWith("_permission") ? ALL : "lumina.admin.ranks";
        // When need is the ranks node, either node is enough. For example, lp_user_action with
        // add_group passes with the ranks node alone, but add_permission, or any lp_group or
        // lp_group_action message, requires ALL.
        if (!viewer.can().test(ALL) && !viewer.can().test(need)) {
            fail(viewer, "Brak uprawnienia " + need);
            return;
        }
        // UUID.fromString throws IllegalArgumentException for a malformed id. The catch turns
        // that, and any other IllegalArgumentException raised here, into a failed reply.
        try {
            var groups = lp.getGroupManager();
            // The group, user and track lookups run for every type, so each may be null here. Each
            // branch checks only what it needs.
            var group = groups.getGroup(name);
            // A value containing a hyphen is read as a UUID; anything else is read as a username.
            var user = who.contains("-") ? lp.getUserManager().getUser(UUID.fromString(who)) : lp.getUserManager().getUser(who);
            var track = lp.getTrackManager().getTrack(LuminaServerPlugin.str(msg, "track"));
            String text;
            if (type.equals("lp_groups")) viewer.reply().accept(groups());
            else if (type.equals("lp_group_action") && action.equals("create")) {
                if (group != null) fail(viewer, "Grupa " + name + " już istnieje");
                else groups.createAndLoadGroup(name).thenRun(() -> done(viewer, "Utworzono grupę " + name, groups()));
            } else if (type.startsWith("lp_group")) {
                if (group == null) fail(viewer, "Nie ma grupy " + name);
                else if (type.equals("lp_group")) viewer.reply().accept(group(group));
                else if (action.equals("delete")) groups.deleteGroup(group).thenRun(() -> done(viewer, "Usunięto grupę " + name, groups()));
                else if ((text = change(viewer, group, action, value, "")) != null) {
                    groups.saveGroup(group);
                    done(viewer, name + ": " + text, group(group));
                }
            } else if (user == null) fail(viewer, "Nie ma gracza " + who);
            else if (type.equals("lp_user")) viewer.reply().accept(user(user));
            else if (type.equals("lp_user_action")) {
                if ((text = change(viewer, user, action, value, LuminaServerPlugin.str(msg, "duration"))) != null) saved(viewer, user, text);
            } else if (track == null) fail(viewer, "Nie ma ścieżki " + LuminaServerPlugin.str(msg, "track"));
            else move(viewer, user, track, action);
        } catch (IllegalArgumentException e) {
            fail(viewer, "Niepoprawna wartość: " + e.getMessage());
        }
    }

    private void move(Viewer viewer, User user, Track track, String action) {
        // Finds the highest track position among the user's own groups, then moves one step. On
        // track [a, b, c], a user in b is at 1: promote gives c and demote gives a. A user in none
        // of the groups is at -1, so promote places them on a and demote fails. Demoting from a,
        // or promoting from c (to would be 3), also fails.
        var path = track.getGroups();
        var has = LuckPermsHook.groups(user);
        int at = path.size() - 1;
        while (at >= 0 && !has.contains(new JsonPrimitive(path.get(at)))) at--;
        int to = action.equals("promote") ? at + 1 : action.equals("demote") && at > 0 ? at - 1 : -1;
        if (to < 0 || to >= path.size()) {
            fail(viewer, "Nie można przesunąć gracza na ścieżce " + track.getName());
            return;
        }
        // Only the group at the old position is removed; when at is -1 nothing is removed.
        if (at >= 0) user.data().remove(Node.builder("group." + path.get(at)).build());
        user.data().add(Node.builder("group." + path.get(to)).build());
        saved(viewer, user, "ścieżka " + track.getName() + " → " + path.get(to));
    }

    /** Adds or removes a node: what was done, or null (answered) if nothing. */
    private @Nullable String change(Viewer viewer, PermissionHolder holder, String action, String value, String time) {
        var duration = Moderation.parseDuration(time);
        // add and group are read from the action's prefix and suffix before the full pattern
        // check. The text built from them is used only if the action matches.
        boolean add = action.startsWith("add"), group = action.endsWith("_group");
        var text = (add ? "dodano " : "usunięto ") + (group ? "grupę " : "uprawnienie ") + value;
        // A matching action maps to a node key: add_group with "vip" adds "group.vip", and
        // remove_permission with "fly.use" removes that exact key.
        if (!action.matches("(add|remove)_(group|permission)") || value.isEmpty()) text = "Nieznana akcja albo brak wartości";
        else if (group && add && lp.getGroupManager().getGroup(value) == null) text = "Nie ma grupy " + value;
        else {
            var node = Node.builder(group ? "group." + value : value);
            if (duration != null) node = node.expiry(duration);
            // An unsuccessful result means there was nothing to add or remove. It is reported as a
            // failure prefixed "no change" rather than as an error.
            if ((add ? holder.data().add(node.build()) : holder.data().remove(node.build())).wasSuccessful())
                return text + (duration != null ? " na " + time : "");
            text = "Bez zmian: " + text;
        }
        fail(viewer, text);
        return null;
    }

    private void saved(Viewer viewer, User user, String text) {
        // The save's returned result is not waited on before the reply is sent.
        lp.getUserManager().saveUser(user);
        done(viewer, user.getUsername() + ": " + text, user(user));
    }

    private JsonObject groups() {
        // Lists only the groups and tracks LuckPerms currently has loaded.
        var msg = type("lp_groups");
        JsonArray groups = new JsonArray(), tracks = new JsonArray();
        for (var group : lp.getGroupManager().getLoadedGroups()) groups.add(head(new JsonObject(), group));
        for (var track : lp.getTrackManager().getLoadedTracks()) {
            var o = new JsonObject();
            o.addProperty("name", track.getName());
            // Gson turns the track's ordered group list into a JSON array of names.
            o.add("groups", new Gson().toJsonTree(track.getGroups()));
            tracks.add(o);
        }
        msg.add("groups", groups);
        msg.add("tracks", tracks);
        return msg;
    }

    private static JsonObject head(JsonObject o, Group group) {
        o.addProperty("name", group.getName());
        if (group.getDisplayName() != null) o.addProperty("displayName", group.getDisplayName());
        // A group with no weight reports 0.
        o.addProperty("weight", group.getWeight().orElse(0));
        return o;
    }

    private static JsonObject group(Group group) {
        var msg = head(type("lp_group"), group);
        msg.add("parents", LuckPermsHook.groups(group));
        msg.add("permissions", permissions(group));
        return msg;
    }

    private static JsonObject user(User user) {
        var msg = type("lp_user");
        msg.addProperty("uuid", user.getUniqueId().toString());
        msg.addProperty("name", user.getUsername());
        msg.addProperty("primary", user.getPrimaryGroup());
        msg.add("groups", LuckPermsHook.groups(user));
        msg.add("permissions", permissions(user));
        return msg;
    }

    private static JsonArray permissions(PermissionHolder holder) {
        var nodes = new JsonArray();
        for (var node : holder.getNodes(NodeType.PERMISSION)) {
            var o = new JsonObject();
            o.addProperty("node", node.getKey());
            o.addProperty("value", node.getValue());
            // Expiry is sent as epoch milliseconds. Permanent nodes omit the field.
            if (node.hasExpiry()) o.addProperty("expiry", node.getExpiry().toEpochMilli());
            nodes.add(o);
        }
        return nodes;
    }

    private void done(Viewer viewer, String message, JsonObject view) {
        // Logs first, then sends the result before the fresh view, so the client sees the outcome
        // ahead of the updated data.
        plugin.getLogger().info("[LuckPerms] " + viewer.name() + ": " + message);
        viewer.reply().accept(NetworkLink.result(true, message));
        viewer.reply().accept(view);
    }

    private static void fail(Viewer viewer, String message) {
        // Failures are answered but not logged.
        viewer.reply().accept(NetworkLink.result(false, message));
    }

    private static JsonObject type(String type) {
        var msg = new JsonObject();
        msg.addProperty("t", type);
        return msg;
    }
}
