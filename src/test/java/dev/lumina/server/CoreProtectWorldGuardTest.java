/*
 * Checks the panel's CoreProtect and WorldGuard features on a server started with both plugins,
 * with Ala as an op using the client. Block history must list the changes at one spot newest
 * first. Rollback must count only the target's changes and refuse bad input. The regions reply
 * must cover only the requester's world.
 */
package dev.lumina.server;

import com.google.gson.JsonObject;
import java.util.UUID;
import org.junit.jupiter.api.*;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CoreProtectWorldGuardTest extends Harness.Base {

    @BeforeEach
    void start() {
        s = new Harness(dir, "CoreProtect", "WorldGuard");
        s.client("Ala", true);
    }

    @Test
    void blockHistory() {
        s.line("block Bob world 1 64 1 place stone", "block Ola world 1 64 1 break stone", "block Bob world 1 64 1 place oak_log");
        // Newest first: the oak log placed last heads the list.
        assertEquals("[Bob:oak_log, Ola:stone, Bob:stone]", s.ask("Ala", "{t:co_block,x:1,y:64,z:1}", "co_block")
                .getAsJsonArray("entries").asList().stream().map(JsonObject.class::cast)
                .map(e -> e.get("player").getAsString() + ":" + e.get("block").getAsString()).toList().toString());
    }

    @Test
    void rollback() {
        String rb = "{t:co_rollback,radius:50,target:%s,time:%s}", bob = s.line("join Bob").id("Bob");
        s.line("block Bob world 1 64 1 place stone", "block Ola world 2 64 2 place stone",
                "block Bob world 3 64 3 break sand", "block Bob world 90 64 0 place tnt");
        // Bob made three changes, and the reply counts 2 of them.
        assertEquals("Cofnięto zmiany gracza Bob: 2", s.result("Ala", rb.formatted(bob, "1h")));
        // An unknown random UUID and the time "soon" both get the same hint about the time format.
        for (var args : new Object[][]{{UUID.randomUUID(), "1h"}, {bob, "soon"}})
            assertEquals("Podaj czas, np. 1h albo 2d", s.result("Ala", rb.formatted(args)));
    }

    @Test
    void regions() {
        s.line("region world spawn -5 0 -5 5 64 5 10", "region world_nether hell 0 0 0 1 1 1", "send Ala {t:regions}");
        // Only spawn is listed, because hell lies in world_nether, not in Ala's world.
        assertEquals("{'t':'regions','world':'world','regions':[{'id':'spawn','priority':10,'min':[-5,0,-5],'max':[5,64,5]}]}",
                s.text("Ala", "regions"));
        var perms = s.json("Ala", "welcome").getFirst().getAsJsonObject("perms");
        // With both plugins present, welcome reports the regions and coreprotect permissions as
        // true.
        assertEquals("true true", perms.get("regions") + " " + perms.getAsJsonObject("admin").get("coreprotect"));
    }
}
