// Stand-in for the Core's EditAsk: one 16×16 chunk column, a Y band, and who edits (null: no actor).
package Vystorm.vystorm_core.blocks;

import java.util.UUID;

import org.bukkit.World;

public record EditAsk(World world, UUID actor, int chunkX, int chunkZ, int minY, int maxY) { }
