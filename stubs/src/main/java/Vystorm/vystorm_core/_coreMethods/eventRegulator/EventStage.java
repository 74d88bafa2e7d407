// Stand-in for the Core's EventStage: when a handler runs relative to the others.
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import org.bukkit.event.EventPriority;

public enum EventStage {
    /** May cancel the event. */
    PROTECT(EventPriority.LOW),
    /** Only adjusts the event, after the protecting handlers. */
    ADJUST(EventPriority.HIGH),
    /** Only watches the outcome. */
    OBSERVE(EventPriority.MONITOR);

    final EventPriority priority;

    EventStage(EventPriority priority) {
        this.priority = priority;
    }
}
