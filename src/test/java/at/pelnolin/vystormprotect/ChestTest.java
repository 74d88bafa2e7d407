// The chest menu (AreaChest) for clients without Core panels: each page acted out through the stand-in server.
package at.pelnolin.vystormprotect;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * Each test drives chest pages through a script of player actions and checks the transcript.
 * Players joined with nopanels get the chest, and a click's redraw appears only after the next
 * tick line.
 */
class ChestTest extends ServerTest {
    /** Starts the server and runs the script's lines. */
    private String play(String script) {
        // Splits the text block into one script line per newline and returns the transcript. The
        // block's final newline adds no empty line, because split drops trailing empty strings.
        return start(script.split("\n"));
    }

    @Test
    void listPage() throws Exception {
        // With no areas, the list offers Protect spawn at 20. From the spawn chest, 45 leads back
        // to the list, where 45 turns bypass on and 46 switches area protection off, so Mia's
        // break at 3 64 3 is let through. Standing at 200 65 0, Admin makes a new area at 49: bad
        // name! is refused and market is accepted.
        String out = play("""
                join Admin op nopanels
                join Mia nopanels
                Admin /protect
                click Admin 20
                tick
                click Admin 45
                tick
                click Admin 45
                click Admin 46
                tick
                break Mia 3 64 3
                click Admin 46
                walk Admin 200 65 0
                click Admin 49
                tick
                say Admin bad name!
                tick
                click Admin 49
                tick
                say Admin market
                tick
                /protect member market add Mia manager
                Mia /protect
                click Mia 0
                tick
                """);
        has(out, "  20: BEACON \"Protect spawn\"", "  22: COMPASS \"Choose radius\"", "  24: GRAY_DYE \"Later\"",
                "Admin chat: Spawn protected as spawn: radius 32", "Admin sees chest \"Area spawn\"",
                "  1: BEACON \"spawn\" | Circle, radius 32, at 0, 0 in world, kind spawn | You are here",
                "Admin chat: Bypass is on", "Admin chat: Area protection switched off.",
                "  46: GRAY_DYE \"Area protection\" | Off", "event BlockBreakEvent: allowed",
                "Admin chat: That name is not allowed.", "Admin chat: Area market created with radius 32.",
                "Admin sees chest \"Area market\"", "Mia sees chest \"Public region of world\"");
        // a manager sees only her area and no admin tiles
        String mia = out.substring(out.indexOf("> Mia /protect"));
        // Mia, a manager of market only, finds market at slot 1, where Admin's list had spawn.
        has(mia, "  1: SHIELD \"market\"");
        // Neither spawn nor the New area tile may appear anywhere after Mia's command.
        assertFalse(mia.contains("spawn\"") || mia.contains("\"New area\""), mia);
        // Both areas were written to the areas file.
        has(file("areas.yml"), "  spawn:", "  market:");
    }

    @Test
    void settingsPage() throws Exception {
        // Admin opens spawn at 1 and lands on settings, where 1 turns the shape to Square. Two
        // left clicks on 2 reach radius 32, and a right click steps back to 24. At 3 a typed 5000
        // is refused and 40 is kept. Standing at 5 70 5, 4 moves the centre and 5 sets the height
        // limit; then 9, 11, 10 and 12 set the kind, the yield, priority 700 and difficulty hard.
        String out = play("""
                join Admin op nopanels
                join Mia nopanels
                /protect spawn 16
                /protect member spawn add Mia manager
                Admin /protect
                click Admin 1
                tick
                click Admin 1
                tick
                click Admin 2
                click Admin 2
                tick
                click Admin 2 right
                tick
                click Admin 3
                tick
                say Admin 5000
                tick
                click Admin 3
                tick
                say Admin 40
                tick
                walk Admin 5 70 5
                click Admin 4
                click Admin 5
                click Admin 9
                click Admin 11
                tick
                click Admin 10
                tick
                say Admin 700
                tick
                click Admin 12
                tick
                say Admin hard
                tick
                Mia /protect
                click Mia 1
                tick
                click Mia 4
                """);
        // Mia is a manager, yet the centre tile is locked for her, and her click on it is refused
        // with the reason the tile shows.
        has(out, "  1: CRAFTING_TABLE \"Shape\" | Square", "  2: SLIME_BALL \"Radius\" | 32",
                "  2: SLIME_BALL \"Radius\" | 24", "Admin chat: Enter a number from 0 to 4096.",
                "  4: COMPASS \"Move centre here\" | Centre now at 5, 5 in world", "  5: LADDER \"Height limit\" | 62 .. 102",
                "  6: STONE_SLAB \"Lowest Y\" | 62", "  9: BEACON \"Kind\" | Safe zone", "  10: CLOCK \"Priority\" | 700",
                "  11: GRAY_DYE \"Yield to Estates\" | Off", "  12: IRON_SWORD \"Difficulty hint\" | hard",
                "  4: COMPASS \"Move centre here\" | Centre now at 5, 5 in world | You may not change the centre.",
                "Mia chat: Not saved: You may not change the centre.");
        // The saved area must carry every value set above, including an empty yield-to list once
        // the Estates toggle is Off.
        has(file("areas.yml"), "shape: square", "x: 5", "radius: 40", "min-y: 62", "max-y: 102", "kind: safe",
                "priority: 700", "yield-to: []", "difficulty: hard");
    }

