// Stand-in for the Core's particle service (core.particle()).
package Vystorm.vystorm_core.visual;

import org.bukkit.plugin.Plugin;

public final class ParticleService {

    private final Visuals visuals = new Visuals();

    public ParticleService(Plugin core) {
    }

    public Visuals visuals() {
        return visuals;
    }
}
