package dev.lumina.server;

import com.google.gson.JsonObject;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LuckPermsTest {

    @TempDir
    Path dir;

    // "TYPE ARGS…" is sent as lp_TYPE, the args filling that type's fields in order.
    private static JsonObject lp(Harness h, String who, String line, String reply) {
        String[] w = line.split(" "), keys = (w[0].startsWith("g") ? "group action value" : w[0].equals("track")
                ? "track user action" : "user action value duration").split(" ");
        var msg = new JsonObject();
        msg.addProperty("t", "lp_" + w[0]);
        for (int i = 1; i < w.length; i++) msg.addProperty(keys[i - 1], w[i]);
        h.line("send " + who + " " + msg);
        return h.await(who, reply);
    }

    private static boolean ok(Harness h, String who, String line) {
        return lp(h, who, line, "action_result").get("ok").getAsBoolean();
    }

    private static String change(Harness h, String line, String view) {
        assertTrue(ok(h, "Ala", line), line);
        return h.await("Ala", view).toString().replace('"', '\'');
    }

    @Test
    void ranksFlagsAndPlayerInfo() {
        try (var h = new Harness(dir, "LuckPerms")) {
            assertEquals("{}", h.client("Ala", true).get("self").toString());
            h.client("Bob", true);
            change(h, "group_action vip create", "lp_groups");
            for (String node : new String[]{"displayname.VIP", "meta.color.gold", "weight.10"})
                change(h, "group_action vip add_permission " + node, "lp_group");
            change(h, "user_action Bob add_group vip", "lp_user");
            h.line("lp user Bob permission set lumina.admin.luckperms false", "send Bob {\"t\":\"hello\"}", "send Ala {\"t\":\"player_info\",\"uuid\":\"" + h.player("Bob").getUniqueId() + "\"}");
            String rank = "'rank':{'name':'VIP','color':'#FFAA00'}", welcome = h.await("Bob", "welcome").toString().replace('"', '\'');
            assertTrue(welcome.contains("'self':{" + rank) && welcome.contains("'luckperms':false,'ranks':true"));
            assertTrue(h.await("Ala", "player_info").toString().contains("\"group\":\"vip\",\"groups\":[\"default\",\"vip\"]"));
            h.awaitReceived("Ala", ("'staff':true," + rank).replace('\'', '"'));
        }
    }

    @Test
    void groupsUsersTracksAndRefusals() {
        try (var h = new Harness(dir, "LuckPerms")) {
            h.client("Ala", true);
            h.line("join Bob", "perm Bob lumina.admin.ranks true", "lp createtrack staff", "lp track staff append helper", "lp track staff append mod");
            change(h, "group_action helper create", "lp_groups");
            assertTrue(change(h, "group_action mod create", "lp_groups").endsWith("'tracks':[{'name':'staff','groups':['helper','mod']}]}"));
            change(h, "group_action mod add_permission x.y", "lp_group");
            assertTrue(lp(h, "Ala", "group mod", "lp_group").toString().contains("[{\"node\":\"x.y\",\"value\":true}]"));
            assertTrue(change(h, "group_action mod remove_permission x.y", "lp_group").endsWith("'permissions':[]}"));
            assertTrue(change(h, "user_action Bob add_permission x.y 1h", "lp_user").contains("'value':true,'expiry':"));
            assertTrue(change(h, "user_action Bob remove_permission x.y", "lp_user").endsWith("'permissions':[]}"));
            assertTrue(ok(h, "Bob", "user_action Bob add_group helper"));
            assertTrue(change(h, "track staff Bob promote", "lp_user").contains("['default','mod']"));
            assertTrue(change(h, "track staff Bob demote", "lp_user").contains("['default','helper']"));
            assertTrue(change(h, "user_action Bob remove_group helper", "lp_user").contains("'primary':'default','groups':['default']"));
            assertEquals(lp(h, "Ala", "user Bob", "lp_user"), lp(h, "Ala", "user " + h.player("Bob").getUniqueId(), "lp_user"));
            assertFalse(change(h, "group_action mod delete", "lp_groups").contains("'mod','weight'"));
            for (String line : new String[]{"Bob group_action x create", "Bob user_action Ala add_permission a", "Ala user Nikt",
                    "Ala group x", "Ala track x Ala promote"})
                assertFalse(ok(h, line.substring(0, 3), line.substring(4)), line);
        }
    }
}
