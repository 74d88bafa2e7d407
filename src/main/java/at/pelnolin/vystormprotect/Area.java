/*
 * An immutable protected area: its identity, footprint in one world, optional vertical band, kind
 * and priority, and the flag and membership rules that apply inside it. The constructor is the
 * single gate every instance passes through: it validates the name and kind, clamps radius and
 * priority, strips INHERIT entries, derives the member map from the builder and manager groups,
 * and precomputes the flag array and the footprint. Every with-method builds a fresh instance
 * through that constructor, so the same rules hold after any change. Geometry is answered by
 * contains and overlaps, using long arithmetic so coordinate sums cannot wrap.
 */
package at.pelnolin.vystormprotect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * One area: a circle or square on a horizontal plane - optionally with a height band.
 *
 * <p>Every flag is a trinary {@link FlagState}, and the area's <em>own</em> map only holds what that
 * area overrides. On top sit the {@linkplain Extra extras} - groups, subject and player flag rules,
 * value rules and list rules. The flags are flattened into an array, so a lookup is a single array
 * read.
 *
 * <p>An immutable value object: mutators return a changed copy.
 */
final class Area {

    /**
     * Upper bound for the stored radius; the constructor clamps larger values down, so a square
     * has at most 8193 blocks per side.
     */
    static final int MAX_RADIUS = 4096;
    static final int MAX_PRIORITY = 10000;
    static final int MAX_MEMBERS = 256;
    /**
     * The only kinds the constructor accepts; any other kind string, including one passed to
     * withKind, throws IllegalArgumentException.
     */
    static final List<String> KINDS = List.of("spawn", "safe");
    /** Kinds a new area yields to by default. */
    static final List<String> DEFAULT_YIELD = List.of("estate");

