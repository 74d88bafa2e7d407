// Stand-in for Paper's org.bukkit.event.entity.EntityPortalEvent.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public class EntityPortalEvent extends EntityTeleportEvent {
    public EntityPortalEvent(Entity entity, Location from, Location to) { super(entity, from, to); }
}
