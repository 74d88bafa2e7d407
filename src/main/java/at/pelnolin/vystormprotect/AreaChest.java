/*
 * Builds and runs three 54-slot chest menus: the area list, the public region of one world, and a
 * single area with its settings, flags, people, rules and extras pages. Pure layout methods decide
 * which action name goes in which slot. The open methods walk that layout, draw an icon for each
 * slot and record a click handler for it in the chest's actions map. Clicks reach those handlers
 * through the Clicks listener, which finds the chest through the inventory's holder. Handlers
 * change data through the plugin or MenuState and then schedule a reopen one tick later, so every
 * click redraws the whole chest from current data.
 */
package at.pelnolin.vystormprotect;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.UnaryOperator;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A chest menu this plugin draws itself and whose clicks it handles.
 */
final class AreaChest implements InventoryHolder {

    /**
     * Six rows of nine slots. Every layout and the click listener treat raw slots 0 to 53 as the
     * chest and anything else as outside it.
     */
    static final int SIZE = 54;
    /**
     * First slot of the bottom row, where navigation starts. The back-to-list tile sits here, and
     * switches, page tabs and admin tiles follow to its right.
     */
    static final int NAV = 45;
    /**
     * The list holds at most MAX_AREAS - 1 areas, in slots 1 to 35, because slot 0 belongs to the
     * public region tile.
     */
    static final int MAX_AREAS = 36;
    /**
     * Flag rows start at the third row. The public chest starts its content at FIRST_FLAG + 2, and
     * the rules page starts list rules at FIRST_FLAG + 9, on the fourth row.
     */
    static final int FIRST_FLAG = 18;
    /**
     * Member tiles fill slots 0 to 17 at most. Any further members get no tile on the people page.
     */
    static final int MAX_MEMBERS_SHOWN = 18;
    /**
     * Online players who can be added use slots 27 to 35. The add-by-name and new-group tiles
     * follow at 36 and 37, and group tiles must stop before this slot.
     */
    static final int FIRST_ONLINE = 27;
    /**
     * Group tiles on the people page start here, own groups first and then global ones, all within
     * slots 18 to 26.
     */
    static final int FIRST_GROUP = 18;

    /** What a slot does, and the flag, group, member or key it refers to. */
    record Slot(int index, String action, Flag flag, Flag.Group group,
                UUID member, String key) {
        /**
         * Short form for tiles that need only a position and an action name, with no flag, group,
         * member or key.
         */
        Slot(int index, String action) {
            this(index, action, null, null, null, null);
        }

        /**
         * Form for tiles tied to a flag, a flag group or a member id, which need no text key.
         */
        Slot(int index, String action, Flag flag, Flag.Group group, UUID member) {
            this(index, action, flag, group, member, null);
        }
    }

    /**
     * One click handler per slot, filled only through put. Slots with no entry ignore clicks. The
     * map belongs to this chest instance and is dropped with it when the next reopen builds a new
     * chest.
     */
    private final Map<Integer, BiConsumer<Player, ClickType>> actions = new HashMap<>();
    /**
     * Set once in create, right after construction, with this object as the holder. That is how
     * the listener gets from an inventory event back to this chest.
     */
    private Inventory inventory;

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Slot of the first hint tile on an empty area list. The three hints sit two apart, in slots
     * 20, 22 and 24.
     */
    static final int FIRST_HINT = 20;

    /** Where everything on the area list lands. */
    static List<Slot> listLayout(int areas, boolean admin, boolean bypass,
                                 boolean spawnMissing, boolean hint) {
        // Adds slots in a fixed order; openList draws them in the same order, so a later entry for
        // the same slot would replace an earlier icon.
        List<Slot> out = new ArrayList<>();
        out.add(new Slot(0, "public"));
        // Areas past the 35th are dropped. The key holds the list index as text, and openList
        // parses it back to fetch the area from the list it counted. Example: 40 visible areas
        // give tiles for indexes 0 to 34 in slots 1 to 35.
        for (int i = 0; i < Math.min(areas, MAX_AREAS - 1); i++) {
            out.add(new Slot(i + 1, "area", null, null, null, String.valueOf(i)));
        }
        // Hints appear only while the list is empty and the caller asks for them. openList passes
        // admin && hintFor, so a non-admin never sees them.
        if (hint && areas == 0) {
            out.add(new Slot(FIRST_HINT, "hint-spawn"));
            out.add(new Slot(FIRST_HINT + 2, "hint-choose"));
            out.add(new Slot(FIRST_HINT + 4, "hint-later"));
        }
        if (bypass) {
            out.add(new Slot(NAV, "bypass"));
        }
        if (admin) {
            // One switch per Feature value, from slot 46 rightward in declaration order. The
            // action carries the feature id after "switch.", and openList upper-cases it to get
            // the enum constant back.
            int s = NAV + 1;
            for (Feature f : Feature.values()) {
                out.add(new Slot(s++, "switch." + f.id()));
            }
            // The new-area tile has a fixed slot, 49, whatever the number of features.
            out.add(new Slot(NAV + 4, "new"));
            // The spawn tile is offered only when openList found no spawn area in the player's
            // current world.
            if (spawnMissing) {
                out.add(new Slot(NAV + 5, "spawn"));
            }
        }
        // Close always takes the last slot, whatever else is shown.
        out.add(new Slot(SIZE - 1, "close"));
        return out;
    }

    /**
     * For callers without global groups. It passes an empty list, so the people page shows only
     * the area's own groups.
     */
    static List<Slot> areaLayout(MenuState.Page page, Area a, Flag.Group group,
                                 boolean admin, boolean border, List<UUID> online) {
        return areaLayout(page, a, group, admin, border, online, List.of());
    }

    /**
     * Without the plugin section the plugins tile is hidden, and the flag rows show the chosen
     * group's built-in flags.
     */
    static List<Slot> areaLayout(MenuState.Page page, Area a, Flag.Group group,
                                 boolean admin, boolean border, List<UUID> online,
                                 List<String> globals) {
        return areaLayout(page, a, group, admin, border, online, globals, false, null);
    }

    /**
     * What occupies each slot on the given page. When {@code pluginKeys} is
     * given, the flag rows show those plugin flags instead of the group's flags.
     */
    static List<Slot> areaLayout(MenuState.Page page, Area a, Flag.Group group,
                                 boolean admin, boolean border, List<UUID> online,
                                 List<String> globals, boolean plugins,
                                 List<String> pluginKeys) {
        // Page content goes in first and the shared bottom row is added after the switch, so each
        // page only fills rows above NAV.
        List<Slot> out = new ArrayList<>();
        switch (page) {
            // The settings page puts rename at slot 0 for admins, then the five geometry tiles in
            // slots 1 to 5. The slots stay fixed whether or not rename is shown.
            case SETTINGS -> {
                if (admin) {
                    out.add(new Slot(0, "rename"));
                }
                String[] row = {"shape", "radius", "radius-exact", "centre", "height"};
                for (int i = 0; i < row.length; i++) {
                    out.add(new Slot(1 + i, row[i]));
                }
                // Min-Y and max-Y tiles exist only while the area has a height limit. Toggling the
                // height tile redraws the chest, which adds or removes them.
                if (a.heightLimited()) {
                    out.add(new Slot(6, "min-y"));
                    out.add(new Slot(7, "max-y"));
                }
                // Kind and priority are admin-only. openArea also marks them needsAdmin, so admin
                // status is checked again at click time.
                if (admin) {
                    out.add(new Slot(9, "kind"));
                    out.add(new Slot(10, "priority"));
                }
                out.add(new Slot(11, "yield-estate"));
                out.add(new Slot(12, "difficulty"));
            }
            case FLAGS -> {
                // Group tabs run from slot 0 in Flag.Group order.
                int s = 0;
                for (Flag.Group g : Flag.Group.values()) {
                    // Slot 8 is kept for the subject tile.
                    if (s == 8) {
                        s++;
                    }
                    out.add(new Slot(s++, "group", null, g, null));
                }
                out.add(new Slot(8, "subject")); // who the flags on this page are for
                // Only worth a slot when someone is offering something.
                if (plugins) {
                    // The plugins tile takes the first free slot after the group tabs, so its
                    // position moves with the number of groups. Example: four groups in slots 0 to
                    // 3 put it in slot 4.
                    out.add(new Slot(s, "plugins"));
                }
                // Any non-null key list, even an empty one, replaces the group's flags. Plugin
                // flags stop before slot 45 so they never overwrite the navigation row.
                if (pluginKeys != null) {
                    s = FIRST_FLAG;
                    for (String k : pluginKeys) {
                        if (s >= NAV) {
                            break;
                        }
                        out.add(new Slot(s++, "plugin-flag", null, null, null, k));
                    }
                } else {
                    s = FIRST_FLAG;
                    // The chosen group's built-in flags fill from slot 18 in the order
                    // group.ordered() returns.
                    for (Flag f : group.ordered()) {
                        out.add(new Slot(s++, "flag", f, group, null));
                    }
                }
            }
            case PEOPLE -> {
                int s = 0;
                // Members come in the order ProtectPanels.members gives. openArea later looks each
                // one up by id in the area's member map.
                for (Member m : ProtectPanels.members(a)) {
                    if (s >= MAX_MEMBERS_SHOWN) {
                        break;
                    }
                    out.add(new Slot(s++, "member", null, null, m.id()));
                }
                // Own groups come first and then global groups, in the order given, all within
                // slots 18 to 26. Whatever does not fit before slot 27 gets no tile.
                s = FIRST_GROUP;
                for (Group g : a.groups()) {
                    if (s >= FIRST_ONLINE) {
                        break;
                    }
                    out.add(new Slot(s++, "own-group", null, null, null, g.name()));
                }
                for (String g : globals) {
                    if (s >= FIRST_ONLINE) {
                        break;
                    }
                    out.add(new Slot(s++, "global-group", null, null, null, g));
                }
                // Up to nine online candidates go in slots 27 to 35. openArea passes an empty list
                // while the player picker is on, which leaves this row empty.
                s = FIRST_ONLINE;
                for (UUID id : online) {
                    if (s >= FIRST_ONLINE + 9) {
                        break;
                    }
                    out.add(new Slot(s++, "add", null, null, id));
                }
                out.add(new Slot(FIRST_ONLINE + 9, "add-name"));
                out.add(new Slot(FIRST_ONLINE + 10, "group-new"));
            }
            case RULES -> {
                int s = 0;
                // Every Rule gets a tile from slot 0 in enum order. List rules start on the fourth
                // row, at slot 27.
                for (Rule r : Rule.values()) {
                    out.add(new Slot(s++, "rule", null, null, null, r.key));
                }
                s = FIRST_FLAG + 9;
                for (ListRule r : ListRule.values()) {
                    out.add(new Slot(s++, "list-rule", null, null, null, r.key));
                }
            }
            case MORE -> {
                // Preset choice and apply always sit in slots 0 and 1 of the extras page.
                out.add(new Slot(0, "preset"));
                out.add(new Slot(1, "preset-apply"));
                // The show tile needs the border feature on. Teleport and delete are admin-only,
                // and openArea marks them needsAdmin.
                if (border) {
                    out.add(new Slot(3, "show"));
                }
                if (admin) {
                    out.add(new Slot(4, "tp"));
                    out.add(new Slot(8, "delete"));
                }
            }
        }
        // Every area page shares the same bottom row: list at 45, one tab per Page from 47, close
        // at 53. Example: five pages put their tabs in slots 47 to 51.
        out.add(new Slot(NAV, "list"));
        int s = NAV + 2;
        for (MenuState.Page p : MenuState.Page.values()) {
            out.add(new Slot(s++, "page." + p.key()));
        }
        out.add(new Slot(SIZE - 1, "close"));
        return out;
    }

