// Stand-in for Paper's org.bukkit.entity.Enemy: hostile mobs.
package org.bukkit.entity;

public interface Enemy extends LivingEntity {
}
