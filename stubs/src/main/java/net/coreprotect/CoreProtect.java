// Stand-in for the CoreProtect plugin: logs the host's block lines, newest first.
package net.coreprotect;

public final class CoreProtect extends org.bukkit.plugin.java.JavaPlugin {
    private final CoreProtectAPI api = new CoreProtectAPI();

    public CoreProtectAPI getAPI() { return api; }

    @Override
    public void onEnable() {
        standin.Host.current().addLine("block", w -> {
            w[0] = "" + System.currentTimeMillis();
            api.rows.addFirst(java.util.Arrays.copyOf(w, 9));
        });
    }
}