    /**
     * The next expiry when cycling a member's access time; 0 means no expiry.
     */
    static long nextUntil(long until, long now) {
        // left only matters when an expiry is set. An expiry already past gives a negative left,
        // which passes the first <= test.
        long left = until == 0 ? 0 : until - now;
        long next;
        // Steps from no expiry to DURATIONS[1], then DURATIONS[2], then DURATIONS[3], then back to
        // no expiry. Example: until 0 gives now + DURATIONS[1]. Time left of at most DURATIONS[1]
        // gives now + DURATIONS[2]. More than DURATIONS[2] left gives 0.
        if (until == 0) {
            next = Member.DURATIONS[1];
        } else if (left <= Member.DURATIONS[1]) {
            next = Member.DURATIONS[2];
        } else if (left <= Member.DURATIONS[2]) {
            next = Member.DURATIONS[3];
        } else {
            return 0;
        }
        // The new span is counted from now, not added to the old expiry, so cycling also renews an
        // access that was about to end.
        return now + next;
    }

    /**
     * Wool colour for a flag state: green allows, red denies, grey inherits.
     */
    static Material wool(FlagState state) {
        // The switch covers all three states, so a new FlagState value would stop this from
        // compiling until it is given a colour.
        return switch (state) {
            case ALLOW -> Material.LIME_WOOL;
            case DENY -> Material.RED_WOOL;
            case INHERIT -> Material.GRAY_WOOL;
        };
    }

    /**
     * One click forward through allow, deny and inherit, right-click back the
     * other way.
     */
    static FlagState cycle(FlagState state, ClickType click) {
        // A null click counts as a left click, so a caller with no click type steps forward.
        return (click != null && click.isRightClick()) ? state.previous() : state.next();
    }

    /**
     * Left click grows the radius by eight, right click shrinks it by eight,
     * kept between 0 and {@code max}.
     */
    static int step(int radius, ClickType click, int max) {
        // Example: radius 20 with a left click gives 28. Radius 5 with a right click gives -3,
        // clamped to 0. Radius 96 with max 100 and a left click gives 104, clamped to 100.
        int next = radius + (click != null && click.isRightClick() ? -8 : 8);
        return Math.clamp(next, 0, max);
    }

    private static ItemStack item(ProtectPlugin plugin, Material material, Component name, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        PlatformCompatInterface platform = plugin.core().compat().platform();
        // Display name and lore are set through the platform layer. Italic is turned off wherever
        // a component leaves it unset, and lore is cut to the first eight lines.
        platform.editMeta(item, meta -> {
            platform.displayName(meta, name.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            // A null lore leaves the item with no lore lines. Tiles with nothing to describe rely
            // on this.
            if (lore != null) {
                platform.lore(meta, lore.stream().limit(8)
                    .map(line -> line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)).toList());
            }
        });
        return item;
    }

    /**
     * The icon is written even when action is null. A null action records nothing, so a slot that
     * never got a handler ignores clicks.
     */
    private void put(int slot, ItemStack item, BiConsumer<Player, ClickType> action) {
        inventory.setItem(slot, item);
        if (action != null) {
            actions.put(slot, action);
        }
    }

    /** Runs the task one tick later, outside the current click handler. */
    private static void later(ProtectPlugin plugin, Runnable task) {
        // The one-tick delay keeps closing and reopening inventories out of the click event that
        // is still running. The task is scheduled under this plugin's "menu" tasks.
        plugin.core().tasks().of(plugin, "menu").later(1L, task);
    }

    private static void again(ProtectPlugin plugin, Player p) {
        // Handlers that change something end here, so the next chest is built from the data as it
        // stands after the change.
        later(plugin, () -> plugin.panels().open(p));
    }

    /**
     * Opens the screen the player last selected: the public region, an area,
     * or the area list.
     */
    static void open(ProtectPlugin plugin, Player p) {
        MenuState state = plugin.panels().state();
        // The selection is kept per player in MenuState. "public.region" means the public chest,
        // any other value is an area name, and null means the list.
        String chosen = state.selected(p.getUniqueId());
        // The public chest also needs panel access. Without it, "public.region" falls through and
        // is looked up as an area name, which finds nothing.
        if ("public.region".equals(chosen) && plugin.panels().access(p)) {
            openPublic(plugin, p);
            return;
        }
        // Area access uses the non-admin test. An area the player may not open is handled like a
        // missing one.
        Area a = chosen == null ? null : plugin.area(chosen);
        if (a != null && ProtectPanels.allowed(p, a, false)) {
            openArea(plugin, p, a);
        } else {
            // A stale pick (the area was removed) should not strand the
            // next key press on a screen for nothing.
            state.select(p.getUniqueId(), null);
            openList(plugin, p);
        }
    }

    private static AreaChest create(ProtectPlugin plugin, Component title) {
        AreaChest chest = new AreaChest();
        // The chest itself is the holder, so Clicks can recognise the inventory and reach this
        // chest's actions map.
        chest.inventory = plugin.core().compat().platform().createInventory(chest, SIZE, title);
        return chest;
    }

    private void notice(ProtectPlugin plugin, Player p) {
        // takeNotice hands over a waiting message once. Prompt handlers store refusals there
        // before reopening, so the refusal shows when the next chest opens.
        String text = plugin.panels().state().takeNotice(p.getUniqueId());
        if (text != null) {
            plugin.core().compat().platform().sendMessage(p, Component.text(text));
        }
    }

    // --- area list ------------------------------------------------------------

    static void openList(ProtectPlugin plugin, Player p) {
        // Builds the area list from the areas this player may see. The layout knows only counts
        // and flags, and the switch below turns each slot into an icon and a handler.
        Lang lang = plugin.lang();
        MenuState state = plugin.panels().state();
        boolean admin = ProtectPanels.admin(p);
        List<Area> areas = ProtectPanels.visible(plugin.areas(), p);
        // here is the area the player is standing in. It is compared by reference against each
        // listed area to add the "here" line.
        Area here = ProtectPanels.standing(areas, p);
        // A null result means this world has no spawn area yet, which lets the layout offer the
        // spawn tile.
        boolean spawned = ProtectPlugin.spawnIn(plugin.areas(), p.getWorld().getName()) != null;
        AreaChest chest = create(plugin, lang.component(p, "menu.title"));
        chest.notice(plugin, p);
        for (Slot s : listLayout(areas.size(), admin, p.hasPermission("vystormprotect.bypass"),
            !spawned, admin && plugin.hintFor(p))) {
            switch (s.action()) {
                case "public" -> {
                    // The badge reads on while the region is active, ready when something is set
                    // but it is inactive, and off otherwise. Each badge shows the number of set
                    // entries.
                    PublicRegion r = plugin.panels().pub(plugin.panels().publicWorldFor(p));
                    List<Component> lore = new ArrayList<>();
                    lore.add(Component.text(r.active()
                        ? lang.plain(p, "menu.public.badge-on", "count", r.setCount())
                        : lang.plain(p, r.anything() ? "menu.public.badge-ready" : "menu.public.badge-off",
                            "count", r.setCount())));
                    lore.add(lang.component(p, "menu.public.line"));
                    lore.add(lang.component(p, "menu.click-open"));
                    chest.put(s.index(), item(plugin, r.active() ? Material.LIME_BANNER : Material.WHITE_BANNER,
                        lang.component(p, "menu.public.row"), lore), (v, c) -> {
                        state.select(v.getUniqueId(), "public.region");
                        again(plugin, v);
                    });
                }
                case "area" -> {
                    // The key is the visible-list index that listLayout put there, so the layout
                    // and this lookup must use the same list.
                    Area a = areas.get(Integer.parseInt(s.key()));
                    List<Component> lore = new ArrayList<>();
                    lore.add(lang.component(p, "menu.area-line",
                        "shape", lang.plain(p, "shape." + a.shape().key()), "radius", a.radius(), "world", a.world(),
                        "x", a.x(), "z", a.z(), "kind", a.kind()));
                    if (a == here) {
                        lore.add(lang.component(p, "menu.here"));
                    }
                    lore.add(lang.component(p, "menu.people", "count", a.members().size()));
                    // At most three overlaps are listed. Each one says whether this area wins or
                    // loses against the other and why.
                    for (AreaIndex.Overlap o : AreaIndex.overlaps(a, plugin.areas()).stream().limit(3).toList()) {
                        lore.add(lang.component(p, o.wins() ? "menu.overlap-wins" : "menu.overlap-loses",
                            "area", o.other().name(), "reason", ProtectPlugin.overlapReason(lang, p, a, o)));
                    }
                    lore.add(lang.component(p, "menu.click-open"));
                    // Areas of kind "spawn" show as beacons, all others as shields.
                    chest.put(s.index(), item(plugin, a.kind().equals("spawn") ? Material.BEACON : Material.SHIELD,
                        Component.text(a.name()), lore), (v, c) -> {
                        state.select(v.getUniqueId(), a.name());
                        again(plugin, v);
                    });
                }
                case "hint-spawn" -> chest.put(s.index(), item(plugin, Material.BEACON,
                    lang.component(p, "hint.spawn"), List.of(lang.component(p, "hint.spawn-hover"))), (v, c) -> {
                    // Admin status is checked again at click time, since the tile may have been
                    // drawn under different rights. A non-admin click only redraws.
                    if (ProtectPanels.admin(v)) {
                        // Protects spawn with radius 32 and selects the spawn area by name, so the
                        // reopen lands on its chest.
                        plugin.protectSpawn(v, ProtectPanels.NEW_RADIUS);
                        state.select(v.getUniqueId(), plugin.spawnName(v.getWorld().getName()));
                    }
                    again(plugin, v);
                });
                case "hint-choose" -> chest.put(s.index(), item(plugin, Material.COMPASS,
                        lang.component(p, "hint.choose"), List.of(lang.component(p, "hint.choose-hover"))),
                    (v, c) -> later(plugin, () -> {
                        v.closeInventory();
                        if (ProtectPanels.admin(v)) {
                            plugin.askSpawnRadius(v);
                        }
                    }));
                case "hint-later" -> chest.put(s.index(), item(plugin, Material.GRAY_DYE,
                    lang.component(p, "hint.later"), List.of(lang.component(p, "hint.later-hover"))), (v, c) -> {
                    // Dismissing the hint and reopening redraws the empty list without the hint
                    // row.
                    plugin.dismissHint(v);
                    again(plugin, v);
                });
                case "bypass" -> {
                    // The icon shows bypass as it was when the chest was drawn. A click toggles it
                    // through plugin.bypass and redraws.
                    boolean on = plugin.guard().bypassOn(p.getUniqueId());
                    chest.put(s.index(), item(plugin, on ? Material.LIME_DYE : Material.GRAY_DYE,
                        lang.component(p, "menu.bypass"),
                        List.of(lang.component(p, on ? "menu.is-on" : "menu.is-off"),
                            lang.component(p, "menu.bypass-desc"))), (v, c) -> {
                        plugin.bypass(v);
                        again(plugin, v);
                    });
                }
                case "new" -> chest.put(s.index(), item(plugin, Material.NAME_TAG,
                        lang.component(p, "menu.new"), List.of(lang.component(p, "menu.new-desc"))),
                    (v, c) -> later(plugin, () -> {
                        v.closeInventory();
                        plugin.newAreaHere(v);
                    }));
                case "spawn" -> chest.put(s.index(), item(plugin, Material.BEACON,
                    lang.component(p, "menu.spawn"), List.of(lang.component(p, "hint.spawn-hover"))), (v, c) -> {
                    if (ProtectPanels.admin(v)) {
                        plugin.protectSpawn(v, ProtectPanels.NEW_RADIUS);
                        state.select(v.getUniqueId(), plugin.spawnName(v.getWorld().getName()));
                    }
                    again(plugin, v);
                });
                case "close" -> chest.put(s.index(), item(plugin, Material.BARRIER,
                    lang.component(p, "menu.close"), null), (v, c) -> later(plugin, v::closeInventory));
                default -> {
                    // For feature switches, the text after "switch." is upper-cased with
                    // Locale.ROOT and resolved with valueOf, so feature ids must match the enum
                    // names apart from case.
                    if (s.action().startsWith("switch.")) {
                        Feature f = Feature.valueOf(s.action().substring(7).toUpperCase(Locale.ROOT));
                        boolean on = plugin.on(f);
                        chest.put(s.index(), item(plugin, on ? Material.LIME_DYE : Material.GRAY_DYE,
                            lang.component(p, f.label()),
                            List.of(lang.component(p, on ? "menu.is-on" : "menu.is-off"),
                                lang.component(p, f.description()))), (v, c) -> {
                            // The current value is read again at click time, so two clicks before
                            // a redraw toggle twice rather than set the same value twice.
                            if (ProtectPanels.admin(v)) {
                                plugin.setFeature(v, f, !plugin.on(f));
                            }
                            again(plugin, v);
                        });
                    }
                }
            }
        }
        // Opening the new inventory replaces whatever chest the player had open.
        p.openInventory(chest.inventory);
    }

