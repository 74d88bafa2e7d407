/*
 * Builds the protection plugin's panel menu. Rendering lays out two columns: on the left, the area
 * list with tools and plugin switches; on the right, either the chosen area's tabbed editor
 * (settings, flags, rules, people, more) or the per-world public region. Every control's handler
 * checks rights again at click time. Each edit then goes through act, globalAct or publicAct,
 * which validate it, ask the plugin to store it and refresh the panel. Per-player choices such as
 * the selected area, tab, flag subject, filter, public world and preset live in one MenuState that
 * both rendering and handlers read and write. When no panel opens, the chest menu is shown
 * instead.
 */
package at.pelnolin.vystormprotect;

import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.PanelsInterface;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Holds no area data of its own: every render reads areas, groups and the public region fresh from
 * the plugin, so a change shows only after the panel refreshes, which each successful handler
 * requests.
 */
final class ProtectPanels {

    /**
     * Panel id under which the spec is registered; open and refreshAll address the same panel by
     * it.
     */
    static final String PANEL = "protect";
    /** Top end of the radius slider; the exact box beside it follows the cap. */
    static final int SLIDER_MAX = 512;
    /** Step of the radius slider. */
    static final int SLIDER_STEP = 8;
    /**
     * Radius passed to protectSpawn by both the hint's spawn button and the tools' spawn button.
     */
    static final int NEW_RADIUS = 32;
    /** Most online players shown as quick-add buttons. */
    static final int MAX_ONLINE = 18;

    private final ProtectPlugin plugin;
    private final Panels panels;
    /**
     * Per-player menu memory, keyed by player UUID, shared by render and every click handler;
     * forget drops a player's entry.
     */
    private final MenuState state = new MenuState();

    /** Extra manager check other code may install; denies by default. */
    static volatile BiPredicate<Player, Area> MANAGES = (p, a) -> false;
    /** Selection key of the public region row. */
    static final String PUBLIC_KEY = "public.region";

    /**
     * panels stays null when no panels interface is given; open then always falls back to the
     * chest menu, and refreshAll does nothing.
     */
    ProtectPanels(ProtectPlugin plugin, PanelsInterface part) {
        this.plugin = plugin;
        this.panels = part == null ? null : part.of(plugin);
    }

    MenuState state() { return state; }

    /**
     * Registers the spec built with the plugin's current Lang, so its title and menu entry resolve
     * through that Lang.
     */
    void register() { panels.register(PANEL, spec(plugin.lang())); }

    // -------------------------------------------------- access

    static boolean admin(Player p) {
        // A null player is never an admin, which lets render and handlers pass ctx.player()
        // without a separate null check.
        return p != null && p.hasPermission("vystormprotect.admin");
    }

    /** Admins always; otherwise anyone who manages at least one area. */
    boolean access(Player p) {
        // Also the panel spec's access check, so a disabled plugin hides the panel from admins
        // too; managesAny walks every area until it finds one this player manages.
        return plugin.isEnabled() && (admin(p) || managesAny(plugin.areas(), p));
    }

    /**
     * Returns on the first managed area, so its cost is at most one manager check per area; an
     * empty collection gives false.
     */
    static boolean managesAny(Collection<Area> areas, Player p) {
        if (p == null) return false;
        for (Area a : areas) if (manager(p, a)) return true;
        return false;
    }

    /** True when this player may manage this particular area. */
    static boolean manager(Player p, Area a) {
        // Three routes grant management: being listed as a manager of the area, holding the area's
        // own manage permission node, or the installable MANAGES check. A null player or area is
        // refused before any of them runs.
        return p != null && a != null
            && (a.managedBy(p.getUniqueId())
                || p.hasPermission(ProtectPlugin.manageNode(a.name()))
                || MANAGES.test(p, a));
    }

    /** Whether the viewer may act on this area at all. */
    static boolean allowed(Player p, Area a, boolean adminOnly) {
        // Admins pass on any existing area; for adminOnly edits, such as kind and priority,
        // managers are refused. A null area is refused even for admins, which covers an area
        // deleted since the page was drawn.
        return a != null && (admin(p) || (!adminOnly && manager(p, a)));
    }

    /** Areas this viewer may act on, in the index's order. */
    static List<Area> visible(Collection<Area> all, Player p) {
        // Goes through AreaIndex.of(all) so the list keeps the index's order rather than the
        // collection's iteration order.
        List<Area> out = new ArrayList<>();
        for (Area a : AreaIndex.of(all).areas()) {
            if (allowed(p, a, false)) out.add(a);
        }
        return out;
    }

    /** The area the player is inside right now, if it is on their list. */
    static Area standing(List<Area> areas, Player p) {
        // Uses block coordinates and the world name. The first listed area that contains the block
        // wins, so with overlapping areas the one earlier in the index order is reported.
        Location l = p == null ? null : p.getLocation();
        if (l == null || l.getWorld() == null) return null;
        for (Area a : areas) {
            if (a.world().equals(l.getWorld().getName())
                && a.contains(l.getBlockX(), l.getBlockY(), l.getBlockZ())) {
                return a;
            }
        }
        return null;
    }

    /** The remembered pick if it is still listed, otherwise here, otherwise the first. */
    static Area chosen(List<Area> areas, String remembered, Area here) {
        // Example: remembered "market" was deleted and the player stands in "spawn", so "spawn" is
        // chosen; standing outside every area gives the first listed one, and an empty list gives
        // null.
        for (Area a : areas) if (a.name().equals(remembered)) return a;
        if (here != null) return here;
        return areas.isEmpty() ? null : areas.getFirst();
    }

    /**
     * Same choice as render makes, minus the public region row, for callers outside the panel; p
     * must not be null.
     */
    Area selectedFor(Player p) {
        List<Area> visible = visible(plugin.areas(), p);
        return chosen(visible, state.selected(p.getUniqueId()), standing(visible, p));
    }

    // -------------------------------------------------- spec

    PanelSpec spec(Lang lang) {
        // The chest menu is registered as the spec's fallback as well, and access gates both who
        // sees the menu entry and who may open it.
        return PanelSpec.builder(lang.ref("menu.title"))
            .access(this::access)
            .menu(MenuCategory.ADMIN, Material.SHIELD, lang.ref("menu.entry"))
            .fallback(p -> AreaChest.open(plugin, p))
            .render(this::render)
            .build();
    }

    /** Open the menu, falling back to the chest menu. */
    void open(Player p) {
        // A null result is treated like NONE, so any case where the panels part reports nothing
        // opened still shows the chest menu.
        PanelOpenResult result = panels == null ? PanelOpenResult.NONE : panels.open(p, PANEL);
        // no panel opened: show the chest menu instead
        if (result == null || result == PanelOpenResult.NONE) {
            AreaChest.open(plugin, p);
        }
    }

    /** Open with an area and page already chosen. */
    void open(Player p, String area, MenuState.Page page) {
        // The selection and tab are stored before opening so the first render already shows them;
        // an area that is not visible is simply ignored by chosen.
        state.select(p.getUniqueId(), area);
        state.page(p.getUniqueId(), page);
        open(p);
    }

    void refreshAll() {
        if (panels == null) return;
        // Runtime failures from the panel system are swallowed so a refresh triggered by a data
        // change cannot break the caller.
        try { panels.refreshAll(PANEL); } catch (RuntimeException ignored) { }
    }

    void forget(UUID id) { state.forget(id); }

    // -------------------------------------------------- shared helpers

    /** Apply a change to one area after every limit and lock has been checked. */
    private Result act(PanelAction a, String name, boolean adminOnly,
                       UnaryOperator<Area> change) {
        // Order matters: existence, then plugin state and rights, then the limit and lock check on
        // the would-be result, then storage. Only a stored change refreshes the panel.
        Player v = a.player();
        Area x = plugin.area(name);
        if (x == null) {
            return Result.error(plugin.lang().plain(v, "unknown-area", "area", name));
        }
        if (!plugin.isEnabled() || !allowed(v, x, adminOnly)) {
            return Result.error(plugin.lang().plain(v, "no-permission"));
        }
        // The change is applied here only to compute the candidate for SetRights.check;
        // plugin.change is handed the same operator and applies it again itself.
        Area next = change.apply(x);
        // When the operator returns null the rights check is skipped and the operator is still
        // passed on to plugin.change. The radius cap used here comes from the viewer's limits, not
        // from the area.
        SetRights.Denial denied = next == null ? null
            : SetRights.check(v, x, next, plugin.groups(),
                Limits.radiusCap(v, plugin.maxRadius(), plugin.managerRadius()));
        if (denied != null) return Result.error(SetRights.reason(plugin.lang(), v, denied));
        // A false return from plugin.change surfaces as the not-saved message and leaves the panel
        // as it was, without a refresh.
        if (!plugin.change(v, name, change)) {
            return Result.error(plugin.lang().plain(v, "menu.not-saved"));
        }
        a.refresh();
        return Result.ok();
    }

    /**
     * Grey out a control and attach its description and the reason of the
     * lock as a hover tooltip. Without a lock the control is returned as is.
     */
    private <T extends Ui.Element<T>> T locked(T element, Player viewer,
                                               Object description,
                                               SetRights.Denial lock) {
        if (lock == null) return element;
        return element.disabled(true).tooltip(
            SetRights.tooltip(plugin.lang(), viewer, description, lock));
    }

    /**
     * The set a flag screen is working on; empty when the subject has no
     * record yet.
     */
    Map<Flag, FlagState> setOf(Area area, String subject) {
        // Subject keys are "everyone", "members", "non-members", own-group and global-group keys
        // from Subject, and otherwise a player key. A missing group or player record gives an
        // empty immutable map, which flag locks read as nothing set.
        if ("everyone".equals(subject)) return area.flags();
        if ("members".equals(subject)) return area.extra().members();
        if ("non-members".equals(subject)) return area.extra().nonMembers();
        if (Subject.isOwn(subject)) {
            Group g = area.group(Subject.group(subject));
            return g == null ? Map.of() : g.rights();
        }
        if (Subject.isGlobal(subject)) {
            Group g = plugin.groups().get(Subject.group(subject));
            return g == null ? Map.of() : g.rights();
        }
        // Any key not matched above is treated as a player subject.
        Area.PlayerEntry e = area.extra().players().get(Subject.playerId(subject));
        return e == null ? Map.of() : e.flags();
    }

    /** Run an admin only action, checked again at click time, and refresh. */
    private Result adminOnly(PanelAction a, Runnable run) {
        // Used by buttons that only admins see; the admin check is repeated here because the
        // permission may have been removed after the page was drawn.
        if (!plugin.isEnabled() || !admin(a.player())) {
            return Result.error(plugin.lang().plain(a.player(), "no-permission"));
        }
        run.run();
        a.refresh();
        return Result.ok();
    }

    // -------------------------------------------------- page build

