// Stand-in for Paper's org.bukkit.event.player.PlayerTakeLecternBookEvent.
package org.bukkit.event.player;

import org.bukkit.block.Lectern;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerTakeLecternBookEvent extends PlayerEvent implements Cancellable {
    private final Lectern lectern;
    private boolean cancelled;

    /**
     * Lacks Paper's getBook for the book being taken.
     */
    public PlayerTakeLecternBookEvent(Player who, Lectern lectern) { super(who); this.lectern = lectern; }

    public Lectern getLectern() { return lectern; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
