/*
 * Checks the player list and the built-in punishments through panel action messages from Ala, an
 * op with the client. Kick, mute, unmute, warn, teleport, inventory views, vanish and ban are each
 * checked by their reply and by what the players see. A restart then shows that the punishment log
 * and the mute and warn counts persist.
 */
package dev.lumina.server;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ModerationTest extends Harness.Base {

    String act(String action, String target, String... more) {
        // more holds extra fields written with a leading comma, for example ",reason:spam".
        return s.result("Ala", "{t:action,action:" + action + ",target:" + s.id(target) + String.join("", more) + "}");
    }

    @Test
    void playersAndPlayerInfo() {
        s = new Harness(dir);
        s.client("Ala", true);
        s.line("join Bob").line("send Ala {t:players}", "send Ala {t:player_info,uuid:" + s.id("Bob") + "}");
        var players = s.await("Ala", "players").getAsJsonArray("players");
        assertEquals(2, players.size());
        assertEquals("127.0.0.1", players.get(0).getAsJsonObject().get("ip").getAsString());
        assertEquals("Bob", s.await("Ala", "player_info").get("name").getAsString());
        s.line("perm Bob lumina.admin.panel true", "perm Bob lumina.admin.playerinfo true",
                "send Bob {t:players}", "send Bob {t:player_info,uuid:" + s.id("Ala") + "}");
        // Bob, who holds only the panel and playerinfo rights, gets both replies without any ip
        // field.
        assertFalse((s.text("Bob", "players") + s.text("Bob", "player_info")).contains("'ip'"));
    }

    @Test
    void builtInPunishments() throws Exception {
        s = new Harness(dir);
        s.client("Ala", true);
        s.line("join Bob", "join Cezary");
        assertEquals("Wyrzucono Bob", act("kick", "Bob", ",reason:spam"));
        s.awaitReceived("Bob", "kick: Zostałeś wyrzucony z serwera\nPowód: spam");
        s.line("join Bob");
        assertEquals("Wyciszono Bob na 10 min", act("mute", "Bob", ",duration:10m"));
        s.line("chat Bob psst", "chat Cezary hej");
        s.awaitReceived("Ala", "<Cezary> hej");
        // Bob's muted line must not reach Ala.
        assertFalse(s.player("Ala").received().contains("chat: <Bob> psst"));
        assertEquals(2, s.player("Bob").received().stream().filter(r -> r.startsWith("chat: Jesteś wyciszony")).count());
        assertEquals("Odciszono Bob", act("unmute", "Bob"));
        assertEquals("Bob nie jest wyciszony", act("unmute", "Bob"));
        act("warn", "Cezary");
        act("warn", "Cezary");
        // The third warning adds an automatic one-hour mute.
        assertEquals("Ostrzeżono Cezary (3) — automatyczny mute na 1 h", act("warn", "Cezary"));
        s.awaitReceived("Cezary", "Ostrzeżenie (3): Brak powodu");
        assertEquals("Teleport do Bob", act("tp", "Bob"));
        act("invsee", "Bob");
        act("endersee", "Bob");
        s.awaitReceived("Ala", "inventory: Bob (enderchest)");
        act("vanish", "Ala");
        s.line("join Dawid op", "join Eryk");
        for (String who : "Bob Eryk Dawid".split(" "))
            assertEquals(who.equals("Dawid"), s.player(who).canSee(s.player("Ala")), who);
        assertEquals("Zbanowano Bob na 1 dni", act("ban", "Bob", ",reason:cheaty,duration:1d"));
        // Bob's rejoin is refused with a ban screen naming the reason and who banned him, and
        // Eryk, who is not staff, cannot kick.
        s.line("join Bob", "send Eryk {t:action,action:kick,target:" + s.id("Ala") + "}");
        s.awaitLog("Bob could not join: Zostałeś zbanowany na tym serwerze\n\nPowód: cheaty\nNałożył: Ala");
        has(s.text("Eryk", "action_result"), "'ok':false");
        s.close();
        // The ban is also written to punishments.log in the plugin folder.
        has(Files.readString(dir.resolve("plugins/Lumina/punishments.log")), "BAN Bob przez Ala na 1 dni — cheaty");
        s = new Harness(dir);
        s.client("Ala", true);
        s.line("join Cezary", "send Ala {t:players}");
        // After the restart Cezary, second in the list, still shows as muted with 3 warnings.
        has(s.await("Ala", "players").getAsJsonArray("players").get(1), "'muted':true,'warns':3,");
    }
}
