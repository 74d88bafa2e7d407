// Stand-in for Paper's org.bukkit.event.player.PlayerCommandPreprocessEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    /**
     * Not settable here, while Paper offers setMessage to rewrite the command.
     */
    private String message;
    private boolean cancelled;

    public PlayerCommandPreprocessEvent(Player player, String message) { super(player); this.message = message; }

    /** The whole command line, starting with '/'. */
    public String getMessage() { return message; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
