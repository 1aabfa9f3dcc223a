/*
 * Drives the panel's admin actions through scripted server lines; Ala is an op with the Lumina
 * client and Ola a plain player. lagFinder spawns entities in one chunk and checks the lag report,
 * the teleport and the clearing. spectate checks that each way a watch ends returns Ala to her
 * starting place and mode: a stop message, either player quitting, or disabling the plugin. replay
 * checks movement recorded across worlds.
 */
package dev.lumina.server;

import java.util.List;
import org.junit.jupiter.api.*;

import static org.junit.jupiter.api.Assertions.*;

class AdminToolsTest extends Harness.Base {

    @BeforeEach
    void start() {
        s = new Harness(dir);
        s.client("Ala", true);
        s.line("join Ola");
    }

    void act(String a, String who) {
        // Action messages name the target by UUID, not by nick.
        s.line("send Ala {t:action,action:" + a + ",target:" + s.id(who) + "}");
    }

    String msg(String t) { return s.text("Ala", t); }

    /**
     * Location and game mode in one string let a single equality check cover both things that stop
     * restores.
     */
    String where() { return s.player("Ala").getLocation() + " " + s.player("Ala").getGameMode(); }

    @Test
    void lagFinder() {
        // Coordinates 40 and 41 both fall in chunk 2 on each axis, since 40/16 and 41/16 round
        // down to 2.
        String at = "'world':'world','cx':2,'cz':2", chunk = "{" + at + ",'entities':";
        s.line("spawn world 40 40 item 3", "spawn world 41 40 xp", "spawn world 40 41 arrow", "spawn world 40 40 zombie 5",
                "send Ala {t:lag}");
        // Before clearing, the chunk reports 10 entities and 5 items: 3 items, 1 xp orb and 1
        // arrow, plus 5 zombies.
        has(msg("lag"), "false,'world':'world','chunks':[" + chunk + "10,'items':5},{");
        s.line("send Ala {t:lag_tp," + at + "}", "send Ala {t:lag_tp,world:mars}", "send Ala {t:lag_clear," + at + "}");
        assertEquals("world 40.5 64.0 40.5 SURVIVAL", where());
        // Skips the action_result from lag_tp; the next two come from the unknown world and from
        // the clear.
        msg("action_result");
        has(msg("action_result"), "Nie ma świata mars");
        has(msg("action_result"), "Usunięto 5 ");
        has(msg("lag"), "true,'world':'world','chunks':[" + chunk + "6,'items':0}");
    }

    @Test
    void spectate() {
        String home = where();
        s.line("move Ola world 9 70 9");
        act("spectate", "Ala");
        // Ala targets herself, which start refuses.
        has(msg("action_result"), "'ok':false");
        act("spectate", "Ola");
        msg("spectate");
        assertEquals("world 9.0 70.0 9.0 SPECTATOR", where());
        s.line("send Ala {t:spectate_stop}");
        assertEquals(home, where());
        // Ends a watch once by the target quitting and once by the watcher quitting; both must
        // restore the starting place.
        for (String who : List.of("Ola", "Ala")) {
            act("spectate", "Ola");
            s.line("quit " + who);
            assertEquals(home, where());
            s.line("join " + who);
        }
        act("spectate", "Ola");
        // Disabling the plugin on the main thread must also end the open watch.
        s.host.server.runOnMain(() -> s.host.server.getPluginManager().disablePlugin(s.plugin()));
        assertEquals(home, where());
    }

    @Test
    void replay() throws InterruptedException {
        s.line("move Ola world 1 64 1", "move Ola world 2 64 2");
        Thread.sleep(1000);
        s.line("move Ola world_nether 3 64 3", "quit Ola");
        act("replay", "Ola");
        // The pattern requires the overworld point at x 1 before the nether point at x 3 in Ola's
        // replay.
        assertTrue(msg("replay").matches(".*'Ola'.*'world','x':1.0[^{]*\\{[^{]*'world_nether','x':3.0.*"));
        act("replay", "Ala");
        msg("action_result");
        // A replay request for Ala is refused with ok false.
        has(msg("action_result"), "'ok':false");
    }
}
