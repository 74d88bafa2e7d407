// Stand-in for Paper's org.bukkit.event.inventory.InventoryDragEvent.
package org.bukkit.event.inventory;

import java.util.LinkedHashSet;
import java.util.Set;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends InventoryInteractEvent {
    /**
     * No getter here, unlike Paper's getRawSlots.
     */
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(Inventory top, HumanEntity who, Set<Integer> rawSlots) {
        super(top, who);
        this.rawSlots = new LinkedHashSet<>(rawSlots);
    }
}
