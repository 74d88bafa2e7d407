// Stand-in for Paper's org.bukkit.event.weather.WeatherEvent.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Event;

/**
 * Lacks Paper's public getWorld().
 */
public abstract class WeatherEvent extends Event {
    protected World world;

    protected WeatherEvent(World where) { this.world = where; }
}
