// Stand-in for Paper's org.bukkit.entity.Animals: farm and wild animals.
package org.bukkit.entity;

public interface Animals extends LivingEntity {
}
