// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: tasks on the server's tick clock.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs after delay ticks (0 or 1: the next tick). */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** Runs after delay ticks, then every period ticks until cancelled. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    void cancelTasks(Plugin plugin);
}
