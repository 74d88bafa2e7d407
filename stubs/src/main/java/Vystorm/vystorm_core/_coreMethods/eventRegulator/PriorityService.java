// Stand-in for the Core's priority service (core.priority()).
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import org.bukkit.plugin.Plugin;

public final class PriorityService {

    private final EventStages stages = new EventStages();

    public PriorityService(Plugin core) {
    }

    public EventStages stages() {
        return stages;
    }
}