    // --- prompts ---------------------------------------------------------------

    /**
     * Asks for one text answer, applies it, and reopens the chest either way.
     * A non-null result of {@code apply} is shown to the player as a notice.
     */
    private static void prompt(ProtectPlugin plugin, Player p, String name, String questionKey,
                               String current, Function<String, String> apply) {
        // Opens a text dialog titled with the menu title and filled in with current. The answer, a
        // cancel and a fresh area-access test are passed in as three callbacks.
        plugin.core().dialogs().prompt(plugin, p,
            plugin.lang().ref("menu.title"), plugin.lang().ref(questionKey), current,
            input -> {
                // apply returns null on success or else the refusal text. Either way the chest
                // reopens, and a refusal waits as a notice for that reopen.
                String refusal = apply.apply(input);
                if (refusal != null) {
                    plugin.panels().state().notice(p.getUniqueId(), refusal);
                }
                again(plugin, p);
            },
            // A closed prompt leaves you on the chest rather than throwing
            // you out of it.
            () -> again(plugin, p),
            // Access to the area is checked again when the answer arrives.
            viewer -> ProtectPanels.allowed(viewer, plugin.area(name), false));
    }

    /** Parses a number answer and applies it when it lies within the range. */
    private static void promptNumber(ProtectPlugin plugin, Player p, String name,
                                     String questionKey, int current, int min, int max,
                                     IntFunction<UnaryOperator<Area>> change) {
        // The field is filled in with the current number as text, so confirming without editing
        // applies the same value again.
        prompt(plugin, p, name, questionKey, String.valueOf(current), input -> {
            // Example with min 0 and max 10000: "abc" gives the not-a-number notice, "20000" gives
            // the range notice naming 0 and 10000, and "250" applies change(250).
            Integer n = ProtectPlugin.number(input);
            if (n == null) {
                return plugin.lang().plain(p, "not-a-number");
            }
            // Both bounds are inclusive: min and max themselves are accepted.
            if (n < min || n > max) {
                return plugin.lang().plain(p, "number-range", "min", min, "max", max);
            }
            // change is curried. The parsed number selects the edit, and plugin.change applies it
            // to the area named when the prompt opened.
            plugin.change(p, name, change.apply(n));
            return null;
        });
    }

    // --- public region ------------------------------------------------------------

    /**
     * What occupies each slot on a page of the public region's chest.
     */
    static List<Slot> publicLayout(MenuState.Page page, Flag.Group group, PublicRegion r) {
        // Unlike areaLayout, the public chest keeps one fixed top row on every page: five tools in
        // slots 0 to 4, then three page tabs in slots 5 to 7.
        List<Slot> out = new ArrayList<>();
        String[] top = {"pworld", "pswitch", "pcopy", "pclear", "pinfo"};
        for (int i = 0; i < top.length; i++) {
            out.add(new Slot(i, top[i]));
        }
        out.add(new Slot(5, "ppage", null, null, null, MenuState.Page.FLAGS.key()));
        out.add(new Slot(6, "ppage", null, null, null, MenuState.Page.RULES.key()));
        out.add(new Slot(7, "ppage", null, null, null, MenuState.Page.PEOPLE.key()));
        // Content starts at slot 20 on every page, leaving row two below the tabs for the group
        // tabs of the flags page.
        int s = FIRST_FLAG + 2;
        switch (page) {
            // The default branch covers FLAGS and every page other than RULES and PEOPLE. It puts
            // the subject at 8, group tabs from 9 and flags from 20, stopping before slot 45.
            default -> {
                out.add(new Slot(8, "psubject"));
                int gs = 9;
                for (Flag.Group g : Flag.Group.values()) {
                    out.add(new Slot(gs++, "pflags", null, g, null));
                }
                // Only the flags PublicRegion.flags returns for the group are shown, which can be
                // fewer than the group holds.
                for (Flag f : PublicRegion.flags(group)) {
                    if (s >= NAV) break;
                    out.add(new Slot(s++, "pflag", f, group, null));
                }
            }
            case RULES -> {
                // Only list rules that PublicRegion.offered accepts get a tile, placed one after
                // another from slot 20.
                for (ListRule l : ListRule.values()) {
                    if (PublicRegion.offered(l)) {
                        out.add(new Slot(s++, "plist", null, null, null, l.key));
                    }
                }
            }
            case PEOPLE -> {
                for (Group g : r.groups().values()) {
                    // Groups stop at 43, so slot 44 stays free for the new-group tile.
                    if (s >= NAV - 1) break;
                    out.add(new Slot(s++, "pgroup", null, null, null, g.name()));
                }
                out.add(new Slot(NAV - 1, "pgroup-new"));
            }
        }
        // The bottom row has no page tabs here, because the public tabs sit in the top row.
        out.add(new Slot(NAV, "list"));
        out.add(new Slot(SIZE - 1, "close"));
        return out;
    }

