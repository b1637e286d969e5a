// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Tasks run on server ticks, on the one thread; a delay of less than a tick waits one. */
public class BukkitScheduler {
    private static final class Task {
        final Runnable run;
        final long period, order;
        long due;

        Task(Runnable run, long due, long period, long order) {
            this.run = run;
            this.due = due;
            this.period = period;
            this.order = order;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final Consumer<String> out;
    private long tick, order;

    public BukkitScheduler(Consumer<String> out) { this.out = out; }

    public void runTaskLater(Plugin plugin, Runnable r, long delay) {
        tasks.add(new Task(r, tick + Math.max(1, delay), 0, order++));
    }

    public void runTaskTimer(Plugin plugin, Runnable r, long delay, long period) {
        tasks.add(new Task(r, tick + Math.max(1, delay), Math.max(1, period), order++));
    }

    /** Runs on the next tick. */
    public void runTaskAsynchronously(Plugin plugin, Runnable r) {
        runTaskLater(plugin, r, 1);
    }

    /** One tick: the tasks due by now, in order. */
    public void tick() {
        tick++;
        List<Task> due = new ArrayList<>();
        for (Task t : tasks) if (t.due <= tick) due.add(t);
        due.sort(Comparator.comparingLong((Task t) -> t.due).thenComparingLong(t -> t.order));
        for (Task t : due) {
            if (t.period > 0) t.due += t.period; else tasks.remove(t);
            try {
                t.run.run();
            } catch (RuntimeException ex) {
                out.accept("[server] WARN A task generated an exception: " + ex);
                ex.printStackTrace();
            }
        }
    }
}
