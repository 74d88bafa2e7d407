// Acts out the plug-in's services (jobs O1-O16: placeholders, settings, admin module, areas.yml and
// plugin-flags.yml, region publishing, timers, bypass, permission nodes, overlaps, life cycle, limits)
// on the stand-in server, one short test a job or a few jobs sharing one setup.
package at.pelnolin.vystormprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.GameMode;
import org.junit.jupiter.api.Test;

/**
 * Each test types console lines into the in-process server through ServerTest, then checks the
 * printed text, the block event outcomes or the files written in the plug-in's data folder.
 */
class ServicesTest extends ServerTest {
    /** Starts the server with this areas.yml written first; returns what starting printed. */
    String startOn(String areas) throws Exception {
        // The file is written before start, so the plug-in reads it while enabling; start() runs
        // no lines here, so the startup text is taken from startOutput.
        Files.writeString(data("areas.yml"), areas);
        start();
        return server.startOutput();
    }

    /** Two areas: spawn at 0,0 (spawn preset) and market at 200,0 (safe preset, pvp allowed). */
    String twoAreas(String... more) {
        // The console protects spawn with radius 16 at 0,0; Admin is moved to 200,0 so market is
        // created there with radius 10, then is moved back, and a tick runs before the extra
        // lines.
        start("join Admin op", "join Steve", "/protect spawn 16", "teleport Admin 200 65 0",
                "Admin /protect create market 10", "/protect flag market pvp allow", "teleport Admin 0 65 0", "tick");
        return run(more);
    }

    @Test
    void o1PlaceholdersAndO15UpdateCheck() throws Exception {
        // Trace: Admin at 0,0 is in spawn, with pvp false and 2 areas; Steve at 205 is in market
        // with pvp true; at 500 the area name is empty while pvp reads true; the console has no
        // position, so %protect_area% stays as typed while the count still fills.
        String out = twoAreas("placeholders Admin %protect_area% %protect_area_id% %protect_pvp% %protect_count%",
                "teleport Steve 205 65 0", "placeholders Steve %protect_area% %protect_area_id% %protect_pvp%",
                "teleport Steve 500 65 0", "placeholders Steve [%protect_area%|%protect_pvp%]",
                "placeholders - %protect_count% %protect_area%");
        has(out, "filled: spawn vprotect.spawn false 2", "filled: market vprotect.market true",
                "filled: [|true]", "filled: 2 %protect_area%");
        // The startup text must report the update check skipped and the plug-in enabled.
        has(server.startOutput(), "Update check for SpigotMC resource 140878 skipped", "VystormProtect enabled");
    }

    @Test
    void o2ReloadKeepsLastGoodSettingsWhileConfigIsBroken() throws Exception {
        // Turning messages off first makes the good config.yml hold the exact two-line block that
        // the next step breaks.
        twoAreas("setting VystormProtect messages.enabled false");
        Path config = data("config.yml");
        String good = Files.readString(config);
        // The one-space indent and the unclosed [true turn the file into a YAML error.
        Files.writeString(config, good.replace("messages:\n  enabled: false", "messages:\n enabled: [true"));
        String out = run("/protect reload", "walk Steve 205 65 0", "tick", "Admin /protect",
                "toggle Admin switch.border off");
        has(out, "config.yml has a YAML error at line", "the last working settings stay in use",
                "Admin chat: config.yml is broken (line");
        // No action bar line for Steve while he walks into market shows messages.enabled false,
        // from the last good settings, still applies.
        assertFalse(out.contains("Steve actionbar: You"), out);
        // Reload must leave the broken file as it is instead of writing the good settings over it.
        assertTrue(Files.readString(config).contains("[true"));   // never overwritten
        Files.writeString(config, good.replace("enabled: false", "enabled: true"));
        // Once enabled: true is written and reloaded, Steve walking back into spawn gets the entry
        // message again.
        has(run("/protect reload", "walk Steve 0 65 0", "tick"), "Steve actionbar: You enter spawn.");
    }

