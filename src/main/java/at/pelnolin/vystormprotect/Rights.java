/*
 * Compiles an area's flag maps and group memberships into a snapshot and answers what state a
 * player gets for a flag or a keyed rule. of() gathers the area's own groups followed by attached
 * global groups, drops memberships expired at a seconds clock, sorts groups by descending priority
 * and turns each flag map into an array indexed by flag ordinal. Both resolve methods walk the
 * same chain: per-player entry, the sorted groups, the members or non-members subject, then
 * everyone. member and manages share the group test in in(), where a player belongs either by
 * listed UUID or by the PlayerView holding the group's permission.
 */
package at.pelnolin.vystormprotect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Layered area rights.
 *
 * <p>The effective permission of a player on a flag is resolved in this order:
 * <ol>
 *   <li>explicit per-player flag (allow or deny)</li>
 *   <li>else, over all matching groups: at the highest priority that decides,
 *       {@code deny} wins over {@code allow}; otherwise inherit</li>
 *   <li>else, the subject ({@code members}/{@code non-members}) matching
 *       membership</li>
 *   <li>else, the {@code everyone} baseline</li>
 * </ol>
 * Group memberships that have expired are left out when compiling.
 */
final class Rights {
    private final FlagState[] everyone;
    private final FlagState[] members;
    private final FlagState[] nonMembers;
    /**
     * A key here alone makes the player count as a member, even if every slot of the table is
     * INHERIT.
     */
    private final Map<UUID, FlagState[]> players;
    /**
     * Kept in descending priority order; both resolve methods rely on it to stop after the first
     * priority that decides.
     */
    private final Compiled[] groups;

    /**
     * subject names the group's entry in a rule scope, and global picks which scope (own or
     * globals) resolve reads it from.
     */
    private record Compiled(int priority, Set<UUID> players, String permission,
            FlagState[] rights, boolean manage, String subject, boolean global) {
    }

    private Rights(FlagState[] everyone, FlagState[] members, FlagState[] nonMembers,
            Map<UUID, FlagState[]> players, Compiled[] groups) {
        this.everyone = everyone;
        this.members = members;
        this.nonMembers = nonMembers;
        this.players = players;
        this.groups = groups;
    }

    private static FlagState[] table(Map<Flag, FlagState> flags) {
        return Flag.table(flags);
    }

    /**
     * All groups laying on an area: the area's own groups, then the global
     * groups it is attached to (resolved by name; an attached but missing
     * global group is simply absent).
     */
    static List<Group> groupsOf(Area area, Map<String, Group> globals) {
        // Own groups go first so of() can classify later indices as attached globals by comparing
        // with the own-group count.
        List<Group> all = new ArrayList<>(area.groups());
        for (String name : area.extra().attached()) {
            // A null globals map is treated like an empty one, so every attached name is skipped.
            Group g = globals == null ? null : globals.get(name);
            if (g != null) {
                all.add(g);
            }
        }
        return all;
    }

    static Rights of(Area area, Map<String, Group> globals) {
        return of(area, globals, System.currentTimeMillis() / 1000L);
    }

