// Stand-in for the Core's runtime service (core.runtime()).
package Vystorm.vystorm_core.combat;

import org.bukkit.plugin.Plugin;

public final class RuntimeService {

    private final CombatRegistry combat;

    public RuntimeService(Plugin core) {
        combat = new CombatRegistry(core);
    }

    public CombatRegistry combat() {
        return combat;
    }
}
