// Checks how Rights resolves a flag for a player in an area: per-player entry, groups by priority,
// members/non-members rows, the everyone baseline, expiry, permission membership, member()/manages().
package at.pelnolin.vystormprotect;

import static at.pelnolin.vystormprotect.FlagState.ALLOW;
import static at.pelnolin.vystormprotect.FlagState.DENY;
import static at.pelnolin.vystormprotect.FlagState.INHERIT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Each test builds one area, compiles it into Rights with Rights.of at a fixed time and a map of
 * global groups, then asserts the FlagState that resolve gives for a player id, an optional
 * PlayerView and a flag; member() and manages() are read from the same compiled Rights.
 */
class RightsTest {

    /**
     * A fixed clock handed to Rights.of, so membership end times are compared with a known instant
     * instead of the wall clock.
     */
    static final long NOW = 1_000_000L;
    /**
     * Three distinct ids made from small numbers; the tests give each of them a different kind of
     * tie to the area, or none.
     */
    static final UUID STEVE = new UUID(0, 1), ALEX = new UUID(0, 2), BOB = new UUID(0, 3);

    /**
     * Every test gets the same circle named spawn in world at 0,0 with radius 32 and the spawn
     * kind; only the everyone-level flags passed in differ.
     */
    static Area area(Map<Flag, FlagState> flags) {
        return Area.create("spawn", "world", Shape.CIRCLE, 0, 0, 32, "spawn", flags);
    }

    /**
     * The group has an empty permission, no extra map, the given rights and manage off; the result
     * of each withPlayer call is kept in g, so every listed player ends up in the returned group.
     */
    static Group group(String name, int priority, Map<Flag, FlagState> rights, UUID... players) {
        Group g = new Group(name, priority, "", Map.of(), rights, false);
        for (UUID id : players) g = g.withPlayer(id, "p");
        return g;
    }

    @Test
    void builderMemberBuildsWhereSpawnPresetDeniesEveryoneElse() {
        // The spawn preset supplies the everyone rows, so Alex, who has no tie to the area, gets
        // its DENY on BUILD, while the builder role lets Steve build.
        Area a = area(Presets.of("spawn")).withMember(new Member(STEVE, "Steve", Member.Role.BUILDER));
        Rights r = Rights.of(a, Map.of(), NOW);
        assertEquals(ALLOW, r.resolve(STEVE, null, Flag.BUILD));
        assertEquals(DENY, r.resolve(ALEX, null, Flag.BUILD));
        // the builder group grants no non-player flag
        assertEquals(DENY, r.resolve(STEVE, null, Flag.PVP));
    }

    @Test
    void perPlayerEntryComesBeforeGroups() {
        // Steve is in guards at priority 500 with BUILD and FIRE allowed, but his own entry sets
        // BUILD to DENY, and that entry is read first.
        Area a = area(Map.of())
                .withGroup(group("guards", 500, Map.of(Flag.BUILD, ALLOW, Flag.FIRE, ALLOW), STEVE))
                .withPlayerFlag(STEVE, "Steve", Flag.BUILD, DENY);
        Rights r = Rights.of(a, Map.of(), NOW);
        assertEquals(DENY, r.resolve(STEVE, null, Flag.BUILD));
        assertEquals(ALLOW, r.resolve(STEVE, null, Flag.FIRE));  // unset in the entry: groups decide
    }

    @Test
    void denyBeatsAllowAtOnePriorityInEitherOrder() {
        // a and b share priority 50 and disagree on BUILD and FIRE in opposite directions, so DENY
        // wins whichever of them holds ALLOW; c at 60 is above them and d at 40 below them.
        Area a = area(Map.of())
                .withGroup(group("a", 50, Map.of(Flag.BUILD, ALLOW, Flag.FIRE, DENY), STEVE))
                .withGroup(group("b", 50, Map.of(Flag.BUILD, DENY, Flag.FIRE, ALLOW), STEVE))
                .withGroup(group("c", 60, Map.of(Flag.TNT, ALLOW), STEVE))
                .withGroup(group("d", 40, Map.of(Flag.PVP, ALLOW), STEVE));
        Rights r = Rights.of(a, Map.of(), NOW);
        assertEquals(DENY, r.resolve(STEVE, null, Flag.BUILD));
        assertEquals(DENY, r.resolve(STEVE, null, Flag.FIRE));
        // higher groups the player is in that leave PVP open do not end the search
        assertEquals(ALLOW, r.resolve(STEVE, null, Flag.PVP));
    }

