// The /protect jobs on areas (C1-C30, C39-C41), typed at the stand-in server in-process as the console
// and as players: each with more than one item and a harmless mistake, checked in the replies, in
// areas.yml and in what the change does to a player.
package at.pelnolin.vystormprotect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each test starts with Admin as an operator, Steve at 50, 65, 0 and a spawn circle of radius 16
 * around 0, 0 in world. Breaks near the origin therefore hit spawn, while Steve's own spot lies
 * outside it.
 */
class CommandsTest extends ServerTest {
    /**
     * Holds the output of the setup run, so c2 can check the spawn reply made before the test
     * body.
     */
    String setup;

    @BeforeEach
    void setUp() {
        setup = start("join Admin op", "join Steve", "walk Steve 50 65 0", "/protect spawn 16");
    }

    @Test
    void c1BareCommandListsForTheConsoleOpensTheMenuForAdminsRefusesOthers() {
        // One bare command gets three answers by sender: the console gets the area listing, the
        // subcommands and the limits, the operator Admin gets the menu panel, and Steve is
        // refused.
        run(in("/protect", "Admin /protect", "Steve /protect"),
                "console: spawn: Circle, radius 16, world 0, 0, kind spawn, priority 1000",
                "console: Subcommands of /protect: spawn,", "console: Limits:",
                "Admin sees panel protect:", "Steve chat: You are not allowed to do that.");
    }

    @Test
    void c2SpawnProtectsMovesAndNamesPerWorld() throws Exception {
        // The reply is taken from setUp's output, since spawn was protected there.
        assertTrue(setup.contains("console: Spawn protected as spawn: radius 16 at 0, 0 in world."), setup);
        // The break at 3, 64, 3 lies about 4.2 blocks from the centre, well inside radius 16. A
        // second spawn command in world moves the existing area rather than making one. In nether,
        // Admin's spawn gets the name spawn-nether.
        run(in("break Steve 3 64 3", "/protect spawn 12", "world nether", "tp Admin 0 65 0 nether",
                        "Admin /protect spawn 8"),
                "Steve actionbar: This area is protected.", "console: Spawn area spawn moved: radius 12",
                "Admin chat: Spawn protected as spawn-nether: radius 8 at 0, 0 in nether.");
        // Both spawn areas are stored: world's with the new radius 12 and nether's under its own
        // key.
        assertTrue(file("areas.yml").contains("radius: 12") && file("areas.yml").contains("  spawn-nether:\n    world: nether"));
    }

    @Test
    void c3CreateMakesSafeAreasAroundThePlayerOnly() throws Exception {
        // Create centres on Admin's spot at 100, 0. With no radius it uses 32, Farm is stored as
        // farm, and SHOP clashes with shop, so names compare without case. The console cannot
        // create, because it has no spot.
        run(in("walk Admin 100 65 0", "Admin /protect create shop 10", "Admin /protect create Farm",
                        "Admin /protect create SHOP", "/protect create x"),
                "Admin chat: Area shop created with radius 10.", "Admin chat: Area farm created with radius 32.",
                "Admin chat: An area named shop already exists.", "console: Only players can use this command.");
        // The new area takes Admin's x and z and kind safe.
        assertTrue(file("areas.yml").contains("  shop:\n    world: world\n    shape: circle\n    x: 100\n    z: 0\n    radius: 10\n    kind: safe"));
    }

    @Test
    void c4ListGoesInMatchOrder() {
        // shop gets priority 1200, above spawn's 1000. After both are deleted with confirm, the
        // list reports no areas.
        String out = run(in("walk Admin 100 65 0", "Admin /protect create shop 10", "/protect priority shop 1200",
                        "/protect list", "/protect delete shop confirm", "/protect delete spawn confirm", "/protect list"),
                "console: 2 areas:", "console: There are no areas yet.");
        // The listing is in match order, so shop at 1200 is printed before spawn.
        assertTrue(out.indexOf("console: shop: Circle, radius 10, world 100, 0, kind safe, priority 1200")
                < out.indexOf("console: spawn: Circle"), out);
    }

