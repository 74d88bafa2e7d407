// Stand-in for Paper's org.bukkit.event.world.PortalCreateEvent.
package org.bukkit.event.world;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class PortalCreateEvent extends WorldEvent implements Cancellable {
    public enum CreateReason { FIRE, NETHER_PAIR, END_PLATFORM }

    private final List<BlockState> blocks;
    private final Entity entity;
    private final CreateReason reason;
    private boolean cancelled;

    public PortalCreateEvent(List<BlockState> blocks, World world, Entity entity, CreateReason reason) {
        super(world);
        // Copies the list, so changes through getBlocks never reach the caller's list; Bukkit
        // keeps the list it is given.
        this.blocks = new ArrayList<>(blocks);
        this.entity = entity;
        this.reason = reason;
    }

    /** The blocks the portal is made of. */
    public List<BlockState> getBlocks() { return blocks; }

    /** The entity that made the portal, or null. */
    public Entity getEntity() { return entity; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
