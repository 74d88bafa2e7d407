// Stand-in for Paper's org.bukkit.World (host.HostWorld implements it).
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {
    String getName();

    UUID getUID();

    Location getSpawnLocation();

    Block getBlockAt(int x, int y, int z);

    int getHighestBlockYAt(int x, int z);

    List<Entity> getEntities();

    List<Player> getPlayers();
}
