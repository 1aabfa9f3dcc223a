/*
 * Starts a server with this plugin and any extra plugins in a folder and drives it with text lines
 * such as "join", "send", "cmd" and "quit", then reads what each player received. JSON the plugin
 * sends appears in a player's received lines prefixed "json: ". await returns those messages one
 * at a time per player and type, counting in seen how many were already taken, and waits up to ten
 * seconds. Base gives each test a temporary folder and stops its server afterwards.
 */
package dev.lumina.server;

import com.google.gson.*;
import java.io.*;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

import static org.junit.jupiter.api.Assertions.*;

/** The stand-in server with this plugin, driven by the README's input lines. */
final class Harness implements AutoCloseable {

    /** A test's folder and its server, stopped after each test. */
    abstract static class Base {

        @TempDir
        Path dir;
        /**
         * Each test sets this; stop closes it only if one was made.
         */
        Harness s;

        @AfterEach
        void stop() {
            if (s != null) s.close();
        }

        /** Asserts that the text, its quotes made single, holds each part. */
        static void has(Object text, String... parts) {
            // Turning double quotes into single ones lets expected JSON be written inside Java
            // strings without escapes.
            for (String part : parts) assertTrue(text.toString().replace('"', '\'').contains(part), text + " lacks " + part);
        }
    }

    final Host host;
    private final Map<String, Integer> seen = new ConcurrentHashMap<>();

    Harness(Path dir, String... with) {
        host = Host.start(dir, with);
    }

    /** Writes plugins/Lumina/config.yml: the default one with these keys and values changed. */
    static void config(Path dir, Object... keysAndValues) throws IOException {
        File file = dir.resolve("plugins/Lumina/config.yml").toFile();
        // An existing config is edited in place, and otherwise the built default from
        // target/classes is the base, so repeated calls keep earlier changes.
        var yaml = YamlConfiguration.loadConfiguration(file.exists() ? file : new File("target/classes/config.yml"));
        // Reads keys at even and values at odd indices, so the arguments must come in pairs.
        for (int i = 0; i < keysAndValues.length; i += 2) yaml.set((String) keysAndValues[i], keysAndValues[i + 1]);
        yaml.save(file);
    }

    Harness line(String... lines) {
        for (String l : lines) host.line(l);
        return this;
    }

    JsonObject client(String name, boolean op) {
        line("join " + name + (op ? " op" : ""));
        // The hello with version 1.2 marks the player as a Lumina client, and the welcome reply is
        // returned.
        return ask(name, "{t:hello,v:'1.2'}", "welcome");
    }

    JsonObject ask(String name, String msg, String type) {
        return line("send " + name + " " + msg).await(name, type);
    }

    String result(String name, String msg) {
        return ask(name, msg, "action_result").get("message").getAsString();
    }

    /** The next message of that type, its quotes made single. */
    String text(String name, String type) {
        return await(name, type).toString().replace('"', '\'');
    }

    String id(String name) {
        return player(name).getUniqueId().toString();
    }

    Player player(String name) {
        return host.player(name);
    }

    LuminaServerPlugin plugin() {
        return (LuminaServerPlugin) host.plugin();
    }

    List<JsonObject> json(String name, String type) {
        // Parses only lines starting with "json: "; substring(6) drops that prefix.
        return player(name).received().stream().filter(r -> r.startsWith("json: "))
                .map(r -> JsonParser.parseString(r.substring(6)).getAsJsonObject())
                .filter(o -> o.get("t").getAsString().equals(type)).toList();
    }

    /** The next message of that type the player gets after the ones already awaited. */
    JsonObject await(String name, String type) {
        // merge returns the new count, so the first await for "Ala/lag" takes index 0 and the
        // second takes index 1.
        int index = seen.merge(name + "/" + type, 1, Integer::sum) - 1;
        // Waiting until the list is longer than the index means no message of a type is returned
        // twice.
        waitFor(() -> json(name, type).size() > index, name + " got no " + type);
        return json(name, type).get(index);
    }

    void awaitReceived(String name, String... texts) {
        for (String text : texts)
            waitFor(() -> player(name).received().stream().anyMatch(r -> r.contains(text)), name + " got no \"" + text + "\"");
    }

    void awaitLog(String text) {
        waitFor(() -> host.log().stream().anyMatch(l -> l.contains(text)), "no log line \"" + text + "\"");
    }

    static void waitFor(BooleanSupplier condition, String failure) {
        // Polls every 20 ms for up to 10 s; the condition is checked before the deadline, so a
        // condition that already holds passes at once.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); LockSupport.parkNanos(20_000_000))
            if (System.currentTimeMillis() > end) fail(failure);
    }

    @Override
    public void close() {
        host.stop();
    }
}
