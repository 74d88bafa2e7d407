/*
 * Answers protection questions for players at block positions. It combines the current AreaIndex
 * with per-player state: a bypass toggle set and a replicated PlayerView per player, both held in
 * concurrent collections. Each decision reads the volatile index once, walks the chunk's entries
 * in match order, and resolves the flag through each area's rights. It then falls back to the
 * world's public entry. denier layers the operator switch, bypass, the view's own bypass and
 * yielding over that raw verdict, while the movement and piston checks hand the index to Rules.
 */
package at.pelnolin.vystormprotect;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * The protection decisions. The index lives in one volatile field: a caller keeps the index
 * it read, every call after a swap sees the next one.
 */
final class Guard {

    /** the permission node bypass requires */
    static final String BYPASS = "vystormprotect.bypass";

    /**
     * Starts as EMPTY, and setting null restores EMPTY, so readers never see null.
     */
    private volatile AreaIndex index = AreaIndex.EMPTY;
    /**
     * Supplies the operator switch; when it reports false, the denial and list checks answer as if
     * nothing were denied.
     */
    private final BooleanSupplier on;
    private final Yielder yielder;
    /** players with bypass toggled on */
    private final Set<UUID> bypass = ConcurrentHashMap.newKeySet();
    /** the replicated view per player */
    private final Map<UUID, PlayerView> views = new ConcurrentHashMap<>();

    Guard(BooleanSupplier on, Yielder yielder) {
        this.on = on;
        this.yielder = yielder;
    }

    AreaIndex index() {
        return index;
    }

    void index(AreaIndex next) {
        this.index = next == null ? AreaIndex.EMPTY : next;
    }

    boolean active() {
        return on.getAsBoolean();
    }

    /** toggle, returning whether bypass is now ON */
    boolean toggleBypass(UUID player) {
        // remove reports whether the player was in the set, so one call both tests and clears the
        // toggle.
        if (bypass.remove(player)) {
            return false;
        }
        bypass.add(player);
        return true;
    }

    boolean bypassOn(UUID player) {
        return bypass.contains(player);
    }

    /** player left - the entry must not outlive them in memory */
    void forget(UUID player) {
        bypass.remove(player);
        views.remove(player);
    }

    /** who is in bypass right now - a snapshot */
    Set<UUID> bypassing() {
        return Set.copyOf(bypass);
    }

    /** replace a player's replicated view whole; null removes it */
    void view(UUID player, PlayerView view) {
        if (view == null) {
            views.remove(player);
        } else {
            views.put(player, view);
        }
    }

    /** the player's replicated view or null */
    PlayerView view(UUID player) {
        // A null id is answered with null before reaching the map, since ConcurrentHashMap rejects
        // null keys.
        return player == null ? null : views.get(player);
    }

    /** both together: the toggle is on and the permission is held */
    boolean bypasses(Player player) {
        // The toggle alone is not enough: without the permission, bypass is inactive even while
        // the toggle stays set.
        return player != null && bypass.contains(player.getUniqueId()) && player.hasPermission(BYPASS);
    }

    /**
     * The flag state for the actor at the spot: the innermost area deciding it, else the
     * world's public rules. No bypass and no operator switch.
     */
    FlagState state(Player actor, Flag flag, World world, int x, int y, int z) {
        if (world == null) {
            return FlagState.INHERIT;
        }
        // The index is read once into a local, so the whole decision uses one index even if
        // another thread swaps it meanwhile.
        AreaIndex idx = index;
        // neither an area nor a public region touches this cell: INHERIT is the whole truth
        AreaIndex.Entry[] list = idx.entries(world.getName(), x, z);
        if (list == null && !idx.anyPublic) {
            return FlagState.INHERIT;
        }
        UUID id = actor == null ? null : actor.getUniqueId();
        PlayerView view = view(id);
        if (list != null) {
            for (AreaIndex.Entry e : list) {
                if (e.area().contains(x, y, z)) {
                    // With no actor, the area's own flag state is used; otherwise the area's
                    // rights resolve the flag for this player and view. INHERIT moves on to the
                    // next, lower-ranked area.
                    FlagState s = id == null ? e.area().state(flag) : e.rights().resolve(id, view, flag);
                    if (s != FlagState.INHERIT) {
                        return s;
                    }
                }
            }
        }
        AreaIndex.Entry pub = idx.publicEntry(world.getName());
        if (pub == null) {
            return FlagState.INHERIT;
        }
        // The public entry is reached only when no containing area decided.
        return id == null ? pub.area().state(flag) : pub.rights().resolve(id, view, flag);
    }

