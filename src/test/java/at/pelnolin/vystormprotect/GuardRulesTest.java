// Checks the rules the protection jobs rest on: Guard decisions (operator switch, toggle bypass with its
// permission, per-flag bypass nodes, yielding to foreign regions), list verdicts, the public region falling
// through, border crossing (Rules), plug-in flag answers per scope, and where pushes and heal/feed land.
package at.pelnolin.vystormprotect;

import static at.pelnolin.vystormprotect.FlagState.ALLOW;
import static at.pelnolin.vystormprotect.FlagState.DENY;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostPlayer;
import host.HostWorld;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;

/**
 * Guards are built directly, with no server: the switch is a field, and the foreign-region lookup
 * is a lambda that records what it was asked.
 */
class GuardRulesTest {
    /**
     * One world object is shared by all tests, so the world-name checks match.
     */
    static final HostWorld WORLD = new HostWorld("world");
    final HostPlayer steve = new HostPlayer("Steve", new Location(WORLD, 0, 65, 0), false);
    final HostPlayer alex = new HostPlayer("Alex", new Location(WORLD, 0, 65, 0), false);
    /**
     * Collects each kind list passed to the foreign lookup, so tests can see whether yielding
     * asked at all.
     */
    final List<String> asked = new ArrayList<>();
    /**
     * Read by every guard through its supplier; setting it false turns all protection off.
     */
    boolean on = true;

    /** A guard over the areas; foreign estate regions cover x below 3. */
    Guard guard(PublicRegion pub, Area... areas) {
        // Answers true only when estate is among the kinds and x is below 3, so spots at x 1 fall
        // in a foreign region and spots at x 5 do not.
        Guard g = new Guard(() -> on, (w, x, y, z, kinds) -> {
            asked.addAll(kinds);
            return kinds.contains("estate") && x < 3;
        });
        // Areas, an empty map, 1000 and the public region of world, or no public region when pub
        // is null.
        g.index(AreaIndex.of(List.of(areas), Map.of(), 1_000L, pub == null ? Map.of() : Map.of("world", pub)));
        return g;
    }

    static Area spawn() {
        // A square of radius 10 around 0, 0 with spawn's flags, so x from -10 to 10 lies inside.
        return Area.create("spawn", "world", Shape.SQUARE, 0, 0, 10, "spawn", Presets.of("spawn"));
    }

    /**
     * Both the toggle and the permission are needed, as the first test shows.
     */
    void bypassOn(HostPlayer p, Guard g) {
        g.toggleBypass(p.getUniqueId());
        p.setPermission(Guard.BYPASS, true);
    }

    @Test
    void toggleBypassNeedsItsPermissionAndCoversPlayerFlagsWhileANodeCoversItsFlag() {
        // The empty yield list keeps the foreign lookup out of this test.
        Guard g = guard(null, spawn().withYieldTo(List.of()));
        assertEquals("spawn", g.denier(steve, Flag.BUILD, WORLD, 5, 64, 5).name());
        // The toggle alone does not lift the deny; the BYPASS permission must be held as well.
        g.toggleBypass(steve.getUniqueId());
        assertTrue(g.denied(steve, Flag.BUILD, WORLD, 5, 64, 5));
        steve.setPermission(Guard.BYPASS, true);
        assertFalse(g.denied(steve, Flag.BUILD, WORLD, 5, 64, 5));
        // Bypass lifts build but not fire. A per-flag node set in the PlayerView lifts fire for
        // Steve, while a null player is still denied until the switch goes off.
        assertTrue(g.denied(steve, Flag.FIRE, WORLD, 5, 64, 5));
        boolean[] nodes = new boolean[Flag.values().length];
        nodes[Flag.FIRE.ordinal()] = true;
        g.view(steve.getUniqueId(), new PlayerView(Set.of(), nodes));
        assertFalse(g.denied(steve, Flag.FIRE, WORLD, 5, 64, 5));
        assertTrue(g.denied(null, Flag.FIRE, WORLD, 5, 64, 5));
        on = false;
        assertFalse(g.denied(null, Flag.FIRE, WORLD, 5, 64, 5));
    }

    @Test
    void yieldingFlagsStepBackWhereARegionOfAListedKindCovers() {
        // At 1, 1 the default spawn steps back for the foreign estate region, while at 5, 5 it
        // denies. Each call asks for estate, once per call. fire still denies at 1, 1, and
        // yielding to town only, or to nothing, keeps build denied there; an empty list never
        // calls the lookup.
        Guard g = guard(null, spawn());
        assertNull(g.denier(steve, Flag.BUILD, WORLD, 1, 64, 1));
        assertEquals("spawn", g.denier(steve, Flag.BUILD, WORLD, 5, 64, 5).name());
        assertEquals(List.of("estate", "estate"), asked);
        assertTrue(g.denied(null, Flag.FIRE, WORLD, 1, 64, 1));
        assertTrue(guard(null, spawn().withYieldTo(List.of("town"))).denied(steve, Flag.BUILD, WORLD, 1, 64, 1));
        asked.clear();
        assertTrue(guard(null, spawn().withYieldTo(List.of())).denied(steve, Flag.BUILD, WORLD, 1, 64, 1));
        assertTrue(asked.isEmpty());
    }

