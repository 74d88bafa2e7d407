// The /protect public jobs (C31-C38): a world's rules outside all areas, typed at the stand-in server
// in-process, checked in the replies, in areas.yml and on a player outside every area.
package at.pelnolin.vystormprotect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Every test starts from the same scene: Admin is an operator, Steve stands at 50, 65, 0, a nether
 * world exists and a spawn circle of radius 16 lies around 0, 0. Steve is 50 blocks from that
 * centre, so his breaks and places at x 50 fall outside every area and meet only the public region
 * of world.
 */
class CommandsPublicTest extends ServerTest {
    @BeforeEach
    void setUp() {
        // The nether world is made before the spawn command so the copy and per-world jobs below
        // have a second world to reach.
        start("join Admin op", "join Steve", "walk Steve 50 65 0", "world nether", "/protect spawn 16");
    }

    @Test
    void c31InfoShowsTheRegionOfAWorld() {
        // The console names no world and gets the region of world, while Admin names world
        // outright. After a flag, a list entry and a group, the status reads 2 settings waiting
        // because the region is still off; mars is not a world here.
        run(in("/protect public", "/protect public flag pvp deny", "/protect public lists block-place add tnt",
                        "/protect public group vip create", "Admin /protect public world", "/protect public mars"),
                "console: Public region of world: off, 0 settings.\nconsole: Set: -.\nconsole: Not offered here: fluid-inflow,",
                "Admin chat: Public region of world: off, 2 settings waiting.", "Admin chat: Set: pvp=deny.",
                "Admin chat: Group vip: node vystormprotect.public.vip, rights -.",
                "Admin chat: List block-place (deny): TNT.", "console: World mars not found.");
    }

    @Test
    void c32To34FlagThenOnAndOffActOutsideTheAreas() throws Exception {
        // The build deny is stored while the region is off, so the break at 50, 64, 0 still goes
        // through. The pvp deny names nether, so world counts only 1 setting when it is switched
        // on. The second on is refused, and only then is the break at 50, 64, 1 blocked.
        run(in("/protect public flag build deny", "/protect public flag pvp deny nether", "/protect public flag nosuch deny",
                        "break Steve 50 64 0", "/protect public on", "/protect public on", "break Steve 50 64 1"),
                "console: build in the public region of world set to Deny.",
                "console: Saved, but the public region of world is off;", "console: pvp in the public region of nether set to Deny.",
                "console: Unknown flag nosuch.", "event BlockBreakEvent: allowed",
                "console: Public region of world switched on with 1 settings.", "console: The public region of world is already on.",
                "Steve actionbar: This area is protected.");
        // The region of world is kept under its world's key with active true and the build flag.
        assertTrue(file("areas.yml").contains("  world:\n    world: world\n    active: true\n    flags:\n      build: deny"));
        // Switching off twice gives the already-off reply, and the break at 50, 64, 2 goes through
        // again.
        run(in("/protect public off", "/protect public off", "break Steve 50 64 2"), "console: Public region of world switched off.",
                "console: The public region of world is already off.", "event BlockBreakEvent: allowed");
    }

    @Test
    void c33PlayersConfirmOnlyWhatTheRegionWouldBlock() {
        // Switching on nether, whose only setting is pvp deny, goes through at once. Switching on
        // world with build deny lists what it would block and waits, so the status still shows
        // off, 1 settings waiting. Only the confirm form switches it on, and it writes an INFO
        // line to the log.
        run(in("/protect public flag pvp deny nether", "Admin /protect public on nether", "Admin /protect public flag build deny",
                        "Admin /protect public on", "Admin /protect public", "Admin /protect public on confirm"),
                "Admin chat: Public region of nether switched on with 1 settings.",
                "Admin chat: Switching on the public region of world blocks: build, bucket-fill, bucket-empty. Add confirm",
                "Admin chat: Public region of world: off, 1 settings waiting.",
                "Admin chat: Public region of world switched on with 1 settings.",
                "log INFO [VystormProtect]: Admin switched the public region of world on (blocks build,");
    }

