// Stand-in for Paper's org.bukkit.event.player.PlayerRiptideEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerRiptideEvent extends PlayerEvent {
    /**
     * No getItem here, unlike Paper.
     */
    private final ItemStack item;

    public PlayerRiptideEvent(Player who, ItemStack item) { super(who); this.item = item; }
}