    @Test
    void flagsPage() throws Exception {
        // Shops offers trade for player subjects and open for areas only. Admin opens spawn's
        // flags at 48, where 18 is Build and 19 its Filling buckets sub-flag. 8 switches the
        // subject to Members and 12 shows the Shops flags; Steve's shops.trade check at 1 65 1
        // then comes out deny. Mia, a manager, is refused Invincible at 19.
        String out = play("""
                join Admin op nopanels
                join Mia nopanels
                join Steve
                /protect spawn 16
                /protect member spawn add Mia manager
                offer Shops trade player Trading
                offer Shops open area Opening
                Admin /protect
                click Admin 1
                tick
                click Admin 48
                tick
                click Admin 18
                tick
                click Admin 18 right
                click Admin 19
                tick
                click Admin 12
                tick
                click Admin 18
                tick
                click Admin 8
                tick
                click Admin 0
                tick
                click Admin 18
                tick
                ask shops.trade Steve 1 65 1
                Mia /protect
                click Mia 1
                tick
                click Mia 48
                tick
                click Mia 10
                tick
                click Mia 19
                """);
        // left steps deny to allow, right steps back; the redraw shows both clicks made on one chest
        has(out.substring(out.indexOf("> click Admin 18 right"), out.indexOf("> click Admin 12")),
                "  18: RED_WOOL \"Build\" | Deny", "  19: RED_WOOL \"  - Filling buckets\" | Deny");
        has(out, "  18: LIME_WOOL \"Build\" | Allow", "  8: PLAYER_HEAD \"Flags for\" | Members",
                "  12: ENCHANTED_BOOK \"Flags of other plug-ins\" | Flags of Shops",
                "  18: GRAY_WOOL \"Trading\" | Inherit", "  19: GRAY_WOOL \"Opening\"",
                "flag shops.trade for Steve at 1 65 1: deny",
                "  19: RED_WOOL \"Invincible\" | Deny | You may not change Invincible.",
                "Mia chat: Not saved: You may not change Invincible.");
        // an area-only plug-in flag is offered for everyone only
        String members = out.substring(out.indexOf("> click Admin 8\n"), out.indexOf("> click Admin 0"));
        // Opening is area-only, so it is left out while the subject is Members.
        assertFalse(members.contains("Opening"), members);
        // bucket-fill: deny is the sub-flag setting. The Members change is saved under the members
        // section, and the plug-in flag goes into its own file under everyone.
        String yml = file("areas.yml");
        has(yml, "bucket-fill: deny");
        has(yml.substring(yml.indexOf("    members:")), "build: deny");
        has(file("plugin-flags.yml"), "everyone:", "shops.trade: deny");
    }

