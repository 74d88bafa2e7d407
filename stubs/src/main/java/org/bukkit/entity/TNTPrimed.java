// Stand-in for Paper's org.bukkit.entity.TNTPrimed: lit TNT.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    /** Who lit it; null when nobody did. */
    Entity getSource();
}
