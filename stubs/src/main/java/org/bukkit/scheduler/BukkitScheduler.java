// Stand-in for the Bukkit API: a scheduler whose time moves only when the server ticks, so a run
// repeats. Async tasks run on the next tick too.
package org.bukkit.scheduler;

import java.util.Comparator;
import java.util.PriorityQueue;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static final class Task {
        final Runnable runnable;
        final long period;
        final boolean async;
        long due;
        final long order;

        Task(Runnable runnable, long due, long period, boolean async, long order) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
            this.async = async;
            this.order = order;
        }
    }

    /** Tasks due first run first; tasks due on the same tick run in the order they were made. */
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.<Task>comparingLong(t -> t.due).thenComparingLong(t -> t.order));
    private long currentTick;
    private long nextOrder;

    public void runTask(Plugin plugin, Runnable task) {
        schedule(task, 1, 0, false);
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        schedule(task, 1, 0, true);
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        schedule(task, delay, 0, false);
    }

    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        schedule(task, delay, Math.max(1, period), false);
    }

    private void schedule(Runnable runnable, long delay, long period, boolean async) {
        queue.add(new Task(runnable, currentTick + Math.max(1, delay), period, async, nextOrder++));
    }

    /** Moves time on by the given ticks, running each task as it falls due. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            while (!queue.isEmpty() && queue.peek().due <= currentTick) {
                Task task = queue.poll();
                if (task.period > 0) {
                    task.due = currentTick + task.period;
                    queue.add(task);
                }
                task.runnable.run();
            }
        }
    }

    /**
     * Drops the waiting tasks of a disabled plug-in. Async tasks run first: on a server they would
     * already be running on their own threads, and a server lets those finish.
     */
    public void cancelTasks() {
        // This takes no plug-in and drops every queued task. Bukkit's cancelTasks(Plugin) drops
        // only the tasks of the plug-in it is given.
        while (!queue.isEmpty()) {
            Task task = queue.poll();
            if (task.async) task.runnable.run();
        }
    }
}
