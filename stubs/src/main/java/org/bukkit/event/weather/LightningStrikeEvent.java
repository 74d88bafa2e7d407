// Stand-in for Paper's org.bukkit.event.weather.LightningStrikeEvent.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.entity.LightningStrike;
import org.bukkit.event.Cancellable;

public class LightningStrikeEvent extends WeatherEvent implements Cancellable {
    public enum Cause { COMMAND, CUSTOM, SPAWNER, TRIDENT, TRAP, WEATHER, ENCHANTMENT, UNKNOWN }

    private final LightningStrike bolt;
    private final Cause cause;
    private boolean cancelled;

    public LightningStrikeEvent(World world, LightningStrike bolt, Cause cause) {
        super(world);
        this.bolt = bolt;
        this.cause = cause;
    }

    public LightningStrike getLightning() { return bolt; }

    public Cause getCause() { return cause; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