    /** whether the flag is denied to the actor at the spot */
    boolean denied(Player actor, Flag flag, World world, int x, int y, int z) {
        return denier(actor, flag, world, x, y, z) != null;
    }

    /**
     * The area denying the flag to the actor at the spot, or null when it is allowed, the guard
     * is off, or bypass applies.
     */
    Area denier(Player actor, Flag flag, World world, int x, int y, int z) {
        // With the guard off, nothing is denied.
        if (world == null || !active()) {
            return null;
        }
        AreaIndex idx = index;
        AreaIndex.Entry[] list = idx.entries(world.getName(), x, z);
        if (list == null && !idx.anyPublic) {
            return null;
        }
        AreaIndex.Entry pub = idx.publicEntry(world.getName());
        // Nothing could decide: there is no area in this chunk and no acting public region in this
        // world.
        if (list == null && pub == null) {
            return null;
        }
        UUID id = actor == null ? null : actor.getUniqueId();
        PlayerView view = view(id);
        Area decider = deciding(list, pub, id, view, flag, x, y, z);
        if (decider == null) {
            return null;
        }
        // Bypass is checked only after a decider is found, and the toggle bypass applies only to
        // flags marked player.
        if (flag.player && bypasses(actor)) {
            return null;
        }
        if (view != null && view.bypasses(flag)) {
            return null;
        }
        // a yielding flag steps back where the yielder covers the spot for the listed areas
        if (flag.yields && !decider.yieldTo().isEmpty() && yielder != null
                && yielder.covers(world, x, y, z, decider.yieldTo())) {
            return null;
        }
        return decider;
    }

    /**
     * The most specific area containing the spot whose rules land DENY for the player (an
     * allow there clears the spot), or null when nobody decides against them.
     */
    static Area deciding(AreaIndex.Entry[] list, UUID id, PlayerView view, Flag flag,
            int x, int y, int z) {
        return deciding(list, null, id, view, flag, x, y, z);
    }

    /** the same, with the world's public entry as the fallback when no area decides */
    static Area deciding(AreaIndex.Entry[] list, AreaIndex.Entry pub, UUID id, PlayerView view, Flag flag,
            int x, int y, int z) {
        if (list != null) {
            for (AreaIndex.Entry e : list) {
                if (e.area().contains(x, y, z)) {
                    FlagState s = id == null ? e.area().state(flag) : e.rights().resolve(id, view, flag);
                    if (s != FlagState.INHERIT) {
                        // The first non-INHERIT area ends the search. ALLOW returns null, so a
                        // higher-ranked allow overrides a lower-ranked deny; DENY returns that
                        // area.
                        return s == FlagState.ALLOW ? null : e.area();
                    }
                }
            }
        }
        if (pub == null) {
            return null;
        }
        FlagState s = id == null ? pub.area().state(flag) : pub.rights().resolve(id, view, flag);
        // From the public entry only DENY counts; ALLOW and INHERIT both answer null.
        return s == FlagState.DENY ? pub.area() : null;
    }

    /**
     * Is this player a member of this area, judged over the indexed rights and the replicated
     * view; the area itself answers when it is not indexed.
     */
    boolean member(Player p, Area area) {
        if (p == null || area == null) {
            return false;
        }
        // The area is looked up in the chunk holding its x,z and matched by name. If it is not
        // there, the area's own isMember answers, without the view.
        AreaIndex.Entry[] list = index.entries(area.world(), area.x(), area.z());
        if (list != null) {
            for (AreaIndex.Entry e : list) {
                if (e.area().name().equals(area.name())) {
                    return e.rights().member(p.getUniqueId(), view(p.getUniqueId()));
                }
            }
        }
        return area.isMember(p.getUniqueId());
    }