    @Test
    void c5InfoByNameOrWhereThePlayerStands() {
        // Admin's shop of radius 5 overlaps spawn, and info reports that spawn wins on its
        // priority 1000. At 300, 0 Admin stands in no area and is shown the public region instead.
        // The console must name an area.
        run(in("Admin /protect create shop 5", "/protect info spawn", "Admin /protect info", "walk Admin 300 65 0",
                        "Admin /protect info", "/protect info nope", "/protect info"),
                "console: spawn: Circle, radius 16, at 0, 0 in world, height No height limit, kind spawn, priority 1000.",
                "console: Denied: build,", "Id: spawn:vprotect.spawn.", "console: Overlaps shop; spawn wins (priority 1000).",
                "Admin chat: spawn: Circle", "Admin chat: You are not in any area.", "Admin chat: Public region of world: off",
                "console: No area named nope.", "console: Only players can use this without an area name.");
    }

    @Test
    void c6RenameMovesTheArea() throws Exception {
        // Renaming onto the taken name spawn and onto a.b are both refused, and the area found
        // under its new name keeps its radius 5.
        run(in("Admin /protect create shop 5", "/protect rename shop market", "/protect info market",
                        "/protect rename market spawn", "/protect rename market a.b", "/protect rename nope x"),
                "console: Area shop renamed to market.", "console: market: Circle, radius 5",
                "console: An area named spawn already exists.", "console: That name is not allowed.",
                "console: No area named nope.");
        // The saved key moves from shop to market.
        assertTrue(file("areas.yml").contains("  market:") && !file("areas.yml").contains("shop:"));
    }

    @Test
    void c7RadiusGrowsTheProtection() throws Exception {
        // x 30 lies outside radius 16, so the first break goes through; at radius 40 the same spot
        // is blocked. With limits.max-radius set to 50, a radius of 60 is refused with that bound
        // in the reply.
        run(in("break Steve 30 64 0", "/protect radius spawn 40", "break Steve 30 64 1",
                        "setting VystormProtect limits.max-radius 50", "/protect radius spawn 60"),
                "event BlockBreakEvent: allowed", "console: Radius of spawn is now 40.",
                "Steve actionbar: This area is protected.", "console: The radius must be between 0 and 50.");
        // Only the accepted radius 40 is saved, not the refused 60.
        assertTrue(file("areas.yml").contains("radius: 40"));
    }

    @Test
    void c8HeightLimitsTheProtectionToARange() throws Exception {
        // The bounds are given as 80 60 and read as Y 60 to 80, so a break at Y 50 lies below the
        // range and goes through. abc gets the usage line.
        run(in("/protect height spawn 80 60", "break Steve 2 50 2", "/protect height spawn abc"),
                "console: spawn now reaches from Y 60 to Y 80.", "event BlockBreakEvent: allowed",
                "console: Use /protect height AREA MIN MAX, or /protect height AREA off.");
        // The bounds are saved low first, whatever order they were typed in.
        assertTrue(file("areas.yml").contains("min-y: 60\n    max-y: 80"));
        // With the limit off, the same Y 50 spot near the centre is blocked again.
        run(in("/protect height spawn off", "break Steve 2 50 3"), "console: spawn has no height limit now.",
                "event BlockBreakEvent: cancelled");
    }

    @Test
    void c9CenterMovesTheAreaToThePlayer() {
        // Admin stands at 40, 0, and the centre moves there. The spot 2, 64, 3 is now 38 blocks
        // away and goes through, while 40, 64, 3 is 3 blocks away and is blocked. The console has
        // no spot to move the centre to.
        run(in("walk Admin 40 65 0", "Admin /protect center spawn", "break Steve 2 64 3", "break Steve 40 64 3",
                        "Admin /protect center nope", "/protect center spawn"),
                "Admin chat: The centre of spawn is now at 40, 0.", "event BlockBreakEvent: allowed\n> break Steve 40 64 3\n"
                        + "Steve actionbar: This area is protected.", "Admin chat: No area named nope.",
                "console: Only players can use this command.");
    }

    @Test
    void c10ShapeSquareProtectsTheCorners() throws Exception {
        // The corner 14, 64, 14 is about 19.8 blocks from the centre, outside the circle of 16. As
        // a square of the same radius, the area reaches 14, 64, 13.
        run(in("break Steve 14 64 14", "/protect shape spawn square", "break Steve 14 64 13", "/protect shape spawn hexagon"),
                "event BlockBreakEvent: allowed", "console: spawn is now a Square.",
                "Steve actionbar: This area is protected.");
        // The shape change is saved in lower case.
        assertTrue(file("areas.yml").contains("shape: square"));
    }

