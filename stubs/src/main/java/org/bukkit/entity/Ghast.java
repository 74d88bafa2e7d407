// Stand-in for Paper's org.bukkit.entity.Ghast.
package org.bukkit.entity;

public interface Ghast extends Enemy {
}