    @Test
    void decidedHigherPriorityStopsLowerOnesAndOnlyJoinedGroupsCount() {
        // Steve is in both groups and vip at 90 already allows BUILD, so jail at 80 is never
        // reached for him; Alex is in jail alone and gets its DENY.
        Area a = area(Map.of())
                .withGroup(group("vip", 90, Map.of(Flag.BUILD, ALLOW), STEVE))
                .withGroup(group("jail", 80, Map.of(Flag.BUILD, DENY), STEVE, ALEX));
        Rights r = Rights.of(a, Map.of(), NOW);
        assertEquals(ALLOW, r.resolve(STEVE, null, Flag.BUILD));
        assertEquals(DENY, r.resolve(ALEX, null, Flag.BUILD));
    }

    @Test
    void membersAndNonMembersRowsThenEveryone() {
        // The everyone row denies BUILD and FIRE. Trace for Alex, who is no member: BUILD finds
        // nothing in the non-members row, so the everyone DENY holds; FIRE finds ALLOW in the
        // non-members row. Bob's entry sets only PVP, yet it makes him a member.
        Area a = area(Map.of(Flag.BUILD, DENY, Flag.FIRE, DENY))
                .withGroup(group("guests", 5, Map.of(Flag.PVP, ALLOW), STEVE))
                .withPlayerFlag(BOB, "Bob", Flag.PVP, ALLOW)
                .withSubjectFlag("members", Flag.BUILD, ALLOW)
                .withSubjectFlag("non-members", Flag.FIRE, ALLOW);
        Rights r = Rights.of(a, Map.of(), NOW);
        // Steve is a member through a group silent on BUILD, Bob through a per-player entry
        assertEquals(ALLOW, r.resolve(STEVE, null, Flag.BUILD));
        assertEquals(ALLOW, r.resolve(BOB, null, Flag.BUILD));
        assertTrue(r.member(BOB, null));
        assertEquals(DENY, r.resolve(ALEX, null, Flag.BUILD));
        // the non-members row is not read for members: Steve falls to everyone
        assertEquals(DENY, r.resolve(STEVE, null, Flag.FIRE));
        assertEquals(ALLOW, r.resolve(ALEX, null, Flag.FIRE));
        // TNT is set nowhere, so resolve hands back INHERIT instead of picking an allow or deny
        // itself.
        assertEquals(INHERIT, r.resolve(ALEX, null, Flag.TNT));
    }

    @Test
    void nullIdGetsEveryoneOnly() {
        // BUILD is set only in the non-members row and FIRE is denied for everyone, while the
        // managing group all would allow FIRE to anyone whose view holds node.all.
        Area a = area(Map.of(Flag.FIRE, DENY))
                .withSubjectFlag("non-members", Flag.BUILD, DENY)
                .withGroup(new Group("all", 100, "node.all", Map.of(), Map.of(Flag.FIRE, ALLOW), true));
        Rights r = Rights.of(a, Map.of(), NOW);
        // the view holds the group's node, yet a null id reaches neither groups nor subject rows
        PlayerView all = new PlayerView(Set.of("node.all"), null);
        // INHERIT shows the non-members DENY on BUILD was not applied to the null id.
        assertEquals(INHERIT, r.resolve(null, all, Flag.BUILD));
        assertEquals(DENY, r.resolve(null, all, Flag.FIRE));
        assertFalse(r.member(null, all));
        assertFalse(r.manages(null, all));
    }

    @Test
    void expiredMembershipIsLeftOutAtCompileTime() {
        // Steve's end time equals NOW and already counts as expired; Alex's ends one step later,
        // so he is still in the group at NOW.
        Group g = group("temps", 50, Map.of(Flag.BUILD, ALLOW))
                .withPlayer(STEVE, "Steve", NOW)        // ends exactly now: expired
                .withPlayer(ALEX, "Alex", NOW + 1);
        Area a = area(Map.of(Flag.BUILD, DENY)).withGroup(g);
        Rights r = Rights.of(a, Map.of(), NOW);
        assertEquals(DENY, r.resolve(STEVE, null, Flag.BUILD));
        assertFalse(r.member(STEVE, null));
        assertEquals(ALLOW, r.resolve(ALEX, null, Flag.BUILD));
        // Compiling again at NOW + 1 puts Alex's end time equal to the compile time, so his
        // membership is dropped as well and the everyone DENY applies.
        assertEquals(DENY, Rights.of(a, Map.of(), NOW + 1).resolve(ALEX, null, Flag.BUILD));
    }

