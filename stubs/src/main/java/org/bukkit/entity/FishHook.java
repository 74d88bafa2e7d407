// Stand-in for Paper's org.bukkit.entity.FishHook: a fishing bobber.
package org.bukkit.entity;

public interface FishHook extends Projectile {
}
