// Stand-in for the Core's area service (core.area()): regions, edit guards and area flags.
package Vystorm.vystorm_core.region;

import Vystorm.vystorm_core.blocks.EditGuards;

import org.bukkit.plugin.Plugin;

public final class AreaService {

    private final RegionService regions;
    private final EditGuards editGuards;
    private final AreaFlags flags;

    public AreaService(Plugin core) {
        regions = new RegionService(core);
        editGuards = new EditGuards(core);
        flags = new AreaFlags(core);
    }

    public RegionService regions() {
        return regions;
    }

    public EditGuards editGuards() {
        return editGuards;
    }

    public AreaFlags flags() {
        return flags;
    }
}