    @Test
    void publicRegionDeniesWhereNoAreaDecidesInItsOwnWorldWhileActive() {
        // The safe preset leaves build at INHERIT, so at 5, 5 the active public deny decides, and
        // at 500, 500, outside every area, it does too. open's explicit ALLOW wins at 100, 0.
        // Nether has no public region, fire is not set in it, and an inactive region denies
        // nothing.
        PublicRegion pub = PublicRegion.empty("world").withActive(true).withFlag(Flag.BUILD, DENY);
        Area safe = Area.create("safe", "world", Shape.SQUARE, 0, 0, 10, "safe", Presets.of("safe")).withYieldTo(List.of());
        Area open = Area.create("open", "world", Shape.SQUARE, 100, 0, 10, "safe", Map.of(Flag.BUILD, ALLOW));
        Guard g = guard(pub, safe, open);
        assertEquals("@public", g.denier(steve, Flag.BUILD, WORLD, 5, 64, 5).name());
        assertEquals("@public", g.denier(steve, Flag.BUILD, WORLD, 500, 64, 500).name());
        assertNull(g.denier(steve, Flag.BUILD, WORLD, 100, 64, 0));
        assertNull(g.denier(steve, Flag.BUILD, new HostWorld("nether"), 5, 64, 5));
        assertNull(g.denier(steve, Flag.FIRE, WORLD, 500, 64, 500));
        assertFalse(guard(pub.withActive(false), safe).denied(steve, Flag.BUILD, WORLD, 5, 64, 5));
    }

    @Test
    void listsOpenInAllowModeAndBlockOtherwiseUnlessBypassed() {
        // STONE on the break list gives FALSE and TNT on the item-use list gives TRUE, while DIRT
        // and a spot at x 50 outside the area give null. With bypass on, the verdict goes to null.
        Guard g = guard(null, spawn().withList(ListRule.BLOCK_BREAK, new ListRule.Value(true, List.of("STONE")))
                .withList(ListRule.ITEM_USE, new ListRule.Value(true, List.of("TNT"))));
        assertEquals(Boolean.FALSE, g.list(steve, ListRule.BLOCK_BREAK, "STONE", WORLD, 1, 64, 1));
        assertNull(g.list(steve, ListRule.BLOCK_BREAK, "DIRT", WORLD, 1, 64, 1));
        assertEquals(Boolean.TRUE, g.list(steve, ListRule.ITEM_USE, "TNT", WORLD, 1, 64, 1));
        assertNull(g.list(steve, ListRule.ITEM_USE, "TNT", WORLD, 50, 64, 1));
        bypassOn(steve, g);
        assertNull(g.list(steve, ListRule.ITEM_USE, "TNT", WORLD, 1, 64, 1));
    }

    @Test
    void crossingCountsOnlyFromOutsideIntoTheDenyingArea() {
        // Spawn's edge is at x 10, and open covers x 35 to 45 and allows fluid inflow. Only 11 to
        // 10 counts as crossing, from outside into a denying area: 9 to 10 stays inside, 10 to 11
        // leaves, and 30 to 36 enters an area that allows.
        AreaIndex idx = AreaIndex.of(List.of(spawn(),
                Area.create("open", "world", Shape.SQUARE, 40, 0, 5, "safe", Map.of(Flag.FLUID_INFLOW, ALLOW))));
        assertTrue(Rules.crosses(idx, Flag.FLUID_INFLOW, "world", 11, 64, 0, 10, 64, 0));
        assertFalse(Rules.crosses(idx, Flag.FLUID_INFLOW, "world", 9, 64, 0, 10, 64, 0));
        assertFalse(Rules.crosses(idx, Flag.FLUID_INFLOW, "world", 10, 64, 0, 11, 64, 0));
        assertFalse(Rules.crosses(idx, Flag.FLUID_INFLOW, "world", 30, 64, 0, 36, 64, 0));
        // Leaving counts toward NOWHERE or toward x 20, but not toward 5, 5, which is still inside
        // spawn.
        assertTrue(Rules.leaves(idx, Flag.HOPPER_OUT, "world", 0, 64, 0, Rules.NOWHERE, 0, 0));
        assertTrue(Rules.leaves(idx, Flag.HOPPER_OUT, "world", 0, 64, 0, 20, 64, 0));
        assertFalse(Rules.leaves(idx, Flag.HOPPER_OUT, "world", 0, 64, 0, 5, 64, 5));
        // With the step -1, 0, 0, a block at 11 lands on 10 inside spawn. A moved block at 12
        // lands on 11, which is outside. A block at 11 among the moved ones reaches 10 again. A
        // piston at 5 moving 6 toward 7 stays inside.
        assertTrue(Rules.piston(idx, "world", 11, 64, 0, new int[0][], -1, 0, 0));
        assertFalse(Rules.piston(idx, "world", 13, 64, 0, new int[][] {{12, 64, 0}}, -1, 0, 0));
        assertTrue(Rules.piston(idx, "world", 13, 64, 0, new int[][] {{12, 64, 0}, {11, 64, 0}}, -1, 0, 0));
        assertFalse(Rules.piston(idx, "world", 5, 64, 0, new int[][] {{6, 64, 0}}, 1, 0, 0));
    }

