// Stand-in for the Core's chat buttons (core.message().chat()): clickable "[label]" parts of chat messages.
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.logging.Level;

import Vystorm.vystorm_core.CoreApi;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ChatButtons {
    private static final class Button {
        final String id, label, permission;
        final Consumer<Player> onClick;
        final boolean once;
        boolean used;

        Button(String id, String label, String permission, Consumer<Player> onClick, boolean once) {
            this.id = id;
            this.label = label;
            this.permission = permission;
            this.onClick = onClick;
            this.once = once;
        }
    }

    private final Plugin core;
    private final List<Button> buttons = new ArrayList<>();

    ChatButtons(Plugin core) { this.core = core; }

    public Component button(String label, String hover, String permission, Consumer<Player> onClick) {
        return add(label, hover, permission, onClick, false);
    }

    /** A button that runs its action only once. */
    public Component buttonOnce(String label, String hover, String permission, Consumer<Player> onClick) {
        return add(label, hover, permission, onClick, true);
    }

    private Component add(String label, String hover, String permission, Consumer<Player> onClick, boolean once) {
        var lang = CoreApi.api().orElseThrow().lang();
        String text = lang.resolve(null, label);
        Button b = new Button("button-" + (buttons.size() + 1), text, permission, onClick, once);
        buttons.add(b);
        Component shown = Component.text("[" + text + "]");
        return hover == null ? shown : shown.hoverEvent(HoverEvent.showText(Component.text(lang.resolve(null, hover))));
    }

    /** Presses the newest button with this id or label (brackets optional, any case); false when there is none. */
    public boolean press(Player p, String labelOrId) {
        String want = labelOrId.strip();
        if (want.startsWith("[") && want.endsWith("]")) want = want.substring(1, want.length() - 1);
        for (int i = buttons.size() - 1; i >= 0; i--) {
            Button b = buttons.get(i);
            if (!b.id.equals(want) && !b.label.toLowerCase(Locale.ROOT).equals(want.toLowerCase(Locale.ROOT))) continue;
            if (b.permission != null && !b.permission.isEmpty() && !p.hasPermission(b.permission)) {
                p.sendMessage("You do not have permission.");
            } else if (b.once && b.used) {
                p.sendMessage("This button has already been used.");
            } else {
                b.used = true;
                try {
                    b.onClick.accept(p);
                } catch (RuntimeException e) {
                    core.getLogger().log(Level.SEVERE, "Chat button " + b.id + " failed", e);
                }
            }
            return true;
        }
        return false;
    }
}
