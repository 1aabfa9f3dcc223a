package dev.lumina.server;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CoreProtectWorldGuardTest {

    @TempDir
    Path dir;
    Harness s;

    @BeforeEach
    void start() {
        s = new Harness(dir, "CoreProtect", "WorldGuard");
        s.client("Ala", true);
    }

    @AfterEach
    void stop() { s.close(); }

    @Test
    void blockHistory() {
        s.line("block Bob world 1 64 1 place stone", "block Ola world 1 64 1 break stone",
                "block Bob world 1 64 1 place oak_log", "send Ala {\"t\":\"co_block\",\"x\":1,\"y\":64,\"z\":1}");
        assertEquals("[Bob:oak_log, Ola:stone, Bob:stone]", s.await("Ala", "co_block").getAsJsonArray("entries").asList()
                .stream().map(JsonObject.class::cast).map(e -> e.get("player").getAsString() + ":" + e.get("block").getAsString())
                .toList().toString());
    }

    @Test
    void rollback() {
        String rb = "send Ala {\"t\":\"co_rollback\",\"radius\":50,\"target\":\"%s\",\"time\":\"%s\"}";
        String bob = s.line("join Bob").player("Bob").getUniqueId().toString();
        s.line("block Bob world 1 64 1 place stone", "block Ola world 2 64 2 place stone",
                "block Bob world 3 64 3 break sand", "block Bob world 90 64 0 place tnt", rb.formatted(bob, "1h"));
        assertEquals("Cofnięto zmiany gracza Bob: 2", s.await("Ala", "action_result").get("message").getAsString());
        s.line(rb.formatted(UUID.randomUUID(), "1h"), rb.formatted(bob, "soon"));
        for (int i = 0; i < 2; i++)
            assertEquals("Podaj czas, np. 1h albo 2d", s.await("Ala", "action_result").get("message").getAsString());
    }

    @Test
    void regions() {
        s.line("region world spawn -5 0 -5 5 64 5 10", "region world_nether hell 0 0 0 1 1 1", "send Ala {\"t\":\"regions\"}");
        assertEquals("[{\"id\":\"spawn\",\"priority\":10,\"min\":[-5,0,-5],\"max\":[5,64,5]}]",
                s.await("Ala", "regions").get("regions").toString());
        var perms = s.json("Ala", "welcome").getFirst().getAsJsonObject("perms");
        assertEquals("true true", perms.get("regions") + " " + perms.getAsJsonObject("admin").get("coreprotect"));
    }
}