    Panel render(PanelContext ctx) {
        // All reads happen once per render. A null player is allowed, for example during a
        // preview, and then nothing is selected from state and the notice is skipped.
        Lang lang = plugin.lang();
        Player p = ctx.player();
        boolean admin = admin(p);
        List<Area> visible = visible(plugin.areas(), p);
        Area here = standing(visible, p);
        // The public region row shares the selection slot with area names, keyed by PUBLIC_KEY, so
        // choosing it replaces any remembered area.
        boolean publicSelected = p != null
            && PUBLIC_KEY.equals(state.selected(p.getUniqueId()));
        // With the public row selected no area is chosen, and the right column shows the public
        // page instead.
        Area sel = publicSelected ? null
            : chosen(visible, p == null ? null : state.selected(p.getUniqueId()), here);

        List<Ui.Element<?>> top = new ArrayList<>();
        // A stored notice is shown as a warning line above everything else.
        String notice = p == null ? null : state.notice(p.getUniqueId());
        if (notice != null) {
            top.add(Ui.text(notice).style(Ui.TextStyle.WARN).id("notice"));
        }
        // the offer to protect the spawn, admins only
        if (admin && plugin.hintFor(p)) {
            top.add(Ui.section(lang.ref("hint.title")).list()
                .child(Ui.text(lang.ref("hint.text")))
                .child(Ui.button("hint-spawn").label(lang.ref("hint.spawn")).primary()
                    .onClick(a -> adminOnly(a, () -> {
                        // The new spawn area is selected right away, so the refresh shows it; its
                        // name comes from spawnName for the clicker's current world.
                        plugin.protectSpawn(a.player(), NEW_RADIUS);
                        state.select(a.player().getUniqueId(),
                            plugin.spawnName(a.player().getWorld().getName()));
                    })))
                .child(Ui.button("hint-choose").label(lang.ref("hint.choose"))
                    .onClick(a -> {
                        // The panel closes before asking for a radius, since the answer is
                        // collected outside the panel.
                        a.closeAndThen(plugin::askSpawnRadius);
                        return Result.ok();
                    }))
                .child(Ui.button("hint-later").label(lang.ref("hint.later"))
                    .ghost().onClick(a -> {
                        // Dismissing only hides the hint for this player; nothing else changes.
                        plugin.dismissHint(a.player());
                        a.refresh();
                        return Result.ok();
                    })));
        }

        // area list and tools on the left, the chosen area on the right
        Ui.Box left = Ui.col().gap(6);
        // The grow weights 2 and 3 make the list column take two fifths of the row and the detail
        // column three fifths.
        left.grow(2);
        // sel is nulled again here so that, with the public row chosen, no area row is highlighted
        // alongside it.
        left.child(listOf(ctx, visible, publicSelected ? null : sel, here, publicSelected));

        // tools are admin only
        Ui.Section tools = Ui.section(lang.ref("menu.tools")).list();
        if (admin) {
            tools.child(Ui.button("new").label(lang.ref("menu.new")).primary()
                .tooltip(lang.ref("menu.new-desc")).onClick(a -> {
                    if (!admin(a.player())) {
                        return Result.error(lang.plain(a.player(), "no-permission"));
                    }
                    // newAreaHere runs after the close, so any prompt it opens is not covered by
                    // the panel.
                    a.closeAndThen(plugin::newAreaHere);
                    return Result.ok();
                }));
            // offered only while this world has no spawn area
            String world = p != null && p.getWorld() != null
                ? p.getWorld().getName() : null;
            // spawnIn returning null means the viewer's world has no spawn area yet; a viewer
            // without a world never sees the button.
            if (world != null && ProtectPlugin.spawnIn(plugin.areas(), world) == null) {
                tools.child(Ui.button("spawn").label(lang.ref("menu.spawn"))
                    .tooltip(lang.ref("hint.spawn-hover"))
                    .onClick(a -> adminOnly(a, () -> {
                        plugin.protectSpawn(a.player(), NEW_RADIUS);
                        state.select(a.player().getUniqueId(),
                            plugin.spawnName(a.player().getWorld().getName()));
                    })));
            }
            left.child(tools);
        }
        // pluginPart returns null when the viewer has neither bypass nor admin rights, and then
        // nothing is added.
        Ui.Section own = pluginPart(ctx, p);
        if (own != null) left.child(own);
        // The global groups section is built only for admins and placed last in the left column.
        if (admin) left.child(globalGroups(ctx));

        Ui.Box right = Ui.col().gap(6);
        right.grow(3);
        // Three cases for the right column: the public page, a prompt to pick or create an area
        // when nothing is visible, or the area editor.
        if (publicSelected) {
            publicPage(ctx, right);
        } else if (sel == null) {
            // Admins get the prompt that mentions creating an area, since only they see the new
            // button.
            right.child(Ui.text(lang.ref(admin ? "menu.pick-new" : "menu.pick"))
                .style(Ui.TextStyle.MUTED));
        } else {
            area(ctx, right, sel, admin);
        }

        // The two columns go last, after any notice and the spawn hint.
        top.add(Ui.row().gap(8).children(left, right));
        // The subtitle counts only the areas this viewer may act on, not every area of the plugin.
        return Panel.page(lang.ref("menu.title"))
            .subtitle(ctx.text("menu.subtitle", "count", visible.size()))
            .icon(Ui.item(Material.SHIELD))
            .size(Panel.Size.LARGE)
            .children(top.toArray(Ui.Element<?>[]::new));
    }

    // -------------------------------------------------- list

    private Ui.Element<?> listOf(PanelContext ctx, List<Area> visible, Area sel, Area here,
                                 boolean publicSelected) {
        // Row keys are area names plus PUBLIC_KEY, and onSelect uses them to tell the public row
        // from area rows.
        Lang lang = plugin.lang();
        Player viewer = ctx.player();
        // the public region row comes first
        String world = publicWorldFor(viewer);
        // The public row's badge reads the region of the world the public page would show, so the
        // list and page agree.
        PublicRegion pr = pub(world);
        // The public row is always present, so the empty text shows only if the panel system
        // counts the rows from rows() alone.
        Ui.Table table = Ui.table("areas")
            .column("name", lang.ref("menu.areas")).column("info", "").column("add", "")
            .columnWidth(44)
            .empty(lang.ref("menu.none"))
            .selected(publicSelected ? PUBLIC_KEY : sel == null ? null : sel.name())
            .row(Ui.row(PUBLIC_KEY)
                .cell(ctx.text("menu.public.row"))
                .cell(badge(ctx, pr)).cell(""))
            .rows(visible, a -> Ui.row(a.name())
            // name on its own, geometry in the next cell
            .cell(a == here
                ? ctx.text("menu.name-here", "area", a.name()) : a.name())
            .cell(ctx.text("menu.area-short",
                "shape", ctx.text("shape." + a.shape().key()),
                "radius", a.radius(), "world", a.world(), "kind", a.kind()))
            .cell(Ui.buttons(
                Ui.button("add").label(lang.ref("menu.add-quick-label"))
                    .icon(Ui.item(Material.PLAYER_HEAD))
                    .tooltip(lang.ref("menu.add-quick")).onClick(c -> {
                    // The area is looked up again by name so a deleted or no longer allowed area
                    // is refused, even though the row was drawn from an older list.
                    if (!allowed(c.player(), plugin.area(a.name()), false)) {
                        return Result.error(lang.plain(c.player(), "no-permission"));
                    }
                    SetRights.Denial no = SetRights.editLock(
                        c.player(), SetRights.Edit.PEOPLE);
                    if (no != null) {
                        return Result.error(SetRights.reason(lang, c.player(), no));
                    }
                    String n = a.name();
                    // With the picker configured, the same path as the people tab's pick button is
                    // used, including its member cap.
                    if (plugin.picker()) return pickPeople(c, n);
                    // Selecting the area first means the menu reopens on it once the name prompt
                    // is answered.
                    state.select(c.player().getUniqueId(), n);
                    c.closeAndThen(v -> plugin.askMemberName(v, n));
                    return Result.ok();
                }))));
        // Table selection only stores the choice and refreshes; the new selection is rendered by
        // the next render call.
        return table.onSelect((a, v) -> {
            if (PUBLIC_KEY.equals(v)) {
                // The public row needs only general menu access, the same check as opening the
                // menu.
                if (!plugin.isEnabled() || !access(a.player())) {
                    return Result.error(lang.plain(a.player(), "no-permission"));
                }
                state.select(a.player().getUniqueId(), PUBLIC_KEY);
                a.refresh();
                return Result.ok();
            }
            // plugin.area(v) may return null for a vanished name, and allowed refuses null, so x
            // is never null below.
            Area x = plugin.area(v);
            if (!allowed(a.player(), x, false)) {
                return Result.error(lang.plain(a.player(), "no-permission"));
            }
            state.select(a.player().getUniqueId(), x.name());
            a.refresh();
            return Result.ok();
        });
    }

    // -------------------------------------------------- plugin part

    /** The plugin part, shown to a bypass player, an admin, or both. */
    private Ui.Section pluginPart(PanelContext ctx, Player p) {
        Lang lang = plugin.lang();
        // Bypass and admin are independent: a bypass-only player sees just the bypass toggle, and
        // an admin without bypass sees just the feature switches.
        boolean bypass = p != null && p.hasPermission("vystormprotect.bypass");
        boolean admin = admin(p);
        if (!bypass && !admin) return null;
        Ui.Section s = Ui.section(lang.ref("menu.plugin")).list();
        if (bypass) {
            s.child(Ui.toggle("bypass", lang.ref("menu.bypass"))
                .description(lang.ref("menu.bypass-desc"))
                .value(plugin.guard().bypassOn(p.getUniqueId()))
                .onChange((a, v) -> {
                    // bypass toggles the state, so it is called only when the requested value
                    // differs from the current one; repeated events with the same value change
                    // nothing.
                    if (v != plugin.guard().bypassOn(a.player().getUniqueId())) {
                        plugin.bypass(a.player());
                    }
                    a.refresh();
                    return Result.ok();
                }));
        }
        if (admin) {
            // feature switches; the handler checks admin again on click
            for (Feature f : Feature.values()) {
                // Each switch's handler captures its own Feature f, so every toggle writes only
                // its own feature.
                s.child(Ui.toggle("switch." + f.id(), lang.ref(f.label()))
                    .description(lang.ref(f.description()))
                    .value(plugin.on(f))
                    .onChange((a, v) -> adminOnly(a,
                        () -> plugin.setFeature(a.player(), f, v))));
            }
        }
        return s;
    }

    // -------------------------------------------------- one area

    private void area(PanelContext ctx, Ui.Box box, Area area, boolean admin) {
        // Renders the heading, a summary line and the five tabs; every tab's content is built
        // eagerly, even for tabs that are not shown.
        Lang lang = plugin.lang();
        String n = area.name();

        box.child(Ui.heading(ctx.text("menu.area-title", "area", n)).level(2));
        box.child(Ui.text(ctx.text("menu.area-line",
            "shape", ctx.text("shape." + area.shape().key()), "radius", area.radius(),
            "world", area.world(), "x", area.x(), "z", area.z(), "kind", area.kind()))
            .style(Ui.TextStyle.MUTED));

        Player viewer = ctx.player();
        // Without a viewer the settings tab is shown; otherwise the tab remembered in state is
        // shown.
        MenuState.Page page = viewer == null ? MenuState.Page.SETTINGS : state.page(viewer.getUniqueId());
        // Changing tab stores the page without a refresh; the panel switches tabs on its own, and
        // the stored page only decides which tab opens next time.
        box.child(Ui.tabs("page").select(page.key())
            .onTab((a, v) -> { state.page(a.player().getUniqueId(), MenuState.Page.parse(v)); return Result.ok(); })
            .tab(MenuState.Page.SETTINGS.key(), lang.ref("menu.tab.settings"), settings(ctx, area, admin))
            .tab(MenuState.Page.FLAGS.key(), lang.ref("menu.tab.flags"), flags(ctx, area))
            .tab(MenuState.Page.RULES.key(), lang.ref("menu.tab.rules"), rules(ctx, area))
            .tab(MenuState.Page.PEOPLE.key(), ctx.text("menu.tab.people", "count", area.members().size()),
                people(ctx, area))
            .tab(MenuState.Page.MORE.key(), lang.ref("menu.tab.more"), more(ctx, area, admin)));
    }

    // -------------------------------------------------- settings

