// Stand-in for the Core's EventStages (core.priority().stages()): typed event handlers at a stage.
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import java.util.function.Consumer;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public final class EventStages {

    EventStages() {
    }

    /** Handles events of the type that are not cancelled. */
    public <E extends Event> void handle(Plugin owner, Class<E> type, EventStage stage, Consumer<E> handler) {
        handle(owner, type, stage, false, handler);
    }

    /** As above; with {@code includeCancelled} the handler also gets events already cancelled. */
    public <E extends Event> void handle(Plugin owner, Class<E> type, EventStage stage, boolean includeCancelled,
                                         Consumer<E> handler) {
        Listener listener = new Listener() { };
        // Handler lists are shared with subclasses, so the event's type is checked before the call.
        owner.getServer().getPluginManager().registerEvent(type, listener, stage.priority, (l, e) -> {
            if (type.isInstance(e)) handler.accept(type.cast(e));
        }, owner, !includeCancelled);
    }
}
