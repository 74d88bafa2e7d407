/*
 * Defines the permission nodes that guard changing protected areas, global groups and per-world
 * public regions, and decides whether a sender may save such a change. The node tables
 * (admin-grade leaves, all leaves, compound parents) are built once in static initialisers and
 * exported for registration and help texts. The save checks first diff the before and after state
 * into an ordered list of Need entries, then walk that list with may() and report the first unmet
 * one as a Denial. The lock methods answer the same question for a single setting, and reason,
 * nodeLine, tooltip and tell turn a Denial into text through Lang.
 */
package at.pelnolin.vystormprotect;

import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ProxiedCommandSender;
import org.bukkit.entity.Player;

/**
 * The permission nodes for changing area settings, and the checks that
 * compare a change against them.
 */
final class SetRights {

    private SetRights() {
    }

    /** What kind of setting a refusal is about. */
    enum Kind {
        FLAG,
        VALUE,
        LIST,
        /**
         * An EDIT refusal with a cap above zero is worded as the radius cap rather than as a
         * missing edit right.
         */
        EDIT,
        /**
         * Always built by Denial.adminOnly(), and nodeLine never shows its node.
         */
        ADMIN
    }

    /**
     * Leaf nodes are one of these prefixes followed by the key of a Flag, Rule, ListRule or Edit.
     */
    static final String FLAG = "vystormprotect.flag.set.";
    static final String CATEGORY = "vystormprotect.flag.category.";
    static final String VALUE = "vystormprotect.value.set.";
    static final String LIST = "vystormprotect.list.set.";
    static final String EDIT = "vystormprotect.area.edit.";

    /** Every branch under one roof. */
    static final String FLAG_ALL = FLAG + "all";

    /**
     * Same strings as prefix plus "all"; parents() lists their children.
     */
    static final String VALUE_ALL = "vystormprotect.value.set.all";
    static final String LIST_ALL = "vystormprotect.list.set.all";
    static final String EDIT_ALL = "vystormprotect.area.edit.all";

    /** The compound node of every admin-grade leaf; these default to op. */
    static final String ADMIN_CATEGORY = "vystormprotect.flag.category.admin";

    /** The admin-grade leaves with the short text of why they are admin-grade, in declaration order. */
    static final Map<String, String> ADMIN_GRADE;

    static {
        // A LinkedHashMap keeps the insertion order below, which ADMIN_CATEGORY's children and
        // leaves() descriptions follow; a key put twice would keep its first position but only its
        // last text.
        Map<String, String> m = new LinkedHashMap<>();
        m.put(node(Flag.INVINCIBLE), "nobody inside can be hurt, a god mode for everyone in the area");
        m.put(node(Flag.KEEP_INVENTORY), "dying inside costs no items");
        m.put(node(Flag.KEEP_XP), "dying inside costs no levels");
        m.put(node(Flag.FLIGHT), "survival players can fly inside");
        m.put(node(Rule.GAME_MODE), "puts players inside into creative or spectator mode");
        m.put(node(Rule.HEAL_AMOUNT), "free healing (or damage) every few seconds");
        m.put(node(Rule.HEAL_EVERY), "free healing (or damage) every few seconds");
        m.put(node(Rule.HEAL_MIN), "free healing (or damage) every few seconds");
        m.put(node(Rule.HEAL_MAX), "free healing (or damage) every few seconds");
        m.put(node(Rule.FEED_AMOUNT), "free food (or hunger) every few seconds");
        m.put(node(Rule.FEED_EVERY), "free food (or hunger) every few seconds");
        m.put(node(Rule.FEED_MIN), "free food (or hunger) every few seconds");
        m.put(node(Rule.FEED_MAX), "free food (or hunger) every few seconds");
        m.put(node(Rule.TIME_LOCK), "sets the time of day every player inside sees");
        m.put(node(Rule.WEATHER_LOCK), "sets the weather every player inside sees");
        m.put(node(Rule.WALK_SPEED), "makes players inside faster or slower than the game allows");
        m.put(node(Rule.RESPAWN), "moves where players respawn, also into other worlds");
        m.put(node(Rule.ENTRY_TARGET), "teleports everyone who walks in, also into other worlds");
        m.put(node(ListRule.EFFECTS), "free potion effects for everyone inside (speed, regeneration, resistance ...)");
        m.put(node(ListRule.COMMANDS_BLOCKED), "takes commands away from players inside");
        m.put(node(ListRule.COMMANDS_ALLOWED), "leaves players inside only the listed commands");
        m.put(Edit.CENTRE.node(), "moves the protection onto other players' land");
        m.put(Edit.WORLD.node(), "moves the area into another world (needs centre too)");
        m.put(Edit.RADIUS_OVER_CAP.node(), "grows the area beyond limits.manager-max-radius (up to limits.max-radius)");
        m.put(Edit.PUBLIC.node(), "sets the rules of the whole world outside all areas (the public region) and switches them on or off");
        // The unmodifiable view is the only reference kept, so the table cannot change after class
        // initialisation.
        ADMIN_GRADE = Collections.unmodifiableMap(m);
    }