    private Ui.Element<?>[] settings(PanelContext ctx, Area area, boolean admin) {
        // Each control is wrapped by locked with the viewer's edit lock for its field, so a locked
        // field is greyed out with its reason; act still runs the full check on change.
        Lang lang = plugin.lang();
        String n = area.name();
        Player viewer = ctx.player();
        // radiusLimit feeds only the cap text below, while max, which also looks at the area,
        // bounds the slider and the exact number box.
        Limits.Limit radiusLimit = Limits.radius(viewer, plugin.maxRadius(), plugin.managerRadius());
        int max = SetRights.radiusMax(area, plugin.maxRadius(),
            Limits.radiusCap(viewer, plugin.maxRadius(), plugin.managerRadius()));

        // each field answers its own edit lock
        SetRights.Denial shapeLock = SetRights.editLock(viewer, SetRights.Edit.SHAPE);
        SetRights.Denial radiusLock = SetRights.editLock(viewer, SetRights.Edit.RADIUS);
        SetRights.Denial centreLock = SetRights.editLock(viewer, SetRights.Edit.CENTRE);
        SetRights.Denial heightLock = SetRights.editLock(viewer, SetRights.Edit.HEIGHT);

        Ui.Section size = Ui.section(lang.ref("menu.size")).list();
        if (admin) {
            // rename is admin only; the name is checked once it actually changes
            size.child(Ui.input("rename", lang.ref("menu.rename")).value(n)
                .maxLength(32).placeholder(lang.ref("menu.new-name-hint"))
                .onChange((a, v) -> rename(a, n, v)));
        }
        Object centreNow = ctx.text("menu.centre-now",
            "x", area.x(), "z", area.z(), "world", area.world());
        // Shape changes are not admin-only; Shape.parse turns the chosen option key back into a
        // shape.
        size.child(locked(Ui.select("shape", lang.ref("menu.shape"))
                .option("circle", lang.ref("shape.circle"))
                .option("square", lang.ref("shape.square"))
                .value(area.shape().key())
                .onChange((a, v) -> act(a, n, false, x -> x.withShape(Shape.parse(v)))),
                viewer, null, shapeLock))
            .child(locked(radiusSlider(lang, n, area.radius(), max), viewer,
                null, radiusLock))
            .child(locked(Ui.number("radius-exact", lang.ref("menu.radius-exact"))
                .range(0, max, 1).value(area.radius())
                .onChange((a, v) -> act(a, n, false, x -> x.withRadius((int) Math.round(v)))),
                viewer, null, radiusLock))
            // the centre moves to where the player stands, only when asked
            .child(locked(Ui.button("centre").label(lang.ref("menu.centre"))
                .tooltip(centreNow)
                .onClick(a -> {
                    // The centre and world are read from the clicker's location at click time, not
                    // from when the page was drawn.
                    Location l = a.player().getLocation();
                    return act(a, n, false, x -> x.withCentre(
                        l.getWorld().getName(), l.getBlockX(), l.getBlockZ()));
                }), viewer, centreNow, centreLock))
            // switching the band on spans from 8 below to 32 above the player
            .child(locked(Ui.toggle("height", lang.ref("menu.height"))
                .description(lang.ref("menu.height-desc"))
                .value(area.heightLimited())
                .onChange((a, v) -> {
                    // The height band is anchored on the clicker's feet. Example: standing at y 64
                    // sets the band to 56..96. Switching off clears both bounds.
                    int y = a.player().getLocation().getBlockY();
                    return act(a, n, false, x -> v
                        ? x.withHeight(y - 8, y + 32) : x.withoutHeight());
                }), viewer, null, heightLock));
        // The cap line names where the limit comes from: a permission node, the free (unlimited)
        // case, or the config. When unlimited, it shows the plugin's configured maximum.
        size.child(Ui.text(ctx.text("menu.radius-cap",
            "max", radiusLimit.unlimited() ? plugin.maxRadius() : radiusLimit.value(),
            "source", radiusLimit.node() != null
                ? ctx.text("limit.from-node", "node", radiusLimit.node())
                : ctx.text(radiusLimit.unlimited() ? "limit.from-free" : "limit.from-config")))
            .style(Ui.TextStyle.MUTED).id("radius-cap"));
        // The min and max boxes appear only while a band is set. Each box keeps the other bound as
        // stored at click time, so editing one never overwrites a concurrent change to the other.
        if (area.heightLimited()) {
            size.child(locked(Ui.number("min-y", lang.ref("menu.min-y")).range(-2048, 4095, 1)
                .value(area.minY()).onChange((a, v) -> act(a, n, false,
                    x -> x.withHeight((int) Math.round(v), x.maxY()))), viewer, null, heightLock));
            size.child(locked(Ui.number("max-y", lang.ref("menu.max-y")).range(-2048, 4095, 1)
                .value(area.maxY()).onChange((a, v) -> act(a, n, false,
                    x -> x.withHeight(x.minY(), (int) Math.round(v)))), viewer, null, heightLock));
        }

        Ui.Section others = Ui.section(lang.ref("menu.others")).list();
        // Kind and priority pass adminOnly as true to act, so the server refuses managers even if
        // the disabled flag on the control were bypassed.
        others.child(Ui.select("kind", lang.ref("menu.kind"))
                .option("spawn", lang.ref("kind.spawn"))
                .option("safe", lang.ref("kind.safe"))
                .value(area.kind()).tooltip(lang.ref("menu.kind-desc"))
                .disabled(!admin) // admins only
                .onChange((a, v) -> act(a, n, true, x -> x.withKind(v))))
            .child(Ui.number("priority", lang.ref("menu.priority"))
                .range(0, Area.MAX_PRIORITY, 1).value(area.priority())
                .tooltip(lang.ref("menu.priority-desc")).disabled(!admin)
                .onChange((a, v) -> act(a, n, true, x -> x.withPriority((int) Math.round(v)))))
            .child(locked(Ui.toggle("yield-estate", lang.ref("menu.yield"))
                .description(lang.ref("menu.yield-desc"))
                .value(area.yieldTo().contains("estate"))
                .onChange((a, v) -> act(a, n, false, x -> {
                    // Removing first and re-adding only when on keeps "estate" in the list at most
                    // once, whatever the list held before.
                    List<String> kinds = new ArrayList<>(x.yieldTo());
                    kinds.remove("estate");
                    if (v) kinds.add("estate");
                    return x.withYieldTo(kinds);
                })),
                viewer, null, SetRights.editLock(viewer, SetRights.Edit.YIELD)))
            .child(locked(Ui.input("difficulty", lang.ref("menu.difficulty"))
                .placeholder(lang.ref("menu.difficulty-hint")).maxLength(48)
                .value(area.difficulty())
                .onChange((a, v) -> act(a, n, false, x -> x.withDifficulty(v))),
                viewer, null, SetRights.editLock(viewer, SetRights.Edit.DIFFICULTY)));

        Ui.Section overlaps = Ui.section(lang.ref("menu.overlaps")).list();
        // Each overlap says whether this area wins or loses; a losing overlap is shown as a
        // warning.
        List<AreaIndex.Overlap> ov = AreaIndex.overlaps(area, plugin.areas());
        if (ov.isEmpty()) {
            overlaps.child(Ui.text(lang.ref("menu.overlaps-none"))
                .style(Ui.TextStyle.MUTED).id("overlap-none"));
        }
        for (AreaIndex.Overlap o : ov) {
            overlaps.child(Ui.text(ctx.text(o.wins() ? "menu.overlap-wins" : "menu.overlap-loses",
                "area", o.other().name(),
                "reason", ProtectPlugin.overlapReason(lang, viewer, area, o)))
                .style(o.wins() ? Ui.TextStyle.MUTED : Ui.TextStyle.WARN)
                .id("overlap." + o.other().name()));
        }
        overlaps.child(Ui.text(lang.ref(admin ? "menu.overlaps-admin" : "menu.overlaps-rule"))
            .style(Ui.TextStyle.MUTED).id("overlap-rule"));
        // public region flags that fall through this area
        List<String> through = pub(area.world()).fallThrough(area);
        // Lists the public region flags of the area's world that fallThrough reports for this
        // area; nothing is shown when there are none.
        if (!through.isEmpty()) {
            overlaps.child(Ui.text(ctx.text("menu.public.falls-through",
                    "world", area.world(), "flags", String.join(", ", through)))
                .style(Ui.TextStyle.MUTED).id("overlap-public"));
        }

        return new Ui.Element<?>[]{size, others, overlaps};
    }

    /**
     * Slider bounds on the radius's own {@link #SLIDER_STEP} grid, topped at
     * {@link #SLIDER_MAX} or the cap, whichever is lower, but never below the
     * current radius.
     */
    static int[] radiusRange(int radius, int maxRadius) {
        // Keeps the current radius on the slider's step grid. Example: radius 20 and cap 512 give
        // low 4 and top 4+(508/8)*8 = 508. Radius 600 and cap 300 give 0..600, so the current
        // value stays reachable. A negative radius is treated as 0.
        int r = Math.max(0, radius);
        int top = Math.max(r, Math.min(SLIDER_MAX, maxRadius));
        int low = r % SLIDER_STEP;
        return new int[]{low, low + (top - low) / SLIDER_STEP * SLIDER_STEP};
    }

    /** The slider is only the drag half of the radius; the box beside it does
     *  the exact number. */
    private Ui.Slider radiusSlider(Lang lang, String n, int radius, int max) {
        // On change the value is clamped to the larger of the cap and the stored radius. Example:
        // cap 100 and stored radius 150 allow up to 150, so dragging never forces an existing
        // larger radius down.
        int[] range = radiusRange(radius, max);
        return Ui.slider("radius", lang.ref("menu.radius"))
            .range(range[0], range[1], SLIDER_STEP)
            .value(Math.max(0, radius)).format("{v}")
            .onChange((a, v) -> act(a, n, false,
                x -> x.withRadius(Math.min(Math.max(max, x.radius()),
                    (int) Math.round(v)))));
    }

    /** Rename an area through the shared name check; admins only. */
    private Result rename(PanelAction a, String from, String to) {
        // The target name is trimmed and lower-cased in the root locale before storing. Example: "
        // Market " becomes "market".
        Player v = a.player();
        if (!plugin.isEnabled() || !admin(v)) {
            return Result.error(plugin.lang().plain(v, "no-permission"));
        }
        // nameProblem is computed first, but an unchanged name (ignoring case and surrounding
        // spaces) returns ok before its answer is looked at.
        String error = ProtectPlugin.nameProblem(to, plugin.names());
        // an unchanged name is not an error
        if (to != null && to.trim().equalsIgnoreCase(from)) return Result.ok();
        if (error != null) {
            return Result.error(plugin.lang().plain(v, error,
                "area", to == null ? "" : to.trim().toLowerCase(Locale.ROOT)));
        }
        // to is non-null here whenever nameProblem accepted it.
        String next = to.trim().toLowerCase(Locale.ROOT);
        if (!plugin.rename(v, from, next)) {
            return Result.error(plugin.lang().plain(v, "menu.not-saved"));
        }
        // The selection follows the new name; otherwise chosen would fall back to another area
        // after the rename.
        state.select(v.getUniqueId(), next);
        a.refresh();
        return Result.ok();
    }

    // -------------------------------------------------- flags page

    /** Every subject a flag screen can work on, as key and label. */
    List<String[]> subjects(PanelContext ctx, Area area) {
        // Order of the subject list: the three fixed subjects, the area's own groups, attached
        // global groups, players with stored rights, then remaining members. Each row is {key,
        // label}.
        List<String[]> out = new ArrayList<>();
        out.add(new String[]{"everyone", ctx.text("subject.everyone")});
        out.add(new String[]{"members", ctx.text("subject.members")});
        out.add(new String[]{"non-members", ctx.text("subject.non-members")});
        for (Group g : area.groups()) {
            out.add(new String[]{Subject.own(g.name()),
                ctx.text("subject.group", "group", g.name())});
        }
        // attached global groups that still exist
        for (String g : area.extra().attached()) {
            // An attached name whose global group was deleted is skipped, so it cannot be chosen
            // on the flag screen.
            if (plugin.groups().containsKey(g)) {
                out.add(new String[]{Subject.global(g),
                    ctx.text("subject.global", "group", g)});
            }
        }
        // players that already carry rights here, by their stored name
        area.extra().players().forEach((id, e) -> out.add(new String[]{
            Subject.player(id), ctx.text("subject.player", "player", e.name())}));
        // then members without a player record
        for (Member m : members(area)) {
            // A member who already has a player record was listed above under the stored name, so
            // this check avoids listing them twice.
            if (!area.extra().players().containsKey(m.id())) {
                out.add(new String[]{Subject.player(m.id()),
                    ctx.text("subject.player", "player", m.name())});
            }
        }
        return out;
    }

    /** The subject's own state for a flag; inherit when unset. */
    FlagState stateFor(Area area, String subject, Flag f) {
        // For "everyone" the area's own flag value is read through area.own rather than from the
        // map setOf returns; every other subject falls back to INHERIT when unset.
        if ("everyone".equals(subject)) return area.own(f);
        if ("members".equals(subject)) {
            return area.extra().members().getOrDefault(f, FlagState.INHERIT);
        }
        if ("non-members".equals(subject)) {
            return area.extra().nonMembers().getOrDefault(f, FlagState.INHERIT);
        }
        if (Subject.isOwn(subject)) {
            Group g = area.group(Subject.group(subject));
            return g == null ? FlagState.INHERIT : g.right(f);
        }
        if (Subject.isGlobal(subject)) {
            Group g = plugin.groups().get(Subject.group(subject));
            return g == null ? FlagState.INHERIT : g.right(f);
        }
        Area.PlayerEntry e = area.extra().players().get(Subject.playerId(subject));
        return e == null ? FlagState.INHERIT : e.flags().getOrDefault(f, FlagState.INHERIT);
    }

