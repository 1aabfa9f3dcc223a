package dev.lumina.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.track.Track;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/** Panel LuckPerms: grupy, ścieżki i uprawnienia graczy z klienta i launchera. */
final class LuckPermsPanel {

    record Viewer(String name, Predicate<String> can, Consumer<JsonObject> reply) {}

    private static final String RANKS = "lumina.admin.ranks", ALL = "lumina.admin.luckperms";

    private final LuminaServerPlugin plugin;
    private final LuckPerms lp = LuckPermsProvider.get();

    LuckPermsPanel(LuminaServerPlugin plugin) {
        this.plugin = plugin;
    }

    static Viewer of(LuminaServerPlugin plugin, Player player) {
        return new Viewer(player.getName(), node -> plugin.has(player, node), msg -> plugin.send(player, msg));
    }

    void handle(Viewer viewer, String type, JsonObject msg) {
        String action = str(msg, "action"), value = str(msg, "value");
        // The views and a user's groups need either node; groups and permission nodes need full rights.
        boolean full = type.equals("lp_group") || type.equals("lp_group_action") || action.endsWith("_permission");
        if (!viewer.can().test(ALL) && (full || !viewer.can().test(RANKS))) {
            fail(viewer, "Brak uprawnienia " + (full ? ALL : RANKS));
            return;
        }
        try {
            if (type.equals("lp_groups")) viewer.reply().accept(groups());
            else if (type.startsWith("lp_group")) group(viewer, type.equals("lp_group") ? "" : action, str(msg, "group"), value);
            else {
                String who = str(msg, "user");
                User user = who.matches("\\p{XDigit}{8}-.+") ? lp.getUserManager().getUser(UUID.fromString(who))
                        : lp.getUserManager().getUser(who);
                Track track = lp.getTrackManager().getTrack(str(msg, "track"));
                if (user == null) fail(viewer, "Nie znaleziono gracza " + who + " (musi być na serwerze)");
                else if (type.equals("lp_user")) viewer.reply().accept(user(user));
                else if (type.equals("lp_user_action")) {
                    String time = str(msg, "duration");
                    Duration duration = Moderation.parseDuration(time);
                    String text = change(viewer, user, action, value, duration);
                    if (text != null) saved(viewer, user, text + (duration != null ? " na " + time : ""));
                } else if (track == null) fail(viewer, "Nie ma ścieżki " + str(msg, "track"));
                else move(viewer, user, track, action.equals("promote") ? 1 : action.equals("demote") ? -1 : 0);
            }
        } catch (IllegalArgumentException e) {
            fail(viewer, "Niepoprawna wartość: " + e.getMessage());
        }
    }

    private void group(Viewer viewer, String action, String name, String value) {
        var groups = lp.getGroupManager();
        Group group = groups.getGroup(name);
        boolean create = action.equals("create");
        if (create != (group == null))
            fail(viewer, group == null ? "Nie ma grupy " + name : "Grupa " + name + " już istnieje");
        else if (create || action.equals("delete"))
            (create ? groups.createAndLoadGroup(name) : groups.deleteGroup(group)).thenRun(() -> Bukkit.getScheduler()
                    .runTask(plugin, () -> done(viewer, (create ? "Utworzono" : "Usunięto") + " grupę " + name, groups())));
        else if (action.isEmpty()) viewer.reply().accept(group(group));
        else if (action.endsWith("_group")) fail(viewer, "Nieznana akcja " + action);
        else {
            String text = change(viewer, group, action, value, null);
            if (text == null) return;
            groups.saveGroup(group);
            done(viewer, name + ": " + text, group(group));
        }
    }

    /** Moves the user from the last track group it has to the next (or previous) one. */
    private void move(Viewer viewer, User user, Track track, int step) {
        List<String> path = track.getGroups();
        JsonArray has = LuckPermsHook.groups(user);
        int at = path.size() - 1;
        while (at >= 0 && !has.contains(new JsonPrimitive(path.get(at)))) at--;
        int to = at + step;
        if (step == 0 || to < 0 || to >= path.size()) {
            fail(viewer, user.getUsername() + ": nie można " + (step > 0 ? "awansować" : "zdegradować")
                    + " na ścieżce " + track.getName());
            return;
        }
        if (at >= 0) user.data().remove(Node.builder("group." + path.get(at)).build());
        user.data().add(Node.builder("group." + path.get(to)).build());
        saved(viewer, user, "ścieżka " + track.getName() + ": " + (at < 0 ? "" : path.get(at) + " → ") + path.get(to));
    }