    /** One kind of area edit and its permission node. */
    enum Edit {
        SHAPE("shape"),
        RADIUS("radius"),
        RADIUS_OVER_CAP("radius-over-cap"),
        HEIGHT("height"),
        CENTRE("centre"),
        WORLD("world"),
        YIELD("yield"),
        DIFFICULTY("difficulty"),
        PEOPLE("people"),
        GROUPS("groups"),
        PUBLIC("public");

        /**
         * The node suffix after EDIT, and also the key that reason() looks up under rights.what.
         */
        final String key;

        Edit(String key) {
            this.key = key;
        }

        String node() {
            return EDIT + key;
        }
    }

    /**
     * leaves() reads a description from here for every Edit constant, so each new constant needs
     * an entry here too.
     */
    private static final Map<Edit, String> EDIT_TEXT = Map.ofEntries(
            Map.entry(Edit.SHAPE, "Change the shape (circle or square) of areas the player manages"),
            Map.entry(Edit.RADIUS, "Change the radius of areas the player manages, up to limits.manager-max-radius"),
            Map.entry(Edit.RADIUS_OVER_CAP, "Grow areas the player manages beyond limits.manager-max-radius"),
            Map.entry(Edit.HEIGHT, "Change the height range of areas the player manages"),
            Map.entry(Edit.CENTRE, "Move the centre of areas the player manages to where he stands"),
            Map.entry(Edit.WORLD, "Move areas the player manages into another world (with centre)"),
            Map.entry(Edit.YIELD, "Change whether areas the player manages leave plots to Estates"),
            Map.entry(Edit.DIFFICULTY, "Change the difficulty hint of areas the player manages"),
            Map.entry(Edit.PEOPLE, "Add and remove people (builders, managers) of areas the player manages, and their access time"),
            Map.entry(Edit.GROUPS, "Create, change and delete the own groups of areas the player manages, and attach global groups"),
            Map.entry(Edit.PUBLIC, "Change the public region of a world (outside all areas): its switch, flags, groups and lists; each flag also needs its flag node"));

    /**
     * For example a flag with key "pvp" gives "vystormprotect.flag.set.pvp".
     */
    static String node(Flag f) {
        return FLAG + f.key;
    }

    static String node(Rule r) {
        return VALUE + r.key;
    }

    static String node(ListRule r) {
        return LIST + r.key;
    }

    /** Whether the node sits under the admin-grade caste. */
    static boolean adminGrade(String node) {
        // Exact string match against the table, so compound nodes such as FLAG_ALL or a category
        // node are never admin-grade.
        return ADMIN_GRADE.containsKey(node);
    }

    /**
     * One leaf node as declared: its default, and its description - the
     * admin-grade ones carry the reason with them.
     */
    record Node(String node, boolean adminGrade, String description) {

        /** Admin-grade leaves default to op, all others to true. */
        String defaultValue() {
            return adminGrade ? "op" : "true";
        }
    }

    /** Every leaf with its text, in declaration order: flags, values, lists, then the edits. */
    static List<Node> leaves() {
        // Built fresh on each call; the static LEAVES set is derived from one such list.
        List<Node> out = new ArrayList<>();
        for (Flag f : Flag.values()) {
            out.add(leaf(node(f), "Change the flag " + f.key + " in areas the player manages"));
        }
        for (Rule r : Rule.values()) {
            out.add(leaf(node(r), "Change the value " + r.key + " in areas the player manages"));
        }
        for (ListRule r : ListRule.values()) {
            out.add(leaf(node(r), "Change the list " + r.key + " in areas the player manages"));
        }
        for (Edit e : Edit.values()) {
            out.add(leaf(e.node(), EDIT_TEXT.get(e)));
        }
        return out;
    }

