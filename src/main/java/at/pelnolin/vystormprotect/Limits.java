/*
 * Turns permission nodes into numeric caps on area radius and on how many areas a player manages,
 * and checks edits against the area cap. fromNodes scans a player's effective permissions under a
 * prefix. radius and areas layer defaults over that result. overLimit uses manages and managed to
 * count, across the edited set of areas, how many areas each newly added manager would hold.
 */
package at.pelnolin.vystormprotect;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * The caps, expressed as permission nodes:
 *
 * <pre>
 *   vystormprotect.limit.radius.64         radius up to 64
 *   vystormprotect.limit.radius.unlimited  no radius cap
 *   vystormprotect.limit.areas.5           manage at most five areas
 *   vystormprotect.limit.areas.unlimited
 * </pre>
 *
 * The highest numeric node wins.
 */
final class Limits {

    /**
     * Lowercase prefixes: fromNodes lowercases each node before comparing it against them.
     */
    static final String RADIUS = "vystormprotect.limit.radius.";
    static final String AREAS = "vystormprotect.limit.areas.";
    /** no limit */
    static final int UNLIMITED = -1;

    private Limits() {
    }

    /** the resolved answer: the number (or {@link #UNLIMITED}), and the node that granted it, if any */
    record Limit(int value, String node) {

        boolean unlimited() {
            return value == UNLIMITED;
        }
    }

    /**
     * The highest numeric node under {@code prefix}, or an unlimited node, or null when the
     * sender is no player or holds none.
     */
    static Limit fromNodes(CommandSender sender, String prefix) {
        if (sender instanceof Player p) {
            Collection<PermissionAttachmentInfo> all;
            try {
                // A failing permission lookup is treated as holding no node.
                all = p.getEffectivePermissions();
            } catch (RuntimeException failure) {
                return null;
            }
            if (all == null) {
                return null;
            }
            Limit best = null;
            for (PermissionAttachmentInfo i : all) {
                String n = i.getPermission();
                // Only granted nodes count; a node set to false is ignored even when numeric.
                if (n == null || !i.getValue() || !n.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    continue;
                }
                String tail = n.substring(prefix.length());
                if (tail.equalsIgnoreCase("unlimited")) {
                    // An unlimited node wins at once, whatever numeric nodes came before.
                    return new Limit(UNLIMITED, n);
                }
                try {
                    int v = Integer.parseInt(tail);
                    // Negative numbers are skipped and the largest wins: nodes areas.3 and
                    // areas.10 give 10. The node is returned in its original case.
                    if (v >= 0 && (best == null || v > best.value())) {
                        best = new Limit(v, n);
                    }
                } catch (NumberFormatException ignored) {
                    // not one of ours
                }
            }
            return best;
        }
        return null;
    }

    /** the radius ceiling: a node (capped at maxRadius), else over-cap permission, else the config cap */
    static Limit radius(CommandSender sender, int maxRadius, int configCap) {
        // The sender is first replaced by SetRights.caller's result, and only a player is capped
        // at all.
        sender = SetRights.caller(sender);
        if (!(sender instanceof Player)) {
            return new Limit(UNLIMITED, null);
        }
        Limit node = fromNodes(sender, RADIUS);
        if (node != null) {
            return node.unlimited() ? node
                    : new Limit(Math.min(node.value(), maxRadius), node.node());
        }
        if (SetRights.may(sender, SetRights.Edit.RADIUS_OVER_CAP.node())) {
            return new Limit(UNLIMITED, null);
        }
        // With neither a node nor the over-cap permission, the smaller of the config cap and
        // maxRadius applies.
        return new Limit(Math.min(configCap, maxRadius), null);
    }

    /**
     * The radius ceiling to clamp to, or 0 for no clamp: only a finite limit below
     * maxRadius clamps.
     */
    static int radiusCap(CommandSender sender, int maxRadius, int configCap) {
        Limit l = radius(sender, maxRadius, configCap);
        // A limit at or above maxRadius clamps nothing. With maxRadius 256, a limit of 64 gives
        // 64, while 256 or unlimited gives 0.
        return !l.unlimited() && l.value() < maxRadius ? l.value() : 0;
    }

    /** the cap on managed areas */
    static Limit areas(CommandSender sender) {
        Limit node = fromNodes(sender, AREAS);
        // No node means no cap; unlike radius, there is no config fallback, and non-players get
        // the same unlimited answer.
        return node == null ? new Limit(UNLIMITED, null) : node;
    }

    /**
     * Does this player manage this area - by the area's own managers or a managing group
     * holding them.
     */
    static boolean manages(Area area, UUID player, long now) {
        if (area == null || player == null) {
            return false;
        }
        if (area.managedBy(player)) {
            return true;
        }
        for (Group g : area.groups()) {
            // Group players count only when the group manages and holds the player at now.
            if (g.manage() && g.holds(player, now)) {
                return true;
            }
        }
        return false;
    }

    /** how many of {@code areas} this player manages */
    static int managed(Collection<Area> areas, UUID player, long now) {
        int n = 0;
        for (Area a : areas) {
            if (manages(a, player, now)) {
                n++;
            }
        }
        return n;
    }

    /** a player over their limit, with the name to show and the limit exceeded */
    record Over(UUID player, String name, Limit limit) {
    }

    /**
     * The quota check on an edit: every player newly managing an area in {@code after} is
     * weighed against their limit; returns the first one over, null when everyone fits.
     */
    static Over overLimit(Map<String, Area> before, Map<String, Area> after,
            Function<UUID, Limit> limitOf, long now) {
        for (Area a : after.values()) {
            Area b = before.get(a.name());
            // Candidates are the area's members plus the players of managing groups, de-duplicated
            // in insertion order; manages below filters out those who do not actually manage.
            Set<UUID> candidates = new LinkedHashSet<>(a.members().keySet());
            for (Group g : a.groups()) {
                if (g.manage()) {
                    candidates.addAll(g.players().keySet());
                }
            }
            for (UUID id : candidates) {
                // only newly granted management counts against the quota
                if (!manages(a, id, now) || manages(b, id, now)) {
                    continue;
                }
                Limit l = limitOf.apply(id);
                if (l == null || l.unlimited()) {
                    continue;
                }
                // The count spans every area in after, and only exceeding the limit fails: with
                // limit 3, managing 4 areas is over, while 3 fits.
                if (managed(after.values(), id, now) > l.value()) {
                    Member m = a.members().get(id);
                    String name = m != null ? m.name() : nameIn(a, id);
                    return new Over(id, name, l);
                }
            }
        }
        return null;
    }

    /** a player's name from the area's groups, or a UUID prefix as the last resort */
    private static String nameIn(Area a, UUID id) {
        for (Group g : a.groups()) {
            String n = g.players().get(id);
            if (n != null) {
                return n;
            }
        }
        // Falls back to the first 8 characters of the UUID string, its first hyphen-free group.
        return id.toString().substring(0, 8);
    }

}
