// Stand-in for Paper's org.bukkit.event.Event: the base of every event the host fires.
package org.bukkit.event;

public abstract class Event {

    /** What becomes of a block or item use in an interact event. */
    public enum Result { DENY, DEFAULT, ALLOW }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
