/*
 * Runs one admin-tool scenario against the Essentials plugin and then against CMI. msg() sends one
 * client message from Admin about a target and checks the reply. extra_info replies are awaited
 * directly, other types await an action_result, and for extra the latest extra_info text is
 * appended so the checks can also cover the refreshed info. The steps build on each other: a home,
 * afk and a jail are set first, and later actions read them.
 */
package dev.lumina.server;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.*;

class ToolsTest extends Harness.Base {

    void msg(String t, String action, String who, String value, String... want) {
        // value fills both value and duration, and time is always 1h.
        s.line("send Admin {t:" + t + ",target:" + s.id(who) + ",action:'" + action + "',value:'" + value + "',duration:'" + value
                + "',time:1h}");
        has(s.await("Admin", t.equals("extra_info") ? t : "action_result") + (t.equals("extra") ? s.text("Admin", "extra_info") : ""), want);
    }

    @ParameterizedTest
    @ValueSource(strings = {"Essentials", "CMI"})
    void tools(String with) {
        s = new Harness(dir, with);
        // CMI commands go through its single cmi command.
        String c = with.equals("CMI") ? "cmd Bob cmi " : "cmd Bob ";
        has(s.client("Admin", true), "'extras':true,'jail':true,'economy':true,'homes':true", "'tools':'" + with);
        s.line("join Bob", c + "sethome dom", c + "afk", c + "setjail paka");
        msg("extra_info", "", "Bob", "", "'afk':true", "'dom'", "['paka']");
        var bob = s.player("Bob");
        // Health and food are lowered to 3 so that heal and feed show; afterwards 20 + 20 = 40.
        bob.setHealth(3);
        bob.setFoodLevel(3);
        // Each row is action, value, then expected strings: a third element, if any, and the last
        // element, so a two-element row repeats its value as a check. Money starts at 0, and 10
        // given minus 2,5 taken must show 7.5.
        for (String[] r : new String[][]{{"heal", ""}, {"feed", ""}, {"fly", "", "fly':true"}, {"god", "", "god':true"},
                {"nick", "Bobek", "'Bobek"}, {"nick", " ", with + "','afk'"}, {"money_give", "10"},
                {"money_take", "2,5", "'7.5'"}, {"money_set", "x", "kwotę"}, {"money_set", "3", "'3"},
                {"jail", "paka", " 1h", "jail':'paka"}, {"unjail", "", "true,'god'"}, {"home", "dom", "Teleport"},
                {"home", "x", "Nie ma"}})
            msg("extra", r[0], "Bob", r[1], r.length > 2 ? r[2] : "", r[r.length - 1]);
        assertEquals(40, bob.getHealth() + bob.getFoodLevel());
        msg("action", "mute", "Bob", "1h", "mute Bob 1h");
        s.line("join Eve op");
        // Eve joined as op, and muting her must fail.
        msg("action", "mute", "Eve", "");
        has(s.text("Admin", "action_result"), "nie wyciszył Eve");
        msg("action", "unmute", "Bob", "");
        // A second unmute must report that Bob is not muted.
        msg("action", "unmute", "Bob", "", "nie jest wyciszony");
        // After three warns, Essentials expects unmute to act, and CMI expects the not-muted
        // reply.
        for (int i = 0; i < 3; i++) msg("action", "warn", "Bob", "", c.contains("cmi") ? "cmi warn" : "Ostrzeżono");
        msg("action", "unmute", "Bob", "", c.contains("cmi") ? "nie jest wyciszony" : "unmute Bob");
        msg("action", "kick", "Eve", "", "kick Eve");
        msg("action", "ban", "Eve", "", "ban Eve B");
        msg("action", "ban", "Bob", "1d", "tempban Bob");
        // Once punishments go through lumina, muting answers with the plugin's own message.
        s.plugin().getConfig().set("integrations.punishments", "lumina");
        msg("action", "mute", "Admin", "1h", "Wyciszono");
        // Without op, the panel permission alone must not allow extra actions.
        s.line("deop Admin", "perm Admin lumina.admin.panel true");
        msg("extra", "heal", "Admin", "", "Brak uprawnienia");
    }
}
