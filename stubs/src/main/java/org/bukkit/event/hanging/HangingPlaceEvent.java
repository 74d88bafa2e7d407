// Stand-in for Paper's org.bukkit.event.hanging.HangingPlaceEvent.
package org.bukkit.event.hanging;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class HangingPlaceEvent extends HangingEvent implements Cancellable {
    private final Player player;
    private final Block block;
    private final BlockFace blockFace;
    private boolean cancelled;

    /**
     * Paper's event also gives the hand and item used, through getHand and getItemStack, but this
     * stub has neither.
     */
    public HangingPlaceEvent(Hanging hanging, Player player, Block block, BlockFace blockFace) {
        super(hanging);
        this.player = player;
        this.block = block;
        this.blockFace = blockFace;
    }

    public Player getPlayer() { return player; }

    /** The block the hanging is placed against. */
    public Block getBlock() { return block; }

    public BlockFace getBlockFace() { return blockFace; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
