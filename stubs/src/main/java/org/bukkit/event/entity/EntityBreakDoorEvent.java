// Stand-in for Paper's org.bukkit.event.entity.EntityBreakDoorEvent.
package org.bukkit.event.entity;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;

public class EntityBreakDoorEvent extends EntityChangeBlockEvent {
    public EntityBreakDoorEvent(LivingEntity entity, Block targetBlock) { super(entity, targetBlock, Material.AIR); }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
}
