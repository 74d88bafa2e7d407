// Stand-in for the Core's task service (core.tasks()): named task groups on the server scheduler.
package Vystorm.vystorm_core._coreMethods.tasks;

import org.bukkit.plugin.Plugin;

public final class TaskService {

    public TaskService(Plugin core) {
    }

    public TaskGroup of(Plugin owner, String name) {
        return new TaskGroup(owner);
    }
}