    @Test
    void c11FlagForEveryoneLetsPlayersFight() throws Exception {
        // At 2, 65, 0 Steve is inside spawn, whose pvp deny cancels the hit until pvp is set to
        // allow for everyone.
        run(in("walk Steve 2 65 0", "hit Steve Admin", "/protect flag spawn pvp allow", "hit Steve Admin",
                        "/protect flag spawn nosuch allow", "Admin /protect flag spawn pvp maybe"),
                "event EntityDamageByEntityEvent: cancelled", "console: pvp in spawn set to Allow.",
                "event EntityDamageByEntityEvent: allowed", "console: Unknown flag nosuch.");
        assertTrue(file("areas.yml").contains("pvp: allow"));
    }

    @Test
    void c12FlagForAPlayerAGroupOrAMemberClass() throws Exception {
        // -p, -g and -s scope a flag to a player, a group or a member class, and the replies name
        // the scope as p, w.guards and members. Steve's own build allow lets his break in spawn
        // through, and the unknown player Nobody is refused.
        run(in("/protect flag spawn build allow -p Steve", "break Steve 3 64 3", "/protect group guards create",
                        "/protect flag spawn chat-send deny -g guards", "/protect flag spawn pvp allow -s members",
                        "/protect flag spawn build allow -p Nobody"),
                "console: build in spawn set to Allow for p.", "event BlockBreakEvent: allowed",
                "console: chat-send in spawn set to Deny for w.guards.",
                "console: pvp in spawn set to Allow for members.", "console: Player Nobody not found.");
        // The player scope is saved by name, and the group's chat-send deny is saved too.
        assertTrue(file("areas.yml").contains("name: Steve") && file("areas.yml").contains("chat-send: deny"));
    }

    @Test
    void c13To17SharedGroupCreateAttachAddInfoDelete() throws Exception {
        // The second create of guards is refused, and ghost does not exist. Once Steve is added to
        // guards, his break in spawn goes through, and info reports build=allow among the group's
        // rights.
        run(in("/protect group guards create", "/protect group guards create", "Admin /protect create shop 5",
                        "/protect group guards attach spawn", "/protect group guards attach shop",
                        "/protect group ghost attach spawn", "/protect group guards add Steve",
                        "/protect group guards add Nobody", "break Steve 3 64 3", "/protect group guards info"),
                "console: Group guards created; permission node vystormprotect.group.guards.",
                "console: A group named guards already exists.", "console: Group guards attached to shop.",
                "console: No group named ghost.", "console: Group guards changed.", "console: Player Nobody not found.",
                "event BlockBreakEvent: allowed", "console: Group guards: priority 0, node vystormprotect.group.guards, "
                        + "manages false, players Steve, rights build=allow");
        // areas.yml keeps an attach list under an area that names guards.
        assertTrue(file("areas.yml").contains("attach:\n    - guards"));
        // Detaching and then deleting the group takes away Steve's access, so his next break is
        // blocked.
        run(in("/protect group guards detach shop", "/protect group guards delete", "break Steve 3 64 4"),
                "console: Group guards detached from shop.", "console: Group guards deleted.",
                "Steve actionbar: This area is protected.");
        // Deleting the group leaves no guards text in the file.
        assertFalse(file("areas.yml").contains("guards"));
    }