    @Test
    void peoplePage() throws Exception {
        // Mia loses vystormprotect.area.edit.people before being made a manager, so her people
        // changes are refused. At 36 the picker adds Steve and Alex as builders. A left click on 0
        // makes Alex a manager, shift-left turns Forever into a timed grant, and a right click on
        // 2 removes Steve after yes. At 37 a group is made, with bad group! refused and guards
        // kept. A right click on 20 adds Bob by name, a left click shows the group's flags, and
        // shift-right deletes it.
        String out = play("""
                join Admin op nopanels
                join Mia nopanels
                join Steve
                join Alex
                join Bob
                /protect spawn 16
                perm Mia set vystormprotect.area.edit.people false
                /protect member spawn add Mia manager
                Admin /protect
                click Admin 1
                tick
                click Admin 50
                tick
                click Admin 36
                tick
                pick Admin Steve Alex
                click Admin 0
                tick
                click Admin 0 shift-left
                tick
                click Admin 2 right
                tick
                say Admin yes
                tick
                click Admin 37
                tick
                say Admin bad group!
                tick
                click Admin 37
                tick
                say Admin guards
                tick
                click Admin 20 right
                tick
                say Admin Nobody
                tick
                click Admin 20 right
                tick
                say Admin Bob
                tick
                click Admin 20
                tick
                click Admin 50
                tick
                click Admin 20 shift-right
                tick
                say Admin yes
                tick
                Mia /protect
                click Mia 1
                tick
                click Mia 50
                tick
                click Mia 0 right
                """);
        has(out, "Admin sees picker: Add people", "Admin picker: ok 2 players added to spawn as Builder.",
                "  0: GOLDEN_HELMET \"Alex\" | Manager | Managers may also change the area and its people. | Forever",
                "  0: GOLDEN_HELMET \"Alex\" | Manager | Managers may also change the area and its people. | Ends in ",
                "Admin dialog: Remove member | Remove Steve from spawn? (yes/no)",
                "Admin chat: That name is not allowed.",
                "  20: WHITE_BANNER \"guards\" | 0 players, priority 0, node vystormprotect.group.spawn.guards",
                "Admin chat: Player Nobody not found.", "  20: WHITE_BANNER \"guards\" | 1 player",
                "  8: PLAYER_HEAD \"Flags for\" | Group guards",
                "Admin dialog: Delete group | Really delete the group guards? (yes/no)",
                "Mia chat: Not saved: You may not change the people.");
        // The last chest drawn for Admin lists neither the removed member nor the deleted group.
        String last = out.substring(out.lastIndexOf("Admin sees chest"));
        assertFalse(last.contains("\"Steve\"") || last.contains("\"guards\""), last);
        String yml = file("areas.yml");
        // Alex stays, with an until time from the shift-click, while Steve and the guards group
        // are gone from the file.
        has(yml, ": Alex\n", "until: ");
        assertFalse(yml.contains("Steve") || yml.contains("guards"), yml);
        // a Core without the player picker: online players are added by a click, others by name
        server.stop();
        // A second run whose Core lacks the player picker: 28 adds the online Steve as a builder,
        // while 36 asks for a name and refuses an unknown one.
        out = startWithout("player-picker", "join Admin op nopanels", "join Steve", "Admin /protect", "click Admin 1", "tick",
                "click Admin 50", "tick", "click Admin 28", "tick", "click Admin 36", "tick", "say Admin Nobody");
        has(out, "  28: PLAYER_HEAD \"Steve\" | Add as builder", "Admin dialog: Add by name", "Admin chat: Player Nobody not found.");
        has(file("areas.yml"), ": Steve\n");
    }

