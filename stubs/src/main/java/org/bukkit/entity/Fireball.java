// Stand-in for Paper's org.bukkit.entity.Fireball: fireballs, wither skulls, wind charges.
package org.bukkit.entity;

public interface Fireball extends Projectile {
}