    /** Adds or removes one group or permission node: what was done, or null (answered) when nothing was. */
    private @Nullable String change(Viewer viewer, PermissionHolder holder, String action, String value,
                                    @Nullable Duration duration) {
        boolean add = action.startsWith("add"), group = action.endsWith("_group");
        String text = (add ? "dodano " : "usunięto ") + (group ? "grupę " : "uprawnienie ") + value;
        if (!action.matches("(add|remove)_(group|permission)") || value.isEmpty())
            text = "Nieznana akcja lub pusta wartość";
        else if (group && add && lp.getGroupManager().getGroup(value) == null) text = "Nie ma grupy " + value;
        else {
            NodeBuilder<?, ?> node = Node.builder(group ? "group." + value : value);
            if (duration != null) node.expiry(duration);
            var data = holder.data();
            if ((add ? data.add(node.build()) : data.remove(node.build())).wasSuccessful()) return text;
            text = "Bez zmian: " + holder.getFriendlyName() + (add ? " już ma " : " nie ma ") + value;
        }
        fail(viewer, text);
        return null;
    }

    private void saved(Viewer viewer, User user, String text) {
        lp.getUserManager().saveUser(user);
        done(viewer, user.getUsername() + ": " + text, user(user));
    }

    private JsonObject groups() {
        JsonObject msg = type("lp_groups");
        JsonArray groups = new JsonArray(), tracks = new JsonArray();
        lp.getGroupManager().getLoadedGroups().stream()
                .sorted(Comparator.comparingInt((Group g) -> -g.getWeight().orElse(0)).thenComparing(Group::getName))
                .forEach(g -> groups.add(head(new JsonObject(), g)));
        for (Track track : lp.getTrackManager().getLoadedTracks()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", track.getName());
            JsonArray names = new JsonArray();
            track.getGroups().forEach(names::add);
            o.add("groups", names);
            tracks.add(o);
        }
        msg.add("groups", groups);
        msg.add("tracks", tracks);
        return msg;
    }

    private static JsonObject head(JsonObject o, Group group) {
        o.addProperty("name", group.getName());
        if (group.getDisplayName() != null) o.addProperty("displayName", group.getDisplayName());
        o.addProperty("weight", group.getWeight().orElse(0));
        return o;
    }

    private static JsonObject group(Group group) {
        JsonObject msg = head(type("lp_group"), group);
        msg.add("parents", LuckPermsHook.groups(group));
        msg.add("permissions", permissions(group));
        return msg;
    }

    private static JsonObject user(User user) {
        JsonObject msg = type("lp_user");
        msg.addProperty("uuid", user.getUniqueId().toString());
        msg.addProperty("name", user.getUsername());
        msg.addProperty("primary", user.getPrimaryGroup());
        msg.add("groups", LuckPermsHook.groups(user));
        msg.add("permissions", permissions(user));
        return msg;
    }

    private static JsonArray permissions(PermissionHolder holder) {
        JsonArray nodes = new JsonArray();
        for (PermissionNode node : holder.getNodes(NodeType.PERMISSION)) {
            JsonObject o = new JsonObject();
            o.addProperty("node", node.getKey());
            o.addProperty("value", node.getValue());
            if (node.hasExpiry()) o.addProperty("expiry", node.getExpiry().toEpochMilli());
            nodes.add(o);
        }
        return nodes;
    }

    private void done(Viewer viewer, String message, JsonObject view) {
        plugin.getLogger().info("[LuckPerms] " + viewer.name() + " — " + message);
        viewer.reply().accept(result(true, message));
        viewer.reply().accept(view);
    }

    private static void fail(Viewer viewer, String message) {
        viewer.reply().accept(result(false, message));
    }

    private static JsonObject result(boolean ok, String message) {
        JsonObject msg = type("action_result");
        msg.addProperty("ok", ok);
        msg.addProperty("message", message);
        return msg;
    }

    private static JsonObject type(String type) {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", type);
        return msg;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