    /**
     * The public region's chest for the world the player has chosen.
     */
    private static void openPublic(ProtectPlugin plugin, Player p) {
        Lang lang = plugin.lang();
        MenuState state = plugin.panels().state();
        UUID me = p.getUniqueId();
        String world = plugin.panels().publicWorldFor(p);
        PublicRegion r = plugin.panels().pub(world);
        // The public chest keeps its own page in MenuState, separate from the area chest's page.
        // The chosen flag group is shared by both.
        MenuState.Page page = state.publicPage(me);
        Flag.Group group = state.group(me);
        List<String> subjects = ProtectPanels.publicSubjects(r);
        // Keep the remembered subject while it still exists, otherwise everyone.
        String who = subjects.contains(state.subject(me)) ? state.subject(me)
            : "everyone";
        // The public lock is the default for every tile. Tiles that only navigate or read clear
        // tileLock, and flag and list tiles fall back to their own lock when there is no public
        // one.
        SetRights.Denial lock = SetRights.publicLock(p);
        List<Component> locked = lockLines(plugin, p, lock);
        AreaChest chest = create(plugin, lang.component(p, "menu.public.title", "world", world));
        chest.notice(plugin, p);
        // Every handler reopens for the player who opened this chest. The click wrapper below
        // checks the clicking player's access first.
        Runnable refresh = () -> again(plugin, p);
        for (Slot s : publicLayout(page, group, r)) {
            ItemStack icon = null;
            BiConsumer<Player, ClickType> run = null;
            SetRights.Denial tileLock = lock;
            switch (s.action()) {
                case "pworld" -> {
                    // Cycles the world this chest edits.
                    List<String> worlds = plugin.publicWorlds().isEmpty()
                        ? List.of(world) : plugin.publicWorlds();
                    icon = item(plugin, Material.GRASS_BLOCK,
                        lang.component(p, "menu.public.world"),
                        List.of(Component.text(world), lang.component(p, "menu.click-switch")));
                    tileLock = null;
                    run = (v, c) -> {
                        // A current world missing from the list counts as index 0. Example with
                        // three worlds at index 0: a left click picks index 1, and a right click
                        // picks (0 + 3 - 1) % 3 = 2.
                        int i = Math.max(0, worlds.indexOf(world));
                        int next = (c != null && c.isRightClick())
                            ? (i + worlds.size() - 1) % worlds.size() : (i + 1) % worlds.size();
                        state.publicWorld(v.getUniqueId(), worlds.get(next));
                        refresh.run();
                    };
                }
                case "pswitch" -> {
                    // The blocking list is shown only while inactive.
                    List<String> shown = r.blocking();
                    List<Component> lore = new ArrayList<>();
                    lore.add(lang.component(p,
                        r.active() ? "menu.public.state-on"
                            : (r.anything() ? "menu.public.state-ready" : "menu.public.state-off"),
                        "count", r.setCount(), "world", world));
                    if (!r.active() && !shown.isEmpty()) {
                        lore.add(lang.component(p, "menu.public.blocks",
                            "flags", String.join(", ", shown)));
                    }
                    lore.add(lang.component(p, r.active() ? "menu.public.off-desc" : "menu.public.on-desc"));
                    icon = item(plugin, r.active() ? Material.LIME_DYE : Material.GRAY_DYE,
                        lang.component(p, r.active() ? "menu.public.switch-off" : "menu.public.switch-on"),
                        withLock(lore, locked));
                    // The active state is captured when the chest is drawn. A click on a tile
                    // drawn as active switches off, whatever happened to the region in the
                    // meantime.
                    boolean on = r.active();
                    run = (v, c) -> {
                        if (on) {
                            plugin.changePublic(v, world, x -> x.withActive(false));
                            refresh.run();
                            return;
                        }
                        // Switching on while flags block asks for confirmation first.
                        List<String> blocking = plugin.panels().pub(world).blocking();
                        // If the blocking set changes before the confirm, nothing is switched on.
                        String stamp = plugin.panels().pub(world).blockingStamp();
                        // When nothing blocks, the region is switched on at once, without a
                        // dialog.
                        if (blocking.isEmpty()) {
                            plugin.changePublic(v, world, x -> x.withActive(true));
                            refresh.run();
                            return;
                        }
                        // With blocking flags, the chest closes and a confirm dialog lists them.
                        // The dialog checks the public edit right for whoever answers it.
                        later(plugin, () -> {
                            v.closeInventory();
                            plugin.core().dialogs().confirm(plugin, v,
                                lang.ref("menu.public.confirm-title"),
                                lang.plain(v, "menu.public.confirm",
                                    "world", world, "flags", String.join(", ", blocking)),
                                () -> {
                                    if (plugin.panels().pub(world).blockingStamp().equals(stamp)) {
                                        plugin.changePublic(v, world, x -> x.withActive(true));
                                    } else {
                                        plugin.panels().state().notice(v.getUniqueId(),
                                            lang.plain(v, "menu.public.changed"));
                                    }
                                    again(plugin, v);
                                },
                                () -> again(plugin, v),
                                viewer -> SetRights.may(viewer, SetRights.Edit.PUBLIC.node()));
                        });
                    };
                }
                case "pcopy" -> {
                    icon = item(plugin, Material.MAP, lang.component(p, "menu.public.copy"),
                        withLock(List.of(lang.component(p, "menu.public.copy-desc")), locked));
                    // Copy always asks for confirmation, and the dialog checks the public edit
                    // right again.
                    run = (v, c) -> later(plugin, () -> {
                        v.closeInventory();
                        plugin.core().dialogs().confirm(plugin, v,
                            lang.ref("menu.public.copy"),
                            lang.plain(v, "menu.public.copy-question", "world", world),
                            () -> {
                                plugin.copyPublic(v, world);
                                again(plugin, v);
                            },
                            () -> again(plugin, v),
                            viewer -> SetRights.may(viewer, SetRights.Edit.PUBLIC.node()));
                    });
                }
                case "pclear" -> {
                    icon = item(plugin, Material.TNT, lang.component(p, "menu.public.reset"),
                        withLock(List.of(lang.component(p, "menu.public.reset-question", "world", world)), locked));
                    // Reset replaces the whole region with PublicRegion.empty for this world after
                    // a confirm. Groups, lists and flags all go at once.
                    run = (v, c) -> later(plugin, () -> {
                        v.closeInventory();
                        plugin.core().dialogs().confirm(plugin, v,
                            lang.ref("menu.public.reset"),
                            lang.plain(v, "menu.public.reset-question", "world", world),
                            () -> {
                                plugin.changePublic(v, world, x -> PublicRegion.empty(world));
                                again(plugin, v);
                            },
                            () -> again(plugin, v),
                            viewer -> SetRights.may(viewer, SetRights.Edit.PUBLIC.node()));
                    });
                }
                case "pinfo" -> {
                    tileLock = null; // Reading never needs writing's power.
                    // This tile has no run, so it is placed with no handler and clicks on it do
                    // nothing.
                    icon = item(plugin, Material.BOOK, lang.component(p, "menu.public.about"),
                        List.of(lang.component(p, "menu.public.line"),
                            lang.component(p, "menu.public.hidden-desc", "flags",
                                String.join(", ", PublicRegion.HIDDEN.stream()
                                    .map(flag -> lang.plain(p, "flag." + flag.key)).toList()))));
                }
                case "ppage" -> {
                    tileLock = null;
                    // The tab key is parsed back into a Page. FLAGS uses the flags tab label,
                    // RULES the lists label, and any other page the groups label. The tab of the
                    // current page shows lime.
                    MenuState.Page target = MenuState.Page.parse(s.key());
                    String label = target == MenuState.Page.FLAGS ? "menu.tab.flags"
                        : (target == MenuState.Page.RULES ? "menu.public.lists" : "menu.public.groups");
                    icon = item(plugin, target == page ? Material.LIME_STAINED_GLASS_PANE
                            : Material.GRAY_STAINED_GLASS_PANE,
                        lang.component(p, label), null);
                    run = (v, c) -> {
                        state.publicPage(v.getUniqueId(), target);
                        refresh.run();
                    };
                }
                case "psubject" -> {
                    tileLock = null;
                    icon = item(plugin, Material.PLAYER_HEAD, lang.component(p, "menu.flags-for"),
                        List.of(Component.text("everyone".equals(who)
                                ? lang.plain(p, "subject.everyone")
                                : lang.plain(p, "subject.group", "group", Subject.group(who))),
                            lang.component(p, "menu.click-cycle-subject")));
                    run = (v, c) -> {
                        // Example with three subjects and who at index 1: a left click picks index
                        // 2, and a right click picks (1 + 3 - 1) % 3 = 0.
                        int i = subjects.indexOf(who);
                        int next = (c != null && c.isRightClick())
                            ? (i + subjects.size() - 1) % subjects.size() : (i + 1) % subjects.size();
                        state.subject(v.getUniqueId(), subjects.get(next));
                        refresh.run();
                    };
                }
                case "pflags" -> {
                    tileLock = null;
                    Flag.Group g = s.group();
                    // The group being edited shows as an enchanted book, the others as plain
                    // books.
                    icon = item(plugin, g == group ? Material.ENCHANTED_BOOK : Material.BOOK,
                        lang.component(p, "group." + g.key()),
                        List.of(lang.component(p, "menu.click-open")));
                    run = (v, c) -> {
                        state.group(v.getUniqueId(), g);
                        refresh.run();
                    };
                }
                case "pflag" -> {
                    Flag f = s.flag();
                    // The flag map for the chosen subject. A flag with no entry reads as INHERIT.
                    Map<Flag, FlagState> set = ProtectPanels.publicSet(r, who);
                    FlagState st = set.getOrDefault(f, FlagState.INHERIT);
                    // Without a public lock, the flag's own lock still applies.
                    if (tileLock == null) {
                        tileLock = SetRights.flagLock(p, f, set);
                    }
                    List<Component> lore = new ArrayList<>(List.of(
                        lang.component(p, st == FlagState.INHERIT ? "menu.public.unset" : "state." + st.key()),
                        lang.component(p, "flag-desc." + f.key)));
                    if (f.parent() != null && st == FlagState.INHERIT) {
                        lore.add(lang.component(p, "menu.follows",
                            "parent", lang.plain(p, "flag." + f.parent().key)));
                    }
                    lore.add(lang.component(p, "menu.click-cycle"));
                    Component title = lang.component(p, "flag." + f.key);
                    // Child flags are indented by two spaces per depth level and a dash. Example:
                    // depth 2 gives four spaces and "- " before the name.
                    if (f.depth() > 0) {
                        title = Component.text("  ".repeat(f.depth()) + "- ").append(title);
                    }
                    icon = item(plugin, wool(st), title, withLock(lore, lockLines(plugin, p, tileLock)));
                    run = (v, c) -> {
                        // The new state comes from the region at change time, not from the drawn
                        // st, so repeated clicks before a redraw each step once more.
                        plugin.changePublic(v, world, x -> ProtectPanels.withPublicFlag(x, who, f,
                            cycle(ProtectPanels.publicSet(x, who).getOrDefault(f, FlagState.INHERIT), c)));
                        refresh.run();
                    };
                }
                case "plist" -> {
                    ListRule l = ListRule.byKey(s.key());
                    ListRule.Value value = r.list(l);
                    if (tileLock == null) {
                        tileLock = SetRights.listLock(p, l);
                    }
                    List<Component> lore = new ArrayList<>();
                    // Moded list rules carry a deny-only line here, where the area chest shows
                    // allow or deny mode instead.
                    if (l.moded) {
                        lore.add(lang.component(p, "menu.public.deny-only"));
                    }
                    // Shows the first six entries joined by commas, with " ..." after them when
                    // there are more, and "-" when the list is empty. Example: eight items show
                    // six followed by the ellipsis.
                    lore.add(Component.text(value.items().isEmpty() ? "-"
                        : String.join(", ", value.items().subList(0, Math.min(6, value.items().size())))
                            + (value.items().size() > 6 ? " ..." : "")));
                    lore.add(lang.component(p, "list-desc." + l.key));
                    lore.add(lang.component(p, "menu.click-list"));
                    icon = item(plugin, Material.CHEST, lang.component(p, "list." + l.key),
                        withLock(lore, lockLines(plugin, p, tileLock)));
                    run = (v, c) -> {
                        // A right click removes, and any other click adds. Only additions must
                        // name a known item.
                        boolean remove = c != null && c.isRightClick();
                        later(plugin, () -> {
                            v.closeInventory();
                            plugin.askPublic(v, remove ? "menu.list-remove-prompt" : "menu.list-add", "",
                                input -> {
                                    String item = l.normalise(input);
                                    if (item == null || (!remove && !ProtectPlugin.known(l, item))) {
                                        return lang.plain(v, "list-bad-item",
                                            "item", input == null ? "" : input, "list", l.key);
                                    }
                                    // Additions stop at 64 entries, counted from the region as it
                                    // is when the answer arrives.
                                    if (!remove && plugin.publicRegion(world).list(l).items().size() >= ListRule.MAX_ITEMS) {
                                        return lang.plain(v, "list-full", "max", ListRule.MAX_ITEMS);
                                    }
                                    plugin.changePublic(v, world,
                                        x -> x.withList(l, remove ? x.list(l).without(item) : x.list(l).with(item)));
                                    return null;
                                });
                        });
                    };
                }
                case "pgroup" -> {
                    // A group missing from the region when the chest is drawn gets no tile.
                    Group g = r.groups().get(s.key());
                    if (g == null) {
                        continue;
                    }
                    String gk = g.name();
                    icon = item(plugin, Material.BLUE_BANNER, Component.text(gk),
                        withLock(List.of(
                            lang.component(p, "menu.public.chest-group",
                                "node", g.permission().isEmpty() ? "-" : g.permission(),
                                "count", g.rights().size()),
                            lang.component(p, "menu.public.click-group")), locked));
                    // tileLock is cleared after the icon is built, so the public lock shows in the
                    // hover but the click reaches run unchanged.
                    tileLock = null;
                    run = (v, c) -> {
                        // A shift right click deletes after a confirm, a plain right click asks
                        // for a permission node, and any other click opens the flags page for this
                        // group.
                        if (c != null && c.isShiftClick() && c.isRightClick()) {
                            later(plugin, () -> {
                                v.closeInventory();
                                plugin.core().dialogs().confirm(plugin, v,
                                    lang.ref("menu.group-delete"),
                                    lang.plain(v, "menu.group-delete-question", "group", gk),
                                    () -> {
                                        plugin.changePublic(v, world, x -> x.withoutGroup(gk));
                                        again(plugin, v);
                                    },
                                    () -> again(plugin, v),
                                    viewer -> SetRights.may(viewer, SetRights.Edit.PUBLIC.node()));
                            });
                            return;
                        }
                        if (c != null && c.isRightClick()) {
                            later(plugin, () -> {
                                v.closeInventory();
                                plugin.askPublic(v, "menu.group-permission", g.permission(), input -> {
                                    String node = input == null ? "" : input.trim();
                                    // An empty node is accepted as is. Otherwise the node must be
                                    // 1 to 96 characters from letters, digits, underscore, dot,
                                    // star and hyphen. Example: "build here" is refused because of
                                    // the space.
                                    if (!node.isEmpty() && !node.matches("[A-Za-z0-9_.*-]{1,96}")) {
                                        return lang.plain(v, "bad-node");
                                    }
                                    // When the group is gone by the time the answer arrives, the
                                    // edit function returns null instead of an edited region.
                                    plugin.changePublic(v, world, x -> x.groups().containsKey(gk)
                                        ? x.withGroup(x.groups().get(gk).withPermission(node)) : null);
                                    return null;
                                });
                            });
                            return;
                        }
                        // Left click opens the flags page for this group.
                        state.subject(v.getUniqueId(), Subject.own(gk));
                        state.publicPage(v.getUniqueId(), MenuState.Page.FLAGS);
                        refresh.run();
                    };
                }
                case "pgroup-new" -> {
                    icon = item(plugin, Material.LOOM, lang.component(p, "menu.group-new"),
                        withLock(List.of(lang.component(p, "menu.public.groups-desc")), locked));
                    run = (v, c) -> later(plugin, () -> {
                        v.closeInventory();
                        plugin.askPublicGroupName(v, world);
                    });
                }
                case "list" -> {
                    tileLock = null;
                    icon = item(plugin, Material.ARROW, lang.component(p, "menu.areas"), null);
                    run = (v, c) -> {
                        // Clearing the selection makes later menu opens start on the list as well.
                        state.select(v.getUniqueId(), null);
                        later(plugin, () -> openList(plugin, v));
                    };
                }
                case "close" -> {
                    tileLock = null;
                    icon = item(plugin, Material.BARRIER, lang.component(p, "menu.close"), null);
                    run = (v, c) -> later(plugin, v::closeInventory);
                }
                default -> {
                    // Actions without a case here draw nothing.
                    continue;
                }
            }
            // Icon-only tiles skip both the lock and the access wrapper.
            if (run == null) {
                chest.put(s.index(), icon, null);
                continue;
            }
            // A locked tile's click only tells the player the reason. The handler built above is
            // dropped.
            if (tileLock != null) {
                SetRights.Denial why = tileLock;
                run = (v, c) -> SetRights.tell(lang, v, why);
            }
            BiConsumer<Player, ClickType> action = run;
            // Each handler runs only while the plugin is enabled and the clicker still has panel
            // access. Otherwise the chest closes with a no-permission message.
            chest.put(s.index(), icon, (v, c) -> {
                // Access is checked again at click time.
                if (plugin.isEnabled() && plugin.panels().access(v)) {
                    action.accept(v, c);
                    return;
                }
                v.closeInventory();
                plugin.lang().send(v, "no-permission");
            });
        }
        p.openInventory(chest.inventory);
    }