    @Test
    void groupPermissionInTheViewMakesAMember() {
        // Group.create gives the guards group builder rights; nobody is added by id, so membership
        // here comes from the permission node only, built in the tested string from the area id
        // spawn and the group name guards.
        Area a = area(Map.of(Flag.BUILD, DENY))
                .withGroup(Group.create("spawn", "guards", Group.BUILDER).withPriority(50));
        Rights r = Rights.of(a, Map.of(), NOW);
        PlayerView holds = new PlayerView(Set.of("vystormprotect.group.spawn.guards"), null);
        assertEquals(ALLOW, r.resolve(STEVE, holds, Flag.BUILD));
        assertTrue(r.member(STEVE, holds));
        // With PlayerView.NONE or a null view Steve holds no node, so he is no member and falls
        // back to the everyone DENY.
        assertEquals(DENY, r.resolve(STEVE, PlayerView.NONE, Flag.BUILD));
        assertFalse(r.member(STEVE, null));
        // the built-in groups have an empty permission, which no view holds
        assertFalse(r.member(STEVE, new PlayerView(Set.of(""), null)));
    }

    @Test
    void attachedGlobalGroupCountsAndMissingOneIsSkipped() {
        // guards exists only in the global map given to Rights.of; the area names it and gone, and
        // gone, missing from that map, is passed over without error.
        Group guards = group("guards", 50, Map.of(Flag.BUILD, ALLOW), STEVE).withManage(true);
        Area a = area(Map.of(Flag.BUILD, DENY)).withAttached(List.of("guards", "gone"));
        Rights r = Rights.of(a, Map.of("guards", guards), NOW);
        assertEquals(ALLOW, r.resolve(STEVE, null, Flag.BUILD));
        assertTrue(r.manages(STEVE, null));
        // With a null global map nothing attached is found, so Steve has no group and gets the
        // everyone DENY.
        assertEquals(DENY, Rights.of(a, null, NOW).resolve(STEVE, null, Flag.BUILD));
    }

    @Test
    void managesNeedsAManagingGroup() {
        // boss has no players, manage on and the node node.boss; Steve is a builder, Alex a
        // manager, and Bob has no tie to the area.
        Area a = area(Map.of())
                .withMember(new Member(STEVE, "Steve", Member.Role.BUILDER))
                .withMember(new Member(ALEX, "Alex", Member.Role.MANAGER))
                .withGroup(new Group("boss", 0, "node.boss", Map.of(), Map.of(), true));
        Rights r = Rights.of(a, Map.of(), NOW);
        assertTrue(r.member(STEVE, null));
        assertFalse(r.manages(STEVE, null));
        assertTrue(r.manages(ALEX, null));
        // Bob manages only through a view that holds node.boss; with PlayerView.NONE he does not.
        assertTrue(r.manages(BOB, new PlayerView(Set.of("node.boss"), null)));
        assertFalse(r.manages(BOB, PlayerView.NONE));
    }

    @Test
    void keyedRulesReadOwnScopeForOwnGroupsAndGlobalScopeForAttached() {
        // crew is the area's own group holding Steve; guards is a global group holding Alex and
        // reaches the area only by being attached.
        Area a = area(Map.of()).withGroup(group("crew", 50, Map.of(), STEVE)).withAttached(List.of("guards"));
        Rights r = Rights.of(a, Map.of("guards", group("guards", 40, Map.of(), ALEX)), NOW);
        // Trace: Steve is in crew, so the own-scope crew rule gives ALLOW before the members DENY;
        // Alex is in guards, read from the global scope, so ALLOW; Bob is no member, so the
        // non-members ALLOW; a null id reaches only the everyone DENY.
        PluginRules rules = PluginRules.EMPTY
                .with("spawn", Subject.own("crew"), "x.fly", ALLOW)
                .with(PluginRules.GLOBAL, Subject.global("guards"), "x.fly", ALLOW)
                .with("spawn", "members", "x.fly", DENY)
                .with("spawn", "non-members", "x.fly", ALLOW)
                .with("spawn", "everyone", "x.fly", DENY);
        // The area's own scope is looked up by area id, while rules for attached global groups
        // come from rules.globals().
        PluginRules.Scope own = rules.scope("spawn");
        assertEquals(ALLOW, r.resolve(STEVE, null, own, rules.globals(), "x.fly"));
        assertEquals(ALLOW, r.resolve(ALEX, null, own, rules.globals(), "x.fly"));
        assertEquals(ALLOW, r.resolve(BOB, null, own, rules.globals(), "x.fly"));
        assertEquals(DENY, r.resolve(null, null, own, rules.globals(), "x.fly"));
    }
}
