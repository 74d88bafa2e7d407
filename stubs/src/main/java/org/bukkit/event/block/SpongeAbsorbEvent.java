// Stand-in for Paper's org.bukkit.event.block.SpongeAbsorbEvent.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

public class SpongeAbsorbEvent extends BlockEvent implements Cancellable {
    private final List<BlockState> blocks;
    private boolean cancelled;

    public SpongeAbsorbEvent(Block block, List<BlockState> waterblocks) { super(block); this.blocks = new ArrayList<>(waterblocks); }

    /** The water blocks the sponge takes; listeners may remove from it. */
    public List<BlockState> getBlocks() { return blocks; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
