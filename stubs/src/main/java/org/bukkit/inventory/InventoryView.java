// Stand-in for Paper's org.bukkit.inventory.InventoryView: an open inventory screen.
package org.bukkit.inventory;

public interface InventoryView {
}