    @Test
    void c35And36ResetAndCopy() throws Exception {
        // A bare copy takes world's region to the one other world, nether, which then shows 2
        // settings waiting: the build flag and the TNT entry. Once nether is switched on, a copy
        // skips it, so 0 worlds are copied and nether is named as skipped.
        run(in("/protect public flag build deny", "/protect public lists block-place add tnt", "/protect public copy",
                        "/protect public nether", "/protect public on nether", "/protect public copy world"),
                "console: Public region of world copied to 1 worlds.", "console: Public region of nether: off, 2 settings waiting.",
                "console: Public region of world copied to 0 worlds.\nconsole: Skipped because their public region is on: nether.");
        // The copied build flag sits in nether's entry next to the active state that the later on
        // command set.
        assertTrue(file("areas.yml").contains("  nether:\n    world: nether\n    active: true\n    flags:\n      build: deny"));
        // Reset without a world goes to world; mars again is not a world.
        run(in("/protect public reset nether", "/protect public reset", "/protect public reset mars"),
                "console: Public region of nether reset.", "console: Public region of world reset.", "console: World mars not found.");
        // After both resets areas.yml holds no public: text at all.
        assertFalse(file("areas.yml").contains("public:"));
    }

    @Test
    void c37ListsOfThePublicRegion() throws Exception {
        // The first add names world and the next ones leave it out; both reach the same list.
        // nonsense is refused as no material, and removing STONE leaves TNT, which blocks Steve's
        // TNT place once the region is on.
        run(in("/protect public lists block-place add tnt world", "/protect public lists block-place add stone",
                        "/protect public lists block-place add nonsense", "/protect public lists block-place remove stone",
                        "/protect public on", "place Steve 50 65 0 TNT", "/protect public lists block-place clear world"),
                "console: List block-place of public region of world: TNT, STONE.",
                "console: nonsense does not fit the list block-place.", "console: List block-place of public region of world: TNT.",
                "Steve actionbar: This area is protected.", "console: List block-place of public region of world: -.");
        // After clear, TNT is gone from the saved file too.
        assertFalse(file("areas.yml").contains("TNT"));
    }

    @Test
    void c38GroupsOfThePublicRegionGoByTheirNode() throws Exception {
        // The group right build allow outweighs the region's build deny for Steve once he holds
        // the group's default node, and some ticks pass before the break is tried. The second
        // create, priority x, bad!node and the missing ghost group are each refused, and
        // permission none shows the node as -.
        run(in("/protect public flag build deny", "/protect public group vip create", "/protect public group vip create",
                        "/protect public group vip right build allow", "/protect public group vip priority 5",
                        "/protect public group vip priority x", "/protect public on", "perm Steve set vystormprotect.public.vip",
                        "tick 100", "break Steve 50 64 0", "/protect public group vip permission none",
                        "/protect public group vip permission bad!node", "/protect public group ghost delete"),
                "console: Public group vip of world changed; node vystormprotect.public.vip.",
                "console: A group named vip already exists.", "console: That is not a number.", "event BlockBreakEvent: allowed",
                "console: Public group vip of world changed; node -.", "console: That is not a valid permission node.",
                "console: No group named ghost.");
        // With the node changed to my.vip, Steve loses the old node and gets my.vip, and his break
        // still goes through, so the group follows whatever node it is set to.
        run(in("/protect public group vip permission my.vip", "perm Steve unset vystormprotect.public.vip",
                        "perm Steve set my.vip", "tick 100", "break Steve 50 64 1", "/protect public group vip delete"),
                "console: Public group vip of world changed; node my.vip.", "event BlockBreakEvent: allowed");
        // Deleting the group removes every vip entry from areas.yml.
        assertFalse(file("areas.yml").contains("vip"));
    }
}