    @Test
    void o3SettingsEditorAndO4Switches() throws Exception {
        // 90 is refused as out of 2..60 and 20 is written; with messages off the walk out of spawn
        // gives no leave line and no Bye; a break is allowed while protection is off and cancelled
        // once it is on again.
        String out = twoAreas("/protect value spawn farewell Bye", "setting VystormProtect border-display.seconds 90",
                "setting VystormProtect border-display.seconds 20", "setting VystormProtect messages.enabled false",
                "walk Steve 100 65 0", "tick", "setting VystormProtect protection.enabled false", "break Steve 1 64 1",
                "Admin /protect show spawn", "setting VystormProtect protection.enabled true",
                "Admin /protect show spawn", "break Steve 2 64 2", "tick 10", "setting VystormProtect border-display.enabled false", "tick 20");
        has(out, "refused: border-display.seconds must be 2..60", "config.yml: border-display.seconds = 20",
                "event BlockBreakEvent: allowed", "The border display is switched off.",
                "Showing the border of spawn for 20 seconds.", "event BlockBreakEvent: cancelled");
        assertFalse(out.contains("Steve actionbar: You leave") || out.contains("Steve chat: Bye"), out);
        // Admin's particle lines appear after tick 10 and none after border-display is switched
        // off, so the display runs while enabled and stops at the switch.
        assertTrue(out.lastIndexOf("Admin particles") > out.indexOf("> tick 10")
                && out.lastIndexOf("Admin particles") < out.indexOf("border-display.enabled = false"), out);
        // The setting is written to config.yml with two-space nesting.
        assertTrue(file("config.yml").contains("messages:\n  enabled: false"));
    }

    @Test
    void o5AdminModule() throws Exception {
        // admin lists the module's entries; the console protects spawn at the default radius 32,
        // then moves it to 24; Steve lacks the permission; Admin's reload opens a yes/no dialog
        // that say Admin yes confirms.
        String out = start("join Admin op", "join Steve", "admin", "admin console protect spawn",
                "admin console protect spawn 24", "admin console protect info", "admin Steve protect list",
                "admin Admin protect bypass", "admin Admin protect reload", "say Admin yes");
        has(out, "admin: protect/spawn: Area protection - Protect spawn [vystormprotect.admin] /protect spawn <radius> (asks first)",
                "radius 32 at 0, 0", "Spawn area spawn moved: radius 24", "console: spawn: Circle, radius 24",
                "Steve chat: You do not have permission.", "Admin chat: Bypass is on",
                "Admin dialog: Reload | /protect reload (yes/no)", "Admin chat: Reloaded 1 areas.");
    }

    /**
     * areas.yml in the version 3 layout: spawn carries kind and market is a square with created:
     * 5.
     */
    static final String OLD = "version: 3\nareas:\n  spawn: {world: world, x: 0, z: 0, radius: 16, kind: spawn, flags: {build: deny}}\n"
            + "  market: {world: world, shape: square, x: 200, z: 0, radius: 10, created: 5, flags: {build: deny}}\n";

    @Test
    void o6LoadListsProblemsAndBlocksSavingAndO7SaveRefusals() throws Exception {
        // huge exceeds the radius range and odd names a flag that does not exist; both are
        // reported, the two valid areas still load, and saving is blocked.
        String start = startOn(OLD + "  huge: {world: world, x: 500, z: 0, radius: 5000}\n"
                + "  odd: {world: world, x: 800, z: 0, radius: 5, flags: {flying-pigs: deny}}\n");
        has(start, "areas.huge.radius must be 0 to 4096", "areas.odd.flags.flying-pigs is not a known flag",
                "areas.yml will not be written until it is fixed", "2 protected areas loaded.");
        // The loaded spawn still cancels the break, and the radius edit is refused with the load
        // problem repeated.
        String out = run("join Steve", "break Steve 1 64 1", "/protect radius spawn 20");
        has(out, "event BlockBreakEvent: cancelled", "console: Not saved: areas.huge.radius must be 0 to 4096");
        // Reloading the clean old file upgrades it once: the saved text starts with the header,
        // says version 4 and holds created: 6, and the old text is kept in areas.yml.before-v4.
        Files.writeString(data("areas.yml"), OLD);
        has(run("/protect reload"), "Areas numbered by age once");
        String saved = file("areas.yml");
        assertTrue(saved.startsWith("# Vystorm") && saved.contains("version: 4") && saved.contains("created: 6"), saved);
        assertEquals(OLD, file("areas.yml.before-v4"));
        // changed by hand, removed, broken: refused, and the areas in memory stay
        Files.writeString(data("areas.yml"), saved.replace("radius: 10", "radius: 12"));
        has(run("/protect radius spawn 20"), "Not saved: areas.yml was changed by hand since it was read");
        Files.delete(data("areas.yml"));
        has(run("/protect radius spawn 20"), "Not saved: areas.yml was removed since it was read");
        Files.writeString(data("areas.yml"), saved + "areas: [oops\n");
        out = run("/protect reload", "/protect list", "/protect radius spawn 20");
        has(out, "The areas loaded before stay in use.", "console: 2 areas:", "Not saved: areas.yml has a YAML error");
        // with no areas, the public region stays as well
        Files.writeString(data("areas.yml"), saved);
        // With both areas deleted, the public region denies build; reloading a broken file keeps
        // that region, so Steve's break stays cancelled.
        run("/protect reload", "/protect delete spawn confirm", "/protect delete market confirm",
                "/protect public flag build deny", "/protect public on");
        Files.writeString(data("areas.yml"), file("areas.yml") + "areas: [oops\n");
        has(run("/protect reload", "break Steve 1 64 1"), "The areas loaded before stay in use.", "event BlockBreakEvent: cancelled");
    }

