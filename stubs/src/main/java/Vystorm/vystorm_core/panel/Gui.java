// Stand-in for the Core's GUI service (core.gui()): panels and the player picker.
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core.picker.Pickers;
import org.bukkit.plugin.Plugin;

public final class Gui {
    private final PanelsInterface panels;
    private final Pickers pickers;

    public Gui(Plugin core) {
        panels = new PanelsInterface(core);
        pickers = new Pickers(core);
    }

    public PanelsInterface panels() { return panels; }

    public Pickers pickers() { return pickers; }
}
