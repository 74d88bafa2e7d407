// Stand-in for the Core's Vystorm.vystorm_core.panel.PanelContext: the viewer and texts while a panel renders.
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core.lang.Lang;
import org.bukkit.entity.Player;

public final class PanelContext {
    private final Player player;
    private final Lang lang;

    PanelContext(Player player, Lang lang) {
        this.player = player;
        this.lang = lang;
    }

    /** The viewer; null in a preview. */
    public Player player() { return player; }

    /** Plain text of a key of the owning plug-in's Lang, for the viewer. */
    public String text(String key, Object... pairs) { return lang.plain(player, key, pairs); }
}