    /**
     * Would THIS area deny the flag to this player, judged over the replicated view, bypass
     * included. An area missing from the index denies nothing.
     */
    boolean deniedIn(Player p, Area area, Flag flag) {
        if (p == null || area == null || !active()) {
            return false;
        }
        // Same lookup as member; an area absent from that chunk denies nothing.
        AreaIndex.Entry[] list = index.entries(area.world(), area.x(), area.z());
        if (list == null) {
            return false;
        }
        for (AreaIndex.Entry e : list) {
            if (e.area().name().equals(area.name())) {
                PlayerView view = view(p.getUniqueId());
                // Anything but DENY, INHERIT included, means this area does not deny; other areas
                // are not consulted.
                if (e.rights().resolve(p.getUniqueId(), view, flag) != FlagState.DENY) {
                    return false;
                }
                if (flag.player && bypasses(p)) {
                    return false;
                }
                // Denied unless the player's view bypasses the flag.
                return view == null || !view.bypasses(flag);
            }
        }
        return false;
    }

    /**
     * May this player administrate this area, answered over the replicated view like
     * {@link #member}.
     */
    boolean manages(Player p, Area area) {
        if (p == null || area == null) {
            return false;
        }
        AreaIndex.Entry[] list = index.entries(area.world(), area.x(), area.z());
        if (list != null) {
            for (AreaIndex.Entry e : list) {
                if (e.area().name().equals(area.name())) {
                    return e.rights().manages(p.getUniqueId(), view(p.getUniqueId()));
                }
            }
        }
        // Unindexed areas answer through managedBy alone, without the view.
        return area.managedBy(p.getUniqueId());
    }

    /**
     * A list rule's verdict at a spot: null means no rule decides here, FALSE means the item
     * is explicitly allowed, TRUE that it is blocked; bypass lifts a block.
     */
    Boolean list(Player actor, ListRule rule, String item, World world, int x, int y, int z) {
        if (world == null || !active() || item == null) {
            return null;
        }
        ListRule.Value v = index.list(world.getName(), x, y, z, rule);
        if (v == null) {
            return null;
        }
        boolean listed = v.contains(item);
        // In an allow-mode list, a listed item is explicitly allowed (FALSE) and anything else
        // stays undecided (null), never blocked. Otherwise a listed item is blocked (TRUE), and an
        // unlisted one is null.
        if (rule.moded && v.allow()) {
            return listed ? Boolean.FALSE : null;
        }
        if (!listed) {
            return null;
        }
        // Bypass lifts a block here for any rule, without the player-flag condition that denier
        // applies.
        return bypasses(actor) ? null : Boolean.TRUE;
    }

    /** whether a movement from one spot to another crosses a border denying the flag */
    boolean crosses(Flag flag, World world, int fx, int fy, int fz, int tx, int ty, int tz) {
        // Each of these three checks the world and the operator switch first, then hands the
        // current index to Rules.
        return world != null && active() && Rules.crosses(index, flag, world.getName(),
                fx, fy, fz, tx, ty, tz);
    }

    /** see {@link Rules#leaves} */
    boolean leaves(Flag flag, World world, int fx, int fy, int fz, int tx, int ty, int tz) {
        return world != null && active() && Rules.leaves(index, flag, world.getName(),
                fx, fy, fz, tx, ty, tz);
    }

    /** whether a piston at the given block may not move the given blocks in that direction */
    boolean piston(World world, int bx, int by, int bz, int[][] moved, int dx, int dy, int dz) {
        return world != null && active() && Rules.piston(index, world.getName(),
                bx, by, bz, moved, dx, dy, dz);
    }

    /** answers whether {@code yield_to} actually yields at the spot for the named areas */
    @FunctionalInterface
    interface Yielder {
        /**
         * kinds is the deciding area's yieldTo list.
         */
        boolean covers(World world, int x, int y, int z, List<String> kinds);
    }
}
