// Stand-in for the Core's RegionEnterEvent: a player's block position came into a region.
package Vystorm.vystorm_core.region;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public final class RegionEnterEvent extends Event {

    private final Player player;
    private final Region region;

    public RegionEnterEvent(Player player, Region region) {
        this.player = player;
        this.region = region;
    }

    public Player getPlayer() {
        return player;
    }

    public Region region() {
        return region;
    }
}
