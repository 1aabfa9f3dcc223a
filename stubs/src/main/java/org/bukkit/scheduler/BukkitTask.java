// Stand-in for Paper's org.bukkit.scheduler.BukkitTask.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Paper declares BukkitTask as an interface, while this stub makes it a final class.
 */
public final class BukkitTask {
    final Plugin owner;
    final Runnable task;
    final long period;
    final boolean async;
    long due;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long due, long period, boolean async) {
        this.owner = owner;
        this.task = task;
        this.due = due;
        this.period = period;
        this.async = async;
    }

    public boolean isCancelled() { return cancelled; }

    public void cancel() { cancelled = true; }
}
