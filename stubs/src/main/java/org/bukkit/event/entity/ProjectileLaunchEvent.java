// Stand-in for Paper's org.bukkit.event.entity.ProjectileLaunchEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Projectile;

public class ProjectileLaunchEvent extends EntitySpawnEvent {
    public ProjectileLaunchEvent(Projectile what) { super(what); }

    @Override public Projectile getEntity() { return (Projectile) entity; }
}
