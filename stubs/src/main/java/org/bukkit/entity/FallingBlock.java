// Stand-in for Paper's org.bukkit.entity.FallingBlock: a falling sand-like block.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface FallingBlock extends Entity {
    BlockData getBlockData();
}
