// Stand-in for Paper's org.bukkit.entity.Entity (host.HostEntity implements it).
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

public interface Entity extends PersistentDataHolder {
    UUID getUniqueId();

    EntityType getType();

    String getName();

    Location getLocation();

    World getWorld();

    /** Moves the entity; a player's teleport fires PlayerTeleportEvent (cause PLUGIN) first and fails when it is cancelled. */
    boolean teleport(Location to);

    void setVelocity(Vector velocity);

    boolean isOnGround();

    boolean isDead();

    /** Takes the entity out of its world. */
    void remove();

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);

    boolean removePassenger(Entity passenger);

    Entity getVehicle();

    boolean isInsideVehicle();

    boolean leaveVehicle();
}
