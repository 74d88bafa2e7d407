// Stand-in for Paper's org.bukkit.event.vehicle.VehicleDamageEvent.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;

public class VehicleDamageEvent extends VehicleEvent implements Cancellable {
    private final Entity attacker;
    private boolean cancelled;

    /**
     * Unlike Paper's, no damage amount: getDamage and setDamage are absent.
     */
    public VehicleDamageEvent(Vehicle vehicle, Entity attacker) { super(vehicle); this.attacker = attacker; }

    /** The damaging entity, or null. */
    public Entity getAttacker() { return attacker; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
