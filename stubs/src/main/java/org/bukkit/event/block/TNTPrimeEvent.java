// Stand-in for Paper's org.bukkit.event.block.TNTPrimeEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class TNTPrimeEvent extends BlockEvent implements Cancellable {
    public enum PrimeCause { FIRE, REDSTONE, PLAYER, EXPLOSION, PROJECTILE, BLOCK_BREAK, DISPENSER }

    /**
     * Unlike Bukkit, no getCause getter reads this.
     */
    private final PrimeCause cause;
    private final Entity primingEntity;
    private boolean cancelled;

    public TNTPrimeEvent(Block block, PrimeCause cause, Entity primingEntity) {
        super(block);
        this.cause = cause;
        this.primingEntity = primingEntity;
    }

    public Entity getPrimingEntity() { return primingEntity; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
