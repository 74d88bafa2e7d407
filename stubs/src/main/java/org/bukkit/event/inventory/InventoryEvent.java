// Stand-in for Paper's org.bukkit.event.inventory.InventoryEvent (holds the top inventory, not a view).
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public abstract class InventoryEvent extends Event {
    protected final Inventory inventory;

    protected InventoryEvent(Inventory top) { this.inventory = top; }

    /** The top inventory of the open view. */
    public Inventory getInventory() { return inventory; }
}