    @Test
    void c17And18AreaGroupPlayersAndSettings() throws Exception {
        // spawn:mods is a group of the area spawn, made with the visitor preset, and its node
        // joins the two parts with a dot. Steve sees the menu only after manage is on. high is not
        // a number, nosuch is not a flag and boss is not a preset. The final info shows priority
        // 30, node -, the added build right and two interact rights.
        run(in("/protect group spawn:mods create visitor", "/protect group nope:mods create",
                        "/protect group spawn:mods add Steve", "/protect group spawn:mods add Admin",
                        "/protect group spawn:mods remove Admin", "Steve /protect", "/protect group spawn:mods manage on",
                        "Steve /protect", "/protect group spawn:mods priority high", "/protect group spawn:mods priority 30",
                        "/protect group spawn:mods right build allow", "/protect group spawn:mods right nosuch allow",
                        "/protect group spawn:mods preset boss", "/protect group spawn:mods permission none",
                        "/protect group spawn:mods info", "/protect group spawn:mods delete"),
                "console: Group spawn:mods created; permission node vystormprotect.group.spawn.mods.",
                "console: No area named nope.", "Steve chat: You are not allowed to do that.", "Steve sees panel protect:",
                "console: That is not a number.", "console: Unknown flag nosuch.",
                "console: Unknown preset. Use builder, visitor or manager.",
                "console: Group spawn:mods: priority 30, node -, manages true, players Steve, rights build=allow, "
                        + "interact-doors=allow, interact-buttons=allow.", "console: Group spawn:mods deleted.");
        // Deleting the area group removes every mods entry from areas.yml.
        assertFalse(file("areas.yml").contains("mods"));
    }

    @Test
    void c19ValueRulesAreSetClearedAndActed() throws Exception {
        // A text rule takes the rest of the line, so greeting becomes Hi there. walk-speed accepts
        // 0.5 but refuses 7, outside 0.0 .. 1.0. When Steve walks into spawn at 5, 65, 0, a tick
        // later he gets the greeting.
        run(in("/protect value spawn greeting Hi there", "/protect value spawn walk-speed 0.5",
                        "/protect value spawn walk-speed 7", "/protect value spawn nosuch 1", "walk Steve 5 65 0", "tick"),
                "console: greeting of spawn is now Hi there.", "console: walk-speed of spawn is now 0.5.",
                "console: walk-speed does not accept that; allowed: 0.0 .. 1.0.", "console: Unknown rule nosuch.",
                "Steve chat: Hi there");
        // walk-speed is saved quoted as '0.5', so it is stored as text in YAML; the greeting is
        // saved unquoted.
        assertTrue(file("areas.yml").contains("values:\n      greeting: Hi there\n      walk-speed: '0.5'"));
        // Giving a rule no value clears it.
        run(in("/protect value spawn greeting"), "console: greeting of spawn cleared.");
    }

    @Test
    void c20ListsAddRemoveModeClear() throws Exception {
        // notablock is no material and is refused. The effects list has no mode, so allow is
        // refused there. After STONE is removed, allow mode lets only TORCH be placed: the TORCH
        // place goes through and the STONE place is blocked.
        run(in("/protect lists spawn block-place add torch", "/protect lists spawn block-place add stone",
                        "/protect lists spawn block-place add notablock", "/protect lists spawn block-place mode allow",
                        "/protect lists spawn effects mode allow", "/protect lists spawn nolist add x",
                        "/protect lists spawn block-place remove stone", "place Steve 5 65 5 TORCH", "place Steve 6 65 6 STONE"),
                "console: List block-place of spawn: TORCH, STONE.", "console: notablock does not fit the list block-place.",
                "console: List block-place of spawn is now in allow mode.",
                "console: Only lists with a mode take allow or deny.", "console: Unknown list nolist.",
                "event BlockPlaceEvent: allowed\n> place Steve 6 65 6 STONE\nSteve actionbar: This area is protected.",
                "console: List block-place of spawn: TORCH.");
        // The list is saved with its mode and its remaining TORCH entry.
        assertTrue(file("areas.yml").contains("block-place:\n        mode: allow\n        items:\n        - TORCH"));
        // clear empties the list, shown as -.
        run(in("/protect lists spawn block-place clear"), "console: List block-place of spawn: -.");
    }

