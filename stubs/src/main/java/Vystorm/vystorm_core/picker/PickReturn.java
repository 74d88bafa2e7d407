// Stand-in for the Core's Vystorm.vystorm_core.picker.PickReturn: where the picker goes back to after a pick.
package Vystorm.vystorm_core.picker;

import org.bukkit.plugin.Plugin;

public final class PickReturn {
    final Plugin plugin;
    final String panelId, state;

    private PickReturn(Plugin plugin, String panelId, String state) {
        this.plugin = plugin;
        this.panelId = panelId;
        this.state = state;
    }

    /** Back to the plug-in's panel (state: the page state to restore; kept, not interpreted here). */
    public static PickReturn panel(Plugin plugin, String panelId, String state) {
        return new PickReturn(plugin, panelId, state);
    }
}