    // --- one area ---------------------------------------------------------------

    private static void openArea(ProtectPlugin plugin, Player p, Area area) {
        Lang lang = plugin.lang();
        MenuState state = plugin.panels().state();
        UUID me = p.getUniqueId();
        boolean admin = ProtectPanels.admin(p);
        String name = area.name();
        MenuState.Page page = state.page(me);
        Flag.Group group = state.group(me);
        boolean picker = plugin.picker();
        // With the picker on, no online row is built and the add-name tile shows the pick text
        // instead of the name prompt.
        List<Player> online = picker ? List.of()
            : ProtectPanels.addable(plugin.online(), area);
        // Names are looked up by id when the add tiles are drawn, because the layout keeps only
        // ids.
        Map<UUID, String> onlineNames = new HashMap<>();
        for (Player o : online) {
            onlineNames.put(o.getUniqueId(), o.getName());
        }
        AreaChest chest = create(plugin, lang.component(p, "menu.area-title", "area", name));
        chest.notice(plugin, p);
        // Reopens the chest so it shows the current state.
        Runnable refresh = () -> again(plugin, p);
        // Only attached global groups that still exist in plugin.groups() are listed or offered as
        // subjects.
        List<String> globals = area.extra().attached().stream()
            .filter(plugin.groups()::containsKey).toList();
        String subject = state.subject(me);
        // The subjects the flag page can be switched between.
        List<String> subjects = new ArrayList<>(List.of(
            "everyone", "members", "non-members"));
        for (Group g : area.groups()) {
            subjects.add(Subject.own(g.name()));
        }
        for (String g : globals) {
            subjects.add(Subject.global(g));
        }
        // Every member is a subject, and so is every player some set already names.
        for (Member m : ProtectPanels.members(area)) {
            subjects.add(Subject.player(m.id()));
        }
        // Players that the extra sets name are added once, even when they are not members.
        for (UUID id : area.extra().players().keySet()) {
            if (!subjects.contains(Subject.player(id))) {
                subjects.add(Subject.player(id));
            }
        }
        // A remembered subject that no longer applies to this area falls back to everyone.
        if (!subjects.contains(subject)) {
            subject = "everyone";
        }
        String who = subject;
        // Flags offered by other plugins, grouped by plugin.
        List<PluginFlagGuard.Offered> offered = plugin.offeredFlags();
        // distinct keeps the plugins in the order they were first offered, which is the order the
        // plugins tile cycles through.
        List<String> pluginGroups = offered.stream().map(PluginFlagGuard.Offered::plugin)
            .distinct().toList();
        String chosenPlugin = state.pluginGroup(me);
        // A remembered plugin that no longer offers flags resets to none, so the group's own flags
        // show.
        if (chosenPlugin != null && !pluginGroups.contains(chosenPlugin)) {
            chosenPlugin = null;
        }
        final String pluginNow = chosenPlugin;
        // Flags that cannot be set per player show only for everyone.
        Map<String, PluginFlagGuard.Offered> pluginFlags = new LinkedHashMap<>();
        // The LinkedHashMap keeps the offered order. A repeated key keeps the position of the
        // first entry and the value of the last.
        if (pluginNow != null) {
            for (PluginFlagGuard.Offered f : offered) {
                if (f.plugin().equals(pluginNow) && (f.player() || "everyone".equals(who))) {
                    pluginFlags.put(f.key(), f);
                }
            }
        }
        // Plugin flags for a global subject are stored under "@global", all others under this
        // area's scope.
        String pluginScope = Subject.isGlobal(who) ? "@global"
            : PluginRules.area(name);
        // The layout gets the online ids, the globals, whether any plugin offers flags, and the
        // plugin flag keys. A null key list keeps the built-in flag rows.
        for (Slot s : areaLayout(page, area, group, admin, plugin.on(Feature.BORDER),
            online.stream().map(OfflinePlayer::getUniqueId).toList(), globals,
            !pluginGroups.isEmpty(),
            pluginNow == null ? null : List.copyOf(pluginFlags.keySet()))) {
            ItemStack icon = null;
            BiConsumer<Player, ClickType> action = null;
            // Admin-only tiles set needsAdmin, and it is passed to the access check that runs at
            // click time.
            boolean needsAdmin = false;
            // The slot's lock, shown on the tile and enforced on click.
            SetRights.Denial lock = lockOf(plugin, p, area, who, s);
            // The lock lines are built for every tile, even for tiles that do not show them.
            List<Component> locked = lockLines(plugin, p, lock);
            switch (s.action()) {
                case "rename" -> {
                    needsAdmin = true;
                    icon = item(plugin, Material.NAME_TAG, lang.component(p, "menu.rename"),
                        List.of(Component.text(name), lang.component(p, "menu.click-type")));
                    action = (v, c) -> later(plugin, () -> {
                        v.closeInventory();
                        prompt(plugin, v, name, "menu.rename", name, input -> {
                            // Names are trimmed and lower-cased, and an unchanged name returns
                            // with no change. Example: on area "spawn", the answer " Spawn " does
                            // nothing.
                            String n = input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
                            if (n.equals(name)) {
                                return null;
                            }
                            // The problem text is a language key, shown with the rejected name
                            // filled in.
                            String problem = ProtectPlugin.nameProblem(n, plugin.names());
                            if (problem != null) {
                                return lang.plain(v, problem, "area", n);
                            }
                            // The selection follows the rename only when it succeeded, so the
                            // reopen finds the area under its new name.
                            if (plugin.rename(v, name, n)) {
                                state.select(v.getUniqueId(), n);
                            }
                            return null;
                        });
                    });
                }
                case "shape" -> {
                    icon = item(plugin, area.shape() == Shape.CIRCLE ? Material.SNOWBALL : Material.CRAFTING_TABLE,
                        lang.component(p, "menu.shape"),
                        withLock(List.of(lang.component(p, "shape." + area.shape().key()),
                            lang.component(p, "menu.click-switch")), locked));
                    action = (v, c) -> {
                        plugin.change(v, name, x -> x.withShape(
                            x.shape() == Shape.CIRCLE ? Shape.SQUARE : Shape.CIRCLE));
                        refresh.run();
                    };
                }
                case "radius" -> {
                    icon = item(plugin, Material.SLIME_BALL, lang.component(p, "menu.radius"),
                        withLock(List.of(Component.text(String.valueOf(area.radius())),
                            lang.component(p, "menu.click-step")), locked));
                    action = (v, c) -> {
                        // The cap is worked out at click time from the area and the clicking
                        // player, so one step can never pass that player's radius limit.
                        plugin.change(v, name, x -> x.withRadius(step(x.radius(), c,
                            SetRights.radiusMax(x, plugin.maxRadius(),
                                Limits.radiusCap(v, plugin.maxRadius(), plugin.managerRadius())))));
                        refresh.run();
                    };
                }
                case "radius-exact" -> {
                    icon = item(plugin, Material.OAK_SIGN, lang.component(p, "menu.radius-exact"),
                        withLock(List.of(Component.text(String.valueOf(area.radius())),
                            lang.component(p, "menu.click-type")), locked));
                    action = (v, c) -> later(plugin, () -> {
                        v.closeInventory();
                        // The upper bound comes from the area as it is at click time, while the
                        // field is filled in with the radius as drawn.
                        promptNumber(plugin, v, name, "prompt.radius", area.radius(), 0,
                            SetRights.radiusMax(plugin.area(name), plugin.maxRadius(),
                                Limits.radiusCap(v, plugin.maxRadius(), plugin.managerRadius())),
                            n -> x -> x.withRadius(n));
                    });
                }
                case "centre" -> {
                    icon = item(plugin, Material.COMPASS, lang.component(p, "menu.centre"),
                        withLock(List.of(lang.component(p, "menu.centre-now",
                            "x", area.x(), "z", area.z(), "world", area.world())), locked));
                    action = (v, c) -> {
                        // The viewer's position is captured before the change and used as the new
                        // block centre, world included.
                        Location l = v.getLocation();
                        plugin.change(v, name, x -> x.withCentre(l.getWorld().getName(), l.getBlockX(), l.getBlockZ()));
                        refresh.run();
                    };
                }
                case "height" -> {
                    icon = item(plugin, Material.LADDER, lang.component(p, "menu.height"),
                        withLock(List.of(
                            area.heightLimited() ? Component.text(area.minY() + " .. " + area.maxY())
                                : lang.component(p, "height-none"),
                            lang.component(p, "menu.click-switch")), locked));
                    action = (v, c) -> {
                        // Example: standing at Y 64 sets the limit to 56 through 96. Clicking
                        // again removes the limit, whatever the position.
                        int y = v.getLocation().getBlockY();
                        plugin.change(v, name, x -> x.heightLimited()
                            ? x.withoutHeight() : x.withHeight(y - 8, y + 32));
                        refresh.run();
                    };
                }
                case "min-y" -> {
                    icon = item(plugin, Material.STONE_SLAB, lang.component(p, "menu.min-y"),
                        withLock(List.of(Component.text(String.valueOf(area.minY())), lang.component(p, "menu.click-type")), locked));
                    // Accepts -2048 to 4095 and keeps the current max Y. The stored max is read
                    // inside the edit, so it is the value at the time of the change.
                    action = (v, c) -> later(plugin, () -> { v.closeInventory(); promptNumber(plugin, v, name, "menu.min-y", area.minY(), -2048, 4095, y -> x -> x.withHeight(y, x.maxY())); });
                }
                case "max-y" -> {
                    icon = item(plugin, Material.SMOOTH_STONE_SLAB, lang.component(p, "menu.max-y"),
                        withLock(List.of(Component.text(String.valueOf(area.maxY())), lang.component(p, "menu.click-type")), locked));
                    // Accepts -2048 to 4095 and keeps the current min Y, read inside the edit at
                    // the time of the change.
                    action = (v, c) -> later(plugin, () -> { v.closeInventory(); promptNumber(plugin, v, name, "menu.max-y", area.maxY(), -2048, 4095, y -> x -> x.withHeight(x.minY(), y)); });
                }
                case "kind" -> {
                    needsAdmin = true;
                    icon = item(plugin, Material.BEACON, lang.component(p, "menu.kind"),
                        List.of(lang.component(p, "kind." + area.kind()),
                            lang.component(p, "menu.kind-desc"),
                            lang.component(p, "menu.click-switch")));
                    action = (v, c) -> {
                        // Kind toggles between "spawn" and "safe". Any other kind becomes "spawn".
                        plugin.change(v, name, x -> x.withKind(
                            x.kind().equals("spawn") ? "safe" : "spawn"));
                        refresh.run();
                    };
                }
                case "priority" -> {
                    needsAdmin = true;
                    icon = item(plugin, Material.CLOCK, lang.component(p, "menu.priority"),
                        List.of(Component.text(String.valueOf(area.priority())),
                            lang.component(p, "menu.priority-desc"),
                            lang.component(p, "menu.click-type")));
                    action = (v, c) -> later(plugin, () -> {
                        v.closeInventory();
                        // Priority is accepted from 0 to 10000, both included.
                        promptNumber(plugin, v, name, "menu.priority", area.priority(), 0,
                            Area.MAX_PRIORITY, n -> x -> x.withPriority(n));
                    });
                }
                case "yield-estate" -> {
                    boolean on = area.yieldTo().contains("estate");
                    icon = item(plugin, on ? Material.LIME_DYE : Material.GRAY_DYE,
                        lang.component(p, "menu.yield"),
                        withLock(List.of(lang.component(p, on ? "menu.is-on" : "menu.is-off"),
                            lang.component(p, "menu.yield-desc")), locked));
                    action = (v, c) -> {
                        plugin.change(v, name, x -> {
                            // remove returns false when "estate" is absent, so one call both tests
                            // and removes. The copy leaves the area's own list untouched.
                            List<String> kinds = new ArrayList<>(x.yieldTo());
                            if (!kinds.remove("estate")) {
                                kinds.add("estate");
                            }
                            return x.withYieldTo(kinds);
                        });
                        refresh.run();
                    };
                }
                case "difficulty" -> {
                    icon = item(plugin, Material.IRON_SWORD, lang.component(p, "menu.difficulty"),
                        withLock(List.of(Component.text(area.difficulty().isEmpty() ? "-" : area.difficulty()),
                            lang.component(p, "menu.click-type")), locked));
                    action = (v, c) -> later(plugin, () -> {
                        v.closeInventory();
                        prompt(plugin, v, name, "menu.difficulty-hint", area.difficulty(), input -> {
                            String d = input == null ? "" : input.trim();
                            // Answers longer than 48 characters after trimming are refused. An
                            // empty answer is accepted and clears the difficulty.
                            if (d.length() > 48) {
                                return lang.plain(v, "difficulty-long");
                            }
                            plugin.change(v, name, x -> x.withDifficulty(d));
                            return null;
                        });
                    });
                }
                case "plugins" -> {
                    // Cycles which plugin's flags the flag rows show; none shows the group's own flags.
                    icon = item(plugin, pluginNow != null ? Material.ENCHANTED_BOOK : Material.WRITABLE_BOOK,
                        lang.component(p, "menu.plugins-tile"),
                        List.of(pluginNow == null ? lang.component(p, "menu.plugins-tile-none")
                                : lang.component(p, "menu.plugins-section", "plugin", pluginNow),
                            lang.component(p, "menu.click-cycle-plugin")));
                    action = (v, c) -> {
                        // Cycles through none and then each plugin. Example with two plugins: from
                        // none a left click picks index 0, and from index 1 it returns to none.
                        // From none a right click picks index 1, and from index 0 it returns to
                        // none.
                        int i = pluginNow == null ? -1 : pluginGroups.indexOf(pluginNow);
                        int n = pluginGroups.size();
                        int next = (c != null && c.isRightClick())
                            ? (i < 0 ? n - 1 : i - 1) : (i + 1 >= n ? -1 : i + 1);
                        state.pluginGroup(v.getUniqueId(), next < 0 ? null : pluginGroups.get(next));
                        refresh.run();
                    };
                }
                case "plugin-flag" -> {
                    PluginFlagGuard.Offered f = pluginFlags.get(s.key());
                    // The state is read from pluginRules when the chest is drawn, and the click
                    // cycles from that value.
                    FlagState st = plugin.pluginRules().get(pluginScope, who, f.key());
                    String desc = f.description().isBlank() ? ""
                        : plugin.resolveText(p, f.description());
                    List<Component> lore = new ArrayList<>(List.of(
                        lang.component(p, "state." + st.key())));
                    if (!desc.isEmpty()) {
                        lore.add(Component.text(desc));
                    }
                    // Plugin flags need the plugin-flag node; global subjects also need admin.
                    boolean may = SetRights.may(p, "vystormprotect.flag.plugins")
                        && (!Subject.isGlobal(who) || admin);
                    lore.add(may
                        ? lang.component(p, "menu.click-cycle")
                        : lang.component(p, "menu.plugins-locked"));
                    icon = item(plugin, wool(st), Component.text(plugin.resolveText(p, f.label())), lore);
                    action = (v, c) -> {
                        FlagState next = cycle(st, c);
                        // The rights are checked again against the clicking player, since the
                        // hover was computed for the viewer at draw time.
                        if (!SetRights.may(v, "vystormprotect.flag.plugins")
                            || (Subject.isGlobal(who) && !ProtectPanels.admin(v))) {
                            lang.send(v, "menu.plugins-locked");
                            return;
                        }
                        plugin.setPluginFlag(v, pluginScope, who, f.key(), next);
                        refresh.run();
                    };
                }
                case "group" -> {
                    Flag.Group g = s.group();
                    // A group tab is highlighted only while no plugin section is chosen, because
                    // choosing one hides the group's flags.
                    icon = item(plugin, g == group && pluginNow == null ? Material.ENCHANTED_BOOK : Material.BOOK,
                        lang.component(p, "group." + g.key()),
                        List.of(lang.component(p, "menu.click-open")));
                    action = (v, c) -> {
                        state.group(v.getUniqueId(), g);
                        refresh.run();
                    };
                }
                case "subject" -> {
                    icon = item(plugin, Material.PLAYER_HEAD, lang.component(p, "menu.flags-for"),
                        List.of(Component.text(subjectLabel(plugin, p, area, who)),
                            lang.component(p, "menu.click-cycle-subject")));
                    action = (v, c) -> {
                        // Example with four subjects and who at index 3: a left click wraps to
                        // index 0, and a right click picks (3 + 4 - 1) % 4 = 2.
                        int i = subjects.indexOf(who);
                        int next = (c != null && c.isRightClick())
                            ? (i + subjects.size() - 1) % subjects.size() : (i + 1) % subjects.size();
                        state.subject(v.getUniqueId(), subjects.get(next));
                        refresh.run();
                    };
                }
                case "own-group", "global-group" -> {
                    boolean own = s.action().equals("own-group");
                    // Own groups come from the area, global ones from the plugin's groups. A
                    // missing group gets no tile.
                    Group g = own ? area.group(s.key()) : plugin.groups().get(s.key());
                    if (g == null) {
                        continue;
                    }
                    icon = item(plugin, own ? Material.WHITE_BANNER : Material.BLUE_BANNER,
                        Component.text(g.name()),
                        List.of(lang.component(p,
                                g.players().size() == 1
                                    ? (own ? "menu.chest-group-one" : "menu.chest-global-one")
                                    : (own ? "menu.chest-group" : "menu.chest-global"),
                                "count", g.players().size(),
                                "node", g.permission().isEmpty() ? "-" : g.permission(),
                                "priority", g.priority()),
                            own && !Group.builtIn(g) ? lang.component(p, "menu.click-group")
                                : lang.component(p, "menu.click-group-fixed")));
                    String gk = g.name();
                    action = (v, c) -> {
                        // A shift right click on a built-in or global group does not match here
                        // and falls through to the right-click branch.
                        if (c != null && c.isShiftClick() && c.isRightClick()
                            && own && !Group.builtIn(g)) {
                            // Checked before the confirm dialog opens.
                            SetRights.Denial no = SetRights.editLock(v, SetRights.Edit.GROUPS);
                            if (no != null) {
                                SetRights.tell(lang, v, no);
                                return;
                            }
                            later(plugin, () -> {
                                v.closeInventory();
                                plugin.core().dialogs().confirm(plugin, v,
                                    lang.ref("menu.group-delete"),
                                    lang.plain(v, "menu.group-delete-question", "group", gk),
                                    () -> {
                                        plugin.change(v, name, x -> x.withoutGroup(gk));
                                        again(plugin, v);
                                    },
                                    () -> again(plugin, v),
                                    viewer -> ProtectPanels.allowed(viewer, plugin.area(name), false));
                            });
                            return;
                        }
                        // Right click edits who belongs to the group; global groups only for admins.
                        if (c != null && c.isRightClick()) {
                            if (!own && !ProtectPanels.admin(v)) {
                                return;
                            }
                            // Built-in area groups need the people right, other area groups the groups right.
                            SetRights.Denial no = own
                                ? SetRights.editLock(v, Group.builtIn(g) ? SetRights.Edit.PEOPLE
                                    : SetRights.Edit.GROUPS) : null;
                            if (no != null) {
                                SetRights.tell(lang, v, no);
                                return;
                            }
                            later(plugin, () -> {
                                v.closeInventory();
                                plugin.askGroupPlayer(v, own ? name : null, gk);
                            });
                            return;
                        }
                        // Left click opens the flags page for this group.
                        state.subject(v.getUniqueId(), own ? Subject.own(gk) : Subject.global(gk));
                        state.page(v.getUniqueId(), MenuState.Page.FLAGS);
                        refresh.run();
                    };
                }
                case "group-new" -> {
                    icon = item(plugin, Material.LOOM, lang.component(p, "menu.group-new"),
                        withLock(List.of(lang.component(p, "menu.group-new-desc")), locked));
                    action = (v, c) -> later(plugin, () -> {
                        v.closeInventory();
                        plugin.askGroupName(v, name);
                    });
                }
                case "rule" -> {
                    Rule r = Rule.byKey(s.key());
                    String value = area.value(r);
                    boolean point = r.type == Rule.Type.LOCATION;
                    // parsed can be null for a location rule, and then the hover shows the raw
                    // stored value.
                    Rule.Place parsed = point ? Rule.Place.parse(value) : null;
                    icon = item(plugin, value.isEmpty() ? Material.PAPER
                            : (point ? Material.COMPASS : Material.MAP),
                        lang.component(p, "rule." + r.key),
                        withLock(List.of(
                            value.isEmpty() ? lang.component(p, "menu.not-set") : Component.text(parsed != null ? parsed.shortText() : value),
                            lang.component(p, "rule-desc." + r.key),
                            lang.component(p, point ? "menu.click-place" : "menu.click-rule")), locked));
                    action = (v, c) -> {
                        // A right click clears the value to an empty string, which the hover shows
                        // as not set.
                        if (c != null && c.isRightClick()) {
                            plugin.change(v, name, x -> x.withValue(r, ""));
                            refresh.run();
                            return;
                        }
                        // Location rules take the viewer's current position.
                        if (point) {
                            String spot = ProtectPlugin.here(v);
                            plugin.change(v, name, x -> x.withValue(r, spot));
                            refresh.run();
                            return;
                        }
                        later(plugin, () -> {
                            v.closeInventory();
                            prompt(plugin, v, name, "rule." + r.key, value, input -> {
                                // normalise returns null for an invalid answer. Text rules then
                                // report the too-long message, and other rules report the range
                                // with the allowed values.
                                String norm = r.normalise(input);
                                if (norm == null) {
                                    return lang.plain(v, r.type == Rule.Type.TEXT ? "rule-long" : "rule-range",
                                        "rule", r.key, "allowed", r.problem());
                                }
                                plugin.change(v, name, x -> x.withValue(r, norm));
                                return null;
                            });
                        });
                    };
                }
                case "list-rule" -> {
                    ListRule r = ListRule.byKey(s.key());
                    ListRule.Value value = area.list(r);
                    List<Component> lore = new ArrayList<>();
                    if (r.moded) {
                        lore.add(lang.component(p, value.allow() ? "menu.list-allow" : "menu.list-deny"));
                    }
                    lore.add(Component.text(value.items().isEmpty() ? "-"
                        : String.join(", ", value.items().subList(0, Math.min(6, value.items().size())))
                            + (value.items().size() > 6 ? " ..." : "")));
                    lore.add(lang.component(p, "list-desc." + r.key));
                    lore.add(lang.component(p, r.moded ? "menu.click-list-moded" : "menu.click-list"));
                    icon = item(plugin, Material.CHEST, lang.component(p, "list." + r.key), withLock(lore, locked));
                    action = (v, c) -> {
                        // On moded rules, a shift click flips allow and deny instead of prompting.
                        // On other rules a shift click falls through to add or remove.
                        if (c != null && c.isShiftClick() && r.moded) {
                            plugin.change(v, name, x -> x.withList(r, x.list(r).withAllow(!x.list(r).allow())));
                            refresh.run();
                            return;
                        }
                        boolean remove = c != null && c.isRightClick();
                        later(plugin, () -> {
                            v.closeInventory();
                            prompt(plugin, v, name, remove ? "menu.list-remove-prompt" : "menu.list-add", "", input -> {
                                String item = r.normalise(input);
                                // Additions must name something known; removals need not.
                                if (item == null || (!remove && !ProtectPlugin.known(r, item))) {
                                    return lang.plain(v, "list-bad-item",
                                        "item", input == null ? "" : input, "list", r.key);
                                }
                                // Additions stop at 64 entries, counted from the area as it is
                                // when the answer arrives.
                                if (!remove && plugin.area(name).list(r).items().size() >= ListRule.MAX_ITEMS) {
                                    return lang.plain(v, "list-full", "max", ListRule.MAX_ITEMS);
                                }
                                plugin.change(v, name, x -> x.withList(r,
                                    remove ? x.list(r).without(item) : x.list(r).with(item)));
                                return null;
                            });
                        });
                    };
                }
                case "flag" -> {
                    Flag f = s.flag();
                    FlagState st = plugin.panels().stateFor(area, who, f);
                    List<Component> lore = new ArrayList<>(List.of(
                        lang.component(p, "state." + st.key()),
                        lang.component(p, "flag-desc." + f.key)));
                    if (f.parent() != null && st == FlagState.INHERIT) {
                        lore.add(lang.component(p, "menu.follows",
                            "parent", lang.plain(p, "flag." + f.parent().key)));
                    }
                    lore.add(lang.component(p, "menu.click-cycle"));
                    Component title = lang.component(p, "flag." + f.key);
                    if (f.depth() > 0) {
                        title = Component.text("  ".repeat(f.depth()) + "- ").append(title);
                    }
                    icon = item(plugin, wool(st), title, withLock(lore, locked));
                    // Flags of global subjects may only be changed by admins.
                    action = (v, c) -> {
                        // next comes from the drawn st, so two clicks before a redraw set the same
                        // state rather than stepping twice.
                        FlagState next = cycle(st, c);
                        if (Subject.isGlobal(who) && !ProtectPanels.admin(v)) {
                            return;
                        }
                        // For player subjects the player's name is passed along as well. Other
                        // subjects pass null.
                        plugin.setFlag(v, name, who, f, next,
                            Subject.isPlayer(who) ? ProtectPanels.playerName(area, Subject.playerId(who)) : null);
                        refresh.run();
                    };
                }
                case "member" -> {
                    Member m = area.members().get(s.member());
                    // Seconds since the epoch, the same unit the code compares member expiries
                    // against.
                    long nowSec = System.currentTimeMillis() / 1000;
                    Component access = m.until() == 0
                        ? lang.component(p, "access.forever")
                        : lang.component(p, "menu.access-left",
                        "time", plugin.duration(p, Math.max(0, m.until() - nowSec)));
                    icon = item(plugin, m.role() == Member.Role.MANAGER ? Material.GOLDEN_HELMET : Material.IRON_PICKAXE,
                        Component.text(m.name()), withLock(List.of(
                            lang.component(p, "role." + m.role().key()),
                            lang.component(p, "role-desc." + m.role().key()),
                            access,
                            lang.component(p, "menu.click-member"),
                            lang.component(p, "menu.click-access")), locked));
                    UUID id = m.id();
                    action = (v, c) -> {
                        // A shift left click cycles the access time through nextUntil. The member
                        // is read again inside the edit, and a member already gone yields null.
                        if (c != null && c.isShiftClick() && c.isLeftClick()) {
                            plugin.change(v, name, x -> {
                                Member current = x.members().get(id);
                                return current == null ? null : x.withMember(
                                    current.withUntil(nextUntil(current.until(), System.currentTimeMillis() / 1000)));
                            });
                            refresh.run();
                            return;
                        }
                        if (c != null && c.isRightClick()) {
                            later(plugin, () -> {
                                v.closeInventory();
                                plugin.core().dialogs().confirm(plugin, v,
                                    lang.ref("menu.remove-title"),
                                    lang.plain(v, "menu.remove-question", "player", m.name(), "area", name),
                                    () -> {
                                        plugin.change(v, name, x -> x.withoutMember(id));
                                        again(plugin, v);
                                    },
                                    () -> again(plugin, v),
                                    viewer -> ProtectPanels.allowed(viewer, plugin.area(name), false));
                            });
                            return;
                        }
                        // Any other click toggles the role. Builder becomes manager, and every
                        // other role becomes builder.
                        plugin.change(v, name, x -> {
                            Member current = x.members().get(id);
                            return current == null ? null : x.withMember(current.withRole(
                                current.role() == Member.Role.BUILDER
                                    ? Member.Role.MANAGER : Member.Role.BUILDER));
                        });
                        refresh.run();
                    };
                }
                case "add" -> {
                    UUID id = s.member();
                    String n = onlineNames.get(id);
                    icon = item(plugin, Material.PLAYER_HEAD, Component.text(n),
                        withLock(List.of(lang.component(p, "menu.add-builder")), locked));
                    action = (v, c) -> {
                        // The name looked up at draw time is passed along, and the new member is
                        // always added as a builder.
                        plugin.addMember(v, name, id, n, Member.Role.BUILDER);
                        refresh.run();
                    };
                }
                case "add-name" -> {
                    icon = picker
                        ? item(plugin, Material.PLAYER_HEAD, lang.component(p, "menu.add-pick"),
                        withLock(List.of(lang.component(p, "menu.add-pick-desc")), locked))
                        : item(plugin, Material.WRITABLE_BOOK, lang.component(p, "menu.add-name"),
                        withLock(List.of(lang.component(p, "menu.add-name-desc")), locked));
                    action = (v, c) -> later(plugin, () -> {
                        v.closeInventory();
                        plugin.addPlayers(v, name);
                    });
                }
                case "preset" -> {
                    String chosen = state.preset(me);
                    icon = item(plugin, Material.BOOK, lang.component(p, "menu.preset"),
                        List.of(lang.component(p, "preset." + chosen),
                            lang.component(p, "menu.click-switch")));
                    action = (v, c) -> {
                        state.nextPreset(v.getUniqueId());
                        refresh.run();
                    };
                }
                case "preset-apply" -> {
                    // The preset is captured when the chest is drawn, so the confirm applies the
                    // preset named on the tile even if the choice changes later.
                    String chosen = state.preset(me);
                    icon = item(plugin, Material.WRITABLE_BOOK,
                        lang.component(p, "menu.preset-apply",
                            "preset", lang.plain(p, "preset." + chosen)), withLock(null, locked));
                    action = (v, c) -> later(plugin, () -> {
                        v.closeInventory();
                        plugin.core().dialogs().confirm(plugin, v,
                            lang.ref("menu.preset-confirm-title"),
                            lang.plain(v, "menu.preset-confirm",
                                "preset", lang.plain(v, "preset." + chosen), "area", name),
                            () -> {
                                // Replaces the area's flags with the preset's flags after the
                                // confirm. The dialog checks area access for whoever answers it.
                                plugin.change(v, name, x -> x.withFlags(Presets.of(chosen)));
                                again(plugin, v);
                            },
                            () -> again(plugin, v),
                            viewer -> ProtectPanels.allowed(viewer, plugin.area(name), false));
                    });
                }
                case "show" -> {
                    icon = item(plugin, Material.GLOWSTONE_DUST, lang.component(p, "menu.show"), null);
                    action = (v, c) -> later(plugin, () -> {
                        v.closeInventory();
                        plugin.show(v, name);
                    });
                }
                case "tp" -> {
                    needsAdmin = true;
                    icon = item(plugin, Material.ENDER_PEARL, lang.component(p, "menu.tp"), null);
                    action = (v, c) -> later(plugin, () -> {
                        v.closeInventory();
                        plugin.teleport(v, name);
                    });
                }
                case "delete" -> {
                    needsAdmin = true;
                    icon = item(plugin, Material.TNT, lang.component(p, "menu.delete"), null);
                    action = (v, c) -> later(plugin, () -> {
                        v.closeInventory();
                        plugin.core().dialogs().confirm(plugin, v, lang.ref("delete.title"),
                            lang.plain(v, "delete.question", "area", name), () -> {
                                // The selection is cleared only when the removal succeeded, so the
                                // reopen goes to the list rather than to a missing area.
                                if (plugin.remove(v, name)) {
                                    state.select(v.getUniqueId(), null);
                                }
                                again(plugin, v);
                            }, () -> again(plugin, v), ProtectPanels::admin);
                    });
                }
                case "list" -> {
                    icon = item(plugin, Material.ARROW, lang.component(p, "menu.areas"), null);
                    action = (v, c) -> {
                        state.select(v.getUniqueId(), null);
                        later(plugin, () -> openList(plugin, v));
                    };
                }
                case "close" -> {
                    icon = item(plugin, Material.BARRIER, lang.component(p, "menu.close"), null);
                    action = (v, c) -> later(plugin, v::closeInventory);
                }
                default -> {
                    // Page tabs: the text after "page." is parsed back into a Page, and the
                    // current page's tab shows lime. The label gets the member count.
                    if (s.action().startsWith("page.")) {
                        MenuState.Page target = MenuState.Page.parse(s.action().substring(5));
                        icon = item(plugin, target == page ? Material.LIME_STAINED_GLASS_PANE : Material.GRAY_STAINED_GLASS_PANE,
                            lang.component(p, "menu.tab." + target.key(), "count", area.members().size()), null);
                        action = (v, c) -> {
                            state.page(v.getUniqueId(), target);
                            refresh.run();
                        };
                    }
                }
            }
            // Slots with no icon, such as actions with no matching case, are left empty and
            // without a handler.
            if (icon == null) {
                continue;
            }
            // Returning to the list and closing skip the lock and the access check.
            if (s.action().equals("list") || s.action().equals("close")) {
                // These two are placed with their plain handler, with no lock and no access
                // wrapper.
                chest.put(s.index(), icon, action);
                continue;
            }
            // A locked tile only explains why it is locked.
            if (lock != null) {
                action = (v, c) -> SetRights.tell(lang, v, lock);
            }
            BiConsumer<Player, ClickType> run = action;
            boolean onlyAdmins = needsAdmin;
            // Each handler runs only if the clicking player may still open the area, as an admin
            // when the tile needs it. Otherwise the chest closes with a no-permission message.
            chest.put(s.index(), icon, (v, c) -> {
                // Access is checked again at click time.
                if (!ProtectPanels.allowed(v, plugin.area(name), onlyAdmins)) {
                    v.closeInventory();
                    plugin.lang().send(v, "no-permission");
                    return;
                }
                run.accept(v, c);
            });
        }
        p.openInventory(chest.inventory);
    }

