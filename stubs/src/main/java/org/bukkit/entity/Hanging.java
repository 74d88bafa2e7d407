// Stand-in for Paper's org.bukkit.entity.Hanging: paintings, item frames, leash knots.
package org.bukkit.entity;

public interface Hanging extends Entity {
}