    @Test
    void pluginFlagsAnswerFromTheAreaScopeThenTheActivePublicScope() {
        // Alex is a Builder member of spawn and Steve is not, so the members and everyone scopes
        // split them.
        Area a = spawn().withMember(new Member(alex.getUniqueId(), "Alex", Member.Role.BUILDER));
        PublicRegion pub = PublicRegion.empty("world").withActive(true);
        Guard g = guard(pub, a);
        PluginFlagGuard flags = new PluginFlagGuard(g);
        // Before any rules are loaded, the answer is null.
        assertNull(flags.answer("shops.trade", true, steve, "world", 1, 64, 1));
        flags.rules(PluginRules.EMPTY.with("spawn", "everyone", "shops.trade", DENY)
                .with("spawn", "members", "shops.trade", ALLOW).with("spawn", "everyone", "shops.open", ALLOW)
                .with(PluginRules.publicScope("world"), "everyone", "shops.trade", ALLOW));
        // Inside spawn Steve falls under everyone and is denied, while Alex as a member is
        // allowed, and false when the boolean argument is false. At 50, 64, 1, outside spawn, the
        // active public scope allows. shops.other has no rule anywhere.
        assertEquals(false, flags.answer("shops.trade", true, steve, "world", 1, 64, 1));
        assertEquals(true, flags.answer("shops.trade", true, alex, "world", 1, 64, 1));
        assertEquals(false, flags.answer("shops.trade", false, alex, "world", 1, 64, 1));
        assertEquals(true, flags.answer("shops.trade", true, steve, "world", 50, 64, 1));
        assertNull(flags.answer("shops.other", true, steve, "world", 1, 64, 1));
        // With the public region inactive, its scope no longer answers outside the area.
        g.index(AreaIndex.of(List.of(a), Map.of(), 1_000L, Map.of("world", pub.withActive(false))));
        assertNull(flags.answer("shops.trade", true, steve, "world", 50, 64, 1));
        // Bypass drops Steve's deny to null but keeps the allow, and the switch off clears even
        // that.
        bypassOn(steve, g);
        assertNull(flags.answer("shops.trade", true, steve, "world", 1, 64, 1));
        assertEquals(true, flags.answer("shops.open", true, steve, "world", 1, 64, 1));
        on = false;
        assertNull(flags.answer("shops.open", true, steve, "world", 1, 64, 1));
    }

    @Test
    void pushesLandPastTheEdgeAndHealFeedStepsStopAtTheirBounds() {
        // For the square of radius 5, the true form moves x 8 to 7.5 and the false form moves it
        // to 4.5, inside the edge; z stays 3. For the circle, 3.5, 4.5 goes to 4.7, 6.1.
        Area square = Area.create("sq", "world", Shape.SQUARE, 0, 0, 5, "safe", Map.of());
        assertArrayEquals(new double[] {7.5, 3}, PlayerRules.across(square, 8, 3, true), 1e-9);
        assertArrayEquals(new double[] {4.5, 3}, PlayerRules.across(square, 8, 3, false), 1e-9);
        Area circle = Area.create("ci", "world", Shape.CIRCLE, 0, 0, 5, "safe", Map.of());
        assertArrayEquals(new double[] {4.7, 6.1}, PlayerRules.across(circle, 3.5, 4.5, true), 1e-9);
        // 18 plus 4 would be 22 but yields 20.0. 3 minus 2 with 2 as the third argument yields
        // 2.0, not 1, and from 2 the same step yields null. 10 plus 2, with 3 as the second
        // argument, yields null when the last argument is 4 and 12.0 when it is 6.
        assertEquals(20.0, PlayerRules.step(18, "4", "", "", "", 1));
        assertEquals(2.0, PlayerRules.step(3, "-2", "", "2", "", 1));
        assertNull(PlayerRules.step(2, "-2", "", "2", "", 1));
        assertNull(PlayerRules.step(10, "2", "3", "", "", 4));
        assertEquals(12.0, PlayerRules.step(10, "2", "3", "", "", 6));
    }
}