    /**
     * Why this slot is closed, if it is, handed back as a reason rather than
     * a boolean so a locked tile can say what you would have had to hold.
     */
    static SetRights.Denial lockOf(ProtectPlugin plugin, Player p, Area area,
                                   String subject, Slot s) {
        // Actions not listed get no lock. Rename, kind and priority rely on needsAdmin instead,
        // and plugin flags check their rights in their own handler.
        return switch (s.action()) {
            case "shape" -> SetRights.editLock(p, SetRights.Edit.SHAPE);
            case "radius", "radius-exact" -> SetRights.editLock(p, SetRights.Edit.RADIUS);
            case "centre" -> SetRights.editLock(p, SetRights.Edit.CENTRE);
            case "height", "min-y", "max-y" -> SetRights.editLock(p, SetRights.Edit.HEIGHT);
            case "yield-estate" -> SetRights.editLock(p, SetRights.Edit.YIELD);
            case "difficulty" -> SetRights.editLock(p, SetRights.Edit.DIFFICULTY);
            case "member", "add", "add-name" -> SetRights.editLock(p, SetRights.Edit.PEOPLE);
            case "group-new" -> SetRights.editLock(p, SetRights.Edit.GROUPS);
            case "rule" -> SetRights.valueLock(p, Rule.byKey(s.key()));
            case "list-rule" -> SetRights.listLock(p, ListRule.byKey(s.key()));
            case "flag" -> SetRights.flagLock(p, s.flag(),
                plugin.panels().setOf(area, subject));
            case "preset-apply" -> plugin.panels().presetLock(p, area,
                plugin.panels().state().preset(p.getUniqueId()));
            default -> null;
        };
    }

