// Stand-in for the Core's panel system (core.gui().panels()): renders panels as text lines and lets players act on them.
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;

import Vystorm.vystorm_core.CoreApi;
import host.HostPlayer;
import host.Out;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public final class PanelsInterface {
    /** One player's open panel: what was rendered and its widgets by id (only those shown). */
    static final class View {
        final Player player;
        final Panels owner;
        final String id;
        final PanelSpec spec;
        Panel panel;
        final Map<String, Ui.Element<?>> widgets = new LinkedHashMap<>();
        final Map<String, String> tabs = new HashMap<>();

        View(Player player, Panels owner, String id, PanelSpec spec) {
            this.player = player;
            this.owner = owner;
            this.id = id;
            this.spec = spec;
        }
    }

    private final Map<String, Panels> byPlugin = new LinkedHashMap<>();
    private final Map<UUID, View> views = new HashMap<>();

    public PanelsInterface(Plugin core) {
        core.getServer().getPluginManager().registerEvent(PlayerQuitEvent.class, new Listener() { }, EventPriority.MONITOR,
                (l, e) -> views.remove(((PlayerQuitEvent) e).getPlayer().getUniqueId()), core, false);
    }

    public Panels of(Plugin plugin) {
        return byPlugin.computeIfAbsent(plugin.getName(), n -> new Panels(this, plugin));
    }

    PanelOpenResult open(Panels owner, Player p, String id) {
        PanelSpec spec = owner.specs.get(id);
        if (spec == null || (p instanceof HostPlayer hp && !hp.canShowPanels()) || !spec.access.test(p)) {
            return PanelOpenResult.NONE;
        }
        View view = new View(p, owner, id, spec);
        views.put(p.getUniqueId(), view);
        render(view);
        return PanelOpenResult.OPENED;
    }

    void refreshAll(Panels owner, String id) {
        for (View v : new ArrayList<>(views.values())) if (v.owner == owner && v.id.equals(id)) rerender(v);
    }

    void rerender(View v) {
        if (views.get(v.player.getUniqueId()) != v) return;
        if (!v.spec.access.test(v.player)) {
            views.remove(v.player.getUniqueId());
            Out.line(v.player.getName() + " closed the panel (no access)");
            return;
        }
        render(v);
    }

    void close(View v) {
        if (views.remove(v.player.getUniqueId(), v)) Out.line(v.player.getName() + " closed the panel");
    }

    private void render(View v) {
        try {
            v.panel = v.spec.render.apply(new PanelContext(v.player, CoreApi.api().orElseThrow().lang().of(v.owner.owner)));
        } catch (RuntimeException e) {
            v.owner.owner.getLogger().log(Level.SEVERE, "Panel " + v.id + " could not be rendered", e);
            views.remove(v.player.getUniqueId(), v);
            Out.line(v.player.getName() + " panel: error the panel could not be drawn");
            return;
        }
        v.tabs.clear();
        print(v);
    }

    // ------------------------------------------------------------------ text output

    private static String t(Player viewer, Object text) {
        return text == null ? "" : CoreApi.api().orElseThrow().lang().resolve(viewer, String.valueOf(text));
    }

    private static String num(double d) {
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
    }

    private void print(View v) {
        v.widgets.clear();
        Panel panel = v.panel;
        String sub = panel.subtitle == null ? "" : " | " + t(v.player, panel.subtitle);
        Out.line(v.player.getName() + " sees panel " + v.id + ": " + t(v.player, panel.title) + sub);
        for (Ui.Element<?> e : panel.children) print(v, e, "  ", "");
    }

    /** Registers a widget id (qualified by the prefix; duplicates get #2, #3...) and returns it. */
    private static String key(View v, Ui.Element<?> e, String prefix) {
        if (e.id == null) return null;
        String id = prefix + e.id, k = id;
        for (int n = 2; v.widgets.containsKey(k); n++) k = id + "#" + n;
        v.widgets.put(k, e);
        return k;
    }

    private void print(View v, Ui.Element<?> e, String indent, String prefix) {
        Player p = v.player;
        switch (e) {
            case Ui.Box box -> {
                for (Ui.Element<?> c : box.children) print(v, c, indent, prefix);
            }
            case Ui.Section s -> {
                Out.line(indent + "[section] " + t(p, s.title) + flags(p, s));
                for (Ui.Element<?> c : s.children) print(v, c, indent + "  ", prefix);
            }
            case Ui.Tabs tabs -> {
                String id = key(v, tabs, prefix);
                String sel = selectedTab(v, tabs);
                List<String> names = new ArrayList<>();
                for (Ui.Tabs.Tab tab : tabs.tabs) names.add(option(p, tab.key(), tab.label()) + (tab.key().equals(sel) ? "*" : ""));
                Out.line(indent + "[tabs " + id + "] " + String.join(" | ", names) + flags(p, tabs));
                for (Ui.Tabs.Tab tab : tabs.tabs) {
                    if (tab.key().equals(sel)) for (Ui.Element<?> c : tab.content()) print(v, c, indent + "  ", prefix);
                }
            }
            case Ui.Table table -> {
                String id = key(v, table, prefix);
                List<String> cols = new ArrayList<>();
                for (String label : table.columns.values()) if (!t(p, label).isEmpty()) cols.add(t(p, label));
                Out.line(indent + "[table " + id + "] " + String.join(" | ", cols) + flags(p, table));
                if (table.rows.isEmpty()) Out.line(indent + "  (" + t(p, table.empty) + ")");
                for (Ui.Row row : table.rows) {
                    List<String> cells = new ArrayList<>();
                    for (Object cell : row.cells) {
                        cells.add(cell instanceof Ui.Element<?> w ? inline(v, w, id + "." + row.key + ".") : t(p, cell));
                    }
                    Out.line(indent + "  row " + row.key + (row.key.equals(table.selected) ? "*" : "") + ": "
                            + String.join(" | ", cells));
                }
            }
            default -> Out.line(indent + inline(v, e, prefix));
        }
    }

    /** One widget on one line. */
    private String inline(View v, Ui.Element<?> e, String prefix) {
        Player p = v.player;
        String id = key(v, e, prefix);
        String head = id == null ? "" : " " + id;
        String body = switch (e) {
            case Ui.Text x -> "[text" + head + "] " + t(p, x.text) + (x.style == Ui.TextStyle.NORMAL ? "" : " (" + x.style.name().toLowerCase() + ")");
            case Ui.Heading x -> "[heading" + head + "] " + t(p, x.text);
            case Ui.Button x -> "[button" + head + "] " + t(p, x.label) + (x.confirmTitle != null ? " (asks first)" : "");
            case Ui.Buttons x -> {
                List<String> parts = new ArrayList<>();
                for (Ui.Button b : x.buttons) parts.add(inline(v, b, prefix));
                yield String.join(" ", parts);
            }
            case Ui.Toggle x -> "[toggle" + head + "] " + t(p, x.label) + ": " + (x.value ? "on" : "off")
                    + (x.description == null ? "" : " - " + t(p, x.description));
            case Ui.Input x -> "[input" + head + "] " + t(p, x.label) + " = \"" + x.value + "\""
                    + (x.placeholder == null ? "" : " (hint: " + t(p, x.placeholder) + ")") + " (max " + x.maxLength + ")";
            case Ui.NumberField x -> "[number" + head + "] " + t(p, x.label) + " = " + num(x.value) + range(x.min, x.max, x.step);
            case Ui.Slider x -> "[slider" + head + "] " + t(p, x.label) + " = " + x.format.replace("{v}", num(x.value))
                    + range(x.min, x.max, x.step);
            case Ui.Select x -> {
                List<String> opts = new ArrayList<>();
                for (Map.Entry<String, String> o : x.options.entrySet()) opts.add(option(p, o.getKey(), o.getValue()));
                yield "[select" + head + "] " + t(p, x.label) + " = " + (x.value == null ? "(none)" : x.value) + " (" + String.join("|", opts) + ")";
            }
            default -> "[" + e.getClass().getSimpleName().toLowerCase() + head + "]";
        };
        return body + flags(p, e);
    }

    private static String range(double min, double max, double step) {
        String lo = min == -Double.MAX_VALUE ? "" : num(min), hi = max == Double.MAX_VALUE ? "" : num(max);
        return " (" + lo + ".." + hi + " step " + num(step) + ")";
    }

    private static String option(Player p, String key, String label) {
        String text = t(p, label);
        return text.isEmpty() || text.equalsIgnoreCase(key) ? key : key + "=" + text;
    }

    private static String flags(Player p, Ui.Element<?> e) {
        StringBuilder b = new StringBuilder();
        if (e.disabled) b.append(" (disabled)");
        if (!e.tooltip.isEmpty()) {
            List<String> lines = new ArrayList<>();
            for (Object o : e.tooltip) lines.add(t(p, o));
            b.append(" {tip: ").append(String.join(" / ", lines)).append('}');
        }
        return b.toString();
    }

    private static String selectedTab(View v, Ui.Tabs tabs) {
        String sel = v.tabs.getOrDefault(tabs.id, tabs.selected);
        for (Ui.Tabs.Tab tab : tabs.tabs) if (tab.key().equals(sel)) return sel;
        return tabs.tabs.isEmpty() ? null : tabs.tabs.getFirst().key();
    }

    // ------------------------------------------------------------------ acting (host-facing)

    private View view(Player p) {
        View v = views.get(p.getUniqueId());
        if (v == null) Out.line(p.getName() + " panel: error no panel is open");
        return v;
    }

    /** The widget with this id in the player's open panel, if it has the type and is enabled; else prints why not. */
    private <E> E widget(View v, String id, Class<E> type) {
        Ui.Element<?> e = v.widgets.get(id);
        if (!type.isInstance(e)) {
            Out.line(v.player.getName() + " panel: error no " + (type == Ui.Element.class ? "widget" : type.getSimpleName().toLowerCase()) + " " + id);
            return null;
        }
        if (e.disabled) {
            Out.line(v.player.getName() + " panel: error " + id + " is disabled");
            return null;
        }
        return type.cast(e);
    }

    /** Runs a handler as the viewer's action, prints its Result, then closes-and-runs or re-renders as asked. */
    private void run(View v, Function<PanelAction, Result> handler) {
        PanelAction a = new PanelAction(this, v);
        a.running = true;
        Result r;
        try {
            r = handler == null ? Result.ok() : handler.apply(a);
        } catch (RuntimeException e) {
            v.owner.owner.getLogger().log(Level.SEVERE, "Panel " + v.id + " handler failed", e);
            r = Result.error("internal error");
        } finally {
            a.running = false;
        }
        if (r == null) r = Result.ok();
        Out.line(v.player.getName() + " panel: " + (r.isOk() ? "ok" : "error") + (r.message() == null ? "" : " " + t(v.player, r.message())));
        if (a.then != null) {
            close(v);
            a.then.accept(v.player);
        } else if (a.refresh) {
            rerender(v);
        }
    }

    /** Presses a button; a button with a confirm question asks through a dialog first. */
    public boolean press(Player p, String id) {
        View v = view(p);
        Ui.Button b = v == null ? null : widget(v, id, Ui.Button.class);
        if (b == null) return false;
        if (b.confirmTitle == null) {
            run(v, b.onClick);
        } else {
            CoreApi.api().orElseThrow().dialogs().confirm(v.owner.owner, p, b.confirmTitle, b.confirmQuestion,
                    () -> run(v, b.onClick), () -> Out.line(p.getName() + " panel: cancelled"),
                    x -> views.get(x.getUniqueId()) == v && v.spec.access.test(x));
        }
        return true;
    }

    public boolean toggle(Player p, String id, boolean value) {
        View v = view(p);
        Ui.Toggle w = v == null ? null : widget(v, id, Ui.Toggle.class);
        if (w == null) return false;
        run(v, a -> w.onChange == null ? Result.ok() : w.onChange.apply(a, value));
        return true;
    }

    /** Chooses an option of a select, a tab of tabs, or a row of a table. */
    public boolean select(Player p, String id, String key) {
        View v = view(p);
        Ui.Element<?> e = v == null ? null : widget(v, id, Ui.Element.class);
        if (e == null) return false;
        switch (e) {
            case Ui.Select s when s.options.containsKey(key) -> run(v, a -> s.onChange == null ? Result.ok() : s.onChange.apply(a, key));
            case Ui.Tabs tabs when tabs.tabs.stream().anyMatch(x -> x.key().equals(key)) -> {
                v.tabs.put(tabs.id, key);
                PanelAction[] seen = new PanelAction[1];
                run(v, a -> {
                    seen[0] = a;
                    return tabs.onTab == null ? Result.ok() : tabs.onTab.apply(a, key);
                });
                // the panel switches tabs on its own: show the new tab unless the handler re-rendered or closed
                if (!seen[0].refresh && seen[0].then == null && views.get(p.getUniqueId()) == v) print(v);
            }
            case Ui.Table table when table.rows.stream().anyMatch(r -> r.key.equals(key)) ->
                    run(v, a -> table.onSelect == null ? Result.ok() : table.onSelect.apply(a, key));
            default -> {
                Out.line(p.getName() + " panel: error " + id + " has no choice " + key);
                return false;
            }
        }
        return true;
    }

    /** Types text into an input (cut to its maximum length, as the client's field would). */
    public boolean input(Player p, String id, String text) {
        View v = view(p);
        Ui.Input w = v == null ? null : widget(v, id, Ui.Input.class);
        if (w == null) return false;
        String value = text == null ? "" : text.length() > w.maxLength ? text.substring(0, w.maxLength) : text;
        run(v, a -> w.onChange == null ? Result.ok() : w.onChange.apply(a, value));
        return true;
    }

    /** Sets a number field or slider (kept in its range; a slider snaps to its step). */
    public boolean number(Player p, String id, double value) {
        View v = view(p);
        Ui.Element<?> e = v == null ? null : widget(v, id, Ui.Element.class);
        if (e instanceof Ui.NumberField n) {
            double x = Math.clamp(value, n.min, n.max);
            run(v, a -> n.onChange == null ? Result.ok() : n.onChange.apply(a, x));
        } else if (e instanceof Ui.Slider s) {
            double x = Math.clamp(s.min + Math.round((value - s.min) / s.step) * s.step, s.min, s.max);
            run(v, a -> s.onChange == null ? Result.ok() : s.onChange.apply(a, x));
        } else {
            if (e != null) Out.line(p.getName() + " panel: error " + id + " is not a number or slider");
            return false;
        }
        return true;
    }

    public boolean close(Player p) {
        View v = views.get(p.getUniqueId());
        if (v == null) return false;
        close(v);
        return true;
    }

    /** Prints the player's open panel again as last rendered. */
    public boolean show(Player p) {
        View v = view(p);
        if (v != null) print(v);
        return v != null;
    }

    /** Prints the Core main-menu entries the player may open: "<category> <plugin>:<panel> <icon> <label>". */
    public List<String> menu(Player p) {
        List<String> out = new ArrayList<>();
        for (Panels owner : byPlugin.values()) {
            for (Map.Entry<String, PanelSpec> e : owner.specs.entrySet()) {
                PanelSpec s = e.getValue();
                if (s.category != null && s.access.test(p)) {
                    out.add(s.category + " " + owner.owner.getName() + ":" + e.getKey() + " " + s.menuIcon + " " + t(p, s.menuLabel));
                }
            }
        }
        Out.line(p.getName() + " sees core menu: " + (out.isEmpty() ? "(empty)" : String.join(", ", out)));
        return out;
    }

    /** Opens a panel as the Core's menu does: the panel, or the plug-in's fallback when the client cannot show it. */
    public PanelOpenResult openEntry(Player p, String pluginName, String panelId) {
        Panels owner = byPlugin.get(pluginName);
        PanelSpec spec = owner == null ? null : owner.specs.get(panelId);
        if (spec == null || !spec.access.test(p)) {
            Out.line(p.getName() + " panel: error no panel " + pluginName + ":" + panelId + " for you");
            return PanelOpenResult.NONE;
        }
        PanelOpenResult r = open(owner, p, panelId);
        if (r == PanelOpenResult.NONE && spec.fallback != null) spec.fallback.accept(p);
        return r;
    }
}