    /**
     * Compile with an explicit clock (seconds). Group memberships already
     * expired at {@code now} are left out of the group.
     */
    static Rights of(Area area, Map<String, Group> globals, long now) {
        List<Group> all = groupsOf(area, globals);
        int own = area.groups().size();
        List<Compiled> list = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            Group g = all.get(i);
            // The expiry cut is made once here, so a membership expiring after compilation still
            // counts until Rights is built again.
            Set<UUID> in = new HashSet<>();
            for (UUID id : g.players().keySet()) {
                if (!g.expired(id, now)) {
                    in.add(id);
                }
            }
            boolean global = i >= own;  // groups after the area's own ones are attached globals
            list.add(new Compiled(g.priority(), Set.copyOf(in), g.permission(),
                    table(g.rights()), g.manage(),
                    global ? Subject.global(g.name()) : Subject.own(g.name()), global));
        }
        // Order among equal priorities does not change any result, since within one priority deny
        // beats allow regardless of order.
        list.sort(Comparator.comparingInt(Compiled::priority).reversed());
        Compiled[] compiled = list.toArray(Compiled[]::new);
        Map<UUID, FlagState[]> players = new HashMap<>();
        area.extra().players().forEach((id, entry) -> players.put(id, table(entry.flags())));
        return new Rights(table(area.flags()), table(area.extra().members()),
                table(area.extra().nonMembers()), Map.copyOf(players), compiled);
    }

    /**
     * With a null view only the compiled UUID set decides; otherwise holding the group's
     * permission also makes the player a member.
     */
    private static boolean in(Compiled g, UUID id, PlayerView view) {
        return g.players.contains(id) || (view != null && view.holds(g.permission));
    }

    FlagState resolve(UUID id, PlayerView view, Flag flag) {
        int i = flag.ordinal();
        if (id == null) {
            return everyone[i]; // non-players exempt from group/per-player handling, only "everyone" applies
        }
        FlagState[] own = players.get(id);
        // An INHERIT slot falls through to the groups, yet the entry still makes the player a
        // member below.
        if (own != null && own[i] != FlagState.INHERIT) {
            return own[i];
        }
        boolean member = own != null;
        FlagState level = FlagState.INHERIT;
        int levelPriority = Integer.MIN_VALUE;
        for (Compiled g : groups) {
            // levelPriority is only compared once a level is set, so MIN_VALUE never skips groups.
            // Example: priorities 10 ALLOW, 10 DENY, 5 ALLOW give DENY and stop at 5; priorities
            // 10 INHERIT, 5 ALLOW give ALLOW.
            if (level != FlagState.INHERIT && g.priority != levelPriority) {
                break; // lower priority groups cannot override a decided higher one
            }
            if (in(g, id, view)) {
                member = true;
                FlagState r = g.rights[i];
                if (r == FlagState.DENY) {            // deny present at the decided priority wins
                    level = FlagState.DENY;
                    levelPriority = g.priority;
                } else if (r == FlagState.ALLOW && level != FlagState.DENY) {
                    level = FlagState.ALLOW;
                    levelPriority = g.priority;
                }
            }
        }
        if (level != FlagState.INHERIT) {
            return level;
        }
        // member is true for a per-player entry or any group matched before the loop ended; an
        // early break only happens with a decided level, which already returned.
        FlagState subject = member ? members[i] : nonMembers[i];
        if (subject != FlagState.INHERIT) {
            return subject;
        }
        return everyone[i];
    }

    /**
     * Resolve a keyed rule against rule scopes: per-player overrides, then the
     * matching groups (an own group reads its subject from {@code own}, an
     * attached global one from {@code globals}), then the
     * members/non-members/everyone subjects. The deny > allow tie rule and
     * group priority apply as for flags.
     */
    FlagState resolve(UUID id, PlayerView view, PluginRules.Scope own,
            PluginRules.Scope globals, String key) {
        if (id == null) {
            return own.get("everyone", key);
        }
        // Per-player rules are keyed by the player's subject in the scope, independent of the
        // per-player flag tables.
        FlagState mine = own.get(Subject.player(id), key);
        if (mine != FlagState.INHERIT) {
            return mine;
        }
        // Membership still comes from the compiled per-player flag entries, not from whether any
        // rule names the player.
        boolean member = players.containsKey(id);
        FlagState level = FlagState.INHERIT;
        int levelPriority = Integer.MIN_VALUE;
        for (Compiled g : groups) {
            if (level != FlagState.INHERIT && g.priority != levelPriority) {
                break; // lower priority groups cannot override a decided higher one
            }
            if (in(g, id, view)) {
                member = true;
                // Own groups read from own and attached globals from globals, following the global
                // bit set when compiling.
                FlagState r = (g.global ? globals : own).get(g.subject, key);
                if (r == FlagState.DENY) {
                    level = FlagState.DENY;
                    levelPriority = g.priority;
                } else if (r == FlagState.ALLOW && level != FlagState.DENY) {
                    level = FlagState.ALLOW;
                    levelPriority = g.priority;
                }
            }
        }
        if (level != FlagState.INHERIT) {
            return level;
        }
        // Subject lookups here always use the own scope, even when the player matched only global
        // groups.
        FlagState subject = own.get(member ? "members" : "non-members", key);
        if (subject != FlagState.INHERIT) {
            return subject;
        }
        return own.get("everyone", key);
    }

    /** Whether the player has a per-player entry or belongs to any group. */
    boolean member(UUID id, PlayerView view) {
        if (id == null) {
            return false;
        }
        if (players.containsKey(id)) {
            return true;
        }
        // Unlike resolve, every group is scanned with no priority cutoff, and the first match
        // answers.
        for (Compiled g : groups) {
            if (in(g, id, view)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the player holds the manage right for some group. */
    boolean manages(UUID id, PlayerView view) {
        if (id == null) {
            return false;
        }
        for (Compiled g : groups) {
            // manage is tested first so in(), which may query the view, runs only for groups
            // granting manage.
            if (g.manage && in(g, id, view)) {
                return true;
            }
        }
        return false;
    }
}
