// Stand-in server: the scheduler; tasks run only when the host moves the tick clock.
package host;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Orders tasks by due tick and then by creation id; tick advances the clock, runs the due tasks,
 * logs their exceptions, and requeues repeating tasks unless they were cancelled during their run.
 */
public class HostScheduler implements BukkitScheduler {
    private final PriorityQueue<Task> queue =
            new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
    private long now;
    private int nextId = 1;

    private final class Task implements BukkitTask {
        final int id = nextId++;
        final Plugin owner;
        final Runnable body;
        final long period;
        long due;
        boolean cancelled;

        Task(Plugin owner, Runnable body, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.due = now + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
            queue.remove(this);
        }
    }

    /** Runs n ticks; in each, the tasks that are due run in order of due time, then of creation. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            now++;
            while (!queue.isEmpty() && queue.peek().due <= now) {
                Task t = queue.poll();
                if (t.cancelled) continue;
                try {
                    t.body.run();
                } catch (Throwable e) {
                    t.owner.getLogger().log(Level.WARNING, "Plugin " + t.owner.getName()
                            + " generated an exception while executing task " + t.id, e);
                }
                if (t.period > 0 && !t.cancelled) {
                    t.due = now + t.period;
                    queue.add(t);
                }
            }
        }
    }

    private BukkitTask add(Plugin plugin, Runnable task, long delay, long period) {
        if (plugin == null || !plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, not IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task t = new Task(plugin, task, delay, period);
        queue.add(t);
        return t;
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : queue.toArray(new Task[0])) if (t.owner == plugin) t.cancel();
    }
}
