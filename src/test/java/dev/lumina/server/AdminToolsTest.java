package dev.lumina.server;

import java.nio.file.Path;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class AdminToolsTest {
    @TempDir
    Path dir;
    Harness s;

    @BeforeEach
    void start() {
        s = new Harness(dir);
        s.client("Ala", true);
        s.line("join Ola");
    }

    @AfterEach
    void stop() { s.close(); }

    void send(String json) { s.line("send Ala " + json.replace('\'', '"')); }

    void act(String a, String who) {
        send("{'t':'action','action':'" + a + "','target':'" + s.player(who).getUniqueId() + "'}");
    }

    String msg(String t) { return s.await("Ala", t).toString().replace('"', '\''); }

    String where() { return s.player("Ala").getLocation() + " " + s.player("Ala").getGameMode(); }

    @Test
    void lagFinder() {
        String at = "'world':'world','cx':2,'cz':2", chunk = "{" + at + ",'entities':";
        s.line("spawn world 40 40 item 3", "spawn world 41 40 xp", "spawn world 40 41 arrow", "spawn world 40 40 zombie 5");
        send("{'t':'lag'}");
        assertTrue(msg("lag").contains("false,'world':'world','chunks':[" + chunk + "10,'items':5},{"));
        send("{'t':'lag_tp'," + at + "}");
        send("{'t':'lag_tp','world':'mars'}");
        send("{'t':'lag_clear'," + at + "}");
        assertEquals("world 40.5 64.0 40.5 SURVIVAL", where());
        msg("action_result");
        assertTrue(msg("action_result").contains("Nie ma świata mars"));
        assertTrue(msg("action_result").contains("Usunięto 5 "));
        assertTrue(msg("lag").contains("true,'world':'world','chunks':[" + chunk + "6,'items':0}"));
    }

    @Test
    void spectate() {
        String home = where();
        s.line("move Ola world 9 70 9");
        act("spectate", "Ala");
        assertTrue(msg("action_result").contains("'ok':false"));
        act("spectate", "Ola");
        msg("spectate");
        assertEquals("world 9.0 70.0 9.0 SPECTATOR", where());
        send("{'t':'spectate_stop'}");
        assertEquals(home, where());
        act("spectate", "Ola");
        s.line("quit Ola");
        assertEquals(home, where());
        s.line("join Ola");
        act("spectate", "Ola");
        s.line("quit Ala");
        assertEquals(home, where());
        s.line("join Ala");
        act("spectate", "Ola");
        s.host.server.runOnMain(() -> s.host.server.getPluginManager().disablePlugin(s.plugin()));
        assertEquals(home, where());
    }

    @Test
    void replay() throws InterruptedException {
        s.line("move Ola world 1 64 1", "move Ola world 2 64 2");
        Thread.sleep(1000);
        s.line("move Ola world_nether 3 64 3", "quit Ola");
        act("replay", "Ola");
        assertTrue(msg("replay").matches(".*'Ola'.*'world','x':1.0[^{]*\\{[^{]*'world_nether','x':3.0.*"));
        act("replay", "Ala");
        msg("action_result");
        assertTrue(msg("action_result").contains("'ok':false"));
    }
}
