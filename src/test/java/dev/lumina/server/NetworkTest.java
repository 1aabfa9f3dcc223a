package dev.lumina.server;

import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.*;
import java.util.Scanner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Network;

import static org.junit.jupiter.api.Assertions.*;

class NetworkTest {

    @TempDir
    Path dir;
    Network relay = new Network(0);
    int port = relay.socket.getLocalPort();
    static Harness server;
    Scanner in;
    PrintWriter out;

    NetworkTest() throws Exception {}

    Harness start(boolean on) throws Exception {
        if (server != null) server.close();
        Files.writeString(Files.createDirectories(dir.resolve("plugins/Lumina")).resolve("config.yml"),
                "network: {enabled: " + on + ", address: 'localhost:" + port + "'}");
        return server = new Harness(dir);
    }

    String code() throws Exception {
        var said = start(true).host.console.received();
        Harness.waitFor(() -> server.line("lumina kod") != null && said.toString().contains(": tak"), "");
        return said.get(0).split(": ")[1];
    }

    String ask(String line, String type) {
        if (line != null) out.println(line);
        return in.findWithinHorizon("\\{\"t\":\"" + type + ".*", 0);
    }

    @Test
    void kod() throws Exception {
        String code = code();
        server.line("join Ala", "cmd Ala lumina kod").awaitReceived("Ala", "Brak");
        assertEquals(code, code());
        start(false).line("join Ola op", "cmd Ola lumina kod").awaitReceived("Ola", "network.enabled");
        Harness.waitFor(() -> !relay.online(code), "");
    }

    @Test
    void launcher() throws Exception {
        var s = new Socket("localhost", port);
        s.setSoTimeout(10_000);
        in = new Scanner(s.getInputStream());
        out = new PrintWriter(s.getOutputStream(), true);
        out.println("{t:launcher,admin:Szef,code:" + code() + "}");
        server.line("join Ala op", "join Ola", "cmd Ola report Ala x", "send Ala {t:action,action:vanish}");
        assertTrue(ask("{t:map}", "map").matches("(?!.*Ala).*Ola.*"));
        for (String a : "tp_place claim".split(" "))
            assertTrue(ask("{t:report_action,id:1,action:" + a + "}", "action_result").contains("ok\":" + !a.startsWith("tp")));
        assertTrue(ask(null, "reports").contains("handler\":\"Szef"));
        assertTrue(ask("{t:lp_groups}", "action_result").contains("ok\":false"));
        out.println("{t:chat,text:hej}");
        server.awaitReceived("Ola", "Szef: hej");
        server.line("send Ala {t:action,action:mute,target:" + server.player("Ola").getUniqueId() + "}",
                "chat Ola tajne", "chat Ala jawne");
        assertTrue(ask(null, "chat").contains("jawne"));
    }

    @Test
    void reconnects() throws Exception {
        String code = code();
        relay.socket.close();
        Thread.sleep(5000);
        relay = new Network(port);
        Harness.waitFor(() -> relay.online(code), "");
    }
}
