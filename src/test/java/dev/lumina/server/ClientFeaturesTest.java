package dev.lumina.server;

import com.sun.net.httpserver.HttpServer;
import dev.lumina.server.api.LuminaApi;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ClientFeaturesTest {

    @TempDir
    Path dir;

    @Test
    void skins() {
        var s = new Harness(dir).line("join Bob", "join Ala op", "cmd Ala skorka Bob", "cmd Ala skorka",
                "send Ala {\"t\":\"skin_set\",\"nick\":\"X\"}", "skorka Bob");
        for (var r : List.of("gracza Bob", "gracza X", "Użycie")) s.awaitReceived("Ala", r);
        assertTrue(s.host.console.received().contains("Tylko dla graczy."));
        var bob = s.player("Bob").getPlayerProfile().getProperties();
        assertEquals(bob, s.line("deop Ala", "cmd Ala skorka Bob").player("Ala").getPlayerProfile().getProperties());
        s.awaitReceived("Ala", "Brak uprawnienia");
        s.close();
        s = new Harness(dir).line("join Ala");
        assertEquals(bob, s.player("Ala").getPlayerProfile().getProperties());
        s.close();
    }

    @Test
    void apiAndDemo() {
        var s = new Harness(dir);
        var api = Bukkit.getServicesManager().load(LuminaApi.class);
        s.client("Ala", false);
        var ala = s.player("Ala");
        var bob = s.line("join Bob", "cmd Bob lumina demo", "lumina demo").player("Bob");
        assertEquals("1.2", api.clientVersion(ala));
        assertNull(api.clientVersion(bob));
        api.toast(bob, "A", "b");
        for (var r : List.of("A: b", "wymaga klienta")) s.awaitReceived("Bob", r);
        assertTrue(s.host.console.received().contains("Tylko dla graczy."));
        var clicks = new ArrayList<Integer>();
        api.openMenu(ala, "M", List.of("a", "b"), clicks::add);
        var c = click(s);
        s.line(c, c.replace("action", "closed"), c, "cmd Ala lumina demo").line(click(s));
        s.awaitReceived("Ala", "Kliknięto: Szmaragd");
        api.openMenu(ala, "M", List.of("a", "b"), clicks::add);
        s.line("quit Ala", "join Ala", click(s)).close();
        assertEquals(List.of(1), clicks);
    }

    static String click(Harness s) {
        return "send Ala {\"t\":\"gui_action\",\"button\":1,\"id\":" + s.await("Ala", "gui_open").get("id") + "}";
    }

    @Test
    void updates() throws Exception {
        var http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", x -> {
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write(x.getRequestURI().getPath().substring(1).getBytes());
            x.close();
        });
        http.start();
        for (var v : List.of("9.9", "1.0.0", "")) {
            Path d = Files.createTempDirectory(dir, "");
            Files.writeString(Files.createDirectories(d.resolve("plugins/Lumina")).resolve("config.yml"),
                    "updates:\n  url: http://localhost:" + http.getAddress().getPort() + "/" + v);
            if (v.isEmpty()) http.stop(0);
            var s = new Harness(d);
            s.awaitLog(v.isEmpty() ? "Nie udało się sprawdzić" : v.equals("9.9") ? "nowa wersja Luminy: 9.9" : "gotowa");
            s.client("Bob", false);
            s.client("Ala", true);
            Thread.sleep(2500);
            assertEquals(v.equals("9.9") ? 1 : 0, s.json("Ala", "toast").size());
            assertTrue(s.json("Bob", "toast").isEmpty());
            s.close();
        }
    }
}
