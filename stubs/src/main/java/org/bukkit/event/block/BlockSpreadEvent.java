// Stand-in for Paper's org.bukkit.event.block.BlockSpreadEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public class BlockSpreadEvent extends BlockFormEvent {
    /**
     * No getSource here, unlike Bukkit.
     */
    private final Block source;

    public BlockSpreadEvent(Block block, Block source, BlockState newState) { super(block, newState); this.source = source; }
}
