// Stand-in for Paper's org.bukkit.entity.Vehicle: something that can be ridden (boats, minecarts, horses, pigs).
package org.bukkit.entity;

public interface Vehicle extends Entity {
}
