// Stand-in for Paper's org.bukkit.entity.ItemFrame.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Hanging {
    ItemStack getItem();
}
