// Stand-in for Paper's org.bukkit.event.raid.RaidTriggerEvent.
package org.bukkit.event.raid;

import org.bukkit.Raid;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class RaidTriggerEvent extends RaidEvent implements Cancellable {
    private final Player player;
    private boolean cancelled;

    public RaidTriggerEvent(Raid raid, World world, Player player) { super(raid, world); this.player = player; }

    public Player getPlayer() { return player; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
