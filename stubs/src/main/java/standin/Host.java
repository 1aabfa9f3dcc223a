// Stand-in for the host program, a Paper server: loads the plugin and the stand-in plugins named
// with --with, runs input lines on the main thread and prints what players receive.
package standin;

import com.destroystokyo.paper.profile.*;
import io.papermc.paper.ban.BanListType;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.*;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import java.util.logging.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;
import org.yaml.snakeyaml.Yaml;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Host {
    private static final Map<String, String> STAND_INS = Map.of(
            "LuckPerms", "standin.LuckPermsStandIn",
            "CoreProtect", "net.coreprotect.CoreProtect",
            "WorldGuard", "standin.WorldGuardStandIn",
            "Essentials", "com.earth2me.essentials.Essentials",
            "CMI", "com.Zrips.CMI.CMI");

    private static @Nullable Host current;

    public final Console console = new Console();
    public final Server server = new Server(console);
    private final Path root;
    private final Map<String, Consumer<String[]>> lines = new ConcurrentHashMap<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private @Nullable JavaPlugin plugin;

    private Host(Path root) { this.root = root; }

    public static Host current() { return current; }

    public static Host start(Path root, String... with) { return start(root, Host.class.getClassLoader(), with); }

    public static Host start(Path root, ClassLoader loader, String... with) {
        Host host = current = new Host(root);
        Bukkit.setServer(host.server);
        host.server.startTicking(host.stopped::countDown);
        host.server.runOnMain(() -> {
            // Of the server's own commands, only give is registered, while Paper has the full set
            // of vanilla commands.
            host.load(new Vanilla(), "minecraft", Map.of("commands", Map.of("give", Map.of())));
            for (String name : with) {
                String className = STAND_INS.get(name);
                if (className == null) throw new IllegalArgumentException("No stand-in for " + name);
                try {
                    host.load((JavaPlugin) Class.forName(className).getDeclaredConstructor().newInstance(), name, Map.of());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot load stand-in " + name, e);
                }
            }
            host.plugin = host.loadPlugin(loader);
        });
        return host;
    }

    private JavaPlugin loadPlugin(ClassLoader loader) {
        // Only plugin.yml is read, while Paper also loads plugins described by paper-plugin.yml.
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml not found");
            Map<String, Object> yml = new Yaml().load(in);
            var main = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
            return load(main, (String) yml.get("name"), yml);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plugin", e);
        }
    }

    @SuppressWarnings("unchecked")
    private JavaPlugin load(JavaPlugin plugin, String name, Map<String, Object> yml) {
        plugin.init(server, new PluginMeta(name, String.valueOf(yml.getOrDefault("version", "stand-in"))), new File(root.toFile(), "plugins/" + name),
                new Logger(null, null) {
                    @Override
                    public void log(LogRecord r) { print("[" + r.getLevel() + "] [" + name + "] " + r.getMessage()); }
                });
        var commands = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
        commands.forEach((command, info) -> {
            var registered = new PluginCommand(command, plugin);
            if (info != null && info.get("usage") != null) registered.setUsage(info.get("usage").toString());
            server.registerCommand(registered);
        });
        server.getPluginManager().addPlugin(plugin);
        print("[" + name + "] Enabling " + name + " v" + plugin.getPluginMeta().getVersion());
        plugin.setEnabled(true);
        return plugin;
    }

    public void print(String line) {
        log.add(line);
        out(line);
    }

    /** One output line; a line break shows as ⏎. */
    public static void out(String line) { System.out.println(line.replace("\n", "⏎")); }

    public List<String> log() { return log; }

    public JavaPlugin plugin() { return plugin; }

    public @Nullable Player player(String name) { return server.known(name); }

    public void addLine(String word, Consumer<String[]> action) { lines.put(word, action); }

    public void addCommand(Plugin owner, String name, CommandExecutor executor) {
        var command = new PluginCommand(name, owner);
        command.setExecutor(executor);
        server.registerCommand(command);
    }

    public void line(String line) {
        if (isStopped()) return;
        String[] w = line.trim().split(" +");
        String rest2 = w.length > 2 ? line.trim().split(" +", 3)[2] : "";
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
            case "chat" -> chat(online(w[1]), rest2);
            case "stop" -> server.shutdown();
            default -> server.runOnMain(() -> {
                switch (w[0]) {
                    case "quit" -> online(w[1]).quit();
                    case "op", "deop" -> player(w[1]).setOp(w[0].equals("op"));
                    case "perm" -> player(w[1]).setPermission(w[2], Boolean.parseBoolean(w[3]));
                    case "cmd" -> {
                        print(w[1] + " issued server command: /" + rest2);
                        server.dispatchCommand(online(w[1]), rest2);
                    }
                    case "send" -> server.getMessenger().dispatch(online(w[1]), "lumina:main", rest2.getBytes(UTF_8));
                    case "move" -> {
                        Player p = online(w[1]);
                        var to = new Location(server.createWorld(w[2]), Double.parseDouble(w[3]),
                                Double.parseDouble(w[4]), Double.parseDouble(w[5]));
                        if (!server.getPluginManager().callEvent(new PlayerMoveEvent(p, to)).isCancelled())
                            p.moveTo(to);
                    }
                    case "spawn" -> {
                        World world = server.createWorld(w[1]);
                        var at = new Location(world, Double.parseDouble(w[2]), 64, Double.parseDouble(w[3]));
                        for (int i = w.length > 5 ? Integer.parseInt(w[5]) : 1; i > 0; i--)
                            world.addEntity(w[4].equals("item") ? new Item(at) : w[4].equals("xp") ? new ExperienceOrb(at)
                                    : w[4].equals("arrow") ? new AbstractArrow(at) : new Zombie(at));
                    }
                    case "block" -> {
                        server.createWorld(w[2]).setType(Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5]),
                                w[6].equals("place") ? Material.matchMaterial(w[7]) : Material.AIR);
                        lines.getOrDefault("block", a -> {}).accept(w);
                    }
                    default -> {
                        Consumer<String[]> own = lines.get(w[0]);
                        if (own != null) own.accept(w);
                        else server.dispatchCommand(console, line.trim());
                    }
                }
            });
        }
    }

    private Player online(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private void join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
        Player before = player(name);
        var profile = new PlayerProfile(id, name);
        // Pre-login runs off the main thread, as on Paper.
        var pre = server.getPluginManager().callEvent(new AsyncPlayerPreLoginEvent(profile));
        var bans = server.getBanList(BanListType.PROFILE);
        String refused = pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED
                ? PlainTextComponentSerializer.plainText().serialize(pre.kickMessage())
                : bans.isBanned(profile) ? "You are banned from this server. Reason: " + bans.getBanEntry(profile).getReason() : null;
        if (refused != null) {
            print(name + " could not join: " + refused);
            return;
        }
        server.runOnMain(() -> {
            Player p = new Player(server, id, name);
            p.originalProfile().setProperty(new ProfileProperty("textures",
                    Base64.getEncoder().encodeToString(("{\"profileName\":\"" + name + "\"}").getBytes(UTF_8)), "stand-in"));
            if (before != null) before.getEffectivePermissions().forEach(i -> p.setPermission(i.getPermission(), i.getValue()));
            p.join(op || before != null && before.isOp());
            // This line is printed before PlayerJoinEvent, so a join message set by a listener is
            // never shown, while Paper broadcasts the event's join message after the event.
            print(name + " joined the game");
            server.getPluginManager().callEvent(new PlayerJoinEvent(p));
        });
    }

    private void chat(Player player, String text) {
        // Chat is handled off the main thread, as on Paper.
        var event = server.getPluginManager().callEvent(new AsyncChatEvent(player, Component.text(text)));
        // The broadcast line is always the name in angle brackets followed by the event's message,
        // while Paper formats chat through the event's renderer.
        if (!event.isCancelled())
            server.broadcast(Component.text("<" + player.getName() + "> ").append(event.message()));
    }

    public boolean isStopped() { return stopped.getCount() == 0; }

    public boolean awaitStop(long seconds) throws InterruptedException {
        boolean done = stopped.await(seconds, TimeUnit.SECONDS);
        if (done && current == this) {
            current = null;
            Bukkit.setServer(null);
        }
        return done;
    }

    public void stop() {
        if (!isStopped()) server.shutdown();
        try {
            awaitStop(30);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
