// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(Inventory top, HumanEntity who, int rawSlot, ClickType click) {
        super(top, who);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    /** The slot in view numbering: the top inventory first, then the player's. */
    public int getRawSlot() { return rawSlot; }

    public ClickType getClick() { return click; }
}