    boolean matches(PanelContext ctx, Flag f, String filter) {
        // Matches the trimmed, lower-cased filter against the flag key and its translated label.
        // Example: "pvp" matches a flag whose key contains "pvp" even if its label does not. A
        // null or blank filter matches every flag.
        if (filter == null || filter.isBlank()) return true;
        String q = filter.trim().toLowerCase(Locale.ROOT);
        return f.key.contains(q)
            || ctx.text("flag." + f.key).toLowerCase(Locale.ROOT).contains(q);
    }

    private Ui.Element<?>[] flags(PanelContext ctx, Area area) {
        Lang lang = plugin.lang();
        String n = area.name();
        Player viewer = ctx.player();
        UUID me = viewer == null ? null : viewer.getUniqueId();

        List<String[]> subjects = subjects(ctx, area);
        // Subject and filter are shared with the public flag screen, since both use the same state
        // slots.
        String remembered = me == null ? "everyone" : state.subject(me);
        // a remembered subject may be gone since; fall back to everyone
        String subject = subjects.stream().anyMatch(row -> row[0].equals(remembered))
            ? remembered : "everyone";
        String filter = me == null ? "" : state.filter(me);

        List<Ui.Element<?>> out = new ArrayList<>();

        // Picking a subject only stores it; the refresh rebuilds the flag rows for that subject.
        Ui.Select who = Ui.select("subject", lang.ref("menu.subject"))
            .tooltip(lang.ref("menu.subject-desc"))
            .value(subject).onChange((a, v) -> {
                state.subject(a.player().getUniqueId(), v);
                a.refresh();
                return Result.ok();
            });
        for (String[] x : subjects) who.option(x[0], x[1]);

        Ui.Section head = Ui.section(lang.ref("menu.flags-for")).list()
            .child(who)
            .child(Ui.input("filter", lang.ref("menu.filter"))
                .placeholder(lang.ref("menu.filter-hint")).maxLength(32)
                .value(filter).onChange((a, v) -> {
                    state.filter(a.player().getUniqueId(), v);
                    a.refresh();
                    return Result.ok();
                }));
        // Global group values are shared by every area the group is attached to, which the note
        // tells the viewer.
        if (Subject.isGlobal(subject)) {
            head.child(Ui.text(lang.ref("menu.global-note")).style(Ui.TextStyle.MUTED));
        }
        out.add(head);

        boolean globalSubject = Subject.isGlobal(subject);
        // The set is read once and used for the flag locks; each row's own value comes from
        // stateFor.
        Map<Flag, FlagState> set = setOf(area, subject);
        for (Flag.Group g : Flag.Group.values()) {
            Ui.Section s = Ui.section(lang.ref("group." + g.key())).list();
            int shown = 0;
            // Only flags that pass the filter count toward shown, so a group left empty by the
            // filter is not added.
            for (Flag f : g.ordered()) {
                if (!matches(ctx, f, filter)) continue;
                shown++;
                FlagState now = stateFor(area, subject, f);
                // a flag the viewer may not touch greys out with its reason
                SetRights.Denial lock = SetRights.flagLock(viewer, f, set);
                // Rows for a global subject are greyed out for non-admins; any other locked row is
                // greyed out with its reason in the tooltip.
                s.child(Ui.select("flag." + f.key, label(ctx, f))
                        .tooltip(lock == null ? new Object[]{tooltip(ctx, f, now)}
                            : SetRights.tooltip(lang, viewer, tooltip(ctx, f, now), lock))
                        .option("deny", lang.ref("state.deny"))
                        .option("allow", lang.ref("state.allow"))
                        .option("inherit", lang.ref("state.inherit"))
                        .value(now.key())
                        // global group settings stay admin only
                        .disabled((globalSubject && !admin(viewer)) || lock != null)
                    .onChange((a, v) -> {
                        // Handles the three option keys deny, allow and inherit.
                        FlagState st = FlagState.parse(v);
                        // Global subjects bypass act: they change the shared group through
                        // changeGroup after an admin check and a flag lock check against the
                        // group's current rights.
                        if (Subject.isGlobal(subject)) {
                            if (!admin(a.player())) {
                                return Result.error(
                                    lang.plain(a.player(), "no-permission"));
                            }
                            Group gr = plugin.groups().get(Subject.group(subject));
                            // A group deleted since the render gives no lock here and is left to
                            // changeGroup.
                            SetRights.Denial no = gr == null ? null
                                : SetRights.flagLock(a.player(), f, gr.rights());
                            if (no != null) {
                                return Result.error(SetRights.reason(lang, a.player(), no));
                            }
                            if (!plugin.changeGroup(a.player(), Subject.group(subject),
                                    x -> x.withRight(f, st))) {
                                return Result.error(
                                    lang.plain(a.player(), "menu.not-saved"));
                            }
                            a.refresh();
                            return Result.ok();
                        }
                        // the player's stored name goes with the record
                        String name = Subject.isPlayer(subject)
                            ? playerName(area, Subject.playerId(subject)) : null;
                        // Area subjects go through act. An own group deleted since the render
                        // makes the operator return null, and the player path stores the captured
                        // name with the flag.
                        return act(a, n, false, x -> {
                            if (Subject.isOwn(subject)) {
                                Group owned = x.group(Subject.group(subject));
                                return owned == null ? null
                                    : x.withGroup(owned.withRight(f, st));
                            }
                            if (Subject.isPlayer(subject)) {
                                return x.withPlayerFlag(
                                    Subject.playerId(subject), name, f, st);
                            }
                            return x.withSubjectFlag(subject, f, st);
                        });
                    }));
            }
            // Adds the section only if at least one of its flags passed the filter.
            if (shown > 0) out.add(s);
        }

        // Checks run when refuse is applied: the area must still exist and be allowed to the
        // player, and global subjects also need admin.
        pluginSections(ctx, out, PluginRules.area(n), subject, filter, "state.inherit", p -> {
            // resolved at click time: the area may have changed since the screen was drawn
            Area found = plugin.area(n);
            if (found == null) return lang.plain(p, "unknown-area", "area", n);
            return plugin.isEnabled() && allowed(p, found, false) && (!globalSubject || admin(p))
                ? null : lang.plain(p, "no-permission");
        });
        return out.toArray(Ui.Element<?>[]::new);
    }

    // -------------------------------------------------- plugin sections

    /**
     * Offer the flags of installed plugins, one section per plugin, after
     * the core groups. Flags that are not for players only show for the
     * everyone subject. Without the plugin flag right, or when
     * {@code refuse} gives a reason, the rows are disabled with that reason.
     * Global group subjects store their values in the global scope.
     */
    private void pluginSections(PanelContext ctx, List<Ui.Element<?>> out,
                                String scope, String subject, String filter,
                                String unsetKey, Function<Player, String> refuse) {
        // Returns without adding anything when no plugin offers flags.
        List<PluginFlagGuard.Offered> all = plugin.offeredFlags();
        if (all.isEmpty()) return;
        Lang lang = plugin.lang();
        Player viewer = ctx.player();
        boolean everyone = "everyone".equals(subject);
        // Global group subjects store under the fixed "@global" scope instead of this area's or
        // world's scope, so their values are shared wherever the group applies.
        String store = Subject.isGlobal(subject) ? "@global" : scope;
        // Without the plugin flag permission the fixed locked message is used; otherwise refuse
        // gives a reason or null. There is no lock when there is no viewer.
        String locked = viewer == null ? null
            : !SetRights.may(viewer, "vystormprotect.flag.plugins")
                ? lang.plain(viewer, "menu.plugins-locked") : refuse.apply(viewer);
        // The filter is trimmed and lower-cased like matches does, but here it is also compared
        // against the providing plugin's name.
        String q = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        PluginRules rules = plugin.pluginRules();
        String current = null;
        Ui.Section section = null;
        for (PluginFlagGuard.Offered f : all) {
            // Flags not meant for players apply only to the everyone subject, so they are skipped
            // for every other subject.
            if (!f.player() && !everyone) continue;
            String name = plugin.resolveText(viewer, f.label());
            if (!q.isEmpty() && !f.key().contains(q)
                    && !name.toLowerCase(Locale.ROOT).contains(q)
                    && !f.plugin().toLowerCase(Locale.ROOT).contains(q)) continue;
            // A new section starts whenever the plugin name differs from the previous row's, so
            // one plugin's flags share a section only when they come together in offeredFlags.
            if (!f.plugin().equals(current)) {
                current = f.plugin();
                section = Ui.section(ctx.text("menu.plugins-section",
                    "plugin", f.plugin())).list();
                out.add(section);
            }
            // A blank description falls back to the flag's resolved name, so the tooltip is never
            // empty.
            String description = f.description().isBlank()
                ? name : plugin.resolveText(viewer, f.description());
            // The current value comes from PluginRules for the chosen store and subject; the
            // inherit option's label is given by the caller.
            section.child(Ui.select("pflag." + f.key(), name)
                // the lock rides in the tooltip
                .tooltip(locked == null ? new Object[]{description} : new Object[]{description, locked})
                .option("deny", lang.ref("state.deny"))
                .option("allow", lang.ref("state.allow"))
                .option("inherit", lang.ref(unsetKey))
                .value(rules.get(store, subject, f.key()).key())
                .disabled(locked != null)
                .onChange((a, v) -> {
                    Player p = a.player();
                    if (!SetRights.may(p, "vystormprotect.flag.plugins")) {
                        return Result.error(lang.plain(p, "menu.plugins-locked"));
                    }
                    // checked again at click time
                    String no = refuse.apply(p);
                    if (no != null) return Result.error(no);
                    FlagState st = FlagState.parse(v);
                    // A null parse result, or a false return from setPluginFlag, both show not
                    // saved.
                    if (st != null && plugin.setPluginFlag(p, store, subject, f.key(), st)) {
                        a.refresh();
                        return Result.ok();
                    }
                    return Result.error(lang.plain(p, "menu.not-saved"));
                }));
        }
    }

    static String duration(PanelContext ctx, long seconds) {
        // Picks the largest whole unit, rounding down. Example: 90000 seconds shows as 1 day, 7200
        // as 2 hours, and 30 as 1 minute, because minutes never go below 1.
        if (seconds >= 86_400) return ctx.text("duration.days", "n", seconds / 86_400);
        if (seconds >= 3_600) return ctx.text("duration.hours", "n", seconds / 3_600);
        return ctx.text("duration.minutes", "n", Math.max(1, seconds / 60));
    }

    /** A flag's row label, indented by its depth below its parent. */
    static String label(PanelContext ctx, Flag f) {
        // Example: a flag at depth 2 gets four spaces and a dash before its name; top-level flags
        // are unchanged.
        String name = ctx.text("flag." + f.key);
        if (f.depth() == 0) return name;
        return "  ".repeat(f.depth()) + "- " + name;
    }

    /**
     * The flag's description; a sub flag that inherits also says which
     * flag it follows.
     */
    static String tooltip(PanelContext ctx, Flag f, FlagState state) {
        // Only a sub flag left on inherit gets the "follows" wording naming its parent; any set
        // state shows the plain description.
        String d = ctx.text("flag-desc." + f.key);
        if (f.parent() == null || state != FlagState.INHERIT) return d;
        return ctx.text("menu.desc-follows",
            "desc", withoutStop(d),
            "follows", ctx.text("menu.follows",
                "parent", ctx.text("flag." + f.parent().key)));
    }

    /** Strip trailing full stops, also ideographic ones, from a description. */
    static String withoutStop(String text) {
        // Strips repeatedly, and trailing whitespace each time. Example: "Breaks blocks. 。"
        // becomes "Breaks blocks". Null gives an empty string.
        String t = (text == null ? "" : text).strip();
        while (!t.isEmpty() && ".。".indexOf(t.charAt(t.length() - 1)) >= 0) {
            t = t.substring(0, t.length() - 1).stripTrailing();
        }
        return t;
    }

    /** The stored name, from whichever record of this player exists. */
    static String playerName(Area area, UUID id) {
        // A player record with an empty name falls through to the member's name. Returns null when
        // neither record exists.
        Area.PlayerEntry e = area.extra().players().get(id);
        if (e != null && !e.name().isEmpty()) return e.name();
        Member m = area.members().get(id);
        return m == null ? null : m.name();
    }

    // -------------------------------------------------- rules page

