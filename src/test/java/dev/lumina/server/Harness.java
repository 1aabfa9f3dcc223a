package dev.lumina.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import standin.Host;

import static org.junit.jupiter.api.Assertions.fail;

/** The stand-in server with this plugin, driven by the README's input lines. */
final class Harness implements AutoCloseable {

    final Host host;
    private final Map<String, Integer> seen = new ConcurrentHashMap<>();

    Harness(Path dir, String... with) {
        host = Host.start(dir, with);
    }

    /** Writes plugins/Lumina/config.yml: the default one with these keys and values changed. */
    static void config(Path dir, Object... keysAndValues) {
        File file = dir.resolve("plugins/Lumina/config.yml").toFile();
        var yaml = YamlConfiguration.loadConfiguration(file.exists() ? file : new File("target/classes/config.yml"));
        for (int i = 0; i < keysAndValues.length; i += 2) yaml.set((String) keysAndValues[i], keysAndValues[i + 1]);
        try {
            yaml.save(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    Harness line(String... lines) {
        for (String l : lines) host.line(l);
        return this;
    }

    /** Joins a player with the client and waits for the welcome. */
    JsonObject client(String name, boolean op) {
        line("join " + name + (op ? " op" : ""), "send " + name + " {t:hello,v:'1.2'}");
        return await(name, "welcome");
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
        return player(name).received().stream().filter(r -> r.startsWith("json: "))
                .map(r -> JsonParser.parseString(r.substring(6)).getAsJsonObject())
                .filter(o -> o.get("t").getAsString().equals(type)).toList();
    }

    /** The next message of that type the player gets after the ones already awaited. */
    JsonObject await(String name, String type) {
        String key = name + "/" + type;
        int index = seen.getOrDefault(key, 0);
        waitFor(() -> json(name, type).size() > index, name + " got no " + type);
        seen.put(key, index + 1);
        return json(name, type).get(index);
    }

    /** Waits for a line the player received (any kind) that contains the text. */
    String awaitReceived(String name, String text) {
        waitFor(() -> player(name).received().stream().anyMatch(r -> r.contains(text)), name + " got no \"" + text + "\"");
        return player(name).received().stream().filter(r -> r.contains(text)).findFirst().orElseThrow();
    }

    void awaitLog(String text) {
        waitFor(() -> host.log().stream().anyMatch(l -> l.contains(text)), "no log line \"" + text + "\"");
    }

    static void waitFor(BooleanSupplier condition, String failure) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail(failure);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    @Override
    public void close() {
        host.stop();
    }
}
