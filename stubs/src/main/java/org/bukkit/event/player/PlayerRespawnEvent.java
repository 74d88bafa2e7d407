// Stand-in for Paper's org.bukkit.event.player.PlayerRespawnEvent.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    private Location respawnLocation;
    private final boolean bedSpawn;
    private final boolean anchorSpawn;

    public PlayerRespawnEvent(Player respawnPlayer, Location respawnLocation, boolean isBedSpawn, boolean isAnchorSpawn) {
        super(respawnPlayer);
        this.respawnLocation = respawnLocation;
        this.bedSpawn = isBedSpawn;
        this.anchorSpawn = isAnchorSpawn;
    }

    public Location getRespawnLocation() { return respawnLocation; }

    /**
     * No checks here; Bukkit rejects a null location or one without a world.
     */
    public void setRespawnLocation(Location respawnLocation) { this.respawnLocation = respawnLocation; }

    public boolean isBedSpawn() { return bedSpawn; }

    public boolean isAnchorSpawn() { return anchorSpawn; }
}
