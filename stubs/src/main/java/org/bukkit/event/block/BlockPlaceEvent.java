// Stand-in for Paper's org.bukkit.event.block.BlockPlaceEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private boolean cancelled;

    /**
     * Takes no placed-against block, item or hand, unlike Bukkit's constructor.
     */
    public BlockPlaceEvent(Block placed, Player player) { super(placed); this.player = player; }

    public Player getPlayer() { return player; }

    public Block getBlockPlaced() { return getBlock(); }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