    @Test
    void rulesPage() throws Exception {
        // At 49, the rules page takes typed values: 0 the greeting, 2 the message place (nowhere
        // refused, chat kept), and 15 the respawn at Admin's spot 3 65 4. 30 edits effects:
        // speed:2 and regeneration are added, the latter stored as regeneration:1, then a right
        // click on 30 removes speed:2. 29 refuses notanitem for item-use, and 27 adds TNT to block
        // placing, with shift-left turning that list to allow mode. Steve walking out to 100 and
        // back in gets the greeting.
        String out = play("""
                join Admin op nopanels
                join Mia nopanels
                join Steve
                /protect spawn 16
                /protect member spawn add Mia manager
                Admin /protect
                click Admin 1
                tick
                click Admin 49
                tick
                click Admin 0
                tick
                say Admin Welcome home
                tick
                click Admin 2
                tick
                say Admin nowhere
                tick
                click Admin 2
                tick
                say Admin chat
                tick
                walk Admin 3 65 4
                click Admin 15
                tick
                click Admin 30
                tick
                say Admin speed:2
                tick
                click Admin 30
                tick
                say Admin regeneration
                tick
                click Admin 30 right
                tick
                say Admin speed:2
                tick
                click Admin 29
                tick
                say Admin notanitem
                tick
                click Admin 27
                tick
                say Admin TNT
                tick
                click Admin 27 shift-left
                tick
                walk Steve 100 65 0
                tick
                walk Steve 0 65 0
                tick
                Mia /protect
                click Mia 1
                tick
                click Mia 49
                tick
                click Mia 30
                """);
        has(out, "  0: MAP \"Greeting\" | Welcome home",
                "Admin chat: message-where does not accept that; allowed: chat, actionbar, title.",
                "  2: MAP \"Message place\" | chat", "  15: COMPASS \"Respawn location\" | world 3 65 4",
                "  30: CHEST \"Effects\" | speed:2, regeneration:1", "  30: CHEST \"Effects\" | regeneration:1 |",
                "Admin chat: notanitem does not fit the list item-use.",
                "  27: CHEST \"Placing blocks\" | Allow mode | TNT", "Steve chat: Welcome home",
                "Mia chat: Not saved: You may not change the list Effects.");
        // The file keeps the typed rule values, the list mode and the entries that remain.
        has(file("areas.yml"), "message-where: chat", "respawn-location: world 3 65 4", "mode: allow", "- TNT",
                "- regeneration:1");
    }

    @Test
    void morePage() throws Exception {
        // At 51 is the more page. Mia's one click on 0 leads to Safe zone, whose apply is refused
        // because of Flight. Admin's two clicks lead to Market, which is applied after yes. 3
        // shows the border, and after 20 ticks 4 teleports Admin. Delete at 8 is answered first
        // with no, then with yes.
        String out = play("""
                join Admin op nopanels
                join Mia nopanels
                /protect spawn 16
                /protect member spawn add Mia manager
                Mia /protect
                click Mia 1
                tick
                click Mia 51
                tick
                click Mia 0
                tick
                click Mia 1
                walk Admin 30 65 0
                Admin /protect
                click Admin 1
                tick
                click Admin 51
                tick
                click Admin 0
                click Admin 0
                tick
                click Admin 1
                tick
                say Admin yes
                tick
                click Admin 3
                tick
                tick 20
                Admin /protect
                click Admin 4
                tick
                Admin /protect
                click Admin 8
                tick
                say Admin no
                tick
                click Admin 8
                tick
                say Admin yes
                tick
                """);
        has(out, "  1: WRITABLE_BOOK \"Apply Safe zone\" | You may not change Flight.",
                "Mia chat: Not saved: You may not change Flight.", "  0: BOOK \"Preset\" | Market",
                "Admin dialog: Apply preset | Apply the preset Market to spawn?",
                "Admin chat: Showing the border of spawn for 10 seconds.", "Admin particles END_ROD",
                "Admin chat: Teleported to spawn.", "Admin dialog: Delete area | Really delete the area spawn?");
        // "no" keeps the area; "yes" removes it and the chest falls back to the list
        has(out.substring(out.indexOf("> say Admin no")), "Admin sees chest \"Area spawn\"");
        has(out.substring(out.lastIndexOf("> say Admin yes")), "Admin sees chest \"Protected areas\"");
        assertFalse(file("areas.yml").contains("spawn:"));
    }

