// Stand-in for Paper's org.bukkit.block.Block: one position of a world (host.HostBlock implements it).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();

    void setType(Material type);

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Block getRelative(BlockFace face);

    Block getRelative(int dx, int dy, int dz);

    BlockData getBlockData();
}
