// Stand-in for Paper's org.bukkit.event.entity.PlayerLeashEntityEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class PlayerLeashEntityEvent extends Event implements Cancellable {
    private final Entity leashed;
    /**
     * Stored but not exposed, while Paper returns it through getLeashHolder.
     */
    private final Entity leashHolder;
    private final Player player;
    private boolean cancelled;

    public PlayerLeashEntityEvent(Entity what, Entity leashHolder, Player leasher) {
        this.leashed = what;
        this.leashHolder = leashHolder;
        this.player = leasher;
    }

    public Entity getEntity() { return leashed; }

    public Player getPlayer() { return player; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