    @Test
    void c21To24PresetKindPriorityDifficulty() throws Exception {
        // shop at 100, 0 is kind safe, so the break at 100, 64, 3 goes through until the spawn
        // preset blocks it. Setting kind spawn also sets priority 1000, and a later priority of
        // 1200 replaces it. The difficulty hint is 13 characters and accepted, while 49 x
        // characters pass the 48 limit. regions 100 64 0 shows both the 1200 priority and the
        // hint.
        run(in("walk Admin 100 65 0", "Admin /protect create shop 10", "break Steve 100 64 3",
                        "/protect preset shop spawn", "break Steve 100 64 4", "/protect preset shop castle",
                        "/protect kind shop spawn", "/protect priority shop 1200", "/protect priority shop 20000",
                        "/protect difficulty shop peaceful-zone", "/protect difficulty shop " + "x".repeat(49),
                        "regions 100 64 0"),
                "event BlockBreakEvent: allowed", "console: Preset spawn applied to shop.",
                "Steve actionbar: This area is protected.",
                "console: shop is now of kind spawn with priority 1000.", "console: Priority of shop is now 1200.",
                "console: Difficulty hint of shop is now peaceful-zone.",
                "console: The difficulty hint may be at most 48 characters long.",
                "VystormProtect/spawn/vprotect.shop priority 1200", "difficulty=peaceful-zone");
        // off removes the hint.
        run(in("/protect difficulty shop off"), "console: Difficulty hint of shop removed.");
        // kind spawn is saved with priority 1200 because the priority command came after the kind
        // command.
        assertTrue(file("areas.yml").contains("kind: spawn\n    priority: 1200"));
    }

    @Test
    void c25To27MembersListAddTimedRemove() throws Exception {
        // A bare add makes Steve a Builder, and manager 1d gives Admin a one-day membership.
        // Nobody is not a known player. The list shows 2 members, and Steve's break in spawn goes
        // through as a Builder.
        run(in("/protect member spawn list", "/protect member spawn add Steve", "/protect member spawn add Admin manager 1d",
                        "/protect member spawn add Steve builder 2h", "/protect member spawn add Nobody",
                        "/protect member spawn list", "break Steve 3 64 3"),
                "console: spawn has no members.", "console: Steve added to spawn as Builder.",
                "console: Admin added to spawn as Manager for 1 day.", "console: Use /protect member AREA add",
                "console: Player Nobody not found.", "console: spawn has 2 members:\nconsole: Admin (Manager) ",
                "console: Steve (Builder) ", "event BlockBreakEvent: allowed");
        // A timed membership is saved with an until key.
        assertTrue(file("areas.yml").contains("name: Admin\n            until: "));
        // The second remove finds no membership, and without it Steve's break is blocked again.
        run(in("/protect member spawn remove Steve", "/protect member spawn remove Steve", "break Steve 3 64 4"),
                "console: Steve removed from spawn.", "console: Steve is not a member of spawn.",
                "Steve actionbar: This area is protected.");
    }

    @Test
    void c28TpPutsThePlayerOnTheCentreUnlessTheAreaDeniesHimEntry() {
        // Admin is put in shop from 300, 0 and gets a menu tip. Info then finds shop where Admin
        // stands, and the console, which has no body to move, is refused.
        run(in("walk Admin 100 65 0", "Admin /protect create shop 5", "walk Admin 300 65 0", "Admin /protect tp shop",
                        "Admin /protect info", "Admin /protect tp nope", "/protect tp spawn"),
                "Admin chat: Teleported to shop.\nAdmin chat: Tip: /protect opens the menu.", "Admin chat: shop: Circle", "Admin chat: No area named nope.",
                "console: Only players can use this command.");
        // With entry denied in shop, Steve is refused even though he holds the admin node: the
        // teleport event is cancelled and his actionbar names the area.
        String out = run(in("/protect flag shop entry deny", "perm Steve set vystormprotect.admin", "Steve /protect tp shop"),
                "Steve actionbar: You may not enter shop.", "event PlayerTeleportEvent: cancelled");
        // No Teleported reply may appear for the refused teleport.
        assertFalse(out.contains("Teleported"), out);
    }

    @Test
    void c29DeleteAsksTheConsoleForConfirmAndPlayersInADialog() throws Exception {
        // The console must repeat the command with confirm, and a second confirmed delete finds no
        // shop. Admin gets a dialog instead, and saying no keeps spawn, so the list still counts 1
        // area.
        run(in("Admin /protect create shop 5", "/protect delete shop", "/protect delete shop confirm",
                        "/protect delete shop confirm", "Admin /protect delete spawn", "say Admin no", "/protect list"),
                "console: To delete shop, repeat the command with confirm at the end.", "console: Area shop deleted.",
                "console: No area named shop.", "Admin dialog: Delete area | Really delete the area spawn?",
                "console: 1 areas:");
        // Answering yes in the dialog deletes spawn.
        run(in("Admin /protect delete spawn", "say Admin yes"), "Admin chat: Area spawn deleted.");
        // The deleted area leaves no spawn: key in the file.
        assertFalse(file("areas.yml").contains("spawn:"));
    }

