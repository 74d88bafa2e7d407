// Stand-in for Paper's org.bukkit.event.block.BlockPistonEvent.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private final BlockFace direction;
    /**
     * Here the base holds the blocks; in Bukkit each subclass does.
     */
    private final List<Block> blocks;
    private boolean cancelled;

    protected BlockPistonEvent(Block piston, List<Block> blocks, BlockFace direction) {
        super(piston);
        this.blocks = new ArrayList<>(blocks);
        this.direction = direction;
    }

    public BlockFace getDirection() { return direction; }

    /** The blocks the piston moves. */
    public List<Block> getBlocks() { return blocks; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
