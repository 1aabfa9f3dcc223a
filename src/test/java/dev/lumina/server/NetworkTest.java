/*
 * Tests the plugin's link to a relay that runs inside the test as standin.Network, built with port
 * 0, with its real port read back from relay.socket. start() closes any running Harness, writes
 * network.enabled and network.address for that port, and builds a new Harness. code() starts one
 * with networking on and reads the code the console prints. launch() opens a raw socket to the
 * relay, logs in as a launcher with that code, and then ask() exchanges JSON lines over it. The
 * relay must exist before any Harness starts, which the field order ensures.
 */
package dev.lumina.server;

import java.io.PrintWriter;
import java.net.Socket;
import java.util.Scanner;
import org.junit.jupiter.api.Test;
import standin.Network;

import static org.junit.jupiter.api.Assertions.*;

class NetworkTest extends Harness.Base {

    Network relay = new Network(0);
    /**
     * Field initialisers run in order, so relay is built before this reads its port; the port
     * stays fixed when reconnects() replaces relay on the same port.
     */
    int port = relay.socket.getLocalPort();
    Scanner in;
    PrintWriter out;

    NetworkTest() throws Exception {}

    Harness start(boolean on, String... with) throws Exception {
        // Closing the previous Harness lets a test restart the server on the same dir, as kod()
        // does to compare codes across a restart.
        if (s != null) s.close();
        Harness.config(dir, "network.enabled", on, "network.address", "localhost:" + port);
        return s = new Harness(dir, with);
    }

    String code(String... with) throws Exception {
        var said = start(true, with).host.console.received();
        // The lambda reissues lumina kod on every poll until some console line holds ': tak'. The
        // code is the text between the first and second ': ' of the first console line, so a line
        // 'a: b' yields 'b'.
        Harness.waitFor(() -> s.line("lumina kod") != null && said.toString().contains(": tak"), "");
        return said.get(0).split(": ")[1];
    }

    void launch(String... with) throws Exception {
        var socket = new Socket("localhost", port);
        // With a 10 s read timeout, a silent relay makes the Scanner treat the stream as ended, so
        // ask() returns null instead of blocking forever.
        socket.setSoTimeout(10_000);
        in = new Scanner(socket.getInputStream());
        // Autoflush sends each println at once, which the request and reply exchange in ask()
        // needs.
        out = new PrintWriter(socket.getOutputStream(), true);
        // The admin name Szef is what later appears as the report handler and as the chat sender.
        out.println("{t:launcher,admin:Szef,code:" + code(with) + "}");
    }

    String ask(String line, String type) {
        if (line != null) out.println(line);
        // A horizon of 0 scans without limit, skipping other messages up to the next line that
        // starts with {"t":"<type>; '.*' stops at the line end. A null line only waits.
        return in.findWithinHorizon("\\{\"t\":\"" + type + ".*", 0);
    }

    @Test
    void kod() throws Exception {
        String code = code();
        // Ala joins without op, and her reply must contain Brak.
        s.line("join Ala", "cmd Ala lumina kod").awaitReceived("Ala", "Brak");
        assertEquals(code, code());
        // With network.enabled off, even an op is answered with a message naming that key, and the
        // relay must then drop the code.
        start(false).line("join Ola op", "cmd Ola lumina kod").awaitReceived("Ola", "network.enabled");
        Harness.waitFor(() -> !relay.online(code), "");
    }

    @Test
    void launcher() throws Exception {
        launch();
        // Ola's report of Ala becomes report 1, and Ala's client sends a vanish action.
        s.line("join Ala op", "join Ola", "cmd Ola report Ala x", "send Ala {t:action,action:vanish}");
        // The map must list Ola and must not list Ala.
        assertTrue(ask("{t:map}", "map").matches("(?!.*Ala).*Ola.*"));
        for (String a : "tp_place claim close reopen".split(" ")) {
            // Only the tp action, the one starting with tp, must answer ok false.
            has(ask("{t:report_action,id:1,action:" + a + "}", "action_result"), "ok':" + !a.startsWith("tp"));
            if (a.equals("claim")) has(ask(null, "reports"), "handler':'Szef");
        }
        s.awaitReceived("Ola", "Twoje zgłoszenie #1 zostało rozpatrzone");
        has(ask(null, "reports"), "'status':'open'");
        // The Harness got no LuckPerms here, so lp_groups fails.
        has(ask("{t:lp_groups}", "action_result"), "ok':false");
        out.println("{t:chat,text:hej}");
        s.awaitReceived("Ola", "Szef: hej");
        // Ola is muted before she says tajne, so the first chat line the launcher receives must be
        // Ala's jawne.
        s.line("send Ala {t:action,action:mute,target:" + s.id("Ola") + "}", "chat Ola tajne", "chat Ala jawne");
        has(ask(null, "chat"), "jawne");
    }

    @Test
    void luckPerms() throws Exception {
        launch("LuckPerms");
        s.line("join Ala");
        has(ask("{t:lp_groups}", "lp_groups"), "'groups':[{'name':'default'");
        has(ask("{t:lp_user,user:Ala}", "lp_user"), "'name':'Ala','primary':'default'");
    }

    @Test
    void reconnects() throws Exception {
        String code = code();
        // The relay's socket closes, and after 5 s a new relay opens on the same port; the plugin
        // must reconnect and register the same code.
        relay.socket.close();
        Thread.sleep(5000);
        relay = new Network(port);
        Harness.waitFor(() -> relay.online(code), "");
    }
}