    @Test
    void publicPages() throws Exception {
        // world nether adds a second world. On the public chest, 20 steps Build to Deny and 44
        // makes groups: bad name! is refused, vips and mods are kept. A right click on 20 sets a
        // group's node, where bad node here is refused and my.vip kept. Under 6, TNT and STONE are
        // added to block placing, and a right click removes TNT. 1 switches the region on after
        // yes, so Steve's STONE at 40 65 40 is cancelled. 2 copies the region, shift-right on 21
        // deletes mods, and Mia's click at 20 is refused.
        String out = play("""
                join Admin op nopanels
                join Mia nopanels
                join Steve
                world nether
                /protect spawn 16
                /protect member spawn add Mia manager
                Admin /protect
                click Admin 0
                tick
                click Admin 0
                tick
                click Admin 0 right
                tick
                click Admin 20
                tick
                click Admin 7
                tick
                click Admin 44
                tick
                say Admin bad name!
                tick
                click Admin 44
                tick
                say Admin vips
                tick
                click Admin 44
                tick
                say Admin mods
                tick
                click Admin 20 right
                tick
                say Admin bad node here
                tick
                click Admin 20 right
                tick
                say Admin my.vip
                tick
                click Admin 20
                tick
                click Admin 20
                tick
                click Admin 6
                tick
                click Admin 20
                tick
                say Admin TNT
                tick
                click Admin 20
                tick
                say Admin STONE
                tick
                click Admin 20 right
                tick
                say Admin TNT
                tick
                click Admin 1
                tick
                say Admin yes
                tick
                place Steve 40 65 40 STONE
                click Admin 2
                tick
                say Admin yes
                tick
                click Admin 7
                tick
                click Admin 21 shift-right
                tick
                say Admin yes
                tick
                Mia /protect
                click Mia 0
                tick
                click Mia 20
                """);
        has(out, "Admin sees chest \"Public region of nether\"", "  20: RED_WOOL \"Build\" | Deny",
                "Admin chat: That name is not allowed.", "Admin chat: That is not a valid permission node.",
                "  20: BLUE_BANNER \"vips\" | 0 rights, node my.vip", "  8: PLAYER_HEAD \"Flags for\" | Group vips",
                "  20: CHEST \"Placing blocks\" | The public region only denies the listed entries. | TNT, STONE",
                "  20: CHEST \"Placing blocks\" | The public region only denies the listed entries. | STONE |",
                "Admin dialog: Switch on the public region | Switching on the public region of world blocks: build",
                "  1: LIME_DYE \"Switch off\"", "event BlockPlaceEvent: cancelled",
                "Admin chat: Public region of world copied to 1 worlds.",
                "Admin dialog: Delete group | Really delete the group mods?",
                "Mia chat: Not saved: You may not change the public region.");
        String yml = file("areas.yml");
        // The file holds public sections for both worlds, with the active state, the group node
        // and the remaining STONE entry.
        has(yml, "  nether:", "  world:", "active: true", "permission: my.vip", "- STONE");
        // mods was deleted only after the copy, so it must be missing only from the world section
        // onward.
        assertFalse(yml.substring(yml.indexOf("  world:\n")).contains("mods"), yml);   // copied to nether before
    }

    @Test
    void chestMechanics() {
        // menu opens the chest by its menu id. The drag and the three clicks, one of them at 60,
        // past the last tile 53, all come before any tick.
        String out = start("join Admin op nopanels", "join Mia nopanels", "/protect spawn 16",
                "/protect member spawn add Mia manager", "menu Admin VystormProtect:protect",
                "drag Admin 1 2 60", "click Admin 60", "click Admin 30", "click Admin 1");
        has(out, "Admin sees chest \"Protected areas\"", "event InventoryDragEvent: cancelled");
        // every click is cancelled; the redraw waits for the next tick
        assertFalse(out.contains("allowed") || out.substring(out.indexOf("> drag")).contains("sees chest"), out);
        // Once ticked, the chest shows spawn, the result of the click on 1 from the list. The
        // current page's pane is lime and the other panes are gray.
        has(run("tick"), "Admin sees chest \"Area spawn\"", "  47: LIME_STAINED_GLASS_PANE \"Settings\"",
                "  50: GRAY_STAINED_GLASS_PANE \"People (1)\"", "  53: BARRIER \"Close\"");
        // On an area chest, 45 goes back to the list, and 53 closes the chest.
        has(run("click Admin 45", "tick"), "Admin sees chest \"Protected areas\"");
        has(run("click Admin 53", "tick"), "Admin closed the chest");
        // a locked tile only explains
        out = run("Mia /protect", "click Mia 1", "tick", "click Mia 4", "tick");
        has(out, "Mia sees chest \"Area spawn\"", "Mia chat: Not saved: You may not change the centre.");
        // No redraw follows the refused click.
        assertFalse(out.substring(out.indexOf("> click Mia 4")).contains("sees chest"), out);
        // a viewer who lost access is shut out on the next click
        has(run("/protect member spawn remove Mia", "click Mia 1"), "Mia closed the chest",
                "Mia chat: You are not allowed to do that.");
    }
}
