// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: an item's display name and lore.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface ItemMeta {
    /** null when the item shows its default name. */
    Component displayName();

    void displayName(Component name);

    /** null when there is none. */
    List<Component> lore();

    void lore(List<? extends Component> lines);
}
