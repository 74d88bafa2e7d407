// Stand-in for Paper's org.bukkit.event.entity.EntityToggleGlideEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityToggleGlideEvent extends EntityEvent implements Cancellable {
    private final boolean gliding;
    private boolean cancelled;

    public EntityToggleGlideEvent(LivingEntity who, boolean gliding) { super(who); this.gliding = gliding; }

    /** Whether the entity starts (true) or stops (false) gliding. */
    public boolean isGliding() { return gliding; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