    @Test
    void o8PluginFlagsFollowRenameAndDeleteAndABrokenFileKeepsThem() throws Exception {
        Path file = data("plugin-flags.yml");
        // plugin-flags.yml denies shops.trade to everyone in spawn and allows it to members of
        // market.
        Files.writeString(file, "version: 1\nrules:\n  spawn:\n    everyone:\n      shops.trade: deny\n"
                + "  market:\n    members:\n      shops.trade: allow\n");
        // A plug-in named Shops offers the trade flag; then spawn is renamed plaza and market is
        // deleted.
        twoAreas("offer Shops trade player Trading", "ask shops.trade Steve 0 65 0",
                "/protect rename spawn plaza", "/protect delete market confirm");
        String text = Files.readString(file);
        // The rules follow the rename and drop the deleted area, so plaza is in the file and
        // neither old id is.
        assertTrue(text.contains("plaza") && !text.contains("spawn") && !text.contains("market"), text);
        // An extra broken rules key makes reload report the error and block writing, yet Steve at
        // 0 65 0 still gets the deny first set for spawn.
        Files.writeString(file, text + "rules: [oops\n");
        String out = run("/protect reload", "ask shops.trade Steve 0 65 0");
        has(out, "plugin-flags.yml has a YAML error", "plugin-flags.yml will not be written until it is fixed",
                "flag shops.trade for Steve at 0 65 0: deny");
    }

    @Test
    void o9PublishesRegionsAlsoInAWorldLoadedLater() throws Exception {
        // market is a square limited to y 60..80 with priority 1200 and difficulty calm; fort sits
        // in nether, a world the server loads only later in the test.
        startOn("version: 4\nareas:\n  market: {world: world, shape: square, x: 200, z: 0, radius: 10, min-y: 60, max-y: 80,"
                + " priority: 1200, difficulty: calm, flags: {interact-containers: allow, pvp: deny}}\n"
                + "  fort: {world: nether, x: 5, z: 5, radius: 8, flags: {explosions-blocks: deny}}\n");
        // 205 70 5 is inside market, 205 90 5 is above its max-y, and 5 64 5 is checked in world
        // before and in nether after nether loads.
        String out = run("regions 205 70 5", "regions 205 90 5", "regions 5 64 5 @world", "world nether",
                "regions 5 64 5 @nether");
        // Trace: radius 10 around 200,0 gives x 190..210 and z -10..10; fort, with no y limits,
        // spans -4096..8191 at priority 950; the listed flags show interact and explosions
        // following interact-containers and explosions-blocks.
        has(out, "VystormProtect/safe/vprotect.market priority 1200 Box[", "minX=190, minY=60, minZ=-10, maxX=210, maxY=80",
                "interact-containers=true, interact=true, pvp=false", "workstations=true",
                "attributes {plugin=VystormProtect, area=market, shape=square, difficulty=calm}",
                "regions at 205 90 5 in world: (none)", "regions at 5 64 5 in world: (none)",
                "VystormProtect/safe/vprotect.fort priority 950 Cylinder[", "radius=8, minY=-4096, maxY=8191",
                "explosions-blocks=false, explosions=false");
    }