    private Ui.Element<?>[] rules(PanelContext ctx, Area area) {
        // Builds one section of single-value rules, with a control per rule type, followed by one
        // section per list rule. Each control has its own lock from SetRights.
        Lang lang = plugin.lang();
        String n = area.name();
        List<Ui.Element<?>> out = new ArrayList<>();

        Player viewer = ctx.player();
        Ui.Section values = Ui.section(lang.ref("menu.values")).list();
        for (Rule r : Rule.values()) {
            String now = area.value(r);
            SetRights.Denial lock = SetRights.valueLock(viewer, r);
            Object desc = lang.ref("rule-desc." + r.key);
            // "-" stands for unset in the chooser and is stored as an empty string; other options
            // pass through r.normalise.
            if (r.type == Rule.Type.CHOICE) {
                Ui.Select sel = Ui.select("rule." + r.key, lang.ref("rule." + r.key))
                    .tooltip(desc).option("-", lang.ref("menu.not-set"));
                for (String o : r.options) sel.option(o, lang.ref("choice." + o));
                values.child(locked(sel.value(now.isEmpty() ? "-" : now)
                    .onChange((a, v) -> act(a, n, false,
                        x -> x.withValue(r, "-".equals(v) ? "" : r.normalise(v)))), viewer, desc, lock));
            } else if (r.type == Rule.Type.LOCATION) {
                // A location rule shows its current place as text, with a button to set it to
                // where the clicker stands and a clear button only while a place is set.
                Rule.Place place = Rule.Place.parse(now);
                values.child(Ui.text(ctx.text("menu.place-now", "rule",
                        ctx.text("rule." + r.key),
                        "place", place == null ? ctx.text("menu.not-set") : place.shortText()))
                    .id("rule." + r.key));
                values.child(locked(Ui.button("here." + r.key)
                        .label(ctx.text("menu.place-here", "rule", ctx.text("rule." + r.key)))
                        .tooltip(desc)
                    .onClick(a -> {
                        // The position is taken when the button is clicked, not when the page was
                        // drawn.
                        String here = ProtectPlugin.here(a.player());
                        return act(a, n, false, x -> x.withValue(r, here));
                    }), viewer, desc, lock));
                if (place != null) {
                    values.child(locked(Ui.button("clear." + r.key)
                        .label(ctx.text("menu.place-clear", "rule", ctx.text("rule." + r.key)))
                        .onClick(a -> act(a, n, false, x -> x.withValue(r, ""))), viewer, null, lock));
                }
            } else {
                // Text rules are capped at the rule's own max length and all other rules at 12
                // characters.
                values.child(locked(Ui.input("rule." + r.key, lang.ref("rule." + r.key))
                    .tooltip(desc).value(now).placeholder(lang.ref("menu.not-set"))
                    .maxLength(r.type == Rule.Type.TEXT ? (int) r.max : 12)
                    .onChange((a, v) -> {
                        // normalise returns null for an invalid value. The error names the rule
                        // and what it allows, with a separate message for too-long text and
                        // out-of-range numbers.
                        String norm = r.normalise(v);
                        if (norm == null) {
                            return Result.error(lang.plain(a.player(),
                                r.type == Rule.Type.TEXT ? "rule-long" : "rule-range",
                                "rule", r.key, "allowed", r.problem()));
                        }
                        return act(a, n, false, x -> x.withValue(r, norm));
                    }), viewer, desc, lock));
            }
        }
        out.add(values);

        // Each list rule has its own lock, shown as a warning at the top of its section as well as
        // greying out its controls.
        for (ListRule r : ListRule.values()) {
            ListRule.Value v = area.list(r);
            SetRights.Denial lock = SetRights.listLock(viewer, r);
            Ui.Section s = Ui.section(lang.ref("list." + r.key)).list();
            s.child(Ui.text(lang.ref("list-desc." + r.key)).style(Ui.TextStyle.MUTED));
            if (lock != null) {
                s.child(Ui.text(SetRights.reason(lang, viewer, lock))
                    .style(Ui.TextStyle.WARN).id("lock." + r.key));
            }
            // Only list rules marked moded have a deny or allow mode chooser.
            if (r.moded) {
                s.child(locked(Ui.select("mode." + r.key, lang.ref("menu.list-mode"))
                    .option("deny", lang.ref("menu.list-deny"))
                    .option("allow", lang.ref("menu.list-allow"))
                    .value(v.allow() ? "allow" : "deny")
                    .onChange((a, mode) -> act(a, n, false,
                        x -> x.withList(r, x.list(r).withAllow("allow".equals(mode))))), viewer, null, lock));
            }
            for (String item : v.items()) {
                // Item ids are lower-cased with colons turned into dashes. Example:
                // "minecraft:TNT" under a rule keyed "blocks" gets id "rm.blocks.minecraft-tnt".
                s.child(locked(Ui.button("rm." + r.key + "." + item.toLowerCase(Locale.ROOT).replace(':', '-'))
                    .label(ctx.text("menu.list-remove", "item", item))
                    .onClick(a -> act(a, n, false, x -> x.withList(r, x.list(r).without(item)))), viewer, null, lock));
            }
            s.child(locked(Ui.input("add." + r.key, lang.ref("menu.list-add"))
                .placeholder(lang.ref("menu.list-add-hint." + r.kind.name().toLowerCase(Locale.ROOT)))
                .maxLength(64).value("")
                .onChange((a, text) -> {
                    // An item must both normalise and be known to the plugin before it is added;
                    // the error echoes the raw text.
                    String item = r.normalise(text);
                    if (item == null || !ProtectPlugin.known(r, item)) {
                        return Result.error(lang.plain(a.player(), "list-bad-item",
                            "item", text == null ? "" : text, "list", r.key));
                    }
                    // Lists are capped at 64 items, checked before act is called.
                    if (area.list(r).items().size() >= ListRule.MAX_ITEMS) {
                        return Result.error(lang.plain(a.player(),
                            "list-full", "max", ListRule.MAX_ITEMS));
                    }
                    return act(a, n, false, x -> x.withList(r, x.list(r).with(item)));
                }), viewer, null, lock));
            out.add(s);
        }
        return out.toArray(Ui.Element<?>[]::new);
    }

    // -------------------------------------------------- people page

    /** Area members for the list: by name, then id. */
    static List<Member> members(Area area) {
        // Sorted by lower-cased name, then by id, so two members with the same name still sort in
        // a stable order.
        return area.members().values().stream()
            .sorted(Comparator.comparing((Member m) -> m.name().toLowerCase(Locale.ROOT))
                .thenComparing(Member::id))
            .toList();
    }

