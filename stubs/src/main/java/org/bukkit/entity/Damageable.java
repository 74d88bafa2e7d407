// Stand-in for Paper's org.bukkit.entity.Damageable: something with health.
package org.bukkit.entity;

public interface Damageable extends Entity {
    double getHealth();

    /** IllegalArgumentException outside 0..max health. */
    void setHealth(double health);
}
