// Stand-in for the Core's Vystorm.vystorm_core.panel.Panels: one plug-in's registered panels.
package Vystorm.vystorm_core.panel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Panels {
    final PanelsInterface ui;
    final Plugin owner;
    final Map<String, PanelSpec> specs = new LinkedHashMap<>();

    Panels(PanelsInterface ui, Plugin owner) {
        this.ui = ui;
        this.owner = owner;
    }

    public void register(String panelId, PanelSpec spec) { specs.put(panelId, spec); }

    /** Renders the panel for the player; NONE when the client cannot show panels or access is refused. */
    public PanelOpenResult open(Player player, String panelId) { return ui.open(this, player, panelId); }

    /** Re-renders the panel for everyone who has it open. */
    public void refreshAll(String panelId) { ui.refreshAll(this, panelId); }
}
