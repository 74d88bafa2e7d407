package at.pelnolin.vystormprotect;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * One group of an area. Groups hold player rights ({@link Flag#player}) for their members.
 *
 * <p>{@link #manage} grants the right to manage the area.
 *
 * @param name       group name, the members' identifier
 * @param priority   rank of the group, {@code 0..MAX_PRIORITY}
 * @param permission permission node that also grants the group
 * @param players    id → last known name, only for display and re-adding
 * @param rights     explicit rights of the group, never {@code INHERIT}
 * @param manage     may manage the area
 * @param until      membership ends per member ({@code epoch seconds}), only limited ones
 */
record Group(String name, int priority, String permission, Map<UUID, String> players,
             Map<Flag, FlagState> rights, boolean manage, Map<UUID, Long> until) {

    /** Highest priority ({@code 0..MAX_PRIORITY}). */
    static final int MAX_PRIORITY = 1000;

    /** Cap on members per group. */
    static final int MAX_PLAYERS = 512;

    /** The predefined group: complete freedom to build. */
    static final String BUILDER = "builder";

    /** The predefined group: complete management rights. */
    static final String MANAGER = "manager";

    /** The presets a rights state can match, in cycle order. */
    static final List<String> PRESETS = List.of(BUILDER, "visitor", MANAGER);

    /** The state of all sets that match none of the {@link #PRESETS}. */
    static final String CUSTOM = "custom";

    Group {
        if (!Area.validName(name))
            throw new IllegalArgumentException("group name must match [a-z0-9_-]{1,32}: " + name);
        // Out-of-range priorities are clamped, not rejected, so -5 becomes 0 and 2000 becomes
        // MAX_PRIORITY.
        priority = Math.clamp(priority, 0, MAX_PRIORITY);
        permission = permission == null ? "" : permission.trim();
        // The map is copied in insertion order and made unmodifiable, so later changes to the
        // caller's map do not reach the group.
        players = players == null ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(players));
        EnumMap<Flag, FlagState> copy = new EnumMap<>(Flag.class);
        if (rights != null) rights.forEach((f, s) -> {
            // only explicit grants are stored
            if (f != null && s != null && s != FlagState.INHERIT) copy.put(f, s);
        });
        rights = Collections.unmodifiableMap(copy);
        Map<UUID, Long> ends = new LinkedHashMap<>();
        // Ends are filtered against the already normalised players, so limits for non-members and
        // non-positive ends are dropped. A stored end is therefore always positive.
        if (until != null) for (var e : until.entrySet())
            if (e.getValue() != null && e.getValue() > 0 && players.containsKey(e.getKey()))
                ends.put(e.getKey(), e.getValue());
        until = Collections.unmodifiableMap(ends);
    }

    Group(String name, int priority, String permission, Map<UUID, String> players,
          Map<Flag, FlagState> rights, boolean manage) {
        this(name, priority, permission, players, rights, manage, Map.of());
    }

    /** The permission default of a newly created group. */
    static String defaultPermission(String name) {
        return defaultPermission(null, name);
    }

    /**
     * The permission node a new group defaults to: {@code vystormprotect.group.<area>.<name>},
     * or {@code vystormprotect.group.<name>} without an area.
     */
    static String defaultPermission(String area, String name) {
        // The name must not be null, since this runs before any constructor check. For example,
        // area "Spawn" and name "Guests" give vystormprotect.group.spawn.guests. An empty area
        // counts as none.
        String g = name.toLowerCase(Locale.ROOT);
        return "vystormprotect.group." + (area == null || area.isEmpty()
                        ? g : area.toLowerCase(Locale.ROOT) + "." + g);
    }

    /** A fresh group bound to {@code area}; see {@link #create(String, String)}. */
    static Group create(String area, String name, String preset) {
        // An unknown preset yields null rights, which the constructor turns into an empty set.
        // Only the manager preset grants management.
        return new Group(name, 0, defaultPermission(area, name), Map.of(),
                presetRights(preset), MANAGER.equals(preset));
    }

    /**
     * A fresh group at priority 0, with the given preset: {@link #BUILDER} grants every
     * player right, {@link #MANAGER} too and additionally the management, unknown presets
     * create an empty group.
     */
    static Group create(String name, String preset) {
        return create(null, name, preset);
    }

    /** The rights state as a {@link #PRESETS} state — or {@code null} without grants. */
    String preset() {
        if (rights.isEmpty() && !manage) return null;
        // Effective tables are compared, not raw maps. A group with INTERACT_CONTAINERS=ALLOW but
        // no explicit WORKSTATIONS still matches builder if everything else agrees, because
        // WORKSTATIONS inherits ALLOW.
        var mine = Flag.table(rights);
        for (var p : PRESETS)
            if (manage == MANAGER.equals(p) && Arrays.equals(mine, Flag.table(presetRights(p))))
                return p;
        return CUSTOM;
    }

    /** A built-in group with its default rights. */
    static Group builtIn(String name) {
        // Any name other than manager gets builder rights at priority 10, while manager gets
        // priority 20 and management. The permission is empty.
        return new Group(name, MANAGER.equals(name) ? 20 : 10, "", Map.of(),
                presetRights(MANAGER.equals(name) ? MANAGER : BUILDER), MANAGER.equals(name));
    }

    /** Whether the group is one of the two special roles. */
    static boolean builtIn(Group g) {
        return g != null && (BUILDER.equals(g.name()) || MANAGER.equals(g.name()));
    }

    /** The rights of a preset; {@code null} for unknown names. */
    static Map<Flag, FlagState> presetRights(String preset) {
        Map<Flag, FlagState> m = new EnumMap<>(Flag.class);
        // A null preset is mapped to the empty string so the switch falls through to default.
        switch (preset == null ? "" : preset) {
            case BUILDER, MANAGER -> {
                // every player right the group may hold
                for (Flag f : Flag.values()) if (f.player) m.put(f, FlagState.ALLOW);
            }
            case "visitor" -> {
                // doors and buttons, nothing else
                m.put(Flag.INTERACT_DOORS, FlagState.ALLOW);
                m.put(Flag.INTERACT_BUTTONS, FlagState.ALLOW);
            }
            default -> { return null; }
        }
        return m;
    }

    /** The group's explicit state for a flag, {@code INHERIT} when unset. */
    FlagState right(Flag flag) {
        return rights.getOrDefault(flag, FlagState.INHERIT);
    }

    /** The membership's end ({@code epoch seconds}) or {@code 0} for a permanent one. */
    long until(UUID id) {
        Long t = until.get(id);
        return t == null ? 0 : t;
    }

    /** Whether the given time is past the membership's end. */
    boolean expired(UUID id, long now) {
        long t = until(id);
        // The end instant itself already counts as expired.
        return t > 0 && t <= now;
    }

    /** Whether the player is a proper (not expired) member. */
    boolean holds(UUID id, long now) {
        return players.containsKey(id) && !expired(id, now);
    }

    /** Returns a copy at a different priority. */
    Group withPriority(int p) {
        return new Group(name, p, permission, players, rights, manage, until);
    }

    /** Returns a copy with a different permission. */
    Group withPermission(String node) {
        return new Group(name, priority, node, players, rights, manage, until);
    }

    /** Returns a copy with the management switched on/off. */
    Group withManage(boolean on) {
        return new Group(name, priority, permission, players, rights, on, until);
    }

    /** Returns a copy with the given complete right set. */
    Group withRights(Map<Flag, FlagState> all) {
        return new Group(name, priority, permission, players, all, manage, until);
    }

    /** Returns a copy with a single right changed — {@code null} resets it. */
    Group withRight(Flag flag, FlagState state) {
        EnumMap<Flag, FlagState> next = new EnumMap<>(Flag.class);
        next.putAll(rights);
        // INHERIT is handled like null and removes the flag, matching the constructor, which never
        // stores INHERIT.
        if (state == null || state == FlagState.INHERIT) next.remove(flag);
        else next.put(flag, state);
        return withRights(next);
    }

    /**
     * Returns a copy with the preset's rights — unknown names leave everything
     * untouched. Management is derived from the state: only the manager grants it.
     */
    Group withPreset(String preset) {
        Map<Flag, FlagState> r = presetRights(preset);
        // An unknown preset returns this unchanged, management included, while a known preset
        // overwrites the management switch.
        return r == null ? this
                : new Group(name, priority, permission, players, r, MANAGER.equals(preset), until);
    }

    /**
     * Returns a copy with {@code id} added (or renamed); an existing time limit is kept.
     *
     * @param id     the member's uuid, group identifier
     * @param player the member's last known name, for the GUI
     */
    Group withPlayer(UUID id, String player) {
        // A new member has no stored end, so until(id) is 0 and the membership is permanent.
        return withPlayer(id, player, until(id));
    }

    /**
     * Returns a copy with {@code id} added (or renamed) with the given membership end
     * — {@code 0} makes it permanent.
     */
    Group withPlayer(UUID id, String player, long endsAt) {
        Map<UUID, String> next = new LinkedHashMap<>(players);
        // A blank name falls back to the first eight characters of the UUID text.
        next.put(id, player == null || player.isBlank() ? id.toString().substring(0, 8) : player);
        Map<UUID, Long> ends = new LinkedHashMap<>(until);
        // A non-positive endsAt removes any limit and makes the membership permanent.
        if (endsAt > 0) ends.put(id, endsAt);
        else ends.remove(id);
        return new Group(name, priority, permission, next, rights, manage, ends);
    }

    /** Returns a copy without {@code id} (unchanged when not a member). */
    Group withoutPlayer(UUID id) {
        if (!players.containsKey(id)) return this;
        Map<UUID, String> next = new LinkedHashMap<>(players);
        next.remove(id);
        Map<UUID, Long> ends = new LinkedHashMap<>(until);
        ends.remove(id);
        return new Group(name, priority, permission, next, rights, manage, ends);
    }

    /** Returns a copy without the members whose time is up at {@code now}. */
    Group withoutExpired(long now) {
        Group out = this;
        // The loop iterates this group's own unmodifiable map while out is replaced. It uses <=
        // just as expired() does.
        for (var e : until.entrySet())
            if (e.getValue() <= now) out = out.withoutPlayer(e.getKey());
        return out;
    }

    /** The earliest future end of a membership, or {@code 0} without limited ones. */
    long nextEnd(long now) {
        long next = 0;
        // Ends at or before now are skipped. Zero serves as "none found", which works because
        // stored ends are always positive.
        for (long t : until.values()) if (t > now && (next == 0 || t < next)) next = t;
        return next;
    }
}
