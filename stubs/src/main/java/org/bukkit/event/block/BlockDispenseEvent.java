// Stand-in for Paper's org.bukkit.event.block.BlockDispenseEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class BlockDispenseEvent extends BlockEvent implements Cancellable {
    /**
     * Unlike Bukkit, no getItem or setItem reads this.
     */
    private ItemStack item;
    private boolean cancelled;

    public BlockDispenseEvent(Block block, ItemStack item) { super(block); this.item = item; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
