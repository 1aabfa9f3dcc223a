// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: tasks due by tick; async ones run on a pool.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final Server server;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final List<Runnable> calls = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });

    public BukkitScheduler(Server server) { this.server = server; }

    private BukkitTask add(Plugin plugin, Runnable task, long delay, long period, boolean async) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        var t = new BukkitTask(plugin, task, server.currentTick() + Math.max(1, delay), period, async);
        synchronized (tasks) { tasks.add(t); }
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, false); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1, false); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period), false); }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, true); }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1, true); }

    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.stream().filter(t -> t.owner == plugin).forEach(BukkitTask::cancel);
        }
    }

    public void callOnMain(Runnable action) {
        var done = new CompletableFuture<Void>();
        synchronized (calls) {
            calls.add(() -> {
                try { action.run(); done.complete(null); } catch (Throwable e) { done.completeExceptionally(e); }
            });
        }
        done.join();
    }

    public void runDue(long tick) {
        List<Runnable> now;
        synchronized (calls) { now = new ArrayList<>(calls); calls.clear(); }
        now.forEach(Runnable::run);
        List<BukkitTask> due = new ArrayList<>();
        synchronized (tasks) {
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask t : tasks) if (t.due <= tick) due.add(t);
        }
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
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
