/*
 * Builds a read-only spatial index of protection areas and answers point queries against it. of
 * sorts the areas by ORDER, resolves each area's rights once against a fixed time, and files that
 * one Entry under every chunk the area touches, so each chunk's array is already in match order. A
 * query fetches the chunk's array through a primitive hash map, walks it, and takes the first area
 * that contains the point and has something to say. Acting public regions give a per-world
 * fallback. stamp and overlaps are standalone helpers over plain area collections.
 */
package at.pelnolin.vystormprotect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AreaIndex {

    /** match order: priority first (greater wins), then the older area, then the name */
    static final Comparator<Area> ORDER = Comparator.<Area>comparingInt(Area::priority).reversed()
            .thenComparingInt(AreaIndex::age).thenComparing(Area::name);

    /** the order by priority, then footprint, then name - used to number unstamped areas */
    static final Comparator<Area> OLD_ORDER = Comparator.<Area>comparingInt(Area::priority).reversed()
            .thenComparingLong(Area::footprint).thenComparing(Area::name);

    /** unstamped areas sort after every dated one */
    static int age(Area a) {
        // A zero or negative stamp becomes the largest possible age, so in ORDER it sorts after
        // any positive stamp.
        return a.created() > 0 ? a.created() : Integer.MAX_VALUE;
    }

    /**
     * The stamping pass: every area with {@code created <= 0} gets a creation stamp numbered
     * upward from the highest existing one, in {@link #OLD_ORDER}. Areas that already carry a
     * stamp are never touched.
     */
    static java.util.List<Area> stamp(Collection<Area> all) {
        // Numbering starts above the largest existing stamp, floored at 0. For stamps 5, 0 and -1
        // it starts from 5, so the two undated areas become 6 and 7 in OLD_ORDER.
        int high = Math.max(0, all.stream().mapToInt(Area::created).max().orElse(0));
        List<Area> undated = all.stream().filter(a -> a.created() <= 0).toList();
        if (undated.isEmpty()) {
            // With nothing to stamp, an unmodifiable copy is returned, so the caller always gets a
            // list.
            return List.copyOf(all);
        }
        java.util.List<Area> sorted = new java.util.ArrayList<>(undated);
        sorted.sort(OLD_ORDER);
        Map<String, Integer> ages = new HashMap<>();
        for (Area a : sorted) {
            // Stamps are keyed by name, so the second loop can assign them while keeping the
            // input's own order.
            ages.put(a.name(), ++high);
        }
        java.util.List<Area> stamped = new java.util.ArrayList<>();
        for (Area a : all) {
            // Already stamped areas pass through as the same object; only undated ones are
            // replaced by their withCreated copy.
            stamped.add(a.created() > 0 ? a : a.withCreated(ages.get(a.name())));
        }
        return stamped;
    }

    /** one overlapping area: whether the given area wins over it, and whether priority decides that */
    record Overlap(Area other, boolean wins, boolean byPriority) {
    }

    /** everything overlapping the given area, winner first */
    static List<Overlap> overlaps(Area a, Collection<Area> all) {
        List<Overlap> out = new ArrayList<>();
        // Walking in ORDER is what makes the result list come out winner first.
        List<Area> sorted = new ArrayList<>(all);
        sorted.sort(ORDER);
        for (Area o : sorted) {
            // The area itself is skipped by name, and only areas it actually overlaps are
            // reported.
            if (o.name().equals(a.name()) || !a.overlaps(o)) {
                continue;
            }
            // wins is true when a sorts before o in ORDER. byPriority is false when equal
            // priorities left the decision to age or name.
            out.add(new Overlap(o, ORDER.compare(a, o) < 0, a.priority() != o.priority()));
        }
        return out;
    }

    /** one area bundled with its resolved rights */
    record Entry(Area area, Rights rights) {
    }

    /** the index with no areas, no globals and no public regions */
    static final AreaIndex EMPTY = new AreaIndex(Map.of(), List.of(), Map.of(), Map.of());

    /**
     * World name to that world's chunk map; a world absent here has no area in it.
     */
    private final Map<String, ChunkMap> worlds;
    /**
     * All indexed areas, in ORDER.
     */
    private final List<Area> areas;
    private final Map<String, Group> globals;
    /** the public entry per world, only for regions that act; empty when none does */
    private final Map<String, Entry> publics;
    /**
     * True when at least one public region acts; queries test it first to skip the public lookup
     * entirely.
     */
    final boolean anyPublic;
    /** the public region per world, whether acting or not */
    private final Map<String, PublicRegion> regions;

    private AreaIndex(Map<String, ChunkMap> worlds, List<Area> areas, Map<String, Group> globals,
            Map<String, PublicRegion> regions) {
        // The current epoch second is the time the public rights are resolved against.
        this(worlds, areas, globals, regions, System.currentTimeMillis() / 1000L);
    }

    private AreaIndex(Map<String, ChunkMap> worlds, List<Area> areas, Map<String, Group> globals,
            Map<String, PublicRegion> regions, long now) {
        this.worlds = worlds;
        this.areas = areas;
        this.globals = globals;
        // The other maps are stored as passed, and of hands them in already copied; regions is
        // copied here because of passes the caller's map straight through.
        this.regions = Map.copyOf(regions);
        Map<String, Entry> acting = new HashMap<>();
        for (PublicRegion region : regions.values()) {
            if (region.acts()) {
                // Public rights are resolved once here with no global groups. A region that does
                // not act gets no entry and is reachable only through regions.
                acting.put(region.world(), new Entry(region.area(), Rights.of(region.area(), Map.of(), now)));
            }
        }
        this.publics = Map.copyOf(acting);
        this.anyPublic = !acting.isEmpty();
    }

    static AreaIndex of(Collection<Area> all) {
        return of(all, Map.of());
    }

    static AreaIndex of(Collection<Area> all, Map<String, Group> globals) {
        return of(all, globals, System.currentTimeMillis() / 1000L);
    }

    static AreaIndex of(Collection<Area> all, Map<String, Group> globals, long now) {
        return of(all, globals, now, Map.of());
    }

    /**
     * Winner first comes for free on lookup: building in {@link #ORDER} means the first match
     * is the most specific rule.
     */
    static AreaIndex of(Collection<Area> all, Map<String, Group> globals, long now, Map<String, PublicRegion> regions) {
        // With no areas, the shared EMPTY instance is reused unless globals or public regions
        // still have to be carried.
        if (all.isEmpty()) {
            return globals.isEmpty() && regions.isEmpty()
                    ? EMPTY : new AreaIndex(Map.of(), List.of(), Map.copyOf(globals), regions, now);
        }
        List<Area> sorted = new ArrayList<>(all);
        // Entries are only ever appended, so sorting first is what keeps every chunk's list in
        // match order.
        sorted.sort(ORDER);

        // mutable build, world → chunk → resolved entries in match order
        Map<String, Map<Long, List<Entry>>> cells = new HashMap<>();
        for (Area a : sorted) {
            // Rights are resolved once against now, and the one Entry is shared by every chunk the
            // area touches.
            Entry e = new Entry(a, Rights.of(a, globals, now));
            Map<Long, List<Entry>> world = cells.computeIfAbsent(a.world(), w -> new HashMap<>());
            // The loops walk the area's chunk bounding box; touches trims that box for circles.
            for (int cx = a.minChunkX(); cx <= a.maxChunkX(); cx++) {
                for (int cz = a.minChunkZ(); cz <= a.maxChunkZ(); cz++) {
                    if (touches(a, cx, cz)) {
                        // A chunk key appears only once an area touches it, so untouched chunks
                        // cost nothing.
                        world.computeIfAbsent(pack(cx, cz), k -> new ArrayList<>(2)).add(e);
                    }
                }
            }
        }
        Map<String, ChunkMap> worlds = new HashMap<>();
        // Each world's boxed map is converted into a ChunkMap for lookups.
        cells.forEach((w, m) -> worlds.put(w, new ChunkMap(m)));
        return new AreaIndex(Map.copyOf(worlds), List.copyOf(sorted), Map.copyOf(globals),
                regions, now);
    }

    /** the public rules acting in that world, or null when nothing is public there */
    Entry publicEntry(String world) {
        // anyPublic short-circuits the map lookup when no region acts.
        return anyPublic ? publics.get(world) : null;
    }

    /** the world's public region (an empty one when it names nothing) */
    PublicRegion publicRegion(String world) {
        PublicRegion region = regions.get(world);
        // Never null: a world without a region gets PublicRegion.empty.
        return region != null ? region : PublicRegion.empty(world);
    }

    /** every public region, by world */
    Map<String, PublicRegion> publicRegions() {
        return regions;
    }

    /** exact: a square touches every chunk of its bounding box; a circle only those actually cut */
    private static boolean touches(Area a, int cx, int cz) {
        if (a.shape() == Shape.SQUARE) {
            return true;
        }
        // For a circle, the block nearest the centre is found by clamping the centre into the
        // chunk's 16x16 range. Its squared distance is then compared with the squared radius in
        // long arithmetic. Example: centre (0,0), radius 20. Chunk (1,0) gives nearest block
        // (16,0) and 256 <= 400, so it is touched. Chunk (1,1) gives (16,16) and 512 > 400, so it
        // is skipped.
        long minX = cx * 16L;
        long minZ = cz * 16L;
        long nx = Math.clamp(a.x(), minX, minX + 15);
        long nz = Math.clamp(a.z(), minZ, minZ + 15);
        long dx = nx - a.x();
        long dz = nz - a.z();
        return dx * dx + dz * dz <= (long) a.radius() * a.radius();
    }

    /** packs chunk coordinates into one key */
    static long pack(int cx, int cz) {
        // cx fills the high 32 bits and cz the low 32. The mask stops a negative cz from
        // sign-extending over cx. For cx=1, cz=-1 the key is 0x00000001FFFFFFFF; without the mask
        // it would be -1.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /** the entries of the chunk holding block {@code (x, z)}, in match order, or null */
    Entry[] entries(String world, int x, int z) {
        ChunkMap m = worlds.get(world);
        // The arithmetic shift floors, so block x=-1 lands in chunk -1, not 0. The array lists
        // every area touching the chunk, so callers must still test contains.
        return m == null ? null : m.get(pack(x >> 4, z >> 4));
    }

    Map<String, Group> globals() {
        return globals;
    }

    /** whether any area lies in that world */
    boolean hasWorld(String world) {
        return worlds.containsKey(world);
    }

    /** the text win for a rule: most specific area with an explicit value at the spot */
    String value(String world, int x, int y, int z, Rule rule) {
        Entry[] list = entries(world, x, z);
        if (list == null) {
            // An empty string is the no-value answer, both for an empty chunk and when no
            // containing area sets the rule.
            return "";
        }
        for (Entry e : list) {
            String v = e.area().value(rule);
            // The cheap rule lookup runs before the containment test. The first containing area
            // with a non-empty value wins, so higher-ranked areas override lower ones.
            if (!v.isEmpty() && e.area().contains(x, y, z)) {
                return v;
            }
        }
        return "";
    }

    /** the winning list rule at a spot, or null when nothing there customises it */
    ListRule.Value list(String world, int x, int y, int z, ListRule rule) {
        Entry[] list = entries(world, x, z);
        ListRule.Value v = list == null ? null : list(list, x, y, z, rule);
        // The public fallback is used only when no containing area sets the rule. It covers the
        // whole world, with no containment test.
        if (v == null && anyPublic) {
            // no area decides: fall back to the world's public rules
            Entry pub = publics.get(world);
            return pub == null ? null : pub.area().extra().lists().get(rule);
        }
        return v;
    }

    /** the same decision over a given entry array */
    static ListRule.Value list(Entry[] list, int x, int y, int z, ListRule rule) {
        for (Entry e : list) {
            ListRule.Value v = e.area().extra().lists().get(rule);
            // The first containing area that sets this list rule decides; later, lower-ranked
            // areas are never consulted.
            if (v != null && e.area().contains(x, y, z)) {
                return v;
            }
        }
        return null;
    }

    /** the innermost area containing the point, or null */
    Area top(String world, int x, int y, int z) {
        Entry[] list = entries(world, x, z);
        if (list == null) {
            return null;
        }
        for (Entry e : list) {
            // This ignores rules entirely: the answer is simply the first containing area in
            // ORDER.
            if (e.area().contains(x, y, z)) {
                return e.area();
            }
        }
        return null;
    }

    /**
     * the single most-specific area whose rules DECIDE the flag at the spot, or null when
     * nothing does: the spot is outside everything, or every cover only inherits. Members are
     * not consulted.
     */
    Area decider(String world, int x, int y, int z, Flag flag) {
        Entry[] list = entries(world, x, z);
        if (list == null) {
            return null;
        }
        for (Entry e : list) {
            // INHERIT areas are passed over, so a lower-ranked area can decide when higher-ranked
            // ones leave the flag open.
            if (e.area().state(flag) != FlagState.INHERIT && e.area().contains(x, y, z)) {
                return e.area();
            }
        }
        return null;
    }

    /** the flag state at a spot by area truth alone, no members, no operator switch */
    FlagState state(String world, int x, int y, int z, Flag flag) {
        Area a = decider(world, x, y, z, flag);
        // Without a decider the answer is INHERIT; public regions are not consulted here.
        return a == null ? FlagState.INHERIT : a.state(flag);
    }

    /** area truth alone: is the flag denied at the spot. No members, no operator switch. */
    boolean denies(String world, int x, int y, int z, Flag flag) {
        Area a = decider(world, x, y, z, flag);
        // Only an explicit DENY counts; ALLOW and having no decider both answer false.
        return a != null && a.state(flag) == FlagState.DENY;
    }

    List<Area> areas() {
        return areas;
    }

    int size() {
        return areas.size();
    }

    /** primitive, open-addressed chunk map - no boxing on the query path */
    private static final class ChunkMap {
        /**
         * keys and values are parallel arrays. A null in values marks a free slot, which is why a
         * key is never checked on its own.
         */
        private final long[] keys;
        private final Entry[][] values;
        /**
         * The capacity is a power of two, so masking with capacity-1 wraps an index around.
         */
        private final int mask;

        ChunkMap(Map<Long, List<Entry>> source) {
            // The capacity is at least twice the entry count, so at most half the slots fill and
            // every probe reaches a free slot. For 3 chunks: max(4,5)=5, highestOneBit gives 4,
            // shifted to 8. For 0 chunks it is also 8.
            int capacity = Integer.highestOneBit(Math.max(4, source.size() * 2 - 1)) << 1;
            keys = new long[capacity];
            values = new Entry[capacity][];
            mask = capacity - 1;
            source.forEach((key, list) -> {
                int i = slot(key);
                // Linear probing: on a collision, step to the next slot, wrapping at the end.
                while (values[i] != null) {
                    i = (i + 1) & mask;
                }
                keys[i] = key;
                values[i] = list.toArray(new Entry[0]);
            });
        }

        private int slot(long key) {
            // Multiplying by a fixed odd constant and folding the high half into the low one
            // spreads keys that differ only in cx, which sits in the high bits.
            long h = key * 0x9E3779B97F4A7C15L;
            return (int) (h ^ (h >>> 32)) & mask;
        }

        Entry[] get(long key) {
            for (int i = slot(key);; i = (i + 1) & mask) {
                Entry[] v = values[i];
                if (v == null) {
                    // Reaching a free slot proves the key is absent, since insertion would have
                    // stopped there.
                    return null;
                }
                if (keys[i] == key) {
                    return v;
                }
            }
        }
    }
}
