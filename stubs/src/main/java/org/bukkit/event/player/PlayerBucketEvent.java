// Stand-in for Paper's org.bukkit.event.player.PlayerBucketEvent.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private final Block block;
    private ItemStack itemStack;
    private boolean cancelled;

    protected PlayerBucketEvent(Player who, Block block, ItemStack itemStack) {
        super(who);
        this.block = block;
        this.itemStack = itemStack;
    }

    /** The block the bucket is emptied into or filled from. */
    public Block getBlock() { return block; }

    /** The item the player holds afterwards. */
    public ItemStack getItemStack() { return itemStack; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