    @Test
    void o10TimedAccessEndsOnItsOwn() throws Exception {
        // until is three seconds ahead in epoch seconds, so Steve's timed entry in builder is live
        // at start and ends during the test, while Alex's entry has no end.
        long until = System.currentTimeMillis() / 1000 + 3;
        startOn("version: 4\nareas:\n  market:\n    world: world\n    x: 100\n    z: 0\n    radius: 10\n    flags: {build: deny}\n"
                + "    groups:\n      builder:\n        priority: 10\n        rights: {build: allow}\n        players:\n"
                + "          36532b5e-c442-3dbb-a24c-c7e55d0f979a: Alex\n"
                + "          5627dd98-e6be-3c21-b8a8-e92344183641: {name: Steve, until: " + until + "}\n");
        // Before the end Steve may break in market and is warned that his access ends soon.
        String out = run("join Steve", "join Alex", "break Steve 101 64 1", "tick 100");
        has(out, "Steve chat: Your access to market ends in 1 min.", "event BlockBreakEvent: allowed");
        while (System.currentTimeMillis() / 1000 < until) Thread.sleep(50);
        // After until passes, Steve's first break comes before tick 100 and the one after it is
        // cancelled; Alex, with no end time, still breaks.
        out = run("break Steve 102 64 2", "tick 100", "break Steve 103 64 3", "break Alex 104 64 4");
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts every
        // occurrence even when the text ends with cancelled.
        assertEquals(1, out.split("cancelled", -1).length - 1, out);                 // only Steve, after the timer
        assertTrue(out.indexOf("cancelled") > out.indexOf("> tick 100"), out);
        // The expired entry stays in areas.yml until a later save; the radius edit rewrites the
        // file without Steve.
        assertTrue(file("areas.yml").contains("until"));  // dropped at the next edit
        run("/protect radius market 12");
        assertFalse(file("areas.yml").contains("Steve"));
    }

    @Test
    void o11BypassLostPermissionFlagNodesAndQuit() throws Exception {
        // Outcomes in order: Admin breaks with bypass on, is cancelled once the permission is set
        // false and tick 40 has run, then Steve breaks and places with only
        // vystormprotect.bypass.build set.
        String out = twoAreas("Admin /protect bypass", "break Admin 1 64 1",
                "perm Admin set vystormprotect.bypass false", "tick 40", "break Admin 2 64 2",
                "perm Steve set vystormprotect.bypass.build", "tick 100", "break Steve 3 64 3", "place Steve 4 65 4 STONE");
        has(out, "Admin actionbar: You lost the bypass permission");
        assertEquals("allowed cancelled allowed allowed", results(out));
        // Admin rejoins after quitting and Steve's node is unset, and both breaks are cancelled.
        out = run("perm Admin unset vystormprotect.bypass", "quit Admin", "join Admin op", "break Admin 5 64 5",
                "perm Steve unset vystormprotect.bypass.build", "tick 100", "break Steve 6 64 6");
        assertEquals("cancelled cancelled", results(out));   // the toggle is forgotten on quit
    }

    static String results(String out) {
        // Keeps, in order, the text after ": " on each event line for a block, so "event
        // BlockBreakEvent: cancelled" gives cancelled.
        return String.join(" ", out.lines().filter(l -> l.startsWith("event Block"))
                .map(l -> l.substring(l.indexOf(": ") + 2)).toList());
    }

    @Test
    void o12GroupAndManageNodesAreRegisteredAndViewsRefreshed() throws Exception {
        // market takes the spawn preset, and the global group guards is attached to both areas;
        // Steve's first break, before tick 100, is cancelled, his two breaks after it are allowed,
        // and Admin's break is cancelled.
        String out = twoAreas("/protect preset market spawn", "/protect group guards create",
                "/protect group guards attach spawn", "/protect group guards attach market",
                "perm Steve set vystormprotect.group.guards", "break Steve 1 64 1", "tick 100", "break Steve 2 64 2",
                "break Steve 201 64 1", "break Admin 3 64 3", "Steve /protect", "perm Steve set vystormprotect.manage.market",
                "Steve /protect");
        // the group node defaults to false even for operators
        assertEquals("cancelled allowed allowed cancelled", results(out));
        // Without a manage node Steve is refused /protect; with vystormprotect.manage.market his
        // panel lists that one area, marked with a star.
        has(out, "Steve chat: You are not allowed to do that.", "Steve sees panel protect: Protected areas | 1 areas",
                "row market*: market");
    }

