// Stand-in for Paper's org.bukkit.inventory.Inventory: numbered slots of items (host.HostInventory implements it).
package org.bukkit.inventory;

import org.bukkit.Location;

public interface Inventory {
    /** null for an empty slot. */
    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    ItemStack[] getContents();

    void clear();

    /** The holder given when the inventory was made. */
    InventoryHolder getHolder();

    /** Where the inventory's block is; null for inventories of no block. */
    Location getLocation();
}
