// Stand-in for LuckPerms: its API in memory by Proxy; console lp createtrack T | track T append G | user X permission set N [false].
package standin;

import static java.util.concurrent.CompletableFuture.completedFuture;

import java.lang.reflect.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import net.luckperms.api.*;
import net.luckperms.api.cacheddata.*;
import net.luckperms.api.model.data.*;
import net.luckperms.api.model.group.*;
import net.luckperms.api.model.user.*;
import net.luckperms.api.node.*;
import net.luckperms.api.node.types.*;
import net.luckperms.api.track.*;

public final class LuckPermsStandIn extends org.bukkit.plugin.java.JavaPlugin {
    interface Answer { Object on(Object self, String method, Object[] args); }
    record H(String name, UUID id, Map<String, Node> nodes) {}
    final Map<Object, H> holders = new ConcurrentHashMap<>();
    final Map<String, List<String>> tracks = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        group("default");
        // The API, its managers and its node builder registry in one.
        LuckPerms api = of((self, n, a) -> switch (n) {
            case "getUser" -> holder(User.class, user(a[0]));
            case "getGroup" -> holder(Group.class, holders.get(a[0]));
            case "getLoadedGroups" -> Set.copyOf(holders.values().stream().filter(h -> h.id == null).map(h -> holder(Group.class, h)).toList());
            case "createAndLoadGroup" -> completedFuture(holder(Group.class, group((String) a[0])));
            // Nothing is persisted here, while LuckPerms writes the user or group to its storage.
            case "saveUser", "saveGroup" -> completedFuture(null);
            case "deleteGroup" -> completedFuture(null).thenRun(() -> holders.remove(((Group) a[0]).getName()));
            case "getTrack" -> track(a[0]);
            case "getLoadedTracks" -> Set.copyOf(tracks.keySet().stream().map(this::track).toList());
            case "forKey" -> builder((String) a[0], null);
            default -> self;
        }, LuckPerms.class, UserManager.class, GroupManager.class, TrackManager.class, NodeBuilderRegistry.class);
        getServer().getServicesManager().register(LuckPerms.class, api, this, org.bukkit.plugin.ServicePriority.Normal);
        try {
            var register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        getServer().permissions = (player, node) -> decide(user(player.getUniqueId()), node, 0);
        Host.current().addCommand(this, "lp", (sender, command, label, a) -> {
            if (a[0].equals("createtrack")) tracks.put(a[1], new CopyOnWriteArrayList<>());
            else if (a[0].equals("track")) tracks.get(a[1]).add(a[3]);
            else user(a[1]).nodes.put(a[4], node(a[4], a.length < 6 || Boolean.parseBoolean(a[5]), null));
            return true;
        });
    }

    // Online players' users, made as LuckPerms makes them at login.
    H user(Object key) {
        var p = key instanceof UUID id ? getServer().getPlayer(id) : getServer().getPlayerExact((String) key);
        return p == null ? null : holders.computeIfAbsent(p.getUniqueId(), id -> new H(p.getName(), p.getUniqueId(),
                new ConcurrentSkipListMap<>(Map.of("group.default", node("group.default", true, null)))));
    }

    H group(String name) { return holders.computeIfAbsent(name, g -> new H(name, null, new ConcurrentSkipListMap<>())); }

    Map<String, Node> live(H h) {
        h.nodes.values().removeIf(n -> n.hasExpiry() && n.getExpiry().isBefore(Instant.now()));
        return h.nodes;
    }

    /**
     * Only the holder's own nodes are read, taking the first matching key in sorted order, while
     * LuckPerms also takes meta inherited from parent groups.
     */
    String meta(H h, String prefix) {
        return live(h).keySet().stream().filter(k -> k.startsWith(prefix)).findAny().map(k -> k.substring(prefix.length())).orElse(null);
    }

    OptionalInt weight(H h) { return meta(h, "weight.") == null ? OptionalInt.empty() : OptionalInt.of(Integer.parseInt(meta(h, "weight."))); }

    List<H> parents(H h) {
        return live(h).values().stream().filter(n -> n instanceof InheritanceNode && n.getValue()).map(n -> holders.get(n.getKey().substring(6)))
                .filter(Objects::nonNull).sorted(Comparator.comparingInt(g -> -weight(g).orElse(0))).toList();
    }

    /**
     * Only a node whose key equals the permission counts, with no wildcards or contexts as
     * LuckPerms applies; parent groups are searched highest weight first, and the search stops at
     * a fixed depth.
     */
    Boolean decide(H h, String permission, int depth) {
        Node own = h == null ? null : live(h).get(permission);
        return own != null ? (Boolean) own.getValue() : h == null || depth > 9 ? null
                : parents(h).stream().map(g -> decide(g, permission, depth + 1)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    // A user or group is also its own NodeMap, CachedDataManager and CachedMetaData.
    <T> T holder(Class<T> type, H h) {
        return h == null ? null : of((self, n, a) -> switch (n) {
            case "getName", "getUsername" -> h.name;
            case "getUniqueId" -> h.id;
            case "getPrimaryGroup" -> parents(h).stream().findFirst().map(H::name).orElse("default");
            case "getDisplayName" -> meta(h, "displayname.");
            case "getWeight" -> weight(h);
            case "getMetaValue" -> meta(h, "meta." + a[0] + ".");
            case "getNodes" -> live(h).values().stream().filter(((NodeType<?>) a[0])::matches).toList();
            case "add" -> live(h).putIfAbsent(((Node) a[0]).getKey(), (Node) a[0]) == null ? DataMutateResult.SUCCESS : DataMutateResult.FAIL;
            case "remove" -> live(h).remove(((Node) a[0]).getKey()) != null ? DataMutateResult.SUCCESS : DataMutateResult.FAIL;
            default -> self;
        }, type, NodeMap.class, CachedDataManager.class, CachedMetaData.class);
    }

    Track track(Object name) {
        List<String> groups = tracks.get(name);
        return groups == null ? null : of((self, n, a) -> n.equals("getName") ? name : List.copyOf(groups), Track.class);
    }

    NodeBuilder<?, ?> builder(String key, Instant expiry) {
        return of((self, n, a) -> n.equals("build") ? node(key, true, expiry) : builder(key, Instant.now().plus((Duration) a[0])), NodeBuilder.class);
    }

    Node node(String key, boolean value, Instant expiry) {
        return of((self, n, a) -> switch (n) {
            case "getKey" -> key;
            case "getValue" -> value;
            case "hasExpiry" -> expiry != null;
            case "getExpiry" -> expiry;
            case "getGroupName" -> key.substring(6);
            default -> null;
        }, key.startsWith("group.") ? InheritanceNode.class : key.matches("(meta|weight|displayname)\\..*") ? ScopedNode.class : PermissionNode.class);
    }

    // A proxy of the types answering by method name.
    @SuppressWarnings("unchecked")
    static <T> T of(Answer answer, Class<?>... types) {
        return (T) Proxy.newProxyInstance(types[0].getClassLoader(), types, (p, m, a) ->
                m.getDeclaringClass() != Object.class ? answer.on(p, m.getName(), a) : a != null ? p == a[0] : m.invoke(answer));
    }
}