    @Test
    void o13OverlapsGoByPriorityThenAge() throws Exception {
        // market at 200 and bazaar at 210, each radius 20, overlap at 205; market denies build and
        // bazaar allows it. At equal priority 950 the older market wins, at 960 bazaar does, and
        // back at 900 market wins on priority.
        String out = start("join Admin op", "join Steve", "teleport Admin 200 65 0", "Admin /protect create market 20",
                "teleport Admin 210 65 0", "Admin /protect create bazaar 20", "/protect flag market build deny",
                "/protect flag bazaar build allow", "break Steve 205 64 0", "/protect priority bazaar 960",
                "break Steve 206 64 0", "/protect priority bazaar 900", "/protect info market");
        has(out, "Admin chat: bazaar now loses to the overlapping area market (older area).",
                "console: bazaar now loses to the overlapping area market (priority 950).",
                "console: Overlaps bazaar; market wins (priority 950).");
        // Only the two breaks are counted: cancelled under market, allowed once bazaar is at 960.
        assertEquals("cancelled allowed", results(out));
    }

    @Test
    void o14JoinQuitAndFirstRunHint() throws Exception {
        // After tick 40 the op Admin is told spawn is unprotected; the Protect spawn button
        // protects it at radius 32, and the area gets an adventure game mode.
        String out = start("join Admin op", "join Steve", "tick 40", "button Admin Protect spawn",
                "/protect value spawn game-mode adventure", "tick");
        has(out, "Admin chat: The spawn of this world is not protected yet. [Open menu] [Protect spawn]",
                "Admin chat: Spawn protected as spawn: radius 32");
        // The game mode follows the rule: quit gives back survival, joining applies adventure
        // again, protection off gives back, protection on reapplies, and moving into nether, out
        // of the area, gives back.
        assertEquals(GameMode.ADVENTURE, server.server().player("Steve").getGameMode());
        run("quit Steve");
        assertEquals(GameMode.SURVIVAL, server.server().player("Steve").getGameMode());
        run("join Steve", "tick");
        assertEquals(GameMode.ADVENTURE, server.server().player("Steve").getGameMode());
        run("setting VystormProtect protection.enabled false");      // the rules give back
        assertEquals(GameMode.SURVIVAL, server.server().player("Steve").getGameMode());
        run("setting VystormProtect protection.enabled true");
        assertEquals(GameMode.ADVENTURE, server.server().player("Steve").getGameMode());
        run("world nether", "teleport Steve 0 65 0 nether", "tick 2");
        assertEquals(GameMode.SURVIVAL, server.server().player("Steve").getGameMode());
    }

    @Test
    void o16AreaQuotaAndTheRadiusCapOnTheCommitPath() throws Exception {
        // limit.areas.1 lets Steve manage one area, so the second manager add is refused, the
        // builder add is not, and with the unlimited node the manager add succeeds.
        String out = twoAreas("perm Steve set vystormprotect.limit.areas.1", "/protect member spawn add Steve manager",
                "/protect member market add Steve manager", "/protect member market add Steve builder",
                "perm Steve set vystormprotect.limit.areas.unlimited", "/protect member market add Steve manager");
        has(out, "console: Steve added to spawn as Manager.",
                "console: Steve already manages 1 areas, the most allowed (vystormprotect.limit.areas.1).",
                "console: Steve added to market as Builder.", "console: Steve added to market as Manager.");
        var steve = server.server().player("Steve");
        var plugin = (ProtectPlugin) server.server().getPluginManager().getPlugin("VystormProtect");
        // change takes the same limits as the commands: it returns false for radius 200 and true
        // for 100 on Steve's spawn.
        assertFalse(plugin.change(steve, "spawn", a -> a.withRadius(200)));   // the commit path keeps the cap
        assertTrue(plugin.change(steve, "spawn", a -> a.withRadius(100)));
    }
}
