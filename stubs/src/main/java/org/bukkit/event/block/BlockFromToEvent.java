// Stand-in for Paper's org.bukkit.event.block.BlockFromToEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockFromToEvent extends BlockEvent implements Cancellable {
    private final Block to;
    private boolean cancelled;

    public BlockFromToEvent(Block block, Block toBlock) { super(block); this.to = toBlock; }

    public Block getToBlock() { return to; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