    private static Node leaf(String node, String text) {
        // The admin-grade reason is appended to the description, so help texts show why the node
        // defaults to op.
        boolean adminGrade = adminGrade(node);
        return new Node(node, adminGrade,
                adminGrade ? text + " (admin-grade: " + ADMIN_GRADE.get(node) + ")" : text);
    }

    /**
     * The compound nodes and their children: one per flag menu group
     * without its admin-grade flags, the admin category, and the four
     * .all nodes (the flag one holds every category plus the admin-grade
     * flags).
     */
    static Map<String, List<String>> parents() {
        // Each menu group gets an entry even if all its flags are admin-grade and its list ends up
        // empty.
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (Flag.Group g : Flag.Group.values()) {
            List<String> c = new ArrayList<>();
            for (Flag f : Flag.values()) {
                if (f.group == g && !adminGrade(node(f))) {
                    c.add(node(f));
                }
            }
            out.put(CATEGORY + g.key(), c);
        }
        // The admin-grade flags appear only here and directly under FLAG_ALL, never under a
        // category, so FLAG_ALL still reaches every flag exactly once.
        out.put(ADMIN_CATEGORY, List.copyOf(ADMIN_GRADE.keySet()));
        List<String> all = new ArrayList<>();
        for (Flag.Group g : Flag.Group.values()) {
            all.add(CATEGORY + g.key());
        }
        for (Flag f : Flag.values()) {
            if (adminGrade(node(f))) {
                all.add(node(f));
            }
        }
        out.put(FLAG_ALL, all);
        // VALUE_ALL and LIST_ALL hold every leaf, admin-grade or not, so granting them also grants
        // the op-default ones.
        out.put(VALUE_ALL, Arrays.stream(Rule.values()).map(SetRights::node).toList());
        out.put(LIST_ALL, Arrays.stream(ListRule.values()).map(SetRights::node).toList());
        // not the public region, which has a node of its own
        out.put(EDIT_ALL,
                Arrays.stream(Edit.values()).filter(e -> e != Edit.PUBLIC).map(Edit::node).toList());
        return out;
    }

    /** The description of one compound node. */
    static String parentText(String parent) {
        // Any parent not matched below is taken to be a category node; its menu group key is the
        // text after CATEGORY.
        if (parent.equals(ADMIN_CATEGORY)) {
            return "Every admin-grade setting (flags, values, lists, centre, world, radius over the cap, the public region); default op";
        }
        if (parent.equals(FLAG_ALL)) {
            return "Every flag, including the admin-grade flags (all categories and the four admin-grade flags)";
        }
        if (parent.equals(VALUE_ALL)) {
            return "Every value, including the admin-grade values";
        }
        if (parent.equals(LIST_ALL)) {
            return "Every list, including the admin-grade lists";
        }
        if (parent.equals(EDIT_ALL)) {
            return "Every area edit, including centre, world and radius over the cap (not the public region)";
        }
        return "Every flag of the menu group " + parent.substring(CATEGORY.length())
                + " except the admin-grade ones";
    }

    /** Whether the node is a known leaf that defaults to true. */
    static boolean defaultTrue(String node) {
        // Null and compound nodes give false, as do admin-grade leaves, which default to op
        // instead.
        return node != null && !adminGrade(node) && LEAVES.contains(node);
    }

    private static final Set<String> LEAVES;

    static {
        // Static initialisers run in textual order, and this one comes after ADMIN_GRADE and
        // EDIT_TEXT are assigned, which leaves() reads through leaf() and adminGrade().
        Set<String> l = new LinkedHashSet<>();
        for (Node n : leaves()) {
            l.add(n.node());
        }
        LEAVES = Collections.unmodifiableSet(l);
    }

    /**
     * Whether the sender may set the node: a granted node allows, a node
     * explicitly set to false refuses, otherwise the admin permission
     * decides. Non-players always may.
     */
    static boolean may(CommandSender sender, String node) {
        // A granted node wins, an explicit false beats even the admin permission, and only an
        // unset node falls back to it: an admin with the node unset may, an admin with it set to
        // false may not.
        sender = caller(sender);
        if (sender instanceof Player p) {
            if (p.hasPermission(node)) {
                return true;
            }
            // explicitly denied: refused even for admins
            if (p.isPermissionSet(node)) {
                return false;
            }
            // With the admin node itself passed in, this asks hasPermission a second time for the
            // same node.
            return p.hasPermission("vystormprotect.admin");
        }
        return true;
    }

