// Stand-in for Paper's org.bukkit.event.inventory.InventoryInteractEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private final HumanEntity who;
    private boolean cancelled;

    protected InventoryInteractEvent(Inventory top, HumanEntity who) { super(top); this.who = who; }

    public HumanEntity getWhoClicked() { return who; }

    /**
     * A plain flag here, while Paper reads cancellation from the event's Result.
     */
    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
