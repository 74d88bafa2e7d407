// Checks the managed-areas quota in Limits (who counts as managing, and when an edit puts a newly
// granted manager over their limit) and that a non-player sender gets no caps.
package at.pelnolin.vystormprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;

class LimitsTest {

    /**
     * Fixed clock value passed as the "now" argument; one group membership below ends at NOW + 10
     * so both sides of that end can be checked.
     */
    static final long NOW = 1_000_000L;
    static final UUID STEVE = new UUID(0, 1), ALEX = new UUID(0, 2);
    /**
     * A cap of two areas paired with the node that grants it; overLimit hands this same limit back
     * in its result.
     */
    static final Limits.Limit TWO = new Limits.Limit(2, "vystormprotect.limit.areas.2");
    /**
     * Limit lookup handed to overLimit: Steve is capped at TWO, and every other id, Alex included,
     * gets UNLIMITED with no node.
     */
    static final Function<UUID, Limits.Limit> LIMITS =
            id -> id.equals(STEVE) ? TWO : new Limits.Limit(Limits.UNLIMITED, null);

    /**
     * Circle of radius 10 at 0,0 in world, kind safe, with no flags.
     */
    static Area area(String name) {
        return Area.create(name, "world", Shape.CIRCLE, 0, 0, 10, "safe", Map.of());
    }

    /**
     * Adds a MANAGER row; the display name follows from the id, Steve for STEVE and Alex for any
     * other id.
     */
    static Area managed(String name, UUID who) {
        return area(name).withMember(new Member(who, who.equals(STEVE) ? "Steve" : "Alex", Member.Role.MANAGER));
    }

    /**
     * Keys areas by name in insertion order, the shape overLimit takes for its before and after
     * maps; a repeated name keeps the last area.
     */
    static Map<String, Area> byName(Area... areas) {
        Map<String, Area> m = new LinkedHashMap<>();
        for (Area a : areas) m.put(a.name(), a);
        return m;
    }

    @Test
    void managesByManagerRowOrManagingGroupHeldAtNow() {
        Area a = managed("a", STEVE).withMember(new Member(ALEX, "Alex", Member.Role.BUILDER));
        // Steve manages a through his manager row, while Alex's builder row on the same area does
        // not count.
        assertTrue(Limits.manages(a, STEVE, NOW));
        assertFalse(Limits.manages(a, ALEX, NOW));
        // Area b has no member rows, so Alex can manage it only through the group's player entry,
        // which he holds until NOW + 10.
        Area b = area("b").withGroup(new Group("mods", 0, "", Map.of(), Map.of(), true).withPlayer(ALEX, "Alex", NOW + 10));
        assertTrue(Limits.manages(b, ALEX, NOW));
        // At NOW + 10 itself the membership no longer counts.
        assertFalse(Limits.manages(b, ALEX, NOW + 10));
        // Of a, b and c only b is managed by Alex, so the count is 1.
        assertEquals(1, Limits.managed(List.of(a, b, area("c")), ALEX, NOW));
    }

    @Test
    void newlyGrantedManagerOverTheLimitIsReported() {
        // Before the edit Steve manages a1 and a2, exactly his cap of 2; the after map makes him
        // manager of a3 as well, giving 3 > 2, so an Over naming him and his limit comes back.
        Map<String, Area> before = byName(managed("a1", STEVE), managed("a2", STEVE), area("a3"));
        Limits.Over over = Limits.overLimit(before,
                byName(managed("a1", STEVE), managed("a2", STEVE), managed("a3", STEVE)), LIMITS, NOW);
        assertEquals(STEVE, over.player());
        assertEquals("Steve", over.name());
        assertEquals(TWO, over.limit());
        // exactly at the limit fits
        assertNull(Limits.overLimit(byName(managed("a1", STEVE), area("a2")),
                byName(managed("a1", STEVE), managed("a2", STEVE)), LIMITS, NOW));
        // a builder row is no management
        Area builder = area("a3").withMember(new Member(STEVE, "Steve", Member.Role.BUILDER));
        // Steve's row on a3 is a builder row, so he still manages only 2 areas and nothing is
        // reported.
        assertNull(Limits.overLimit(before, byName(managed("a1", STEVE), managed("a2", STEVE), builder), LIMITS, NOW));
    }

    @Test
    void onlyNewManagementCountsAndUnlimitedPlayersPass() {
        // already over before the edit: an edit that grants nothing new passes
        Map<String, Area> before = byName(managed("a1", STEVE), managed("a2", STEVE), managed("a3", STEVE));
        // Steve already manages 3 areas, one over his cap, but the edit only widens a3, so no
        // management is newly granted and the result is null.
        Map<String, Area> after = byName(managed("a1", STEVE), managed("a2", STEVE), managed("a3", STEVE).withRadius(20));
        assertNull(Limits.overLimit(before, after, LIMITS, NOW));
        // Alex gains 3 managed areas from an empty before map, yet LIMITS gives him UNLIMITED.
        assertNull(Limits.overLimit(Map.of(), byName(managed("b1", ALEX), managed("b2", ALEX), managed("b3", ALEX)), LIMITS, NOW));
    }

    @Test
    void managingGroupCountsAndNamesThePlayerFromTheGroup() {
        // The group lists Steve under the name Stevie, and with no member row on a3 that is the
        // name the report carries.
        Group mods = new Group("mods", 0, "", Map.of(), Map.of(), true).withPlayer(STEVE, "Stevie");
        Limits.Over over = Limits.overLimit(byName(managed("a1", STEVE), managed("a2", STEVE), area("a3")),
                byName(managed("a1", STEVE), managed("a2", STEVE), area("a3").withGroup(mods)), LIMITS, NOW);
        assertEquals(STEVE, over.player());
        assertEquals("Stevie", over.name());
    }

    @Test
    void nonPlayerSenderIsNotCapped() {
        CommandSender console = null;   // stands for any sender that is not a Player
        // With a null sender radius yields an unlimited limit and radiusCap yields 0, the same 0
        // an op gets in the panel rights checks.
        assertTrue(Limits.radius(console, 256, 64).unlimited());
        assertEquals(0, Limits.radiusCap(console, 256, 64));
        assertTrue(Limits.areas(console).unlimited());
    }
}
