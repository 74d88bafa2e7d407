// Checks AreaIndex: match order (priority, then older, then name), stamping, what a point lookup
// returns where areas overlap, and when the world's public region is the fallback (via Guard.deciding).
package at.pelnolin.vystormprotect;

import static at.pelnolin.vystormprotect.FlagState.ALLOW;
import static at.pelnolin.vystormprotect.FlagState.DENY;
import static at.pelnolin.vystormprotect.FlagState.INHERIT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Square area in world with kind safe. Created 0 leaves it unstamped, and the first test shows
 * such an area sorting after every stamped area of its priority.
 */
class AreaIndexTest {

    static final long NOW = 1_000_000L;
    static final UUID STEVE = new UUID(0, 1);

    static Area area(String name, int x, int z, int radius, int priority, int created, Map<Flag, FlagState> flags) {
        return Area.create(name, "world", Shape.SQUARE, x, z, radius, "safe", flags)
                .withPriority(priority).withCreated(created);
    }

    /**
     * The second map is always empty. A null pub means no public region for any world; otherwise
     * pub serves world only.
     */
    static AreaIndex index(List<Area> areas, PublicRegion pub) {
        return AreaIndex.of(areas, Map.of(), NOW, pub == null ? Map.of() : Map.of("world", pub));
    }

    @Test
    void matchOrderIsPriorityThenOlderThenNameWithUnstampedLast() {
        // Five areas share priority 500 and all cover 0,0, so only the stamp and the name can
        // order them. top leads on priority 900 despite having the largest stamp.
        AreaIndex idx = index(List.of(
                area("undated", 0, 0, 5, 500, 0, Map.of()), area("young", 0, 0, 5, 500, 9, Map.of()),
                area("old", 0, 0, 5, 500, 2, Map.of()), area("b-twin", 0, 0, 5, 500, 4, Map.of()),
                area("a-twin", 0, 0, 5, 500, 4, Map.of()), area("top", 0, 0, 5, 900, 99, Map.of())), null);
        // Trace: top first, then stamps 2, 4, 4 and 9 in ascending order, with the two 4s broken
        // by name, and undated (0) last.
        List<String> expected = List.of("top", "old", "a-twin", "b-twin", "young", "undated");
        assertEquals(expected, idx.areas().stream().map(Area::name).toList());
        // entries takes only x and z. Every area holds 0,0, so this lookup keeps the full order.
        assertEquals(expected, Arrays.stream(idx.entries("world", 0, 0)).map(e -> e.area().name()).toList());
    }

    @Test
    void stampNumbersOnlyUndatedAreasAboveTheHighestStamp() {
        Area dated = area("dated", 0, 0, 5, 950, 5, Map.of());
        // The highest stamp is 5, so numbering starts at 6. spawn (priority 1000) gets 6; then, at
        // priority 950, small (radius 2) gets 7 before big (radius 9) gets 8. A stamp of -1 counts
        // as unstamped, just like 0.
        List<Area> out = AreaIndex.stamp(List.of(dated, area("small", 100, 0, 2, 950, 0, Map.of()),
                area("big", 200, 0, 9, 950, 0, Map.of()), area("spawn", 300, 0, 50, 1000, -1, Map.of())));
        // An already stamped area comes back as the very same instance.
        assertSame(dated, out.get(0));
        // input order kept; numbered by higher priority first, then smaller footprint
        assertEquals(List.of(5, 7, 8, 6), out.stream().map(Area::created).toList());
    }

    @Test
    void pointLookupTakesTheFirstAreaThatContainsThePoint() {
        // the higher area only covers y 60..80 and leaves BUILD open
        Area high = area("high", 0, 0, 10, 1000, 1, Map.of(Flag.FIRE, ALLOW)).withHeight(60, 80)
                .withValue(Rule.GREETING, "hi high");
        Area low = area("low", 0, 0, 10, 500, 2, Map.of(Flag.BUILD, DENY, Flag.FIRE, DENY))
                .withValue(Rule.GREETING, "hi low");
        // low is listed first, yet high leads at y 70, so input order does not decide the match.
        AreaIndex idx = index(List.of(low, high), null);
        assertEquals("high", idx.top("world", 3, 70, 3).name());
        assertEquals("low", idx.top("world", 3, 50, 3).name());
        // At y 50 only low holds the point, because high's height range excludes it.
        assertEquals("hi low", idx.value("world", 3, 50, 3, Rule.GREETING));
        assertEquals(ALLOW, idx.state("world", 3, 70, 3, Flag.FIRE));
        // high leaves BUILD unset, so BUILD at y 70 falls through to low, whose DENY makes denies
        // true. FIRE is decided by high's ALLOW.
        assertEquals("low", idx.decider("world", 3, 70, 3, Flag.BUILD).name());
        assertTrue(idx.denies("world", 3, 70, 3, Flag.BUILD));
        assertFalse(idx.denies("world", 3, 70, 3, Flag.FIRE));
        // x 11 is one block past the radius-10 square, so no area matches and state gives INHERIT.
        assertNull(idx.top("world", 11, 70, 0));
        assertEquals(INHERIT, idx.state("world", 11, 70, 0, Flag.BUILD));
    }