    /** Name charset: lowercase letters, digits, '_', '-'; 1..32 characters. */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_-]{1,32}");

    private final String name;
    private final String world;
    private final Shape shape;
    private final int x;
    private final int z;
    /** Circle radius / square half-side, in blocks. */
    private final int radius;
    /**
     * A vertical band. Off by default so an area covers the whole column. The two ends are
     * absolute Y.
     */
    private final boolean limited;
    /**
     * Both band ends are forced to 0 when the area is not height limited, so equals treats all
     * unlimited areas alike regardless of the values passed in.
     */
    private final int minY;
    private final int maxY;
    /** "spawn" | "safe". */
    private final String kind;
    /**
     * Always within 0..MAX_PRIORITY after construction.
     */
    private final int priority;
    /** Kinds this area stands back from when they overlap it (see {@link #yieldTo()}). */
    private final List<String> yieldTo;
    /** Difficulty setting; empty when unset. */
    private final String difficulty;
    /**
     * Holds only non-INHERIT overrides, so an absent key and INHERIT mean the same thing to own().
     */
    private final Map<Flag, FlagState> flags;
    private final Extra extra;
    /** Membership, derived from the builder/manager players of the extra groups. */
    private final Map<UUID, Member> members;
    /** Flattened by flag ordinal. Not an EnumMap - this is the hot read. */
    private final FlagState[] states;
    /** Cells the area covers, for the size cap. */
    private final long footprint;
    /** The claim sequence this area was given; 0 when it has none. */
    private final int created;

    /** Flag rules for one named player: a display name and the flags set for them. */
    record PlayerEntry(String name, Map<Flag, FlagState> flags) {

        /**
         * Null flag keys, null states and INHERIT are dropped, so an entry with no real rules ends
         * up with an empty map rather than INHERIT placeholders.
         */
        PlayerEntry {
            name = name == null ? "" : name;
            EnumMap<Flag, FlagState> copy = new EnumMap<>(Flag.class);
            if (flags != null) flags.forEach((f, s) -> {
                if (f != null && s != null && s != FlagState.INHERIT) copy.put(f, s);
            });
            flags = Collections.unmodifiableMap(copy);
        }
    }

    /**
     * Everything besides the area's own flags: groups, attached globals, member and non-member
     * flag rules, per-player flag rules, value rules and list rules. {@link #NONE} is an area with
     * none of these.
     */
    record Extra(Map<String, Group> groups, List<String> attached, Map<Flag, FlagState> members,
            Map<Flag, FlagState> nonMembers, Map<UUID, PlayerEntry> players, Map<Rule, String> values,
            Map<ListRule, ListRule.Value> lists) {

        /**
         * Every component is null here, and the compact constructor turns each into an empty
         * collection, so NONE reads as empty everywhere.
         */
        static final Extra NONE = new Extra(null, null, null, null, null, null, null);

        /**
         * Each collection is copied into an unmodifiable form, so a caller's later change to the
         * map it passed in cannot reach this record.
         */
        Extra {
            groups = Collections.unmodifiableMap(new LinkedHashMap<>(groups == null ? Map.of() : groups));
            // Duplicates are removed keeping the first occurrence; List.copyOf throws on a null
            // element, so the list must not hold nulls.
            attached = List.copyOf(attached == null ? List.of() : attached.stream().distinct().toList());
            members = clean(members);
            nonMembers = clean(nonMembers);
            players = Collections.unmodifiableMap(new LinkedHashMap<>(players == null ? Map.of() : players));
            EnumMap<Rule, String> v = new EnumMap<>(Rule.class);
            if (values != null) values.forEach((k, s) -> {
                if (k != null && s != null && !s.isEmpty()) v.put(k, s);
            });
            values = Collections.unmodifiableMap(v);
            EnumMap<ListRule, ListRule.Value> l = new EnumMap<>(ListRule.class);
            if (lists != null) lists.forEach((k, s) -> {
                // A list rule with no items and allow() false is dropped, so list() then falls
                // back to ListRule.Value.EMPTY for it.
                if (k != null && s != null && (!s.items().isEmpty() || s.allow())) l.put(k, s);
            });
            lists = Collections.unmodifiableMap(l);
        }

        /**
         * Shared filter for the member and non-member rows: drops null keys, null states and
         * INHERIT, then wraps the copy as unmodifiable.
         */
        private static Map<Flag, FlagState> clean(Map<Flag, FlagState> m) {
            EnumMap<Flag, FlagState> copy = new EnumMap<>(Flag.class);
            if (m != null) m.forEach((f, s) -> {
                if (f != null && s != null && s != FlagState.INHERIT) copy.put(f, s);
            });
            return Collections.unmodifiableMap(copy);
        }
    }

    // ---- construction -----------------------------------------------------------------------

    private Area(String name, String world, Shape shape, int x, int z, int radius,
                 boolean limited, int minY, int maxY, String kind, int priority, List<String> yieldTo,
                 String difficulty, Map<Flag, FlagState> flags, Extra extra) {
        // Delegates with a claim sequence of 0, meaning the area has none.
        this(name, world, shape, x, z, radius, limited, minY, maxY, kind, priority, yieldTo,
                difficulty, flags, extra, 0);
    }

    private Area(String name, String world, Shape shape, int x, int z, int radius,
                 boolean limited, int minY, int maxY, String kind, int priority, List<String> yieldTo,
                 String difficulty, Map<Flag, FlagState> flags, Extra extra, int created) {
        // Negative sequences are stored as 0, the same as having none.
        this.created = Math.max(0, created);
        // The reserved "@public" name skips the name pattern, since '@' is not in its charset;
        // every other name must match it.
        boolean wide = "@public".equals(name);
        if (!wide && !validName(name))
            throw new IllegalArgumentException("area name must match [a-z0-9_-]{1,32}: " + name);
        if (!KINDS.contains(kind))
            throw new IllegalArgumentException("kind must be spawn or safe: " + kind);
        this.name = name;
        this.world = Objects.requireNonNull(world, "world");
        // @public is always an unbounded square centred on the origin.
        this.shape = wide ? Shape.SQUARE : (shape == null ? Shape.CIRCLE : shape);
        this.x = wide ? 0 : x;
        this.z = wide ? 0 : z;
        // Clamped, like priority below: no area may claim more than MAX_RADIUS of planar span.
        this.radius = wide ? Integer.MAX_VALUE : Math.clamp(radius, 0, MAX_RADIUS);
        this.limited = limited;
        // Reversed ends are swapped, so withHeight(70, 60) stores minY 60 and maxY 70.
        this.minY = limited ? Math.min(minY, maxY) : 0;
        this.maxY = limited ? Math.max(minY, maxY) : 0;
        this.kind = kind;
        // Clamped, not trusted: a stored priority must not be able to win every overlap forever.
        this.priority = Math.clamp(priority, 0, MAX_PRIORITY);
        // List.copyOf rejects null elements, so yieldTo must not contain nulls.
        this.yieldTo = List.copyOf(yieldTo == null ? List.of() : yieldTo);
        this.difficulty = difficulty == null ? "" : difficulty.trim();
        EnumMap<Flag, FlagState> copy = new EnumMap<>(Flag.class);
        if (flags != null) flags.forEach((f, s) -> {
            if (f != null && s != null && s != FlagState.INHERIT) copy.put(f, s);
        });
        this.flags = Collections.unmodifiableMap(copy);
        // A null extra becomes the shared empty NONE, so later code can read extra components
        // without null checks.
        this.extra = extra == null ? Extra.NONE : extra;

        // Membership is the builder/manager players; a manager entry wins over a builder one.
        Map<UUID, Member> m = new LinkedHashMap<>();
        // Builders are inserted first and managers second, so a player listed in both groups ends
        // up stored as MANAGER.
        Group b = this.extra.groups().get("builder");
        Group mg = this.extra.groups().get("manager");
        if (b != null) b.players().forEach((id, n) -> m.put(id,
                new Member(id, n, Member.Role.BUILDER, b.until(id))));
        // The manager's own expiry is taken from the manager group, replacing any builder row for
        // the same id.
        if (mg != null) mg.players().forEach((id, n) -> m.put(id,
                new Member(id, n, Member.Role.MANAGER, mg.until(id))));
        this.members = Map.copyOf(m);

        // The array is filled from the filtered overrides, which is why state() can answer with a
        // single index read instead of a map lookup.
        this.states = Flag.table(copy);
        // For a square of radius 10 the side is 21 blocks, so cells = 441; with no band the height
        // is 4096, giving a footprint of 1,806,336.
        long side = 2L * this.radius + 1L;
        long cells = this.shape == Shape.SQUARE
                ? side * side
                : Math.round(Math.PI * this.radius * this.radius) + 1L;
        // A band from 60 to 70 counts 11 layers; an unlimited area counts 4096.
        long height = limited ? this.maxY - this.minY + 1L : 4096L;
        // The @public area reports Long.MAX_VALUE, so any size cap compared against footprint
        // treats it as larger than every real area.
        this.footprint = wide ? Long.MAX_VALUE : cells * height;
    }

    /** A fresh area with the kind's default priority and no extras. */
    static Area create(String name, String world, Shape shape, int x, int z, int radius, String kind,
                       Map<Flag, FlagState> flags) {
        // New areas are never height limited, take 1000 or 950 as priority by kind, and start with
        // DEFAULT_YIELD and no extras.
        return new Area(name, world, shape, x, z, radius, false, 0, 0, kind,
                defaultPriority(kind), DEFAULT_YIELD, "", flags, Extra.NONE);
    }

    static boolean validName(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    /** The world-wide @public area, carrying the given flags, groups and list rules. */
    static Area wide(String world, Map<Flag, FlagState> flags, Map<String, Group> groups,
                     Map<ListRule, ListRule.Value> lists) {
        // The radius 0 passed here is replaced with Integer.MAX_VALUE by the constructor because
        // the name is "@public"; kind is fixed to safe with priority 0.
        return new Area("@public", world, Shape.SQUARE, 0, 0, 0, false, 0, 0, "safe", 0,
                DEFAULT_YIELD, "", flags, new Extra(groups, null, null, null, null, null, lists));
    }

    boolean wide() {
        return "@public".equals(name);
    }

    static int defaultPriority(String kind) {
        // Every kind other than "spawn" gets 950; since only spawn and safe pass validation, that
        // means safe.
        return "spawn".equals(kind) ? 1000 : 950;
    }

    // ---- geometry ---------------------------------------------------------------------------

    boolean contains(int bx, int by, int bz) {
        // The band check comes first and is skipped entirely for unlimited areas, which cover
        // every Y.
        if (limited && (by < minY || by > maxY)) return false;
        // Offsets are widened to long so that subtracting a far centre from a block coordinate
        // cannot overflow int.
        long dx = (long) bx - x;
        long dz = (long) bz - z;
        if (shape == Shape.SQUARE) return Math.abs(dx) <= radius && Math.abs(dz) <= radius;
        // Circle test on squared distance: with radius 3 at the origin, block (2, _, 2) gives 8 <=
        // 9 and is inside, while (3, _, 1) gives 10 > 9 and is outside.
        return dx * dx + dz * dz <= (long) radius * radius;
    }

    // ---- the one hot read -------------------------------------------------------------------

    /** The flattened state of a flag. One read. */
    FlagState state(Flag flag) {
        // Indexed by ordinal; the array is built once in the constructor and never changes.
        return states[flag.ordinal()];
    }

    /** What this area overrides itself; INHERIT when it does not set the flag. */
    FlagState own(Flag flag) {
        // Reads the override map, not the flattened array, so it reports only what this area sets
        // itself.
        return flags.getOrDefault(flag, FlagState.INHERIT);
    }

    // ---- accessors --------------------------------------------------------------------------

    String name() {
        return name;
    }

    String world() {
        return world;
    }

    Shape shape() {
        return shape;
    }

    int x() {
        return x;
    }

    int z() {
        return z;
    }

    int radius() {
        return radius;
    }

    boolean heightLimited() {
        return limited;
    }

    int minY() {
        return minY;
    }

    int maxY() {
        return maxY;
    }

    String kind() {
        return kind;
    }

    int priority() {
        return priority;
    }

    /** The kinds this area yields to when they overlap it; empty for a zone that never steps aside. */
    List<String> yieldTo() {
        return yieldTo;
    }

    /** The difficulty setting; empty when unset. */
    String difficulty() {
        return difficulty;
    }

    /** The flags this area overrides itself; inherited flags are absent. */
    Map<Flag, FlagState> flags() {
        return flags;
    }

    Extra extra() {
        return extra;
    }

    /** The members and managers, derived from the builder/manager players. */
    Map<UUID, Member> members() {
        return members;
    }

    /** Is this player a member? */
    boolean isMember(UUID id) {
        // A null id is treated as not a member rather than passed into the map lookup.
        return id != null && members.containsKey(id);
    }

    /** Is this player a manager whose membership has not expired? */
    boolean managedBy(UUID id) {
        // Only the derived member map is consulted, so a player appearing in both groups counts by
        // their manager row.
        Member m = id == null ? null : members.get(id);
        // The deadline is compared against current epoch seconds; an until of 0 means the row
        // never expires.
        return m != null && m.role() == Member.Role.MANAGER
                && (m.until() == 0L || m.until() > System.currentTimeMillis() / 1000L);
    }

    /**
     * A stored group with this name always wins over the built-in one.
     */
    Group group(String g) {
        Group own = extra.groups().get(g);
        if (own != null) return own;
        // Only builder and manager fall back to Group.builtIn; any other unknown name returns
        // null.
        return !"builder".equals(g) && !"manager".equals(g)
                ? null : Group.builtIn(g);
    }

    /** {@code builder}, {@code manager} and any named groups, in a stable order. */
    List<Group> groups() {
        List<Group> out = new ArrayList<>();
        out.add(group("builder"));
        out.add(group("manager"));
        // The two fixed entries come first and always exist; stored groups for which Group.builtIn
        // returns true are skipped in this loop.
        for (Group g : extra.groups().values()) if (!Group.builtIn(g)) out.add(g);
        return out;
    }

    String value(Rule r) {
        // An unset value rule reads as the empty string, matching how withValue removes a rule
        // given an empty value.
        return extra.values().getOrDefault(r, "");
    }

    ListRule.Value list(ListRule r) {
        // An unset list rule reads as ListRule.Value.EMPTY, never null.
        return extra.lists().getOrDefault(r, ListRule.Value.EMPTY);
    }

    long footprint() {
        return footprint;
    }

    /** The region id of this area, derived from the name. */
    String regionId() {
        return "vprotect." + name;
    }

    int minChunkX() {
        // floorDiv rounds toward negative infinity, so x = -5 with radius 10 gives floorDiv(-15,
        // 16) = -1, and the long cast keeps the @public area's huge radius from wrapping.
        return (int) Math.floorDiv((long) x - radius, 16);
    }

    int maxChunkX() {
        return (int) Math.floorDiv((long) x + radius, 16);
    }

    int minChunkZ() {
        return (int) Math.floorDiv((long) z - radius, 16);
    }

    int maxChunkZ() {
        return (int) Math.floorDiv((long) z + radius, 16);
    }

    // ---- modifiers: each returns a new, valid Area ------------------------------------------

    @SuppressWarnings("ParameterNumber")
    private Area copy(String world, Shape shape, int x, int z, int radius,
                      boolean limited, int minY, int maxY, String kind, int priority, List<String> yieldTo,
                      String difficulty, Map<Flag, FlagState> flags) {
        // Name, extra and claim sequence are carried over unchanged; everything else is rechecked
        // by the constructor, so an oversized radius is clamped again.
        return new Area(name, world, shape, x, z, radius, limited, minY, maxY, kind, priority,
                yieldTo, difficulty, flags, extra, created);
    }

    Area withShape(Shape s) {
        return copy(world, s, x, z, radius, limited, minY, maxY, kind, priority, yieldTo,
                difficulty, flags);
    }

    Area withRadius(int r) {
        return copy(world, shape, x, z, r, limited, minY, maxY, kind, priority, yieldTo,
                difficulty, flags);
    }

    Area withCentre(String w, int cx, int cz) {
        return copy(w, shape, cx, cz, radius, limited, minY, maxY, kind, priority, yieldTo,
                difficulty, flags);
    }

    /** Switch the area to a vertical band - a cave, an elevator, a hovering arena. */
    Area withHeight(int low, int high) {
        return copy(world, shape, x, z, radius, true, low, high, kind, priority, yieldTo,
                difficulty, flags);
    }

    /** Drop the band: the area covers every height again. */
    Area withoutHeight() {
        return copy(world, shape, x, z, radius, false, 0, 0, kind, priority, yieldTo, difficulty,
                flags);
    }

    /** Switch the kind, and reset the priority to that kind's default. */
    Area withKind(String k) {
        // Priority is replaced by the new kind's default, so to keep a custom priority call
        // withPriority after withKind, not before.
        return copy(world, shape, x, z, radius, limited, minY, maxY, k, defaultPriority(k), yieldTo,
                difficulty, flags);
    }

    /**
     * Values outside 0..MAX_PRIORITY are clamped by the constructor, not rejected.
     */
    Area withPriority(int p) {
        return copy(world, shape, x, z, radius, limited, minY, maxY, kind, p, yieldTo, difficulty,
                flags);
    }

    Area withYieldTo(List<String> kinds) {
        return copy(world, shape, x, z, radius, limited, minY, maxY, kind, priority, kinds,
                difficulty, flags);
    }

    Area withDifficulty(String d) {
        return copy(world, shape, x, z, radius, limited, minY, maxY, kind, priority, yieldTo, d,
                flags);
    }

    Area withFlags(Map<Flag, FlagState> all) {
        return copy(world, shape, x, z, radius, limited, minY, maxY, kind, priority, yieldTo,
                difficulty, all);
    }

    /** Same area under a new name. */
    Area withName(String next) {
        // Goes straight to the constructor so the new name is validated there; an invalid name
        // throws before any group is touched.
        Area out = new Area(next, world, shape, x, z, radius, limited, minY, maxY, kind,
                priority, yieldTo, difficulty, flags, extra, created);
        // A group whose permission is the default one for the old name follows the rename, since
        // the default embeds the area name. A custom stored permission is left untouched.
        for (Group g : extra.groups().values())
            if (!g.permission().isEmpty() && g.permission().equals(Group.defaultPermission(name, g.name())))
                out = out.withGroup(g.withPermission(Group.defaultPermission(next, g.name())));
        return out;
    }

    /**
     * Replaces every extra at once; membership and everything derived from it are rebuilt by the
     * constructor.
     */
    Area withExtra(Extra next) {
        return new Area(name, world, shape, x, z, radius, limited, minY, maxY, kind, priority,
                yieldTo, difficulty, flags, next, created);
    }

    /** Same area with the given claim sequence. */
    Area withCreated(int number) {
        return new Area(name, world, shape, x, z, radius, limited, minY, maxY, kind, priority,
                yieldTo, difficulty, flags, extra, number);
    }

    /** The claim sequence this area was given; {@code 0} when it has none. */
    int created() {
        return created;
    }

    // ---- membership arithmetic: pure functions over the records above -----------------------

    /**
     * Whether the two areas share at least one point of ground.
     *
     * <p>Square against square is a rectangle test; circle against circle is a circle test; the
     * mixed case measures from the circle's centre to the nearest point of the square. Areas that
     * touch at their edges count as overlapping.</p>
     */
    boolean overlaps(Area o) {
        // Areas in different worlds never overlap, and a null other area counts as no overlap.
        if (o == null || !world.equals(o.world)) return false;
        // The vertical test runs only when both areas have a band; if either covers every height,
        // any planar overlap counts.
        if (limited && o.limited && (maxY < o.minY || o.maxY < minY)) return false;
        // Squares overlap when both centre offsets fit within the summed half-sides; equality
        // counts, so edges that touch overlap.
        if (shape == Shape.SQUARE && o.shape == Shape.SQUARE)
            return Math.abs((long) x - o.x) <= (long) radius + o.radius
                    && Math.abs((long) z - o.z) <= (long) radius + o.radius;
        if (shape == Shape.CIRCLE && o.shape == Shape.CIRCLE) {
            long dx = (long) x - o.x;
            long dz = (long) z - o.z;
            long r = (long) radius + o.radius;
            return dx * dx + dz * dz <= r * r;
        }
        // One circle, one square: the square's point nearest the circle's centre decides.
        Area c = shape == Shape.CIRCLE ? this : o;
        Area s = c == this ? o : this;
        // Clamping the circle's centre into the square's extent gives the square's point nearest
        // that centre.
        long nx = Math.clamp(c.x, (long) s.x - s.radius, (long) s.x + s.radius);
        long nz = Math.clamp(c.z, (long) s.z - s.radius, (long) s.z + s.radius);
        long dx = nx - c.x;
        long dz = nz - c.z;
        // Example: a circle at (0,0) with radius 5 against a square at (10,0) with half-side 4
        // finds nearest x 6, and 36 > 25 means no overlap; with half-side 5 the nearest x is 5,
        // and 25 <= 25 counts as touching.
        return dx * dx + dz * dz <= (long) c.radius * c.radius;
    }

    Area withGroup(Group g) {
        Map<String, Group> next = new LinkedHashMap<>(extra.groups());
        next.put(g.name(), g);
        return withExtra(new Extra(next, extra.attached(), extra.members(), extra.nonMembers(),
                extra.players(), extra.values(), extra.lists()));
    }

    Area withoutGroup(String g) {
        Map<String, Group> next = new LinkedHashMap<>(extra.groups());
        next.remove(g);
        return withExtra(new Extra(next, extra.attached(), extra.members(), extra.nonMembers(),
                extra.players(), extra.values(), extra.lists()));
    }

    Area withAttached(List<String> globals) {
        return withExtra(new Extra(extra.groups(), globals, extra.members(), extra.nonMembers(),
                extra.players(), extra.values(), extra.lists()));
    }

    /** Add or replace one member in the group matching their role. */
    Area withMember(Member m) {
        // Removing first from both groups lets a role change move the player, so a builder
        // promoted to manager does not stay in the builder group as well.
        Area out = withoutMember(m.id());
        String g = m.role() == Member.Role.MANAGER ? "manager" : "builder";
        // When no manager or builder group is stored yet, group() supplies the built-in one, which
        // withGroup then stores with the player added.
        return out.withGroup(out.group(g)
                .withPlayer(m.id(), m.name(), m.until()));
    }

    /** Drop rows whose deadline has passed from whichever group holds them. */
    Area withoutExpired(long now) {
        // Each step builds on out, so several changed groups accumulate into one result.
        Area out = this;
        for (Group g : extra.groups().values()) {
            Group next = g.withoutExpired(now);
            // Only a group instance that differs by reference from the stored one is written back.
            if (next != g) out = out.withGroup(next);
        }
        return out;
    }

    /** The earliest future deadline in this area's rows, for a one-shot cleanup; 0 = none pending. */
    long nextEnd(long now) {
        // Zero doubles as the "none found" marker, so only positive deadlines from the groups are
        // taken into account.
        long next = 0;
        for (Group g : extra.groups().values()) {
            long t = g.nextEnd(now);
            // Keeps the smallest positive deadline; groups reporting 0 are ignored.
            if (t > 0 && (next == 0 || t < next)) next = t;
        }
        return next;
    }

    /** Remove a member from whichever of the builder/manager groups holds them. */
    Area withoutMember(UUID id) {
        Area out = this;
        for (String g : List.of("builder", "manager")) {
            // Reads from out rather than this, so the manager pass sees the area already changed
            // by the builder pass.
            Group own = out.extra.groups().get(g);
            if (own != null && own.players().containsKey(id))
                out = out.withGroup(own.withoutPlayer(id));
        }
        return out;
    }

    /** Add or replace each of the given members. */
    Area withMembers(Map<UUID, Member> all) {
        Area out = this;
        for (Member m : all.values()) out = out.withMember(m);
        return out;
    }

    /**
     * Set (or clear) one flag rule for a subject: {@code everyone} sets the area's own flag,
     * {@code members} the member row, anything else the non-member row.
     */
    Area withSubjectFlag(String subject, Flag f, FlagState s) {
        // The subject "everyone" goes to the area's own flags; "members" goes to the member row,
        // and any other string falls to the non-member row.
        if ("everyone".equals(subject)) return withFlag(f, s);
        EnumMap<Flag, FlagState> m = new EnumMap<>(Flag.class);
        boolean members = "members".equals(subject);
        // The chosen row is copied before editing, because the stored row is unmodifiable.
        m.putAll(members ? extra.members() : extra.nonMembers());
        if (s != null && s != FlagState.INHERIT) m.put(f, s);
        else m.remove(f);
        return withExtra(new Extra(extra.groups(), extra.attached(),
                members ? m : extra.members(), members ? extra.nonMembers() : m,
                extra.players(), extra.values(), extra.lists()));
    }

    /**
     * Set (or clear) one flag rule for one named player; a player with no flags left is dropped
     * from the map. A null name keeps the one already on file.
     */
    Area withPlayerFlag(UUID id, String player, Flag f, FlagState s) {
        // LinkedHashMap keeps the existing player order, and a new player is added at the end.
        Map<UUID, PlayerEntry> next = new LinkedHashMap<>(extra.players());
        PlayerEntry old = next.get(id);
        EnumMap<Flag, FlagState> m = new EnumMap<>(Flag.class);
        if (old != null) m.putAll(old.flags());
        if (s != null && s != FlagState.INHERIT) m.put(f, s);
        else m.remove(f);
        if (m.isEmpty()) next.remove(id);
        else next.put(id, new PlayerEntry(player != null ? player : old == null ? "" : old.name(), m));
        return withExtra(new Extra(extra.groups(), extra.attached(), extra.members(),
                extra.nonMembers(), next, extra.values(), extra.lists()));
    }

    /** Set (or clear) one value rule; empty or null removes it. */
    Area withValue(Rule r, String v) {
        // Setting an empty string removes the rule, which is why value() and the Extra constructor
        // both treat empty as unset.
        EnumMap<Rule, String> next = new EnumMap<>(Rule.class);
        next.putAll(extra.values());
        if (v != null && !v.isEmpty()) next.put(r, v);
        else next.remove(r);
        return withExtra(new Extra(extra.groups(), extra.attached(), extra.members(),
                extra.nonMembers(), extra.players(), next, extra.lists()));
    }

    /** Replace a list rule; a null value removes it. */
    Area withList(ListRule r, ListRule.Value v) {
        EnumMap<ListRule, ListRule.Value> next = new EnumMap<>(ListRule.class);
        next.putAll(extra.lists());
        // Only null removes here; a value with no items and allow() false is also dropped by the
        // Extra constructor.
        if (v == null) next.remove(r);
        else next.put(r, v);
        return withExtra(new Extra(extra.groups(), extra.attached(), extra.members(),
                extra.nonMembers(), extra.players(), extra.values(), next));
    }

    /** Set (or clear) one flag on this area - INHERIT drops the override. */
    Area withFlag(Flag flag, FlagState state) {
        EnumMap<Flag, FlagState> next = new EnumMap<>(Flag.class);
        next.putAll(flags);
        // Null and INHERIT both remove the override, so the flag falls back to whatever state()
        // was built to report for an unset flag.
        if (state == null || state == FlagState.INHERIT) next.remove(flag);
        else next.put(flag, state);
        return withFlags(next);
    }

    // ---- identity ---------------------------------------------------------------------------

    @Override
    public boolean equals(Object o) {
        // Compares every stored field, including the claim sequence and all extras; members and
        // the flag array are left out because they are derived from those.
        if (!(o instanceof Area a)) return false;
        return a.name.equals(name) && a.world.equals(world) && a.shape == shape
                && a.x == x && a.z == z && a.radius == radius
                && a.limited == limited && a.minY == minY && a.maxY == maxY
                && a.kind.equals(kind) && a.priority == priority
                && a.created == created && a.yieldTo.equals(yieldTo) && a.difficulty.equals(difficulty)
                && a.flags.equals(flags) && a.extra.equals(extra);
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields that equals compares, so equal areas always hash alike,
        // while areas differing only in flags, extras, yieldTo or created share a hash.
        return Objects.hash(name, world, shape, x, z, radius, minY, maxY, kind, priority);
    }

    @Override
    public String toString() {
        // Shows only identity and planar geometry; the band, kind, priority and rules are left
        // out.
        return "Area[" + name + " " + world + " " + shape.key() + " " + x + "," + z + " r" + radius + "]";
    }
}
