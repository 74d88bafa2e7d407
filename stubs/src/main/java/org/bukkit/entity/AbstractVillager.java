// Stand-in for Paper's org.bukkit.entity.AbstractVillager: villagers and wandering traders.
package org.bukkit.entity;

public interface AbstractVillager extends LivingEntity {
}
