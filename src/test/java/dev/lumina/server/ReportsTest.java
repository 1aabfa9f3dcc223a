/*
 * Takes one report from /report through every panel action, then restarts the Harness on the same
 * dir to check that the report was stored. act() sends a report_action for report 1 from Ala's
 * client and checks the next action_result. The steps depend on order: claim before the handler
 * check, teleports while Cezary is present or gone, then close and reopen.
 */
package dev.lumina.server;

import java.util.List;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ReportsTest extends Harness.Base {

    void act(String action, String want) {
        s.line("send Ala {t:report_action,id:1,action:" + action + "}");
        has(s.await("Ala", "action_result"), want);
    }

    @Test
    void reportThenHandleItInThePanel() {
        s = new Harness(dir);
        s.client("Ala", true);
        s.line("join Bob", "join Cezary", "move Cezary world 10 70 -5");
        // Completing 'report c' must give only Cezary.
        assertEquals(List.of("Cezary"), Bukkit.getServer().tabComplete(s.player("Bob"), "report c"));
        // Of the four reports, the first names the reporter and the second an unknown player; the
        // third creates #1, and the fourth is stopped by the cooldown.
        s.line("cmd Bob report Bob oszust", "cmd Bob report Nikt oszust", "cmd Bob report Cezary lata na fly",
                "cmd Bob report Cezary znowu");
        assertEquals(List.of("chat: Nie możesz zgłosić samego siebie.", "chat: Nie znaleziono gracza Nikt",
                        "chat: Dziękujemy! Zgłoszenie #1 trafiło do administracji.",
                        "chat: Odczekaj chwilę przed kolejnym zgłoszeniem."),
                s.player("Bob").received().stream().filter(r -> r.startsWith("chat: ")).toList());
        s.awaitReceived("Ala", "[Zgłoszenie #1] Bob → Cezary: lata na fly  [TP]");
        has(s.await("Ala", "report_new"), "'reason':'lata na fly'", "'open':1}");
        act("claim", "'Przejęto zgłoszenie #1'");
        has(s.text("Ala", "reports"), "'status':'claimed','handler':'Ala'}");
        // tp_place must take Ala to world 10 70 -5, where Cezary stood when the report was made.
        act("tp_place", "'ok':true");
        s.awaitReceived("Ala", "teleport: world 10.0 70.0 -5.0");
        s.line("quit Cezary");
        // tp_target fails while Cezary is offline, and succeeds after the restart once he joins
        // again.
        act("tp_target", "'Cezary jest offline'");
        act("close", "'ok':true");
        s.awaitReceived("Bob", "Twoje zgłoszenie #1 zostało rozpatrzone. Dziękujemy!");
        act("reopen", "'Ponownie otwarto #1'");
        s.close();
        s = new Harness(dir);
        // After the restart, the reopened report must still count as open in Ala's hello.
        assertEquals(1, s.client("Ala", true).get("reportsOpen").getAsInt());
        s.line("join Cezary");
        act("tp_target", "'Teleport do Cezary'");
        s.line("send Ala {t:reports}");
        assertTrue(s.text("Ala", "reports").endsWith("'status':'open'}],'open':1}"));
    }
}
