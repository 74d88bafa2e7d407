// Stand-in for Paper's org.bukkit.event.player.PlayerInteractEvent.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final BlockFace blockFace;
    private Result useClickedBlock;
    private Result useItemInHand = Result.DEFAULT;

    /**
     * A clicked block starts with block use DEFAULT in this stub, while Bukkit starts it at ALLOW,
     * so useInteractedBlock() read before any change differs.
     */
    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace) {
        super(who);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.blockFace = clickedFace;
        // As in Bukkit, a click without a block (air) starts with the block use denied.
        this.useClickedBlock = clickedBlock == null ? Result.DENY : Result.DEFAULT;
    }

    public Action getAction() { return action; }

    public ItemStack getItem() { return item; }

    public Block getClickedBlock() { return clickedBlock; }

    public BlockFace getBlockFace() { return blockFace; }

    public Result useInteractedBlock() { return useClickedBlock; }

    public void setUseInteractedBlock(Result useInteractedBlock) { this.useClickedBlock = useInteractedBlock; }

    public Result useItemInHand() { return useItemInHand; }

    public void setUseItemInHand(Result useItemInHand) { this.useItemInHand = useItemInHand; }

    /** Cancelled means the block use is denied. */
    @Override public boolean isCancelled() { return useClickedBlock == Result.DENY; }

    /** true denies both uses; false lifts any denial back to DEFAULT. */
    @Override public void setCancelled(boolean cancel) {
        if (cancel) {
            useClickedBlock = Result.DENY;
            useItemInHand = Result.DENY;
        } else {
            if (useClickedBlock == Result.DENY) useClickedBlock = Result.DEFAULT;
            if (useItemInHand == Result.DENY) useItemInHand = Result.DEFAULT;
        }
    }
}
