// Stand-in for the Core's task group (core.tasks().of(plugin, name)): main-thread tasks of one owner.
package Vystorm.vystorm_core._coreMethods.tasks;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class TaskGroup {

    private final Plugin owner;

    /** The name is only a label in the Core; nothing is keyed by it. */
    TaskGroup(Plugin owner) {
        this.owner = owner;
    }

    /** Runs the task once after the delay in ticks. */
    public BukkitTask later(long delay, Runnable task) {
        return Bukkit.getScheduler().runTaskLater(owner, task, delay);
    }

    /** Runs the task after the delay, then every period ticks until cancelled. */
    public BukkitTask timer(long delay, long period, Runnable task) {
        return Bukkit.getScheduler().runTaskTimer(owner, task, delay, period);
    }
}