    /** The hover's lock block; empty when the slot is open. */
    static List<Component> lockLines(ProtectPlugin plugin, Player p, SetRights.Denial lock) {
        // An open slot gives an empty list, which tells withLock to leave the lore untouched.
        if (lock == null) {
            return List.of();
        }
        List<Component> out = new ArrayList<>();
        // The reason comes first in red. A grey line naming the needed node follows when nodeLine
        // returns one.
        out.add(Component.text(SetRights.reason(plugin.lang(), p, lock),
            NamedTextColor.RED));
        String node = SetRights.nodeLine(plugin.lang(), p, lock);
        if (node != null) {
            out.add(Component.text(node, NamedTextColor.GRAY));
        }
        return out;
    }

    /** Nothing added when there is nothing closed, so open tiles read as before. */
    static List<Component> withLock(List<Component> lore, List<Component> lock) {
        // Example: lore [meaning, b, c] with lock [reason, node] gives [meaning, reason, node, b,
        // c]. A null or empty lore with a lock gives just the lock lines.
        if (lock.isEmpty()) {
            return lore;
        }
        List<Component> out = new ArrayList<>();
        // The first line is what the tile means; the lock explains why it
        // will not be pressed, so it follows the meaning rather than
        // burying it under a coat of red.
        if (lore != null && !lore.isEmpty()) {
            out.add(lore.getFirst());
        }
        out.addAll(lock);
        if (lore != null && lore.size() > 1) {
            out.addAll(lore.subList(1, lore.size()));
        }
        return out;
    }

