/*
 * Checks the client-facing features: skin copying with its permission and persistence, the public
 * API taken from the services manager, and the update check against a local file server. Each test
 * starts its own server on the per-test folder. The skins and updates tests restart it within the
 * test to see what survives.
 */
package dev.lumina.server;

import dev.lumina.server.api.LuminaApi;
import java.nio.file.Files;
import java.util.*;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import static com.sun.net.httpserver.SimpleFileServer.*;
import static org.junit.jupiter.api.Assertions.*;

class ClientFeaturesTest extends Harness.Base {

    @Test
    void skins() {
        // The lines cover a success, a missing argument, a skin_set for nick X, a refusal after
        // deop, and a console command.
        s = new Harness(dir).line("join Bob", "join Ala op", "cmd Ala skorka Bob", "cmd Ala skorka",
                "send Ala {t:skin_set,nick:X}", "deop Ala", "cmd Ala skorka Bob", "skorka Bob");
        // "gracza X" matches both the success and the not-found reply, so it only proves that a
        // reply came.
        s.awaitReceived("Ala", "gracza Bob", "gracza X", "Użycie", "Brak");
        assertTrue(s.host.console.received().contains("Tylko dla graczy."));
        var bob = skin("Bob");
        // Equal property sets show that Ala now wears Bob's textures.
        assertEquals(bob, skin("Ala"));
        s.close();
        s = new Harness(dir).line("join Ala");
        // A new server on the same folder reads skins.yml on join and puts the skin back.
        assertEquals(bob, skin("Ala"));
    }

    Object skin(String n) {
        return s.player(n).getPlayerProfile().getProperties();
    }

    @Test
    void api() {
        s = new Harness(dir);
        var api = Bukkit.getServicesManager().load(LuminaApi.class);
        s.client("Ala", false);
        var ala = s.player("Ala");
        // The version is the one that Harness.client sends in its hello.
        assertEquals("1.2", api.clientVersion(ala));
        api.toast(s.line("join Bob", "cmd Bob lumina demo").player("Bob"), "A", "b");
        // Bob has no client, so the toast arrives as the chat line "A: b".
        s.awaitReceived("Bob", "A: b", "wymaga");
        var got = new ArrayList<Integer>();
        api.openMenu(ala, "M", List.of("a", "b"), got::add);
        var c = click();
        // The first click counts; after the close the second click is ignored; the demo menu's
        // click goes to its own callback, not to got.
        s.line(c, c.replace("action", "closed"), c, "cmd Ala lumina demo").line(click());
        s.awaitReceived("Ala", ": Szmaragd");
        api.openMenu(ala, "M", List.of("a", "b"), got::add);
        // After a quit and rejoin, the second menu's click must not arrive, so got holds only the
        // 1 from the first menu.
        s.line("quit Ala", "join Ala", click()).close();
        assertEquals(List.of(1), got);
    }

    String click() {
        // Takes the id from the next unseen gui_open, so each call clicks the newest menu.
        return "send Ala {t:gui_action,button:1,id:" + s.await("Ala", "gui_open").get("id") + "}";
    }

    @Test
    void updates() throws Exception {
        var http = createFileServer(new java.net.InetSocketAddress("localhost", 0), dir, OutputLevel.NONE);
        http.start();
        Harness.config(dir, "updates.url", "http://localhost:" + http.getAddress().getPort() + "/v");
        // Each row gives the served version and the log text to wait for; the empty row stops the
        // file server so the fetch fails.
        for (var v : new String[][] {{"9.9", "y: 9.9"}, {"1.0.0", "gotowa"}, {"", "sprawdzić"}}) {
            if (v[0].isEmpty()) http.stop(0); else Files.writeString(dir.resolve("v"), v[0]);
            s = new Harness(dir).line("join Bob");
            s.awaitLog(v[1]);
            s.client("Ala", true);
            // Waits longer than the 40-tick delay before the join toast.
            Thread.sleep(2500);
            // Only the differing 9.9 produces a toast for Ala, and Bob, who has no staff
            // permission, receives nothing in any round.
            assertEquals(v[0].equals("9.9"), !s.json("Ala", "toast").isEmpty());
            assertTrue(s.player("Bob").received().isEmpty());
            s.close();
        }
    }
}
