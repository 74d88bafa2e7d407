// Stand-in for Paper's org.bukkit.event.entity.EntityPlaceEvent.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class EntityPlaceEvent extends EntityEvent implements Cancellable {
    private final Player player;
    /**
     * Unlike Bukkit, no getBlock or getBlockFace reads these two.
     */
    private final Block block;
    private final BlockFace blockFace;
    private boolean cancelled;

    public EntityPlaceEvent(Entity entity, Player player, Block block, BlockFace blockFace) {
        super(entity);
        this.player = player;
        this.block = block;
        this.blockFace = blockFace;
    }

    public Player getPlayer() { return player; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
