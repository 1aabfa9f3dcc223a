/*
 * Checks the LuckPerms panel messages on a server with LuckPerms. It covers groups with their
 * permissions and meta, users' groups and timed permissions, promotion and demotion along a track,
 * and refusals for players without the rights. Each step sends an lp_ message built by lp, asserts
 * that the action succeeded, then reads the view message the plugin sends after it.
 */
package dev.lumina.server;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LuckPermsTest extends Harness.Base {

    // "TYPE ARGS…" is sent as lp_TYPE, the args filling that type's fields in order.
    String lp(String who, String line, String reply) {
        // Field names depend on the first word: words starting with g use group, action, value;
        // track uses track, user, action; the rest use user, action, value, duration.
        String[] w = line.split(" "), keys = (w[0].startsWith("g") ? "group action value" : w[0].equals("track")
                ? "track user action" : "user action value duration").split(" ");
        String msg = "send " + who + " {t:lp_" + w[0];
        // For example, "user_action Bob add_permission x.y 1h" becomes
        // {t:lp_user_action,user:Bob,action:add_permission,value:x.y,duration:1h}.
        for (int i = 1; i < w.length; i++) msg += "," + keys[i - 1] + ":" + w[i];
        s.line(msg + "}");
        return s.text(who, reply);
    }

    boolean ok(String who, String line) {
        return lp(who, line, "action_result").contains("'ok':true");
    }

    String change(String line, String view, String want) {
        // Passing the line as the failure message shows which step failed.
        assertTrue(ok("Ala", line), line);
        String got = s.text("Ala", view);
        has(got, want);
        return got;
    }

    @Test
    void ranksFlagsAndPlayerInfo() {
        s = new Harness(dir, "LuckPerms");
        // An op with no rank data yet gets an empty self object.
        assertEquals("{}", s.client("Ala", true).get("self").toString());
        s.client("Bob", true);
        change("group_action vip create", "lp_groups", "");
        // The displayname, meta.color and weight nodes give the group the shown name VIP, the
        // colour gold and weight 10.
        for (String node : "displayname.VIP meta.color.gold weight.10".split(" "))
            change("group_action vip add_permission " + node, "lp_group", "");
        change("user_action Bob add_group vip", "lp_user", "");
        // Bob loses lumina.admin.luckperms and sends hello again, so his next welcome shows the
        // rank and the changed rights.
        s.line("lp user Bob permission set lumina.admin.luckperms false", "send Bob {t:hello}", "send Ala {t:player_info,uuid:" + s.id("Bob") + "}");
        // Gold is expected as the colour #FFAA00.
        String rank = "'rank':{'name':'VIP','color':'#FFAA00'}";
        has(s.await("Bob", "welcome"), "'self':{" + rank, "'luckperms':false,'ranks':true");
        has(s.text("Ala", "player_info"), "'group':'vip','groups':['default','vip']");
        // Ala also gets a plain received line with Bob's rank and staff true, matched with double
        // quotes because received lines are not rewritten.
        s.awaitReceived("Ala", ("'staff':true," + rank).replace('\'', '"'));
    }

    @Test
    void groupsUsersTracksAndRefusals() {
        s = new Harness(dir, "LuckPerms");
        s.client("Ala", true);
        // Bob gets only lumina.admin.ranks, which is enough to add a group to himself later but
        // not for the refused actions at the end.
        s.line("join Bob", "perm Bob lumina.admin.ranks true", "lp createtrack staff", "lp track staff append helper", "lp track staff append mod");
        change("group_action helper create", "lp_groups", "");
        // Creating mod completes the track, so the groups view now lists helper then mod.
        change("group_action mod create", "lp_groups", "'tracks':[{'name':'staff','groups':['helper','mod']}]}");
        change("group_action mod add_permission x.y", "lp_group", "");
        has(lp("Ala", "group mod", "lp_group"), "[{'node':'x.y','value':true}]");
        change("group_action mod remove_permission x.y", "lp_group", "'permissions':[]}");
        change("user_action Bob add_permission x.y 1h", "lp_user", "'value':true,'expiry':");
        change("user_action Bob remove_permission x.y", "lp_user", "'permissions':[]}");
        assertTrue(ok("Bob", "user_action Bob add_group helper"));
        // Promote moves Bob from helper to mod, and demote moves him back.
        change("track staff Bob promote", "lp_user", "['default','mod']");
        change("track staff Bob demote", "lp_user", "['default','helper']");
        change("user_action Bob remove_group helper", "lp_user", "'primary':'default','groups':['default']");
        // A user named by nick and by UUID gets the same reply.
        assertEquals(lp("Ala", "user Bob", "lp_user"), lp("Ala", "user " + s.id("Bob"), "lp_user"));
        // After the delete, mod no longer appears in the group list.
        assertFalse(change("group_action mod delete", "lp_groups", "").contains("'mod','weight'"));
        // Each line starts with the three-letter sender: Bob tries actions beyond his right, and
        // Ala names a missing user, group and track; all must fail.
        for (String line : new String[]{"Bob group_action x create", "Bob user_action Ala add_permission a", "Ala user Nikt",
                "Ala group x", "Ala track x Ala promote"})
            assertFalse(ok(line.substring(0, 3), line.substring(4)), line);
    }
}
