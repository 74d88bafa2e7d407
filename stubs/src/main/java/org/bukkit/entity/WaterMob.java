// Stand-in for Paper's org.bukkit.entity.WaterMob: squids and fish.
package org.bukkit.entity;

public interface WaterMob extends LivingEntity {
}
