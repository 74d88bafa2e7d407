// Stand-in for Paper's org.bukkit.block.BlockState: a block's type captured at a position.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface BlockState {
    Material getType();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Block getBlock();

    /** Writes this state's type into the world. */
    boolean update();
}
