// Stand-in for the Core's dialogs (core.dialogs()): a prompt or yes/no question answered by the player's next chat line.
package Vystorm.vystorm_core.panel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;

import Vystorm.vystorm_core.CoreApi;
import host.Out;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public final class Dialogs {
    private record Pending(Plugin owner, String initial, boolean confirm, Consumer<String> onAnswer, Runnable onCancel,
                           Predicate<Player> stillAllowed) {
    }

    private final Map<UUID, Pending> pending = new HashMap<>();

    public Dialogs(Plugin core) {
        var pm = core.getServer().getPluginManager();
        Listener l = new Listener() { };
        pm.registerEvent(AsyncPlayerChatEvent.class, l, EventPriority.LOWEST, (x, e) -> {
            AsyncPlayerChatEvent chat = (AsyncPlayerChatEvent) e;
            if (pending.containsKey(chat.getPlayer().getUniqueId())) {
                chat.setCancelled(true);
                answer(chat.getPlayer(), chat.getMessage());
            }
        }, core, false);
        pm.registerEvent(PlayerQuitEvent.class, l, EventPriority.MONITOR,
                (x, e) -> pending.remove(((PlayerQuitEvent) e).getPlayer().getUniqueId()), core, false);
    }

    private static String t(Player p, String text) {
        return text == null ? "" : CoreApi.api().orElseThrow().lang().resolve(p, text);
    }

    /** Asks for one line of text; "cancel" cancels. A new dialog replaces an unanswered one. */
    public void prompt(Plugin owner, Player viewer, String title, String question, String initial,
                       Consumer<String> onAnswer, Runnable onCancel, Predicate<Player> stillAllowed) {
        pending.put(viewer.getUniqueId(), new Pending(owner, initial, false, onAnswer, onCancel, stillAllowed));
        Out.line(viewer.getName() + " dialog: " + t(viewer, title) + " | " + t(viewer, question)
                + (initial == null || initial.isEmpty() ? "" : " [" + initial + "]") + " (answer in chat, or cancel)");
    }

    /** Asks a yes/no question: "yes" or "confirm" runs onYes, anything else onNo. */
    public void confirm(Plugin owner, Player viewer, String title, String question, Runnable onYes, Runnable onNo,
                        Predicate<Player> stillAllowed) {
        pending.put(viewer.getUniqueId(), new Pending(owner, null, true, text -> onYes.run(), onNo, stillAllowed));
        Out.line(viewer.getName() + " dialog: " + t(viewer, title) + " | " + t(viewer, question) + " (yes/no)");
    }

    /** Answers the player's open dialog (an empty answer takes a prompt's initial text). False when none is open. */
    public boolean answer(Player p, String text) {
        Pending d = pending.remove(p.getUniqueId());
        if (d == null) return false;
        if (d.stillAllowed != null && !d.stillAllowed.test(p)) {
            p.sendMessage("You may no longer answer this.");
            return true;
        }
        String answer = text == null || text.isEmpty() ? (d.initial == null ? "" : d.initial) : text;
        String word = answer.trim().toLowerCase(Locale.ROOT);
        try {
            if (word.equals("cancel") || (d.confirm && !word.equals("yes") && !word.equals("confirm"))) {
                if (d.onCancel != null) d.onCancel.run();
            } else if (d.onAnswer != null) {
                d.onAnswer.accept(answer);
            }
        } catch (RuntimeException e) {
            d.owner.getLogger().log(Level.SEVERE, "Dialog answer handler failed", e);
        }
        return true;
    }
}
