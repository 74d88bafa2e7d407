// Checks the locks and refusals the panel menu rests on, for stand-in players with permissions: the
// SetRights locks and save checks, the radius limits, and the public switch's blocking stamp.
package at.pelnolin.vystormprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PanelRightsTest extends ServerTest {
    /**
     * Looked up by exact name after both have joined.
     */
    Player admin, steve;

    /**
     * Runs before each test: Admin joins as an op and Steve as a player with no extra permissions.
     */
    @BeforeEach
    void setUp() {
        start("join Admin op", "join Steve");
        admin = Bukkit.getPlayerExact("Admin");
        steve = Bukkit.getPlayerExact("Steve");
    }

    /**
     * Circle named shop at 0,0 in world carrying the safe preset's flags; only the radius varies
     * between calls.
     */
    static Area shop(int radius) {
        return Area.create("shop", "world", Shape.CIRCLE, 0, 0, radius, "safe", Presets.of("safe"));
    }

    @Test
    void editValueListAndPublicLocksFollowTheirNodesAndAnExplicitFalseBeatsAdmin() {
        // Steve has no lock on the shape but does on the centre, and the centre lock names the
        // node that would lift it.
        assertNull(SetRights.editLock(steve, SetRights.Edit.SHAPE));
        assertEquals("vystormprotect.area.edit.centre", SetRights.editLock(steve, SetRights.Edit.CENTRE).node());
        // The op admin passes every default lock checked here.
        assertNull(SetRights.editLock(admin, SetRights.Edit.CENTRE));
        assertNotNull(SetRights.publicLock(steve));
        assertNull(SetRights.publicLock(admin));
        // Game mode values and the effects list are locked for Steve by default, while the
        // greeting and the block-place list are not.
        assertNotNull(SetRights.valueLock(steve, Rule.GAME_MODE));
        assertNull(SetRights.valueLock(steve, Rule.GREETING));
        assertNotNull(SetRights.listLock(steve, ListRule.EFFECTS));
        assertNull(SetRights.listLock(steve, ListRule.BLOCK_PLACE));
        // An explicit false on the shape node locks even the op admin, and granting the centre
        // node lifts Steve's centre lock.
        run("perm Admin set vystormprotect.area.edit.shape false", "perm Steve set vystormprotect.area.edit.centre");
        assertNotNull(SetRights.editLock(admin, SetRights.Edit.SHAPE));
        assertNull(SetRights.editLock(steve, SetRights.Edit.CENTRE));
        // the console is never locked
        assertNull(SetRights.editLock(Bukkit.getConsoleSender(), SetRights.Edit.PUBLIC));
    }

    @Test
    void aFlagIsLockedByAnInheritingChildAndTheSaveCheckBlamesItToo() {
        // Denying only the anvil child is enough to lock the containers parent; the denial carries
        // the parent key, the child and the child's node.
        run("perm Steve set vystormprotect.flag.set.anvil false");
        SetRights.Denial d = SetRights.flagLock(steve, Flag.INTERACT_CONTAINERS, Map.of());
        assertEquals("interact-containers", d.key());
        assertEquals("anvil", d.child());
        assertEquals("vystormprotect.flag.set.anvil", d.node());
        // a child set on its own keeps its value, so it and its children do not lock the parent
        assertNull(SetRights.flagLock(steve, Flag.INTERACT_CONTAINERS, Map.of(Flag.WORKSTATIONS, FlagState.ALLOW)));
        Area a = shop(10);
        // check compares an area before and after an edit; here the containers change is refused
        // with the same child blame, with 0 as the radius cap argument, which radiusMax below
        // treats as no cap.
        d = SetRights.check(steve, a, a.withFlag(Flag.INTERACT_CONTAINERS, FlagState.DENY), Map.of(), 0);
        assertEquals("anvil", d.child());
        // reason renders the denial through the plug-in's lang texts into one sentence naming both
        // the parent and the child.
        assertEquals("You may not change Containers, which also changes Anvils.",
                SetRights.reason(((ProtectPlugin) Bukkit.getPluginManager().getPlugin("VystormProtect")).lang(), steve, d));
        // kind and priority stay with admins; an unchanged area passes
        assertEquals(SetRights.Kind.ADMIN, SetRights.check(steve, a, a.withPriority(5), Map.of(), 0).kind());
        // The same priority change passes for the admin, and an unchanged area passes even for
        // Steve.
        assertNull(SetRights.check(admin, a, a.withPriority(5), Map.of(), 0));
        assertNull(SetRights.check(steve, a, a, Map.of(), 0));
    }

    @Test
    void radiusLimitsComeFromNodesTheOverCapRightOrTheConfig() {
        // Without limit nodes Steve gets the config cap of 128 with no node, out of a server
        // maximum of 4096; radiusCap gives the op 0, meaning no cap.
        assertEquals(new Limits.Limit(128, null), Limits.radius(steve, 4096, 128));
        assertEquals(128, Limits.radiusCap(steve, 4096, 128));
        assertEquals(0, Limits.radiusCap(admin, 4096, 128));
        Area a = shop(100);
        // Widening from 100 to 200 goes past the cap and the denial carries 128, while widening to
        // exactly 128 passes.
        SetRights.Denial over = SetRights.check(steve, a, a.withRadius(200), Map.of(), 128);
        assertEquals(128, over.cap());
        assertNull(SetRights.check(steve, a, a.withRadius(128), Map.of(), 128));
        // an area already above the cap may shrink while staying above it
        assertNull(SetRights.check(steve, shop(300), shop(300).withRadius(200), Map.of(), 128));
        // radiusMax keeps a current radius above the cap (300), otherwise gives the cap (128), and
        // with a cap of 0 gives the server maximum 4096.
        assertEquals(300, SetRights.radiusMax(shop(300), 4096, 128));
        assertEquals(128, SetRights.radiusMax(shop(30), 4096, 128));
        assertEquals(4096, SetRights.radiusMax(shop(30), 4096, 0));
        // Of the two radius nodes the larger, 300, wins and beats the config cap; with a maximum
        // of 256 the value is cut to 256 but the node is still reported.
        run("perm Steve set vystormprotect.limit.radius.300", "perm Steve set vystormprotect.limit.radius.50");
        assertEquals(new Limits.Limit(300, "vystormprotect.limit.radius.300"), Limits.radius(steve, 4096, 128));
        assertEquals(new Limits.Limit(256, "vystormprotect.limit.radius.300"), Limits.radius(steve, 256, 128));
        run("perm Steve unset vystormprotect.limit.radius.300", "perm Steve unset vystormprotect.limit.radius.50",
                "perm Steve set vystormprotect.area.edit.radius-over-cap");
        // Once both nodes are gone and the over-cap right is granted, Steve's radius is unlimited.
        assertTrue(Limits.radius(steve, 4096, 128).unlimited());
    }

    @Test
    void switchingThePublicRegionOnNeedsEveryFlagItCarriesAndItsStampFollowsTheBlockingList() {
        // An inactive public region of world that carries keep-inventory allow.
        PublicRegion off = PublicRegion.empty("world").withFlag(Flag.KEEP_INVENTORY, FlagState.ALLOW);
        run("perm Steve set vystormprotect.area.edit.public");
        // Steve may edit the public region but not keep-inventory, and switching on needs every
        // flag the region carries, so the denial names keep-inventory.
        SetRights.Denial d = SetRights.checkPublic(steve, Map.of("world", off), Map.of("world", off.withActive(true)));
        assertEquals("keep-inventory", d.key());
        assertNull(SetRights.checkPublic(admin, Map.of("world", off), Map.of("world", off.withActive(true))));
        // The stamp changes with a fishing deny and a block-place entry but not with a pvp deny or
        // a spawn-types entry; the public region switch in the panel uses it to refuse a yes when
        // what switching on would block changed while the dialog waited.
        String stamp = off.blockingStamp();
        assertEquals(stamp, off.withFlag(Flag.PVP, FlagState.DENY).blockingStamp());
        assertNotEquals(stamp, off.withFlag(Flag.FISHING, FlagState.DENY).blockingStamp());
        assertNotEquals(stamp, off.withList(ListRule.BLOCK_PLACE, ListRule.Value.EMPTY.with("TNT")).blockingStamp());
        assertEquals(stamp, off.withList(ListRule.SPAWN_TYPES, ListRule.Value.EMPTY.with("ZOMBIE")).blockingStamp());
    }
}