    @Test
    void lookupFindsAreasAcrossChunkBordersAndNegativeCoordinates() {
        // The square spans -25 .. -15 on both axes, with both ends inside; -14 is just outside.
        Area square = area("square", -20, -20, 5, 500, 1, Map.of());
        Area circle = Area.create("circle", "world", Shape.CIRCLE, 40, 0, 20, "safe", Map.of()).withCreated(2);
        AreaIndex idx = index(List.of(square, circle), null);
        assertEquals("square", idx.top("world", -15, 0, -25).name());
        assertEquals("square", idx.top("world", -25, 0, -15).name());
        assertNull(idx.top("world", -14, 0, -20));
        // 20,0 and 40,-20 are exactly 20 from the centre 40,0, so they lie on the edge and count
        // as inside. 55,15 is about 21.2 away, outside the circle.
        assertEquals("circle", idx.top("world", 20, 0, 0).name());
        assertEquals("circle", idx.top("world", 40, 0, -20).name());
        assertNull(idx.top("world", 55, 0, 15));  // in the circle's box, outside the circle
    }

    @Test
    void overlapsListsWinnerFirstAndSaysWhetherPriorityDecided() {
        Area a = area("a", 0, 0, 10, 950, 3, Map.of());
        // a itself is never reported, and far (radius 5 at 100,100) cannot reach a's -10 .. 10
        // square, which leaves three overlaps.
        List<AreaIndex.Overlap> out = AreaIndex.overlaps(a, List.of(a,
                area("higher", 15, 0, 10, 1000, 9, Map.of()), area("older", -15, 0, 10, 950, 1, Map.of()),
                area("younger", 0, 15, 10, 950, 4, Map.of()), area("far", 100, 100, 5, 2000, 1, Map.of())));
        assertEquals(List.of("higher", "older", "younger"), out.stream().map(o -> o.other().name()).toList());
        // wins is from a's side. higher beats a on priority, 1000 over 950, and older beats it on
        // stamp, 1 against 3, while a beats younger, stamped 4. byPriority is true only where the
        // priorities differ.
        assertEquals(List.of(false, false, true), out.stream().map(AreaIndex.Overlap::wins).toList());
        assertEquals(List.of(true, false, false), out.stream().map(AreaIndex.Overlap::byPriority).toList());
    }

    @Test
    void publicRegionDecidesOnlyWhereNoAreaDoes() {
        // Once switched on, the public region denies BUILD. The two areas, both at priority 900,
        // respectively allow BUILD and set nothing.
        PublicRegion pub = PublicRegion.empty("world").withActive(true).withFlag(Flag.BUILD, DENY);
        AreaIndex idx = index(List.of(area("allow", 0, 0, 5, 900, 1, Map.of(Flag.BUILD, ALLOW)),
                area("open", 100, 0, 5, 900, 2, Map.of())), pub);
        AreaIndex.Entry p = idx.publicEntry("world");
        // Inside allow the result is null. Inside open, which leaves BUILD unset, and at 500,500
        // outside every area, the public region decides, and it does so for a null player as well.
        assertNull(Guard.deciding(idx.entries("world", 0, 0), p, STEVE, null, Flag.BUILD, 0, 64, 0));
        assertEquals("@public", Guard.deciding(idx.entries("world", 100, 0), p, STEVE, null, Flag.BUILD, 100, 64, 0).name());
        assertEquals("@public", Guard.deciding(idx.entries("world", 500, 500), p, null, null, Flag.BUILD, 500, 64, 500).name());
        // area truth alone never consults the public region
        assertEquals(INHERIT, idx.state("world", 100, 64, 0, Flag.BUILD));
    }

    @Test
    void publicRegionActsOnlyWhenActiveAndNotEmpty() {
        PublicRegion content = PublicRegion.empty("world").withFlag(Flag.BUILD, DENY);
        // Content without withActive(true) gives no entry, and neither does an active region with
        // nothing set.
        assertNull(index(List.of(), content).publicEntry("world"));
        assertNull(index(List.of(), PublicRegion.empty("world").withActive(true)).publicEntry("world"));
        AreaIndex on = index(List.of(), content.withActive(true));
        assertEquals(DENY, on.publicEntry("world").rights().resolve(STEVE, null, Flag.BUILD));
        // Only world was mapped, so nether has no entry.
        assertNull(on.publicEntry("nether"));
    }

    @Test
    void publicListIsTheFallbackOnlyWhenNoAreaSetsTheList() {
        ListRule.Value mine = new ListRule.Value(false, List.of("TNT")), theirs = new ListRule.Value(false, List.of("LAVA"));
        List<Area> areas = List.of(area("a", 0, 0, 5, 900, 1, Map.of()).withList(ListRule.BLOCK_PLACE, mine));
        PublicRegion pub = PublicRegion.empty("world").withActive(true).withList(ListRule.BLOCK_PLACE, theirs);
        AreaIndex idx = index(areas, pub);
        // Inside a, its own BLOCK_PLACE list wins; at 50,64,50, outside radius 5, the public list
        // fills in. BLOCK_BREAK is set by neither, and an inactive region supplies nothing.
        assertEquals(mine, idx.list("world", 0, 64, 0, ListRule.BLOCK_PLACE));
        assertEquals(theirs, idx.list("world", 50, 64, 50, ListRule.BLOCK_PLACE));
        assertNull(idx.list("world", 0, 64, 0, ListRule.BLOCK_BREAK));
        assertNull(index(areas, pub.withActive(false)).list("world", 50, 64, 50, ListRule.BLOCK_PLACE));
    }
}
