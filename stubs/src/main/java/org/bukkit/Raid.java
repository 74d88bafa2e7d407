// Stand-in for Paper's org.bukkit.Raid: where a raid happens.
package org.bukkit;

public interface Raid {
    Location getLocation();
}
