// Stand-in for Paper's org.bukkit.event.block.BlockExplodeEvent.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    /**
     * Unlike Bukkit, no getYield or setYield reads or changes this.
     */
    private float yield;
    private boolean cancelled;

    public BlockExplodeEvent(Block what, List<Block> blocks, float yield) {
        super(what);
        this.blocks = new ArrayList<>(blocks);
        this.yield = yield;
    }

    /** The blocks the blast destroys; listeners may remove from it. */
    public List<Block> blockList() { return blocks; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
