/*
 * Keeps one outbound socket to the network service and exchanges line-delimited JSON over it. The
 * connector task reads lines and hands each one to handle on the main thread, which answers map,
 * chat, report and lp_ requests. Each reply copies the request's "from" value into "to". An
 * eight-character code kept in network.yml identifies the server in the first message sent. Game
 * chat reaches the socket through the sink set in the constructor. start must be called to
 * connect; stop ends the reconnect loop and closes the writer.
 */
package dev.lumina.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Scanner;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jspecify.annotations.Nullable;

/** Połączenie z Lumina Network: panel LuckPerms, mapa, czat i zgłoszenia w launcherze. */
final class NetworkLink {

    private final LuminaServerPlugin plugin;
    private final @Nullable LuckPermsPanel panel;
    private final MapService map;
    private final ChatService chat;
    private final String code;
    /**
     * Both fields are volatile because the connector runs in an asynchronous task while stop,
     * connected and send read them from other threads.
     */
    private volatile boolean running;
    /**
     * Non-null only while a connection is open; connected reports exactly this.
     */
    private volatile @Nullable PrintWriter out;

    NetworkLink(LuminaServerPlugin plugin, @Nullable LuckPermsPanel panel, MapService map, ChatService chat) {
        this.plugin = plugin;
        this.panel = panel;
        this.map = map;
        this.chat = chat;
        var file = new File(plugin.getDataFolder(), "network.yml");
        var yml = YamlConfiguration.loadConfiguration(file);
        // A saved code is reused, so the server keeps the same code across restarts. Otherwise
        // eight characters are drawn from uppercase letters and digits and saved. If the save
        // fails, the code still works for this run, but a new one is made on the next start.
        var kept = yml.getString("code");
        if (kept == null) {
            kept = "";
            while (kept.length() < 8) kept += "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(new SecureRandom().nextInt(36));
            yml.set("code", kept);
            try {
                yml.save(file);
            } catch (IOException e) {
                plugin.getLogger().warning("Nie udało się zapisać network.yml: " + e.getMessage());
            }
        }
        code = kept;
        // Registered here rather than in start, so chat arriving before a connection exists is
        // dropped by send.
        chat.sink(this::send);
    }

    String code() { return code; }

    boolean connected() { return out != null; }

    void start() {
        running = true;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::connect);
    }

    void stop() {
        running = false;
        var o = out;
        // Closing the writer closes the socket's stream, which ends the blocking read in connect.
        if (o != null) o.close();
    }

    // Off the main thread; tries again every 10 s until stop().
    private void connect() {
        // The address is host:port. A missing port or a non-numeric one throws a RuntimeException,
        // which is caught below and retried like any other failure.
        var address = plugin.getConfig().getString("network.address", "localhost:25580").split(":");
        try (var s = new Socket(address[0], Integer.parseInt(address[1]))) {
            var in = new Scanner(s.getInputStream(), StandardCharsets.UTF_8);
            var writer = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
            var hello = new JsonObject();
            hello.addProperty("t", "server");
            hello.addProperty("code", code);
            hello.addProperty("name", plugin.getName());
            // The hello is written before out is set, so no other message can go out ahead of it.
            writer.println(hello);
            out = writer;
            plugin.getLogger().info("Połączono z Lumina Network");
            while (running && in.hasNextLine()) {
                var line = in.nextLine();
                // Each line is handled on the main thread because the handlers touch Bukkit state.
                Bukkit.getScheduler().runTask(plugin, () -> handle(line));
            }
        } catch (IOException | RuntimeException ignored) {}
        out = null;
        // 200 ticks; a new attempt is scheduled only while running, so stop breaks the loop.
        if (running) Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, this::connect, 200L);
    }

    private void send(JsonObject msg) {
        var o = out;
        // Messages sent while disconnected are dropped.
        if (o != null) o.println(msg);
    }

    // A launcher holds the code: full rights, named by its "admin".
    private void handle(String line) {
        // Each line must be a single JSON object.
        var msg = JsonParser.parseString(line).getAsJsonObject();
        String type = LuminaServerPlugin.str(msg, "t"), admin = LuminaServerPlugin.str(msg, "admin");
        Consumer<JsonObject> reply = o -> {
            // Copying the request's "from" into "to" addresses the reply to the sender.
            o.add("to", msg.get("from"));
            send(o);
        };
        switch (type) {
            case "map" -> reply.accept(map.map());
            case "chat" -> chat.say(admin, LuminaServerPlugin.str(msg, "text"));
            case "reports" -> reply.accept(plugin.reports().list());
            case "report_action" -> {
                var result = plugin.reports().remoteAction(admin,
                        msg.has("id") ? msg.get("id").getAsInt() : -1, LuminaServerPlugin.str(msg, "action"));
                reply.accept(result(result.ok(), result.message()));
                send(plugin.reports().list()); // to every launcher
            }
            default -> {
                // Unknown types that don't start with lp_ are ignored without any reply.
                if (!type.startsWith("lp_")) return;
                // The viewer's permission test accepts every node, so every permission check in
                // the panel passes for launcher requests.
                if (panel != null) panel.handle(new LuckPermsPanel.Viewer(admin, node -> true, reply), type, msg);
                else reply.accept(result(false, "Na serwerze nie ma LuckPerms"));
            }
        }
    }

    /**
     * The shared action-result format, also used by LuckPermsPanel.
     */
    static JsonObject result(boolean ok, String message) {
        var o = new JsonObject();
        o.addProperty("t", "action_result");
        o.addProperty("ok", ok);
        o.addProperty("message", message);
        return o;
    }
}