    /** Peels proxy senders down to the real caller. */
    static CommandSender caller(CommandSender sender) {
        // Recurses, so a proxy wrapping another proxy is peeled until a non-proxy sender is
        // reached.
        return sender instanceof ProxiedCommandSender p ? caller(p.getCaller()) : sender;
    }

    /**
     * Why a change was refused: the kind of setting, its key, the missing
     * node, a blocking child flag and a radius cap.
     */
    record Denial(Kind kind, String key, String node, String child, int cap) {

        /** A refusal only the admin permission lifts. */
        static Denial adminOnly() {
            // Empty key, no child and cap 0; the node is what nodeLine would print, but nodeLine
            // skips ADMIN refusals.
            return new Denial(Kind.ADMIN, "", "vystormprotect.admin", null, 0);
        }
    }

    /** One step a change needs with its refusal; a null node is always refused. */
    record Need(String node, Denial denial) {
    }

    /**
     * The first refusal for saving areas and global groups, or null. Areas
     * added or removed need the admin permission.
     */
    static Denial check(CommandSender sender, Map<String, Area> before, Map<String, Area> after,
                        Map<String, Group> globalsBefore, Map<String, Group> globalsAfter, int cap) {
        // Console and other non-player senders pass without any check, matching may().
        sender = caller(sender);
        if (!(sender instanceof Player)) {
            return null;
        }
        // The union of keys from both maps, in before-order then new keys, so added, removed and
        // kept areas are all visited.
        Set<String> names = new LinkedHashSet<>(before.keySet());
        names.addAll(after.keySet());
        for (String n : names) {
            Area b = before.get(n);
            Area a = after.get(n);
            // An area that appears, disappears or whose stored name differs from the old one under
            // the same key counts as added or removed and needs the admin permission, not edit
            // rights.
            if (b == null || a == null || !b.name().equals(a.name())) {
                if (!may(sender, "vystormprotect.admin")) {
                    return Denial.adminOnly();
                }
                continue;
            }
            // Per-area changes are judged against the global groups as they will be after saving.
            Denial d = check(sender, b, a, globalsAfter, cap);
            if (d != null) {
                return d;
            }
        }
        // changed global groups need the admin permission and the rights of their changed flags
        Set<String> groups = new LinkedHashSet<>(globalsBefore.keySet());
        groups.addAll(globalsAfter.keySet());
        for (String g : groups) {
            Group gb = globalsBefore.get(g);
            Group ga = globalsAfter.get(g);
            // Objects.equals treats a group present on one side only as changed, so creating or
            // deleting a global group needs admin too.
            if (Objects.equals(gb, ga)) {
                continue;
            }
            if (!may(sender, "vystormprotect.admin")) {
                return Denial.adminOnly();
            }
            List<Need> needs = new ArrayList<>();
            // A missing side counts as a group with no rights set, so creating or deleting demands
            // the rights of every flag it sets.
            flags(needs, gb == null ? Map.of() : gb.rights(), ga == null ? Map.of() : ga.rights());
            Denial d = first(sender, needs);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    /**
     * The first refusal for saving public regions, or null. A new group
     * permission outside the plugin's own prefixes needs the admin permission.
     */
    static Denial checkPublic(CommandSender sender, Map<String, PublicRegion> before, Map<String, PublicRegion> after) {
        sender = caller(sender);
        if (!(sender instanceof Player)) {
            return null;
        }
        Set<String> worlds = new LinkedHashSet<>(before.keySet());
        worlds.addAll(after.keySet());
        for (String w : worlds) {
            // A world missing on either side is compared against an empty region, so adding or
            // removing a region is a change like any other.
            PublicRegion b = before.getOrDefault(w, PublicRegion.empty(w));
            PublicRegion a = after.getOrDefault(w, PublicRegion.empty(w));
            if (b.equals(a)) {
                continue;
            }
            // Need checks come first; the group permission check below only runs once all of them
            // pass.
            Denial d = first(sender, publicNeeds(b, a));
            if (d != null) {
                return d;
            }
            for (Group g : a.groups().values()) {
                Group was = b.groups().get(g.name());
                // Only a group that is new or whose permission text changed is checked, and only a
                // non-empty permission outside the public and group prefixes needs admin.
                if ((was == null || !was.permission().equals(g.permission()))
                        && !g.permission().isEmpty()
                        && !g.permission().startsWith("vystormprotect.public.")
                        && !g.permission().startsWith("vystormprotect.group.")
                        && !may(sender, "vystormprotect.admin")) {
                    return Denial.adminOnly();
                }
            }
        }
        return null;
    }

    /**
     * What a public region change needs: the public edit, on switching the
     * region on every flag, group right and list it carries, then each
     * changed flag, group and list.
     */
    static List<Need> publicNeeds(PublicRegion b, PublicRegion a) {
        List<Need> out = new ArrayList<>();
        if (b.equals(a)) {
            return out;
        }
        // The public edit is always the first need, so a sender without it is refused with that
        // reason before any flag or list reason.
        edit(out, Edit.PUBLIC, 0);
        // Switching the region on makes everything it carries take effect, so every set flag,
        // group right and list key counts as a change even if unchanged.
        if (!b.active() && a.active()) {
            flags(out, Map.of(), a.flags());
            for (Group g : a.groups().values()) {
                flags(out, Map.of(), g.rights());
            }
            for (ListRule r : a.lists().keySet()) {
                out.add(new Need(node(r), new Denial(Kind.LIST, r.key, node(r), null, 0)));
            }
        }
        // then the changes themselves: flags, groups, lists
        flags(out, b.flags(), a.flags());
        Set<String> names = new LinkedHashSet<>(b.groups().keySet());
        names.addAll(a.groups().keySet());
        for (String n : names) {
            Group gb = b.groups().get(n);
            Group ga = a.groups().get(n);
            if (Objects.equals(gb, ga)) {
                continue;
            }
            flags(out, gb == null ? Map.of() : gb.rights(), ga == null ? Map.of() : ga.rights());
            // a changed permission hands every right of the group to other players
            if (gb != null && ga != null && !gb.permission().equals(ga.permission())) {
                flags(out, Map.of(), ga.rights());
            }
        }
        // Every ListRule is compared, including lists absent on both sides, through list() on each
        // region.
        for (ListRule r : ListRule.values()) {
            if (!b.list(r).equals(a.list(r))) {
                out.add(new Need(node(r), new Denial(Kind.LIST, r.key, node(r), null, 0)));
            }
        }
        return out;
    }

    /** The refusal for editing the public region, or null. */
    static Denial publicLock(CommandSender viewer) {
        // Same check as for any Edit, with the public edit node.
        return editLock(viewer, Edit.PUBLIC);
    }

    /**
     * The first refusal for changing one area, or null. A new group
     * permission outside vystormprotect.group. needs the admin permission.
     */
    static Denial check(CommandSender sender, Area before, Area after, Map<String, Group> globals, int cap) {
        sender = caller(sender);
        // An unchanged area is accepted without looking at the sender's rights.
        if (!(sender instanceof Player) || before.equals(after)) {
            return null;
        }
        // The needs come first; the group permission check below only runs once all of them pass.
        Denial d = first(sender, needs(before, after, globals, cap));
        if (d != null) {
            return d;
        }
        // Only groups of the after state are checked, so deleting a group never triggers this
        // admin requirement.
        for (Group g : after.groups()) {
            Group was = before.group(g.name());
            if ((was == null || !was.permission().equals(g.permission()))
                    && !g.permission().isEmpty()
                    && !g.permission().startsWith("vystormprotect.group.")
                    && !may(sender, "vystormprotect.admin")) {
                return Denial.adminOnly();
            }
        }
        return null;
    }

    /** The refusal of the first need the sender does not meet, or null. */
    private static Denial first(CommandSender sender, List<Need> needs) {
        // A Need with a null node can never be met, which is how the radius cap refuses a change
        // regardless of any node held.
        for (Need n : needs) {
            if (n.node() != null && may(sender, n.node())) {
                continue;
            }
            // Needs are checked in list order, so the earliest unmet one decides the reason shown.
            return n.denial();
        }
        return null;
    }

    /**
     * Lists, in order, every node the change from b to a requires; a kept node is added once for
     * edits but flag and list needs may repeat, which only costs repeated checks.
     */
    static List<Need> needs(Area b, Area a, Map<String, Group> globals, int cap) {
        List<Need> out = new ArrayList<>();
        if (b.equals(a)) {
            return out;
        }
        // A move to another world also counts as a centre move, so both nodes are needed; within
        // one world only a changed x or z needs the centre node.
        if (!b.world().equals(a.world())) {
            edit(out, Edit.WORLD, 0);
            edit(out, Edit.CENTRE, 0);
        } else if (b.x() != a.x() || b.z() != a.z()) {
            edit(out, Edit.CENTRE, 0);
        }
        if (b.radius() != a.radius()) {
            edit(out, Edit.RADIUS, 0);
            // growing beyond the manager cap is refused here whatever the nodes
            if (cap > 0 && a.radius() > cap && a.radius() > b.radius()) {
                // The literal "<n>" is shown as the node; reason() words this refusal by the cap
                // instead.
                out.add(new Need(null, new Denial(Kind.EDIT, Edit.RADIUS_OVER_CAP.key,
                        "vystormprotect.limit.radius.<n>", null, cap)));
            }
        }
        if (b.shape() != a.shape()) {
            edit(out, Edit.SHAPE, 0);
        }
        if (b.heightLimited() != a.heightLimited() || b.minY() != a.minY() || b.maxY() != a.maxY()) {
            edit(out, Edit.HEIGHT, 0);
        }
        // kind and priority are admin-only
        if (!b.kind().equals(a.kind()) || b.priority() != a.priority()) {
            // Uses the admin node directly, so an admin with vystormprotect.admin explicitly set
            // to false is refused here.
            out.add(new Need("vystormprotect.admin", Denial.adminOnly()));
        }
        if (!b.yieldTo().equals(a.yieldTo())) {
            edit(out, Edit.YIELD, 0);
        }
        if (!b.difficulty().equals(a.difficulty())) {
            edit(out, Edit.DIFFICULTY, 0);
        }
        // Area flags, the member and non-member overrides and each player entry's flags are all
        // diffed the same way, with a missing side read as empty.
        flags(out, b.flags(), a.flags());
        flags(out, b.extra().members(), a.extra().members());
        flags(out, b.extra().nonMembers(), a.extra().nonMembers());
        Set<UUID> players = new LinkedHashSet<>(b.extra().players().keySet());
        players.addAll(a.extra().players().keySet());
        for (UUID id : players) {
            Area.PlayerEntry eb = b.extra().players().get(id);
            Area.PlayerEntry ea = a.extra().players().get(id);
            // only the flags of a player entry need rights
            flags(out, eb == null ? Map.of() : eb.flags(), ea == null ? Map.of() : ea.flags());
        }
        // the own groups, matched by name
        Set<String> own = new LinkedHashSet<>();
        for (Group g : b.groups()) {
            own.add(g.name());
        }
        for (Group g : a.groups()) {
            own.add(g.name());
        }
        for (String name : own) {
            Group gb = b.group(name);
            Group ga = a.group(name);
            if (Objects.equals(gb, ga)) {
                continue;
            }
            // Right changes of own groups, including created or deleted ones, need the rights of
            // each affected flag.
            flags(out, gb == null ? Map.of() : gb.rights(), ga == null ? Map.of() : ga.rights());
            // the built-in groups belong under people
            boolean builtIn = "builder".equals(name) || "manager".equals(name);
            // created, deleted or reconfigured groups need the groups edit
            if (gb == null || ga == null || gb.priority() != ga.priority()
                    || !gb.permission().equals(ga.permission()) || gb.manage() != ga.manage()) {
                edit(out, Edit.GROUPS, 0);
            }
            // Both sides must exist; creating or deleting a group is covered by the groups edit
            // above.
            if (gb != null && ga != null
                    && (!gb.players().equals(ga.players()) || !gb.until().equals(ga.until()))) {
                // changed members: people for the built-in groups, groups for own ones;
                // members of a managing group also need people
                edit(out, builtIn ? Edit.PEOPLE : Edit.GROUPS, 0);
                if (ga.manage()) {
                    edit(out, Edit.PEOPLE, 0);
                }
            }
            // a changed permission or manage switch needs people and hands every right of the group anew
            if (gb != null && ga != null && (!gb.permission().equals(ga.permission())
                    || gb.manage() != ga.manage())) {
                edit(out, Edit.PEOPLE, 0);
                flags(out, Map.of(), ga.rights());
            }
        }
        // attaching or detaching global groups needs the groups edit and the rights of their flags
        if (!b.extra().attached().equals(a.extra().attached())) {
            edit(out, Edit.GROUPS, 0);
            // A null globals map is treated as empty, so attaching or detaching only needs the
            // groups edit and no flag rights.
            Map<String, Group> g = globals == null ? Map.of() : globals;
            for (String name : b.extra().attached()) {
                if (!a.extra().attached().contains(name) && g.containsKey(name)) {
                    // Detaching a group removes its rights, so each flag it set counts as changed
                    // from set to unset.
                    flags(out, g.get(name).rights(), Map.of());
                }
            }
            for (String name : a.extra().attached()) {
                if (!b.extra().attached().contains(name) && g.containsKey(name)) {
                    flags(out, Map.of(), g.get(name).rights());
                }
            }
        }
        for (Rule r : Rule.values()) {
            if (!b.value(r).equals(a.value(r))) {
                out.add(new Need(node(r), new Denial(Kind.VALUE, r.key, node(r), null, 0)));
            }
        }
        for (ListRule r : ListRule.values()) {
            if (!b.list(r).equals(a.list(r))) {
                out.add(new Need(node(r), new Denial(Kind.LIST, r.key, node(r), null, 0)));
            }
        }
        // Any difference not covered above, such as fields not compared here, still needs a right,
        // so an unexplained change falls to admin.
        if (out.isEmpty()) {
            // a change that needs no other right is admin-only
            out.add(new Need("vystormprotect.admin", Denial.adminOnly()));
        }
        return out;
    }

    /**
     * Adds the edit once: an earlier Need with the same node makes this a no-op, so an edit
     * reached from several changes is checked and reported only once.
     */
    private static void edit(List<Need> out, Edit e, int cap) {
        for (Need n : out) {
            if (e.node().equals(n.node())) {
                return;
            }
        }
        out.add(new Need(e.node(), new Denial(Kind.EDIT, e.key, e.node(), null, cap)));
    }

    /**
     * Adds a need for every flag set differently, then for every flag whose
     * effective state changes through inheritance, blamed on its nearest
     * changed ancestor.
     */
    static void flags(List<Need> out, Map<Flag, FlagState> before, Map<Flag, FlagState> after) {
        // Flag.table turns each map into an array indexed by flag ordinal, the effective states
        // that the inheritance comparison below relies on.
        FlagState[] tb = Flag.table(before);
        FlagState[] ta = Flag.table(after);
        List<Need> followers = new ArrayList<>();
        for (Flag f : Flag.values()) {
            FlagState ob = before.getOrDefault(f, FlagState.INHERIT);
            FlagState oa = after.getOrDefault(f, FlagState.INHERIT);
            // A flag set differently on the two sides needs its own node, with a missing entry
            // read as INHERIT.
            if (ob != oa) {
                out.add(new Need(node(f), new Denial(Kind.FLAG, f.key, node(f), null, 0)));
            } else if (tb[f.ordinal()] != ta[f.ordinal()]) {
                // Walks up the parents until one whose set state differs; if none does, the
                // refusal is reported under the flag's own key.
                Flag changed = f.parent();
                while (changed != null
                        && before.getOrDefault(changed, FlagState.INHERIT) == after.getOrDefault(changed, FlagState.INHERIT)) {
                    changed = changed.parent();
                }
                // The child field names the following flag so the message can say which inherited
                // flag is blocking.
                followers.add(new Need(node(f), new Denial(Kind.FLAG, changed == null ? f.key : changed.key, node(f), f.key, 0)));
            }
        }
        // Followers go after every direct change of this call, so refusals for flags actually set
        // are reported before inherited ones.
        out.addAll(followers);
    }

    /**
     * The flag itself if the viewer may not set it, else the first
     * inheriting child he may not set, or null.
     */
    static Flag blocker(CommandSender viewer, Flag f, Map<Flag, FlagState> set) {
        // A flag the viewer may not set blocks itself before any child is looked at.
        if (!may(viewer, node(f))) {
            return f;
        }
        return childBlocker(viewer, f, set);
    }

    private static Flag childBlocker(CommandSender viewer, Flag f, Map<Flag, FlagState> set) {
        // Depth-first through the child tree, returning the first blocking child in children()
        // order.
        for (Flag c : f.children()) {
            // A child set explicitly keeps its own value whatever the parent does, so neither it
            // nor its descendants count.
            if (set.getOrDefault(c, FlagState.INHERIT) != FlagState.INHERIT) {
                continue;
            }
            if (!may(viewer, node(c))) {
                return c;
            }
            // Only reached when the child inherits and may be set, since its own inheriting
            // children then follow the parent too.
            Flag deeper = childBlocker(viewer, c, set);
            if (deeper != null) {
                return deeper;
            }
        }
        return null;
    }

    static Denial flagLock(CommandSender viewer, Flag f, Map<Flag, FlagState> set) {
        Flag b = blocker(viewer, f, set);
        if (b == null) {
            return null;
        }
        // The key stays the flag being edited while the node is the blocker's; child is null when
        // the flag itself blocks.
        return new Denial(Kind.FLAG, f.key, node(b), b == f ? null : b.key, 0);
    }

    static Denial valueLock(CommandSender viewer, Rule r) {
        return may(viewer, node(r)) ? null : new Denial(Kind.VALUE, r.key, node(r), null, 0);
    }

    static Denial listLock(CommandSender viewer, ListRule r) {
        return may(viewer, node(r)) ? null : new Denial(Kind.LIST, r.key, node(r), null, 0);
    }

    static Denial editLock(CommandSender viewer, Edit e) {
        return may(viewer, e.node()) ? null : new Denial(Kind.EDIT, e.key, e.node(), null, 0);
    }

    /**
     * The highest radius offered: with a manager cap below maxRadius, the
     * cap, or the current radius if that is larger.
     */
    static int radiusMax(Area a, int maxRadius, int cap) {
        // A cap of zero or less, or one at or above maxRadius, leaves maxRadius as the limit.
        if (cap <= 0 || cap >= maxRadius) {
            return maxRadius;
        }
        // With maxRadius 200 and cap 50, an area of radius 80 offers 80, one of radius 30 or a
        // null area offers 50; the result never exceeds maxRadius.
        return Math.min(maxRadius, Math.max(cap, a == null ? 0 : a.radius()));
    }

    static String reason(Lang lang, CommandSender reader, Denial d) {
        // The switch covers every Kind, so a new constant must get a case here.
        return switch (d.kind()) {
            case FLAG -> d.child() == null
                    ? lang.plain(reader, "rights.flag", "flag", lang.plain(reader, "flag." + d.key()))
                    : lang.plain(reader, "rights.flag-child",
                            "flag", lang.plain(reader, "flag." + d.key()),
                            "child", lang.plain(reader, "flag." + d.child()));
            case VALUE -> lang.plain(reader, "rights.value", "rule", lang.plain(reader, "rule." + d.key()));
            case LIST -> lang.plain(reader, "rights.list", "list", lang.plain(reader, "list." + d.key()));
            // Only the radius-over-cap refusal built in needs() carries a cap above zero; every
            // other EDIT refusal uses cap 0.
            case EDIT -> d.cap() > 0
                    ? lang.plain(reader, "rights.radius-cap", "max", d.cap())
                    : lang.plain(reader, "rights.edit", "what", lang.plain(reader, "rights.what." + d.key()));
            case ADMIN -> lang.plain(reader, "no-permission");
        };
    }

    /**
     * The permission node belonging to a refusal, shown only to the
     * console, admins and ops, never for admin-only refusals.
     */
    static String nodeLine(Lang lang, CommandSender reader, Denial d) {
        // Non-players such as the console, players with the admin permission and ops see the node,
        // but never for ADMIN refusals.
        if (d.kind() != Kind.ADMIN
                && (!(reader instanceof Player p) || p.hasPermission("vystormprotect.admin") || p.isOp())) {
            return lang.plain(reader, "rights.node", "node", d.node());
        }
        return null;
    }

    /** Tooltip lines for a refused setting: description, reason and, if shown, the node. */
    static Object[] tooltip(Lang lang, CommandSender reader, Object description, Denial d) {
        // The result has two or three elements: optional description, always the reason, then the
        // node line if nodeLine allows it.
        List<Object> lines = new ArrayList<>();
        if (description != null) {
            lines.add(description);
        }
        lines.add(reason(lang, reader, d));
        String line = nodeLine(lang, reader, d);
        if (line != null) {
            lines.add(line);
        }
        return lines.toArray();
    }

    /** Tells the sender why a save was refused. */
    static void tell(Lang lang, CommandSender sender, Denial d) {
        // The reason is worded for this sender, since reason() passes the sender to every Lang
        // lookup.
        lang.send(sender, "rights.refused", "reason", reason(lang, sender, d));
        if (nodeLine(lang, sender, d) != null) {
            // nodeLine decides only whether to show the node; the node itself is sent under a
            // different message key.
            lang.send(sender, "rights.refused-node", "node", d.node());
        }
    }
}