    /**
     * Online players who are not members yet, sorted by name and cut to
     * {@link #MAX_ONLINE}.
     */
    static List<Player> addable(Collection<? extends Player> online, Area area) {
        // Sorted case-insensitively, then cut to 18 players, so on busy servers only the first
        // names alphabetically get buttons.
        return online.stream()
            .filter(o -> !area.isMember(o.getUniqueId()))
            .sorted(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER))
            .limit(MAX_ONLINE)
            .map(o -> (Player) o)
            .toList();
    }

    private Ui.Element<?>[] people(PanelContext ctx, Area area) {
        Lang lang = plugin.lang();
        String n = area.name();
        Player viewer = ctx.player();
        // One people lock covers role, access length, removal and all the add buttons on this tab.
        SetRights.Denial lock = SetRights.editLock(viewer, SetRights.Edit.PEOPLE);

        Ui.Section list = Ui.section(ctx.text("menu.people", "count", area.members().size()))
            .list();
        if (lock != null) {
            list.child(Ui.text(SetRights.reason(lang, viewer, lock))
                .style(Ui.TextStyle.WARN).id("lock.people"));
        }
        if (area.members().isEmpty()) {
            list.child(Ui.text(lang.ref("menu.people-none")).style(Ui.TextStyle.MUTED));
        }
        for (Member m : members(area)) {
            UUID id = m.id();
            // Control ids carry the member's UUID, so two members with the same name get separate
            // controls.
            list.child(locked(Ui.select("role:" + id, m.name())
                    .option("builder", lang.ref("role.builder"))
                    .option("manager", lang.ref("role.manager"))
                    .value(m.role().key()).tooltip(lang.ref("role-desc." + m.role().key()))
                    .onChange((a, v) -> act(a, n, false, x -> {
                        Member now = x.members().get(id);
                        Member.Role role = Member.Role.parse(v);
                        // A member removed since the render, or an unknown role, makes the
                        // operator return null.
                        return now == null || role == null ? null : x.withMember(now.withRole(role));
                    })), viewer, lang.ref("role-desc." + m.role().key()), lock));
            // until is in epoch seconds and 0 means forever. Example: until 1000 seconds from now
            // shows as 16 minutes left, and a past until shows 1 minute.
            long left = m.until() == 0 ? 0
                : Math.max(0, m.until() - System.currentTimeMillis() / 1_000);
            // The "-" option shows the current access and is always the selected value, so any
            // duration pick is a change event.
            Ui.Select access = Ui.select("until:" + id,
                ctx.text("menu.access", "player", m.name()))
                .option("-", m.until() == 0
                    ? ctx.text("access.forever")
                    : ctx.text("menu.access-left", "time", duration(ctx, left)));
            for (int i = 0; i < Member.DURATIONS.length; i++) {
                access.option(Member.DURATION_KEYS.get(i),
                    ctx.text("access." + Member.DURATION_KEYS.get(i)));
            }
            list.child(locked(access.value("-")
                    .tooltip(lang.ref("menu.access-desc"))
                .onChange((a, v) -> {
                    // Picking "-" finds no index and is ignored without a message.
                    int i = Member.DURATION_KEYS.indexOf(v);
                    if (i < 0) return Result.ok();
                    // a length of 0 means forever; otherwise counted from now
                    long until = Member.DURATIONS[i] == 0 ? 0
                        : System.currentTimeMillis() / 1_000 + Member.DURATIONS[i];
                    return act(a, n, false, x -> {
                        Member now = x.members().get(id);
                        return now == null ? null : x.withMember(now.withUntil(until));
                    });
                }), viewer, lang.ref("menu.access-desc"), lock));
            // Removal asks for confirmation naming both the player and the area.
            list.child(locked(Ui.button("rm:" + id)
                .label(ctx.text("menu.remove", "player", m.name()))
                .danger().confirm(lang.ref("menu.remove-title"),
                    ctx.text("menu.remove-question", "player", m.name(), "area", n))
                .onClick(a -> act(a, n, false, x -> x.withoutMember(id))), viewer, null, lock));
        }

        Ui.Section add = Ui.section(lang.ref("menu.add")).list();
        // With the picker configured, a single pick button replaces the per-player buttons and the
        // name prompt.
        if (plugin.picker()) {
            // with the picker configured, one button opens it
            add.child(locked(Ui.button("add-pick")
                        .label(lang.ref("menu.add-pick")).primary()
                        .tooltip(lang.ref("menu.add-pick-desc"))
                .onClick(a -> pickPeople(a, n)), viewer, lang.ref("menu.add-pick-desc"), lock));
            return peopleParts(ctx, area, list, add);
        }
        // otherwise one button per online non-member adds them as a builder
        for (Player o : addable(plugin.online(), area)) {
            UUID id = o.getUniqueId();
            String name = o.getName();
            // Adds the player as a builder. Once the area has 256 members the operator returns
            // null instead of adding.
            add.child(locked(Ui.button("add:" + id).label(name)
                .tooltip(lang.ref("menu.add-builder"))
                .onClick(a -> act(a, n, false,
                    x -> x.members().size() >= Area.MAX_MEMBERS ? null
                        : x.withMember(new Member(id, name, Member.Role.BUILDER)))), viewer, lang.ref("menu.add-builder"), lock));
        }
        // offline players have no button to press, only a name to type
        add.child(locked(Ui.button("add-name").label(lang.ref("menu.add-name"))
            .tooltip(lang.ref("menu.add-name-desc"))
            .onClick(a -> {
                // Unlike the quick add, this button does not check the plugin's enabled state
                // before prompting.
                if (!allowed(a.player(), plugin.area(n), false)) {
                    return Result.error(lang.plain(a.player(), "no-permission"));
                }
                // re-checked on click: the lock may have changed since the render
                SetRights.Denial no = SetRights.editLock(a.player(), SetRights.Edit.PEOPLE);
                if (no != null) return Result.error(SetRights.reason(lang, a.player(), no));
                a.closeAndThen(v -> plugin.askMemberName(v, n));
                return Result.ok();
            }), viewer, lang.ref("menu.add-name-desc"), lock));
        return peopleParts(ctx, area, list, add);
    }

    /** Start the people picker for this area after the same checks as a click. */
    private Result pickPeople(PanelAction a, String n) {
        // The order of checks is plugin state and rights, then the people lock, then the 256
        // member cap; only after all three pass are the area and people tab stored for the return.
        Area x = plugin.area(n);
        if (!plugin.isEnabled() || !allowed(a.player(), x, false)) {
            return Result.error(plugin.lang().plain(a.player(), "no-permission"));
        }
        SetRights.Denial no = SetRights.editLock(a.player(), SetRights.Edit.PEOPLE);
        if (no != null) return Result.error(SetRights.reason(plugin.lang(), a.player(), no));
        // x is non-null here because allowed refuses a null area.
        if (x.members().size() >= Area.MAX_MEMBERS) {
            return Result.error(plugin.lang().plain(a.player(),
                "members-full", "max", Area.MAX_MEMBERS));
        }
        state.select(a.player().getUniqueId(), n);
        state.page(a.player().getUniqueId(), MenuState.Page.PEOPLE);
        return PeoplePicker.start(plugin, a, n);
    }

    private Ui.Element<?>[] peopleParts(PanelContext ctx, Area area, Ui.Section list, Ui.Section add) {
        Lang lang = plugin.lang();
        String n = area.name();
        // The member list and add section come first, then one section per area group, then the
        // section for new groups and attached global groups.
        List<Ui.Element<?>> out = new ArrayList<>(List.of(list, add));
        Player viewer = ctx.player();
        // Two locks: GROUPS governs group settings, PEOPLE governs membership, which built-in
        // groups use for their player buttons.
        SetRights.Denial lock = SetRights.editLock(viewer, SetRights.Edit.GROUPS);
        SetRights.Denial people = SetRights.editLock(viewer, SetRights.Edit.PEOPLE);
        for (Group g : area.groups()) {
            // a built-in group's players answer the membership lock
            out.add(groupPart(ctx, g, n, lock, Group.builtIn(g) ? people : lock));
        }
        Ui.Section more = Ui.section(lang.ref("menu.groups-area")).list();
        if (lock != null) {
            more.child(Ui.text(SetRights.reason(lang, viewer, lock))
                .style(Ui.TextStyle.WARN).id("lock.groups"));
        }
        more.child(locked(Ui.button("gnew").label(lang.ref("menu.group-new"))
            .tooltip(lang.ref("menu.group-new-desc"))
            .onClick(a -> {
                if (!allowed(a.player(), plugin.area(n), false)) {
                    return Result.error(lang.plain(a.player(), "no-permission"));
                }
                SetRights.Denial no = SetRights.editLock(a.player(), SetRights.Edit.GROUPS);
                if (no != null) return Result.error(SetRights.reason(lang, a.player(), no));
                a.closeAndThen(v -> plugin.askGroupName(v, n));
                return Result.ok();
            }), viewer, lang.ref("menu.group-new-desc"), lock));
        // Global groups are listed by name; each toggle attaches or detaches one group to this
        // area.
        for (Group g : plugin.groups().values().stream()
                .sorted(Comparator.comparing(Group::name)).toList()) {
            boolean on = area.extra().attached().contains(g.name());
            more.child(locked(Ui.toggle("attach:" + g.name(),
                ctx.text("menu.attach", "group", g.name())).description(lang.ref("menu.attach-desc"))
                .value(on).onChange((a, v) -> act(a, n, false, x -> {
                    // Removing first and re-adding only when on keeps each group name in the
                    // attached list at most once.
                    List<String> next = new ArrayList<>(x.extra().attached());
                    next.remove(g.name());
                    if (v) next.add(g.name());
                    return x.withAttached(next);
                })), viewer, null, lock));
        }
        out.add(more);
        return out.toArray(Ui.Element<?>[]::new);
    }

    // -------------------------------------------------- groups

    /** Short hash of a group name, for control ids. */
    static String hash(String text) {
        // Gives the group name's hashCode in hex, so ids stay short whatever the name. Example:
        // "a" gives "61", and a negative hash gives eight hex digits.
        return Integer.toHexString(text.hashCode());
    }

    /**
     * The group's preset chooser. An unset group shows "-" and an edited one
     * "custom", so only a deliberate pick writes a preset.
     */
    Ui.Select presetSelect(Ui.Select select, Group g) {
        // Preset choices with no extra first option. An unset group gets "-" added and an edited
        // one "custom". Handlers ignore any value not in Group.PRESETS, so picking these extra
        // options writes nothing.
        Lang lang = plugin.lang();
        String now = g.preset();
        if (now == null) select.option("-", lang.ref("menu.not-set"));
        else if ("custom".equals(now)) select.option("custom", lang.ref("menu.group-custom"));
        for (String p : Group.PRESETS) select.option(p, lang.ref("group-preset." + p));
        return select.value(now == null ? "-" : now);
    }

    private Ui.Section groupPart(PanelContext ctx, Group g, String n,
                                 SetRights.Denial lock, SetRights.Denial players) {
        Player viewer = ctx.player();
        Lang lang = plugin.lang();
        String k = g.name();
        // one picks the singular heading when the group has exactly one player.
        boolean one = g.players().size() == 1;
        Ui.Section s = Ui.section(ctx.text(Group.builtIn(g)
            ? (one ? "menu.group-builtin-one" : "menu.group-builtin")
            : (one ? "menu.group-one" : "menu.group"),
            "group", k, "count", g.players().size())).list();
        // Controls are keyed by group name, so two groups of one area never share an id.
        s.child(locked(Ui.number("gprio:" + k, lang.ref("menu.group-priority"))
                .range(0, Group.MAX_PRIORITY, 1).value(g.priority())
                .tooltip(lang.ref("menu.group-priority-desc"))
            .onChange((a, v) -> act(a, n, false,
                x -> x.group(k) == null ? null : x.withGroup(x.group(k).withPriority((int) Math.round(v))))), viewer,
            lang.ref("menu.group-priority-desc"), lock));
        s.child(locked(Ui.input("gperm:" + k, lang.ref("menu.group-permission"))
                .value(g.permission()).placeholder(lang.ref("menu.group-permission-none"))
                .maxLength(96).tooltip(lang.ref("menu.group-permission-desc"))
            .onChange((a, v) -> {
                // An empty node clears the permission. Otherwise only letters, digits, underscore,
                // dot, star and hyphen are accepted, up to 96 characters.
                String node = v == null ? "" : v.trim();
                if (!node.isEmpty() && !node.matches("[A-Za-z0-9_.*-]{1,96}")) {
                    return Result.error(lang.plain(a.player(), "bad-node"));
                }
                return act(a, n, false, x -> x.group(k) == null ? null : x.withGroup(x.group(k).withPermission(node)));
            }), viewer,
            lang.ref("menu.group-permission-desc"), lock));
        // Only a pick from Group.PRESETS calls act; "-" and "custom" return ok without a change.
        s.child(locked(presetSelect(Ui.select("gpreset:" + k,
                lang.ref("menu.group-preset")), g)
            .onChange((a, v) -> !Group.PRESETS.contains(v) ? Result.ok()
                : act(a, n, false,
                    x -> x.group(k) == null ? null : x.withGroup(x.group(k).withPreset(v)))), viewer, null, lock));
        // The add button is locked by the players lock given for this group, and the click check
        // uses the matching edit kind.
        s.child(locked(Ui.button("gadd:" + k).label(lang.ref("menu.group-add")).onClick(a -> {
            if (!allowed(a.player(), plugin.area(n), false)) {
                return Result.error(lang.plain(a.player(), "no-permission"));
            }
            SetRights.Denial no = SetRights.editLock(a.player(),
                Group.builtIn(g) ? SetRights.Edit.PEOPLE : SetRights.Edit.GROUPS);
            if (no != null) return Result.error(SetRights.reason(lang, a.player(), no));
            a.closeAndThen(v -> plugin.askGroupPlayer(v, n, k));
            return Result.ok();
        }), viewer, null, players));
        // Remove ids strip the UUID's dashes and add hash(k), since one player may be in several
        // groups of the same area.
        for (Map.Entry<UUID, String> e : g.players().entrySet()) {
            UUID id = e.getKey();
            // the same player can be in two groups at once, so the id
            // must carry the group as well
            s.child(locked(Ui.button("grm:" + id.toString().replace("-", "") + ":" + hash(k))
                .label(ctx.text("menu.remove", "player", e.getValue()))
                .onClick(a -> act(a, n, false, x -> x.group(k) == null ? null : x.withGroup(x.group(k).withoutPlayer(id)))), viewer, null, players));
        }
        // built-in groups cannot be deleted
        if (!Group.builtIn(g)) {
            // Built-in groups get no delete button.
            s.child(locked(Ui.button("gdel:" + k).label(lang.ref("menu.group-delete")).danger()
                .confirm(lang.ref("menu.group-delete"), ctx.text("menu.group-delete-question",
                    "group", k))
                .onClick(a -> act(a, n, false, x -> x.withoutGroup(k))), viewer, null, lock));
        }
        return s;
    }

    /**
     * The global groups, admins only: defined once here and attached to
     * areas, where their flags are set on the flag screen.
     */
    private Ui.Section globalGroups(PanelContext ctx) {
        // Every global control changes shared group data through globalAct, which requires admin
        // at click time.
        Lang lang = plugin.lang();
        Ui.Section s = Ui.section(lang.ref("menu.groups-global")).list();
        s.child(Ui.text(lang.ref("menu.groups-global-desc")).style(Ui.TextStyle.MUTED));
        s.child(Ui.button("gg-new").label(lang.ref("menu.group-new")).onClick(a -> {
            if (!admin(a.player())) {
                return Result.error(lang.plain(a.player(), "no-permission"));
            }
            // A null area tells the name prompt the new group is global.
            a.closeAndThen(v -> plugin.askGroupName(v, null));
            return Result.ok();
        }));
        for (Group g : plugin.groups().values().stream()
                .sorted(Comparator.comparing(Group::name)).toList()) {
            String k = g.name();
            // Ids use a gg prefix to stay apart from the area group controls, which may render on
            // the same page.
            s.child(Ui.number("ggprio:" + k, ctx.text("menu.global-priority", "group", k))
                .range(0, Group.MAX_PRIORITY, 1).value(g.priority())
                .onChange((a, v) -> globalAct(a, k,
                    x -> x.withPriority((int) Math.round(v)))));
            s.child(Ui.input("ggperm:" + k, ctx.text("menu.global-permission", "group", k))
                .value(g.permission()).placeholder(lang.ref("menu.group-permission-none"))
                .maxLength(96)
                .onChange((a, v) -> {
                    String node = v == null ? "" : v.trim();
                    if (!node.isEmpty() && !node.matches("[A-Za-z0-9_.*-]{1,96}")) {
                        return Result.error(lang.plain(a.player(), "bad-node"));
                    }
                    return globalAct(a, k, x -> x.withPermission(node));
                }));
            s.child(presetSelect(Ui.select("ggpreset:" + k,
                    ctx.text("menu.global-preset", "group", k)), g)
                .onChange((a, v) -> !Group.PRESETS.contains(v) ? Result.ok()
                    : globalAct(a, k, x -> x.withPreset(v))));
            // The label includes the group's current player count.
            s.child(Ui.button("ggadd:" + k).label(ctx.text("menu.global-add",
                "group", k, "count", g.players().size())).onClick(a -> {
                if (!admin(a.player())) {
                    return Result.error(lang.plain(a.player(), "no-permission"));
                }
                a.closeAndThen(v -> plugin.askGroupPlayer(v, null, k));
                return Result.ok();
            }));
            for (Map.Entry<UUID, String> e : g.players().entrySet()) {
                UUID id = e.getKey();
                // Remove ids use the dashless UUID and hash(k) like area groups, so each group
                // gets its own ids.
                s.child(Ui.button("ggrm:" + id.toString().replace("-", "") + ":" + hash(k))
                    .label(ctx.text("menu.global-remove", "player", e.getValue(),
                        "group", k))
                    .onClick(a -> globalAct(a, k, x -> x.withoutPlayer(id))));
            }
            s.child(Ui.button("ggdel:" + k).label(ctx.text("menu.global-delete", "group", k)).danger()
                .confirm(lang.ref("menu.group-delete"),
                    ctx.text("menu.group-delete-question", "group", k))
                .onClick(a -> {
                    // Deletion goes through deleteGroup rather than globalAct because it removes
                    // the group instead of changing it.
                    if (!admin(a.player())) {
                        return Result.error(lang.plain(a.player(), "no-permission"));
                    }
                    if (!plugin.deleteGroup(a.player(), k)) {
                        return Result.error(lang.plain(a.player(), "menu.not-saved"));
                    }
                    a.refresh();
                    return Result.ok();
                }));
        }
        return s;
    }

    /** Apply one change to a global group, admins only, and refresh. */
    private Result globalAct(PanelAction a, String group,
                             UnaryOperator<Group> change) {
        // Unlike act, no limit or lock check runs; admin and plugin state are the only conditions
        // before changeGroup.
        if (!plugin.isEnabled() || !admin(a.player())) {
            return Result.error(plugin.lang().plain(a.player(), "no-permission"));
        }
        if (!plugin.changeGroup(a.player(), group, change)) {
            return Result.error(plugin.lang().plain(a.player(), "menu.not-saved"));
        }
        a.refresh();
        return Result.ok();
    }

    // -------------------------------------------------- public region

    /** The public region of a world; empty without a guard or a world. */
    PublicRegion pub(String world) {
        // With no guard, or without a world, an empty region is returned; a null world is shown as
        // "world".
        Guard g = plugin.guard();
        return g == null || world == null
            ? PublicRegion.empty(world == null ? "world" : world)
            : g.index().publicRegion(world);
    }

    /**
     * The world the public page shows: the remembered choice while it is
     * still offered, otherwise the viewer's own world.
     */
    String publicWorldFor(Player p) {
        // The remembered world counts only while plugin.publicWorlds still lists it. Otherwise the
        // viewer's current world is used, and "world" when there is no player or world.
        if (p == null) return "world";
        String chosen = state.publicWorld(p.getUniqueId());
        List<String> worlds = plugin.publicWorlds();
        if (chosen != null && worlds != null && worlds.contains(chosen)) return chosen;
        return p.getWorld() == null ? "world" : p.getWorld().getName();
    }

    /** Name-badge for the list, so the state is readable without opening it. */
    static String badge(PanelContext ctx, PublicRegion r) {
        // Three states: active; inactive with something set (ready); or off. Each badge carries
        // setCount.
        if (!r.active()) {
            return ctx.text(r.anything() ? "menu.public.badge-ready" : "menu.public.badge-off",
                "count", r.setCount());
        }
        return ctx.text("menu.public.badge-on", "count", r.setCount());
    }

    /**
     * Apply one change to the public region and refresh. An unchanged
     * region only refreshes.
     */
    private Result publicAct(PanelAction a, String world, UnaryOperator<PublicRegion> change) {
        // Rights are checked against the before and after state of the one world. An unchanged or
        // null result only refreshes, without a lock check or a store.
        Player v = a.player();
        if (!plugin.isEnabled() || !access(v)) {
            return Result.error(plugin.lang().plain(v, "no-permission"));
        }
        PublicRegion now = pub(world);
        PublicRegion next = change.apply(now);
        if (next == null || next.equals(now)) {
            a.refresh();
            return Result.ok();
        }
        // checked against the editor's rights first
        SetRights.Denial denied = SetRights.checkPublic(v, Map.of(world, now), Map.of(world, next));
        // changePublic receives the operator again and applies it to the stored region itself.
        if (denied != null) return Result.error(SetRights.reason(plugin.lang(), v, denied));
        if (!plugin.changePublic(v, world, change)) {
            return Result.error(plugin.lang().plain(v, "menu.not-saved"));
        }
        a.refresh();
        return Result.ok();
    }

    /** The flag subjects of the region, everyone first. */
    static List<String> publicSubjects(PublicRegion r) {
        // The public region has only "everyone" and its own groups as subjects; members, global
        // groups and players do not exist here.
        List<String> out = new ArrayList<>(List.of("everyone"));
        for (Group g : r.groups().values()) out.add(Subject.own(g.name()));
        return out;
    }

    static java.util.Map<Flag, FlagState> publicSet(PublicRegion r, String subject) {
        // A group subject whose group is missing gives an empty map; any other subject reads the
        // region's own flags.
        return Subject.isOwn(subject)
            ? (r.groups().get(Subject.group(subject)) == null
                ? Map.of() : r.groups().get(Subject.group(subject)).rights())
            : r.flags();
    }

    static PublicRegion withPublicFlag(PublicRegion r, String subject, Flag f, FlagState s) {
        // A group removed since the render gives null, which publicAct treats as no change.
        if (!Subject.isOwn(subject)) return r.withFlag(f, s);
        Group g = r.groups().get(Subject.group(subject));
        return g == null ? null : r.withGroup(g.withRight(f, s));
    }

    private void publicPage(PanelContext ctx, Ui.Box box) {
        Lang lang = plugin.lang();
        Player viewer = ctx.player();
        // The same lock is passed to every control below, so a locked viewer sees the whole page
        // greyed out.
        String world = publicWorldFor(viewer);
        PublicRegion r = pub(world);
        // one lock for the whole page
        SetRights.Denial lock = SetRights.publicLock(viewer);

        box.child(Ui.heading(ctx.text("menu.public.title", "world", world)).level(2));
        box.child(Ui.text(lang.ref("menu.public.line")).style(Ui.TextStyle.MUTED).id("public-line"));

        // a world choice only when there is more than one
        List<String> worlds = plugin.publicWorlds();
        // A single world list gives no chooser, because there is nothing to switch to.
        if (worlds != null && worlds.size() > 1) {
            Ui.Select pick = Ui.select("public-world", lang.ref("menu.public.world"))
                .value(world).onChange((a, v) -> {
                    state.publicWorld(a.player().getUniqueId(), v);
                    a.refresh();
                    return Result.ok();
                });
            for (String w : worlds) pick.option(w, w);
            box.child(pick);
        }

        Ui.Section sw = Ui.section(lang.ref("menu.public.switch")).list();
        // Wording follows the same three states as the list badge, and the text includes the count
        // and world.
        sw.child(Ui.text(ctx.text(r.active() ? "menu.public.state-on"
                : r.anything() ? "menu.public.state-ready" : "menu.public.state-off",
                "count", r.setCount(), "world", world))
            // an active region is shown in the warn colour
            .style(r.active() ? Ui.TextStyle.WARN : Ui.TextStyle.MUTED)
            .id("public-state"));

        if (lock != null) {
            sw.child(Ui.text(SetRights.reason(lang, viewer, lock))
                .style(Ui.TextStyle.WARN).id("lock.public"));
        }

        if (r.active()) {
            sw.child(locked(Ui.button("public-off")
                    .label(lang.ref("menu.public.switch-off"))
                    .tooltip(lang.ref("menu.public.off-desc"))
                .onClick(a -> publicAct(a, world, x -> x.withActive(false))),
                viewer, lang.ref("menu.public.off-desc"), lock));
        } else {
            // flags that would start blocking are confirmed first; a change
            // since the render is refused
            List<String> blocking = r.blocking();
            // blockingStamp captures the blocking flags as drawn; the click is refused when the
            // region's stamp differs at click time, so the confirmation never covers flags the
            // viewer did not see.
            String stamp = r.blockingStamp();
            Ui.Button on = (Ui.Button) Ui.button("public-on")
                .label(lang.ref("menu.public.switch-on")).primary()
                .tooltip(lang.ref("menu.public.on-desc"));
            if (!blocking.isEmpty()) {
                on.confirm(lang.ref("menu.public.confirm-title"),
                    ctx.text("menu.public.confirm", "world", world,
                        "flags", String.join(", ", blocking)));
            }
            on.onClick(a -> {
                // On a mismatch the panel refreshes so the new blocking list and confirmation text
                // appear before the next try.
                if (!pub(world).blockingStamp().equals(stamp)) {
                    a.refresh();
                    return Result.error(lang.plain(a.player(), "menu.public.changed"));
                }
                return publicAct(a, world, x -> x.withActive(true));
            });
            sw.child(locked(on, viewer, lang.ref("menu.public.on-desc"), lock));
        }

        // Copy goes through copyPublic rather than publicAct, so it checks access and the public
        // lock itself.
        sw.child(locked(Ui.button("public-copy")
                .label(lang.ref("menu.public.copy"))
                .tooltip(lang.ref("menu.public.copy-desc"))
            .confirm(lang.ref("menu.public.copy"),
                ctx.text("menu.public.copy-question", "world", world))
            .onClick(a -> {
                if (!plugin.isEnabled() || !access(a.player())) {
                    return Result.error(lang.plain(a.player(), "no-permission"));
                }
                SetRights.Denial no = SetRights.publicLock(a.player());
                if (no != null) return Result.error(SetRights.reason(lang, a.player(), no));
                if (!plugin.copyPublic(a.player(), world)) {
                    return Result.error(lang.plain(a.player(), "menu.not-saved"));
                }
                a.refresh();
                return Result.ok();
            }), viewer, lang.ref("menu.public.copy-desc"), lock));

        // Reset replaces the whole region with an empty one for this world, which publicAct checks
        // like any other change.
        sw.child(locked(Ui.button("public-reset")
                .label(lang.ref("menu.public.reset")).danger()
                .confirm(lang.ref("menu.public.reset"),
                    ctx.text("menu.public.reset-question", "world", world))
                .onClick(a -> publicAct(a, world, x -> PublicRegion.empty(world))),
            viewer, null, lock));
        box.child(sw);

        // flags, lists and groups as tabs, reusing the area page's tab keys
        box.child(Ui.tabs("public-page")
            .select(viewer == null ? MenuState.Page.FLAGS.key() : state.publicPage(viewer.getUniqueId()).key())
            .onTab((a, v) -> { state.publicPage(a.player().getUniqueId(), MenuState.Page.parse(v)); return Result.ok(); })
            .tab(MenuState.Page.FLAGS.key(), lang.ref("menu.tab.flags"),
                publicFlags(ctx, world, r, lock))
            .tab(MenuState.Page.RULES.key(), lang.ref("menu.public.lists"),
                publicLists(ctx, world, r, lock))
            .tab(MenuState.Page.PEOPLE.key(), lang.ref("menu.public.groups"),
                publicGroups(ctx, world, r, lock)));
    }

    /** Flag screen of the public region. */
    private Ui.Element<?>[] publicFlags(PanelContext ctx, String world,
                                        PublicRegion r, SetRights.Denial lock) {
        Lang lang = plugin.lang();
        Player viewer = ctx.player();
        UUID me = viewer == null ? null : viewer.getUniqueId();
        // Mirrors the area flag screen but reads and writes through publicSet and withPublicFlag,
        // and shares the subject and filter state with it.
        List<String> subjects = publicSubjects(r);
        String remembered = me == null ? "everyone" : state.subject(me);
        // A remembered area subject, such as "members" or a player, is not offered here and falls
        // back to "everyone".
        String subject = subjects.contains(remembered) ? remembered : "everyone";
        String filter = me == null ? "" : state.filter(me);

        List<Ui.Element<?>> out = new ArrayList<>();
        Ui.Select who = Ui.select("subject", lang.ref("menu.subject"))
                .tooltip(lang.ref("menu.public.subject-desc"))
            .value(subject).onChange((a, v) -> {
                state.subject(a.player().getUniqueId(), v);
                a.refresh();
                return Result.ok();
            });
        for (String s : subjects) {
            // Group subjects are labelled by the group name that Subject.group extracts from the
            // key.
            who.option(s, "everyone".equals(s) ? ctx.text("subject.everyone")
                : ctx.text("subject.group", "group", Subject.group(s)));
        }
        out.add(Ui.section(lang.ref("menu.flags-for")).list()
            .child(who)
            .child(Ui.input("filter", lang.ref("menu.filter"))
                .placeholder(lang.ref("menu.filter-hint")).maxLength(32)
                .value(filter).onChange((a, v) -> {
                    state.filter(a.player().getUniqueId(), v);
                    a.refresh();
                    return Result.ok();
                })));

        Map<Flag, FlagState> set = publicSet(r, subject);
        for (Flag.Group g : Flag.Group.values()) {
            Ui.Section s = Ui.section(lang.ref("group." + g.key())).list();
            int shown = 0;
            for (Flag f : PublicRegion.flags(g)) {
                if (!matches(ctx, f, filter)) continue;
                shown++;
                // Unset flags show as inherit, labelled with the public region's own unset text.
                FlagState now = set.getOrDefault(f, FlagState.INHERIT);
                // the page lock wins over the flag's own lock
                SetRights.Denial rowLock = lock != null ? lock : SetRights.flagLock(viewer, f, set);
                s.child(Ui.select("flag." + f.key, label(ctx, f))
                    .tooltip(rowLock == null ? new Object[]{tooltip(ctx, f, now)}
                        : SetRights.tooltip(lang, viewer, tooltip(ctx, f, now), rowLock))
                    .option("deny", lang.ref("state.deny"))
                    .option("allow", lang.ref("state.allow"))
                    .option("inherit", lang.ref("menu.public.unset"))
                    .value(now.key()).disabled(rowLock != null)
                    .onChange((a, v) -> publicAct(a, world,
                        x -> withPublicFlag(x, subject, f, FlagState.parse(v)))));
            }
            if (shown > 0) out.add(s);
        }
        // Refuses with the admin-only denial's reason while the plugin is disabled, otherwise with
        // the public lock's reason.
        pluginSections(ctx, out, PluginRules.publicScope(world), subject, filter,
            "menu.public.unset", p -> {
                SetRights.Denial no = !plugin.isEnabled() ? SetRights.Denial.adminOnly()
                    : SetRights.publicLock(p);
                return no == null ? null : SetRights.reason(lang, p, no);
            });

        // flags the public region does not offer
        out.add(Ui.section(lang.ref("menu.public.hidden")).list()
            .child(Ui.text(ctx.text("menu.public.hidden-desc",
                    "flags", String.join(", ",
                        PublicRegion.HIDDEN.stream().map(h -> ctx.text("flag." + h.key)).toList())))
                .style(Ui.TextStyle.MUTED).id("public-hidden")));
        return out.toArray(Ui.Element<?>[]::new);
    }

    private Ui.Element<?>[] publicLists(PanelContext ctx, String world,
                                        PublicRegion r, SetRights.Denial lock) {
        Lang lang = plugin.lang();
        Player viewer = ctx.player();
        List<Ui.Element<?>> out = new ArrayList<>();
        for (ListRule rule : ListRule.values()) {
            // List rules the public region does not offer are skipped entirely.
            if (!PublicRegion.offered(rule)) continue;
            ListRule.Value v = r.list(rule);
            // The page lock overrides each list's own lock, as on the flag tab.
            SetRights.Denial rowLock = lock != null ? lock : SetRights.listLock(viewer, rule);
            Ui.Section s = Ui.section(lang.ref("list." + rule.key)).list();
            s.child(Ui.text(lang.ref("list-desc." + rule.key)).style(Ui.TextStyle.MUTED));
            if (rowLock != null) {
                s.child(Ui.text(SetRights.reason(lang, viewer, rowLock))
                    .style(Ui.TextStyle.WARN).id("lock." + rule.key));
            }
            // Moded lists show a fixed note instead of a mode chooser, since here they only deny.
            if (rule.moded) {
                // lists of the public region only deny
                s.child(Ui.text(lang.ref("menu.public.deny-only"))
                    .style(Ui.TextStyle.MUTED).id("mode." + rule.key));
            }
            for (String item : v.items()) {
                s.child(locked(Ui.button("rm." + rule.key + "." + item.toLowerCase(Locale.ROOT).replace(':', '-'))
                    .label(ctx.text("menu.list-remove", "item", item))
                    .onClick(a -> publicAct(a, world, x -> x.withList(rule, x.list(rule).without(item)))),
                    viewer, null, rowLock));
            }
            s.child(locked(Ui.input("add." + rule.key, lang.ref("menu.list-add"))
                .placeholder(lang.ref("menu.list-add-hint." + rule.kind.name().toLowerCase(Locale.ROOT)))
                .maxLength(64).value("").onChange((a, text) -> {
                    String item = rule.normalise(text);
                    if (item == null || !ProtectPlugin.known(rule, item)) {
                        return Result.error(lang.plain(a.player(), "list-bad-item",
                            "item", text == null ? "" : text, "list", rule.key));
                    }
                    // The 64 item cap is checked against the region as read at click time.
                    if (pub(world).list(rule).items().size() >= ListRule.MAX_ITEMS) {
                        return Result.error(lang.plain(a.player(),
                            "list-full", "max", ListRule.MAX_ITEMS));
                    }
                    return publicAct(a, world, x -> x.withList(rule, x.list(rule).with(item)));
                }), viewer, null, rowLock));
            out.add(s);
        }
        return out.toArray(Ui.Element<?>[]::new);
    }

    private Ui.Element<?>[] publicGroups(PanelContext ctx, String world,
                                         PublicRegion r, SetRights.Denial lock) {
        Lang lang = plugin.lang();
        Player viewer = ctx.player();
        List<Ui.Element<?>> out = new ArrayList<>();
        Ui.Section head = Ui.section(lang.ref("menu.public.groups")).list();
        head.child(Ui.text(lang.ref("menu.public.groups-desc"))
            .style(Ui.TextStyle.MUTED).id("public-groups-desc"));
        // The new group prompt is tied to this world, so the group is created in that world's
        // public region.
        head.child(locked(Ui.button("pg-new").label(lang.ref("menu.group-new")).onClick(a -> {
            if (!plugin.isEnabled() || !access(a.player())) {
                return Result.error(lang.plain(a.player(), "no-permission"));
            }
            SetRights.Denial no = SetRights.publicLock(a.player());
            if (no != null) return Result.error(SetRights.reason(lang, a.player(), no));
            a.closeAndThen(v -> plugin.askPublicGroupName(v, world));
            return Result.ok();
        }), viewer, null, lock));
        out.add(head);
        // Each public group has permission, priority, a jump to its flags and delete; its players
        // are not listed here.
        for (Group g : r.groups().values()) {
            String k = g.name();
            Ui.Section s = Ui.section(ctx.text("menu.public.group", "group", k)).list();
            s.child(locked(Ui.input("pgperm:" + k, lang.ref("menu.group-permission"))
                    .value(g.permission()).placeholder(lang.ref("menu.group-permission-none"))
                    .maxLength(96)
                    .tooltip(lang.ref("menu.public.group-permission-desc"))
                .onChange((a, v) -> {
                    String node = v == null ? "" : v.trim();
                    if (!node.isEmpty() && !node.matches("[A-Za-z0-9_.*-]{1,96}")) {
                        return Result.error(lang.plain(a.player(), "bad-node"));
                    }
                    // A group deleted since the render makes the operator return null, which
                    // publicAct treats as no change.
                    return publicAct(a, world, x -> x.groups().containsKey(k)
                        ? x.withGroup(x.groups().get(k).withPermission(node)) : null);
                }), viewer, lang.ref("menu.public.group-permission-desc"), lock));
            s.child(locked(Ui.number("pgprio:" + k,
                    lang.ref("menu.group-priority"))
                    .range(0, Group.MAX_PRIORITY, 1).value(g.priority())
                    .tooltip(lang.ref("menu.group-priority-desc"))
                .onChange((a, v) -> publicAct(a, world,
                    x -> x.groups().containsKey(k)
                        ? x.withGroup(x.groups().get(k).withPriority((int) Math.round(v))) : null)), viewer,
                lang.ref("menu.group-priority-desc"), lock));
            // the group's flags are edited on the flag tab under its own subject
            s.child(locked(Ui.button("pgflags:" + k).label(lang.ref("menu.public.group-flags"))
                .onClick(a -> {
                    // Jumps to the flag tab with this group as subject; it is not locked because
                    // it only changes menu state.
                    state.subject(a.player().getUniqueId(), Subject.own(k));
                    state.publicPage(a.player().getUniqueId(), MenuState.Page.FLAGS);
                    a.refresh();
                    return Result.ok();
                }), viewer, null, null));
            s.child(locked(Ui.button("pgdel:" + k).label(lang.ref("menu.group-delete")).danger()
                .confirm(lang.ref("menu.group-delete"), ctx.text("menu.group-delete-question",
                    "group", k))
                .onClick(a -> publicAct(a, world, x -> x.withoutGroup(k))), viewer, null, lock));
            out.add(s);
        }
        return out.toArray(Ui.Element<?>[]::new);
    }

    // -------------------------------------------------- more

    /**
     * Why applying this preset would be refused, checked on a copy of the
     * area; null when it is allowed or unknown.
     */
    SetRights.Denial presetLock(Player viewer, Area area, String preset) {
        // Unknown presets and a missing viewer give no lock. Otherwise the whole check runs on
        // area.withFlags(flags), so the button is greyed out exactly when act would refuse the
        // same change.
        Map<Flag, FlagState> flags = Presets.of(preset);
        if (viewer == null || flags == null) return null;
        return SetRights.check(viewer, area, area.withFlags(flags),
            plugin.groups(),
            Limits.radiusCap(viewer, plugin.maxRadius(), plugin.managerRadius()));
    }

    private Ui.Element<?>[] more(PanelContext ctx, Area area, boolean admin) {
        Lang lang = plugin.lang();
        String n = area.name();
        Player viewer = ctx.player();
        // Without a viewer the preset shown defaults to "spawn".
        String chosen = viewer == null ? "spawn" : state.preset(viewer.getUniqueId());

        Ui.Section actions = Ui.section(lang.ref("menu.actions")).list()
            .child(Ui.select("preset", lang.ref("menu.preset"))
                .option("spawn", lang.ref("preset.spawn"))
                .option("safe", lang.ref("preset.safe"))
                .option("market", lang.ref("preset.market"))
                .option("arena", lang.ref("preset.arena"))
                .value(chosen).onChange((a, v) -> {
                    state.preset(a.player().getUniqueId(), v);
                    a.refresh();
                    return Result.ok();
                }))
            .child(locked(Ui.button("preset-apply")
                .label(ctx.text("menu.preset-apply", "preset", ctx.text("preset." + chosen)))
                .confirm(lang.ref("menu.preset-confirm-title"),
                    ctx.text("menu.preset-confirm", "preset", ctx.text("preset." + chosen), "area", n))
                .onClick(a -> {
                    // The preset is read from state at click time, not from when the page was
                    // drawn.
                    Map<Flag, FlagState> flags = Presets.of(state.preset(a.player().getUniqueId()));
                    return flags == null ? Result.error("?") : act(a, n, false, x -> x.withFlags(flags));
                }), viewer, null, presetLock(viewer, area, chosen)));
        // only while the border feature is on
        if (plugin.on(Feature.BORDER)) {
            // The show button exists only while the border feature is on; it closes the panel
            // before plugin.show runs.
            actions.child(Ui.button("show").label(lang.ref("menu.show")).onClick(a -> {
                if (!allowed(a.player(), plugin.area(n), false)) {
                    return Result.error(lang.plain(a.player(), "no-permission"));
                }
                a.closeAndThen(v -> plugin.show(v, n));
                return Result.ok();
            }));
        }
        if (admin) {
            // Teleport is admin only, and the check is repeated at click time.
            actions.child(Ui.button("tp").label(lang.ref("menu.tp")).onClick(a -> {
                if (!admin(a.player())) {
                    return Result.error(lang.plain(a.player(), "no-permission"));
                }
                a.closeAndThen(v -> plugin.teleport(v, n));
                return Result.ok();
            }));
            actions.child(Ui.button("delete").label(lang.ref("menu.delete")).danger()
                .confirm(lang.ref("delete.title"),
                    ctx.text("delete.question", "area", n))
                .onClick(a -> {
                    if (!admin(a.player())) {
                        return Result.error(lang.plain(a.player(), "no-permission"));
                    }
                    // The selection is cleared only after a successful remove, so the next render
                    // falls back to the area the admin stands in or the first listed one.
                    if (!plugin.remove(a.player(), n)) {
                        return Result.error(lang.plain(a.player(), "menu.not-saved"));
                    }
                    // forget the deleted area as the selection
                    state.select(a.player().getUniqueId(), null);
                    a.refresh();
                    return Result.ok();
                }));
        }
        // The more tab is a single section; the delete and teleport buttons appear in it only for
        // admins.
        return new Ui.Element<?>[]{actions};
    }
}
