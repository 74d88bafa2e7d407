// Stand-in for Paper's org.bukkit.event.entity.EntityExplodeEvent.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    /**
     * Unlike Bukkit, no getLocation, getYield or setYield reads these fields.
     */
    private final Location location;
    private final List<Block> blocks;
    private float yield;
    private boolean cancelled;

    public EntityExplodeEvent(Entity what, Location location, List<Block> blocks, float yield) {
        super(what);
        this.location = location;
        this.blocks = new ArrayList<>(blocks);
        this.yield = yield;
    }

    /** The blocks the blast destroys; listeners may remove from it. */
    public List<Block> blockList() { return blocks; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
