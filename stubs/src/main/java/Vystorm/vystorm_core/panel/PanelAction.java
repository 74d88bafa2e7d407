// Stand-in for the Core's Vystorm.vystorm_core.panel.PanelAction: a player's action on an open panel.
package Vystorm.vystorm_core.panel;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

public final class PanelAction {
    private final PanelsInterface ui;
    final PanelsInterface.View view;
    boolean running, refresh;
    Consumer<Player> then;

    PanelAction(PanelsInterface ui, PanelsInterface.View view) {
        this.ui = ui;
        this.view = view;
    }

    public Player player() { return view.player; }

    /** Re-renders the panel (after the handler has answered, or now when called later). */
    public void refresh() {
        if (running) refresh = true;
        else ui.rerender(view);
    }

    /** Closes the panel, then runs the task with the viewer. */
    public void closeAndThen(Consumer<Player> task) {
        if (running) {
            then = task;
        } else {
            ui.close(view);
            task.accept(view.player);
        }
    }
}
