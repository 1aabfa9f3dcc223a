/*
 * Tests the plugin's lifecycle and its messages to clients, on a Harness that @BeforeEach builds
 * fresh on the shared dir. Each test drives the server through s.line commands and s.client joins,
 * then checks the JSON sent to clients, console output, the services manager and the messenger.
 */
package dev.lumina.server;

import dev.lumina.server.api.LuminaApi;
import java.util.List;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.*;

import static org.junit.jupiter.api.Assertions.*;

class PluginTest extends Harness.Base {

    @BeforeEach
    void start() {
        s = new Harness(dir);
    }

    @Test
    void enablesAndDisables() {
        // No plugin is passed to the Harness, so the ready line must report LuckPerms as brak.
        s.awaitLog("Lumina gotowa (LuckPerms: brak)");
        // Enabling must register the API service, the report command and the outgoing channel, and
        // closing the Harness must disable the plugin and undo the channel and the service.
        assertNotNull(Bukkit.getServicesManager().load(LuminaApi.class));
        assertNotNull(Bukkit.getServer().getPluginCommand("report"));
        var plugin = s.plugin();
        var server = plugin.getServer();
        assertTrue(server.getMessenger().isOutgoingRegistered(plugin, LuminaServerPlugin.CHANNEL));
        s.close();
        assertFalse(plugin.isEnabled());
        assertFalse(server.getMessenger().isOutgoingRegistered(plugin, LuminaServerPlugin.CHANNEL));
        assertNull(server.getServicesManager().load(LuminaApi.class));
    }

    @Test
    void helloWelcomesAndListsUsers() {
        // Ala, created with true, must see an OP rank, ban rights, the report reasons and a count
        // of open reports.
        has(s.client("Ala", true), "'ban':true", "'self':{'rank':{'name':'OP'", "'reasons':[{'label':'Spam'", "'vanished':false,'reportsOpen':0}");
        // Bob's only permission node is lumina.rank.vip_plus.gold, and his self rank must read
        // 'vip plus' with colour #FFAA00.
        s.line("join Bob", "perm Bob lumina.rank.vip_plus.gold true");
        var bob = s.client("Bob", false);
        // A client without staff rights gets no reportsOpen field.
        assertFalse(bob.has("reportsOpen"));
        has(bob, "'ban':false", "'self':{'rank':{'name':'vip plus','color':'#FFAA00'}}");
        // Two users messages are awaited, and only the second must list both players.
        s.await("Ala", "users");
        assertEquals(2, s.await("Ala", "users").getAsJsonArray("users").size());
        s.line("deop Ala");
        // After deop, the next welcome must mark Ala as non-staff.
        assertFalse(s.await("Ala", "welcome").getAsJsonObject("perms").get("staff").getAsBoolean());
        s.line("quit Bob");
        Harness.waitFor(() -> s.json("Ala", "users").getLast().getAsJsonArray("users").size() == 1, "no users after quit");
    }

    @Test
    void statsOnlyWithTpsPermission() {
        s.client("Ala", true);
        s.client("Bob", false);
        double tps = s.await("Ala", "stats").get("tps").getAsDouble();
        assertTrue(tps > 0 && tps <= 20);
        // Waiting for a second stats message to Ala gives time for any stats sent to Bob to arrive
        // before his list is checked.
        s.await("Ala", "stats");
        assertTrue(s.json("Bob", "stats").isEmpty());
    }

    @Test
    void luminaListsClientUsers() {
        s.client("Ala", true);
        s.line("join Bob", "lumina");
        // Bob has no client, so the count is 1, and only Ala appears, with client version 1.2 and
        // the admin tag.
        assertTrue(s.host.console.received().containsAll(List.of("Lumina 1.0.0 — gracze z klientem: 1", " • Ala (1.2) [admin]")));
    }

    @Test
    void onlyClientGiveCommandsAreDispatched() {
        s.client("Ala", false);
        // The 300 x's make the give line long enough to be logged as a long command.
        String give = "give Ala diamond_sword[custom_name=" + "x".repeat(300) + "] 1";
        // Bob has no client, and 'op Ala' is not a give, so only Ala's give may run: she gets one
        // sword and stays non-op.
        s.line("join Bob", "send Bob {t:command,cmd:'" + give.replace("Ala", "Bob") + "'}", "send Ala {t:command,cmd:'op Ala'}",
                "send Ala {t:command,cmd:'" + give + "'}");
        s.awaitLog("Ala issued long command via Lumina: /give");
        assertEquals(1, s.player("Ala").getInventory().contents().get("diamond_sword"));
        assertNull(s.player("Bob").getInventory().contents().get("diamond_sword"));
        assertFalse(s.player("Ala").isOp());
    }
}
