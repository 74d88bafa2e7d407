// Stand-in for Paper's org.bukkit.event.world.StructureGrowEvent (the tree species is left out).
package org.bukkit.event.world;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class StructureGrowEvent extends WorldEvent implements Cancellable {
    private final Location location;
    private final boolean bonemeal;
    private final Player player;
    private final List<BlockState> blocks;
    private boolean cancelled;

    public StructureGrowEvent(Location location, boolean bonemeal, Player player, List<BlockState> blocks) {
        super(location.getWorld());
        this.location = location;
        this.bonemeal = bonemeal;
        this.player = player;
        // Copies the list, so removals through getBlocks never reach the caller's list; Bukkit
        // keeps the list it is given.
        this.blocks = new ArrayList<>(blocks);
    }

    public Location getLocation() { return location; }

    /** The blocks the structure sets; listeners may remove from it. */
    public List<BlockState> getBlocks() { return blocks; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
