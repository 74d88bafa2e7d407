// Stand-in for Paper's org.bukkit.entity.Ambient: ambient mobs (bats).
package org.bukkit.entity;

public interface Ambient extends LivingEntity {
}