    static String subjectLabel(ProtectPlugin plugin, Player p, Area area, String subject) {
        Lang lang = plugin.lang();
        // The three fixed subjects are tested first, then group subjects, and anything left is
        // treated as a player subject.
        if ("everyone".equals(subject)) {
            return lang.plain(p, "subject.everyone");
        }
        if ("members".equals(subject)) {
            return lang.plain(p, "subject.members");
        }
        if ("non-members".equals(subject)) {
            return lang.plain(p, "subject.non-members");
        }
        if (Subject.isOwn(subject)) {
            return lang.plain(p, "subject.group", "group", Subject.group(subject));
        }
        if (Subject.isGlobal(subject)) {
            return lang.plain(p, "subject.global", "group", Subject.group(subject));
        }
        // With no known name, the label shows characters 2 to 9 of the subject string, which needs
        // a subject at least ten characters long.
        String n = ProtectPanels.playerName(area, Subject.playerId(subject));
        return lang.plain(p, "subject.player", "player", n == null ? subject.substring(2, 10) : n);
    }

    // --- events -------------------------------------------------------------

    static final class Clicks implements Listener {
        /**
         * Only events on chests this class created are handled. Other inventories pass through
         * untouched.
         */
        @EventHandler
        public void click(InventoryClickEvent e) {
            if (!(e.getInventory().getHolder() instanceof AreaChest chest)) {
                return;
            }
            // Every click in the view is cancelled, including clicks in the player's own inventory
            // below, so no item can be taken from or put into the menu.
            e.setCancelled(true);
            // Raw slots outside 0 to 53 are the player's inventory or outside the window. Those
            // are cancelled but run no handler.
            if (!(e.getWhoClicked() instanceof Player p)
                || e.getRawSlot() < 0 || e.getRawSlot() >= SIZE) {
                return;
            }
            // The handler receives the click type, so the same tile can act differently on left,
            // right and shift clicks.
            BiConsumer<Player, ClickType> action = chest.actions.get(e.getRawSlot());
            if (action != null) {
                action.accept(p, e.getClick());
            }
        }

        @EventHandler
        public void drag(InventoryDragEvent e) {
            // Drags are cancelled whole, since they could spread items into menu slots without a
            // click event for each slot.
            if (e.getInventory().getHolder() instanceof AreaChest) {
                e.setCancelled(true);
            }
        }
    }
}