    @Test
    void c30ShowDrawsTheBorder() {
        // With no name the border of spawn, where Admin stands, is shown for 10 seconds, and
        // particles appear after the ticks. Steve protects a spawn of radius 4 in nether, which
        // Admin cannot show from world. With border-display.enabled false, show is refused.
        run(in("Admin /protect show", "tick 10", "Admin /protect show nope", "world nether",
                        "tp Steve 0 65 0 nether", "perm Steve set vystormprotect.admin", "Steve /protect spawn 4",
                        "Admin /protect show spawn-nether", "setting VystormProtect border-display.enabled false",
                        "Admin /protect show spawn"),
                "Admin chat: Showing the border of spawn for 10 seconds.", "Admin particles END_ROD",
                "Admin chat: No area named nope.", "Admin chat: spawn-nether is in the world nether.",
                "Admin chat: The border display is switched off.");
    }

    @Test
    void c39BypassTogglesForPlayersWithThePermission() {
        // Without the bypass node the toggle is refused. Once it is on, Steve's break in spawn
        // goes through, and after 40 ticks his actionbar reminds him. Toggling it again restores
        // the block.
        run(in("Steve /protect bypass", "perm Steve set vystormprotect.bypass", "Steve /protect bypass",
                        "break Steve 3 64 3", "tick 40", "Steve /protect bypass", "break Steve 3 64 4"),
                "Steve chat: You do not have permission.", "Steve chat: Bypass is on; areas no longer stop you.",
                "event BlockBreakEvent: allowed", "Steve actionbar: Bypass is on.",
                "Steve chat: Bypass is off; areas protect against you again.", "Steve actionbar: This area is protected.");
    }

    @Test
    void c40ReloadRereadsAreasYmlAndBlocksSavingOnProblems() throws Exception {
        // Both files are edited on disk directly, so only a reload can bring the changes in.
        Path file = dir.resolve("plugins/VystormProtect/areas.yml");
        Path config = dir.resolve("plugins/VystormProtect/config.yml");
        Files.writeString(file, file("areas.yml").replace("radius: 16", "radius: 25"));
        // The border display time goes from 10 to 20 seconds, which the show reply after reload
        // reflects.
        Files.writeString(config, Files.readString(config).replace("seconds: 10", "seconds: 20"));
        run(in("/protect reload", "/protect list", "Admin /protect show"), "console: Reloaded 1 areas.", "radius 25",
                "Admin chat: Showing the border of spawn for 20 seconds.");
        // 5000 lies beyond the allowed 0 to 4096, so reload reports one problem and the next
        // change is not saved.
        Files.writeString(file, file("areas.yml").replace("radius: 25", "radius: 5000"));
        run(in("Admin /protect reload", "/protect spawn 10"),
                "Admin chat: Reloaded with 1 problems; first: areas.spawn.radius must be 0 to 4096",
                "console: Not saved: ");
        // The out-of-range radius stays in the file, since saving is blocked while the problem
        // stands.
        assertTrue(file("areas.yml").contains("radius: 5000"));
    }

    @Test
    void c41FixflightTakesUnexplainedFlight() {
        // Nobody is not online. The Steve fix takes his flight, so the first all-online run finds
        // only Alex, and the second finds no flight left to take.
        run(in("fly Steve on", "join Alex", "fly Alex on", "/protect fixflight Nobody", "/protect fixflight Steve",
                        "/protect fixflight all-online", "/protect fixflight all-online"),
                "console: Nobody is not online.", "console: Took flight away from 1 players: Steve.",
                "console: Took flight away from 1 players: Alex.", "console: No flight to fix.");
    }

    @Test
    void suggestionsGoToTheConsoleOnly() {
        // The console gets area names and flag completions, while Admin gets none for either
        // command.
        run(in("Admin /protect create shop 5", "suggest console /protect info _", "suggest console /protect flag spawn pv",
                        "suggest Admin /protect info _", "suggest Admin /protect flag spawn pv"),
                "suggestions: spawn, shop", "suggestions: pvp", "suggestions: (none)\n> suggest Admin /protect flag spawn pv\nsuggestions: (none)");
    }
}
