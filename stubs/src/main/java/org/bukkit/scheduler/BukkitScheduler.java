// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: tasks due by tick; async ones run on a pool.
package org.bukkit.scheduler;

import java.util.*;
import java.util.concurrent.*;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final Server server;
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> calls = new ConcurrentLinkedQueue<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(Thread.ofPlatform().name("Craft Scheduler Thread").daemon().factory());

    public BukkitScheduler(Server server) { this.server = server; }

    private BukkitTask add(Plugin plugin, Runnable task, long delay, long period, boolean async) {
        // Paper throws IllegalPluginAccessException here, while this stub throws
        // IllegalStateException with the same message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        var t = new BukkitTask(plugin, task, server.currentTick() + Math.max(1, delay), period, async);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, false); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1, false); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period), false); }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, true); }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1, true); }

    public void cancelTasks(Plugin plugin) { tasks.stream().filter(t -> t.owner == plugin).forEach(BukkitTask::cancel); }

    /**
     * Paper's BukkitScheduler has no such method: the caller blocks until a later runDue polls the
     * queued action and runs it.
     */
    public void callOnMain(Runnable action) { CompletableFuture.runAsync(action, calls::add).join(); }

    public void runDue(long tick) {
        for (int n = calls.size(); n > 0; n--) calls.poll().run();
        tasks.removeIf(BukkitTask::isCancelled);
        for (BukkitTask t : tasks) {
            if (t.due > tick || t.isCancelled()) continue;
            if (t.period > 0) t.due = tick + t.period; else t.cancel();
            if (t.async) pool.execute(() -> run(t));
            else run(t);
        }
    }

    private void run(BukkitTask t) {
        try {
            t.task.run();
        } catch (Throwable e) {
            t.owner.getLogger().warning("Task of " + t.owner.getName() + " threw " + e);
            e.printStackTrace();
        }
    }
}
