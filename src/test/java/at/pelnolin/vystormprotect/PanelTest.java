// Acts out the Core panel menu (jobs M1-M21 but M18) on the stand-in server in-process: players open
// the panel, act on its widgets, answer dialogs and the picker; checked in what comes back,
// areas.yml and what the change does to players.
package at.pelnolin.vystormprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PanelTest extends ServerTest {
    /**
     * Ids of Steve and Alex as they appear as keys in areas.yml and inside widget ids such as
     * role:<id> and p.<id>.
     */
    static final String STEVE = "5627dd98-e6be-3c21-b8a8-e92344183641", ALEX = "36532b5e-c442-3dbb-a24c-c7e55d0f979a";
    /**
     * Lines the server output carries after a block break, telling whether protection cancelled
     * it.
     */
    static final String DENIED = "event BlockBreakEvent: cancelled", ALLOWED = "event BlockBreakEvent: allowed";

    /**
     * Spawn is protected at radius 16 and Admin creates shop at 100,100; Steve is made manager of
     * shop only and Alex holds no role anywhere.
     */
    @Test
    void m1OpensForAdminsAndManagersWhoSeeOnlyTheirAreas() {
        String out = run("join Admin op", "join Steve", "join Alex", "/protect spawn 16",
                "teleport Admin 100 65 100", "Admin /protect create shop 10", "/protect member shop add Steve manager",
                "Steve /protect", "Alex /protect", "menu Steve", "menu Alex", "Admin /vprotect",
                "menu Steve VystormProtect:protect");
        // The slice of output from Steve's /protect up to Alex's.
        String steve = part(out, "Steve /protect", "Alex /protect");
        // A manager sees only the areas he manages, so one row, and neither the spawn row nor the
        // new-area button.
        assertTrue(steve.contains("Steve sees panel protect: Protected areas | 1 areas"), steve);
        assertTrue(steve.contains("row shop*: shop"), steve);
        assertFalse(steve.contains("row spawn") || steve.contains("[button new]"), steve);
        // Alex manages nothing, so /protect is refused.
        assertTrue(out.contains("Alex chat: You are not allowed to do that."), out);
        // The core menu lists the entry for Steve but is empty for Alex; the entry's id opens the
        // same panel, as the last command shows.
        assertTrue(out.contains("Steve sees core menu: ADMIN VystormProtect:protect SHIELD Area protection"), out);
        assertTrue(out.contains("Alex sees core menu: (empty)"), out);
        // /vprotect opens the panel too, and the admin sees both areas.
        assertTrue(part(out, "Admin /vprotect", "menu Steve VystormProtect:protect").contains("Protected areas | 2 areas"), out);
        assertTrue(part(out, "menu Steve VystormProtect:protect", null).contains("Steve sees panel protect"), out);
    }

    /**
     * After 40 ticks the hint reaches the ops Admin and Bob but not Steve; each hint button is
     * tried, then the two chat buttons sent to Admin.
     */
    @Test
    void m2FirstRunHintInChatAndPanel() throws Exception {
        String out = run("join Admin op", "join Bob op", "join Steve", "tick 40", "Admin /protect", "press Admin hint-later",
                "Bob /protect", "press Bob hint-choose", "say Bob 5000", "Bob /protect", "press Bob hint-choose", "say Bob 24",
                "/protect delete spawn confirm", "Bob /protect", "press Bob hint-spawn",
                "button Admin Open menu", "button Admin Protect spawn", "button Admin Protect spawn");
        assertTrue(out.contains("Admin chat: The spawn of this world is not protected yet. [Open menu] [Protect spawn]"), out);
        assertTrue(out.contains("Bob chat: The spawn of this world is not protected yet."), out);
        assertFalse(out.contains("Steve chat: The spawn"), out);
        // After hint-later Admin's panel no longer offers hint-spawn.
        assertFalse(part(out, "press Admin hint-later", "Bob /protect").contains("hint-spawn"), out);
        // hint-choose asks for a radius with 32 as default; 5000 falls outside 0..4096 and is
        // refused, then 24 is taken.
        assertTrue(out.contains("Bob dialog: Protect spawn | Radius in blocks [32]"), out);
        assertTrue(part(out, "say Bob 5000", "Bob /protect").contains("Bob chat: The radius must be between 0 and 4096."), out);
        assertTrue(out.contains("Bob chat: Spawn protected as spawn: radius 24 at 0, 0 in world."), out);
        // With spawn deleted, hint-spawn protects it at once at the default 32.
        assertTrue(part(out, "press Bob hint-spawn", "button Admin Open menu").contains("Bob chat: Spawn protected as spawn: radius 32"), out);
        assertTrue(part(out, "button Admin Open menu", "button Admin Protect spawn").contains("Admin sees panel protect"), out);
        // Bob has protected spawn again by then, so Admin's Protect spawn button moves the
        // existing area to radius 32; the same chat button pressed a second time is refused.
        assertTrue(out.contains("Admin chat: Spawn area spawn moved: radius 32"), out);
        assertTrue(out.contains("Admin chat: This button has already been used."), out);
        assertTrue(file("areas.yml").contains("radius: 32"));
    }

    @Test
    void m3AreaListSelectionAndQuickAdd() throws Exception {
        String out = run("join Admin op", "join Steve", "join Alex", "/protect spawn 16",
                "teleport Admin 100 65 100", "Admin /protect create shop 10", "teleport Admin 0 65 0", "Admin /protect",
                "row Admin areas shop", "row Admin areas public.region", "press Admin areas.shop.add", "pick Admin Steve Alex",
                "/protect member spawn add Steve manager", "perm Steve set vystormprotect.area.edit.people false",
                "Steve /protect", "press Steve areas.spawn.add");
        // The star marks the selected row and "(you are here)" the area Admin stands in, at 0,0
        // inside spawn.
        assertTrue(part(out, "Admin /protect", "row Admin areas shop").contains("row spawn*: spawn (you are here)"), out);
        assertTrue(part(out, "row Admin areas shop", "row Admin areas public.region").contains("[heading] Area shop"), out);
        assertTrue(part(out, "row Admin areas public.region", "press Admin areas.shop.add").contains("Public region of world"), out);
        // areas.shop.add opens the picker straight from the list, and both picked players join
        // shop as builders.
        assertTrue(out.contains("Admin sees picker: Add people"), out);
        assertTrue(out.contains("Admin picker: ok 2 players added to shop as Builder."), out);
        assertTrue(file("areas.yml").contains(ALEX + ": Alex"));
        // Steve manages spawn but has the people right set to false, so his quick add ends in an
        // error.
        assertTrue(out.contains("Steve panel: error You may not change the people."), out);
    }

    @Test
    void m4NewAreaByNameDialogAndProtectSpawn() throws Exception {
        String out = run("join Admin op", "Admin /protect", "press Admin spawn", "press Admin spawn",
                "teleport Admin 100 65 100", "press Admin new", "say Admin Market", "press Admin new", "say Admin market");
        // The first press protects spawn at the default radius 32, and the output after the second
        // press shows no spawn button.
        assertTrue(out.contains("Admin chat: Spawn protected as spawn: radius 32"), out);
        assertFalse(part(out, "press Admin spawn", "press Admin spawn").contains("[button spawn]"), out);
        // The name dialog offers area-1 as the default.
        assertTrue(out.contains("Admin dialog: New area | Name of the new area [area-1]"), out);
        // Market is stored as market, created at radius 32, selected and opened on the settings
        // tab; asking for market again only warns that it exists.
        String made = part(out, "say Admin Market", "press Admin new");
        assertTrue(made.contains("Admin chat: Area market created with radius 32."), made);
        assertTrue(made.contains("row market*: market (you are here)") && made.contains("[tabs page] settings*"), made);
        assertTrue(part(out, "say Admin market", null).contains("[text notice] An area named market already exists. (warn)"), out);
        // The saved block holds the world, the shape, the centre where Admin stood, the radius and
        // the kind.
        assertTrue(file("areas.yml").contains("  market:\n    world: world\n    shape: circle\n    x: 100\n    z: 100\n    radius: 32\n    kind: safe"));
    }

    /**
     * Admin toggles bypass and the global protection switch around breaks inside spawn; Steve,
     * later a manager of spawn, opens the panel too.
     */
    @Test
    void m5BypassToggleAndFeatureSwitches() throws Exception {
        String out = run("join Admin op", "join Steve", "/protect spawn 16", "Admin /protect", "toggle Admin bypass on",
                "break Admin 2 64 2", "toggle Admin bypass off", "break Admin 2 64 3", "toggle Admin switch.protection off",
                "break Steve 3 64 3", "/protect member spawn add Steve manager", "Steve /protect", "toggle Steve bypass on");
        assertTrue(out.contains("Admin chat: Bypass is on; areas no longer stop you."), out);
        // With bypass on Admin's break inside spawn passes, and with it off the next one is
        // cancelled.
        assertTrue(part(out, "break Admin 2 64 2", "toggle Admin bypass off").contains(ALLOWED), out);
        assertTrue(part(out, "break Admin 2 64 3", "toggle Admin switch.protection off").contains(DENIED), out);
        // Switching protection off lets even Steve break inside spawn and writes
        // protection.enabled false to config.yml.
        assertTrue(out.contains("Admin chat: Area protection switched off."), out);
        assertTrue(out.contains("[toggle switch.protection] Area protection: off"), out);
        assertTrue(part(out, "break Steve 3 64 3", "/protect member spawn add Steve manager").contains(ALLOWED), out);
        assertTrue(file("config.yml").contains("protection:\n  enabled: false"));
        // A manager's panel has no bypass toggle.
        assertFalse(part(out, "Steve /protect", null).contains("[toggle bypass]"), out);
    }

    /**
     * Admin edits shop, made at 30,0 with radius 10: name, shape, radius, centre, height, kind,
     * priority, yield and difficulty; then Steve, made manager, tries the centre and a radius of
     * 300.
     */
    @Test
    void m6SettingsTabWithManagerLocks() throws Exception {
        String out = run("join Admin op", "join Steve", "/protect spawn 16", "teleport Admin 30 65 0",
                "Admin /protect create shop 10", "Admin /protect", "input Admin rename market", "input Admin rename Spawn",
                "select Admin shape square", "slide Admin radius 37", "number Admin radius-exact 21", "teleport Admin 40 70 5",
                "press Admin centre", "toggle Admin height on", "number Admin max-y 90", "select Admin kind spawn",
                "number Admin priority 500", "toggle Admin yield-estate off", "input Admin difficulty calm",
                "/protect member market add Steve manager", "Steve /protect", "press Steve centre", "number Steve radius-exact 300");
        assertTrue(out.contains("Admin chat: Area shop renamed to market."), out);
        // Spawn clashes with the existing spawn area, and the error names it in lower case.
        assertTrue(out.contains("Admin panel: error An area named spawn already exists."), out);
        assertTrue(part(out, "slide Admin radius 37", "number Admin radius-exact 21").contains("Radius = 34"), out);
        // market overlaps spawn, whose priority is 1000, and is warned that it loses to it.
        assertTrue(out.contains("[text overlap.spawn] Loses to spawn (priority 1000) (warn)"), out);
        String yml = file("areas.yml");
        // The file is read after Steve's 300, whose field runs only 0..128, and holds radius 128;
        // the centre is where Admin stood, 40,5, and yield-estate off leaves yield-to empty.
        assertTrue(yml.contains("  market:\n    world: world\n    shape: square\n    x: 40\n    z: 5\n    radius: 128\n"
                + "    min-y: 62\n    max-y: 90\n    kind: spawn\n    priority: 500\n    created: 2\n    yield-to: []\n    difficulty: calm"), yml);
        String steve = part(out, "Steve /protect", "press Steve centre");
        // For Steve the centre button is disabled and its tip gives the current centre followed by
        // the reason.
        assertTrue(steve.contains("[button centre] Move centre here (disabled) {tip: Centre now at 40, 5 in world / You may not change the centre.}"), steve);
        assertTrue(steve.contains("[number radius-exact] Exact radius = 21 (0..128 step 1)"), steve);
        // Priority stays an admin edit, so the manager's field is disabled.
        assertTrue(steve.contains("[number priority] Priority = 500 (0..10000 step 1) (disabled)"), steve);
    }
    /**
     * Steve is a member and Alex a manager of spawn, which has the shared group guards attached;
     * Admin sets flags for Steve and for guards, then Alex tries locked flags.
     */
    @Test
    void m7FlagsTabSubjectsFilterAndLocks() throws Exception {
        String out = run("join Admin op", "join Steve", "join Alex", "/protect spawn 16", "/protect member spawn add Steve",
                "/protect member spawn add Alex manager", "/protect group guards create", "/protect group guards attach spawn",
                "Admin /protect", "tab Admin page flags", "select Admin subject p." + STEVE, "input Admin filter build",
                "select Admin flag.build deny", "break Steve 2 64 2", "select Admin subject w.guards", "select Admin flag.build deny",
                "Alex /protect", "tab Alex page flags", "input Alex filter invinc", "select Alex flag.invincible allow",
                "select Alex subject w.guards", "input Alex filter build");
        String filtered = part(out, "input Admin filter build", "select Admin flag.build deny");
        // The filter build leaves the build flag and hides others such as pvp.
        assertTrue(filtered.contains("[select flag.build] Build = inherit") && !filtered.contains("flag.pvp"), filtered);
        // A deny set for Steve as a player stops his break although he is a member.
        assertTrue(part(out, "break Steve 2 64 2", "select Admin subject w.guards").contains(DENIED), out);
        String yml = file("areas.yml");
        // Player flags are stored under the player's id with his name, and group flags under the
        // guards entry's rights.
        assertTrue(yml.contains("    players:\n      " + STEVE + ":\n        name: Steve\n        flags:\n          build: deny"), yml);
        assertTrue(yml.contains("groups:\n  guards:") && yml.contains("    rights:\n      build: deny"), yml);
        // Invincible is locked for the manager with the reason in its tip, and his select leaves
        // nothing saved.
        assertTrue(out.contains("Invincible = deny (deny|allow|inherit) (disabled) {tip: Allow makes players inside unable to be hurt. / You may not change Invincible.}"), out);
        assertFalse(yml.contains("invincible: allow"), yml);
        // Alex sees the guards build deny but cannot change it.
        assertTrue(part(out, "input Alex filter build", null).contains("[select flag.build] Build = deny (deny|allow|inherit) (disabled)"), out);
    }

    /**
     * Two other plug-ins offer shops.trade and homes.sethome, shown in their own section; Admin
     * sets them, ask queries them, then Alex loses the plug-in flag right.
     */
    @Test
    void m8PluginFlagsOfferedByOtherPlugins() throws Exception {
        String out = run("join Admin op", "join Steve", "join Alex", "/protect spawn 16", "/protect member spawn add Alex manager",
                "offer Shops trade player Trading", "offer Homes sethome player Set home", "Admin /protect", "tab Admin page flags",
                "select Admin pflag.shops.trade deny", "select Admin subject members", "select Admin pflag.homes.sethome allow",
                "/protect member spawn add Steve", "ask shops.trade Steve 3 65 3", "ask shops.trade Steve 100 65 100",
                "ask homes.sethome Steve 3 65 3", "perm Alex set vystormprotect.flag.plugins false", "Alex /protect",
                "tab Alex page flags", "select Alex pflag.shops.trade allow");
        assertTrue(out.contains("[section] Flags of Shops\n      [select pflag.shops.trade] Trading = inherit"), out);
        // Inside spawn the everyone deny applies, at 100,100 outside any area there is no opinion,
        // and for Steve, a member by then, the members allow on sethome applies.
        assertTrue(out.contains("flag shops.trade for Steve at 3 65 3: deny"), out);
        assertTrue(out.contains("flag shops.trade for Steve at 100 65 100: no opinion"), out);
        assertTrue(out.contains("flag homes.sethome for Steve at 3 65 3: allow"), out);
        // Plug-in flags go to plugin-flags.yml, not areas.yml, keyed by area and then by subject.
        assertEquals("version: 1\nrules:\n  spawn:\n    everyone:\n      shops.trade: deny\n    members:\n      homes.sethome: allow\n",
                file("plugin-flags.yml"));
        // With flag.plugins false Alex's plug-in flags are disabled.
        assertTrue(out.contains("Trading = deny (deny|allow|inherit) (disabled) {tip: Trading / You may not change flags of other plug-ins.}"), out);
    }

    /**
     * On spawn's rules tab Admin sets values, a location and the block-place and commands-blocked
     * lists; Steve then walks out to 40,0, back in and runs /home.
     */
    @Test
    void m9RulesTabValuesLocationsAndLists() throws Exception {
        String out = run("join Admin op", "join Steve", "/protect spawn 16", "Admin /protect", "tab Admin page rules",
                "select Admin rule.message-where title", "input Admin rule.greeting Welcome home", "input Admin rule.walk-speed 7",
                "teleport Admin 3 70 4", "press Admin here.respawn-location", "select Admin mode.block-place allow",
                "input Admin add.block-place tnt", "input Admin add.block-place stone", "input Admin add.block-place notablock",
                "input Admin add.commands-blocked home", "press Admin rm.block-place.stone",
                "walk Steve 40 65 0", "tick", "walk Steve 5 65 0", "tick 2", "Steve /home");
        // Values are checked against the rule's range, here 0.0 .. 1.0, and list entries against
        // what the list holds.
        assertTrue(out.contains("Admin panel: error walk-speed does not accept that; allowed: 0.0 .. 1.0."), out);
        assertTrue(out.contains("Admin panel: error notablock does not fit the list block-place."), out);
        // Once the location is set, a button to clear it appears.
        assertTrue(part(out, "press Admin here.respawn-location", "select Admin mode.block-place allow")
                .contains("[button clear.respawn-location]"), out);
        // With message-where title Steve gets the greeting as a title on coming back inside.
        assertTrue(out.contains("Steve title: Welcome home"), out);
        assertTrue(out.contains("Steve actionbar: The command /home is blocked here."), out);
        String yml = file("areas.yml");
        assertTrue(yml.contains("    values:\n      greeting: Welcome home\n      message-where: title\n      respawn-location: world 3 70 4"), yml);
        // tnt is stored upper-case as TNT, stone is gone after its remove button, and notablock
        // never got in.
        assertTrue(yml.contains("      block-place:\n        mode: allow\n        items:\n        - TNT\n      commands-blocked:"), yml);
    }

    /**
     * Admin picks Steve and Alex, makes Steve manager, gives Alex access for an hour, then removes
     * Alex, first answering no and later yes.
     */
    @Test
    void m10PeopleMembersRoleAccessRemoveAndAdd() throws Exception {
        String out = run("join Admin op", "join Steve", "join Alex", "/protect spawn 16", "Admin /protect", "tab Admin page people",
                "press Admin add-pick", "pick Admin Steve Alex", "select Admin role:" + STEVE + " manager",
                "select Admin until:" + ALEX + " hour", "press Admin rm:" + ALEX, "say Admin no");
        assertTrue(out.contains("Admin picker: ok 2 players added to spawn as Builder."), out);
        // A timed access shows as the time it ends in.
        assertTrue(out.contains("Access of Alex = - (-=Ends in "), out);
        // Removing asks first; after no Alex stays, his until entry still in the file.
        assertTrue(out.contains("Admin dialog: Remove member | Remove Alex from spawn? (yes/no)"), out);
        String yml = file("areas.yml");
        assertTrue(yml.contains(ALEX + ":\n            name: Alex\n            until: 17"), yml);
        // This time yes removes Alex: his break is cancelled, Steve's as manager passes, and Alex
        // vanishes from the file.
        out = run("press Admin rm:" + ALEX, "say Admin yes", "break Alex 2 64 2", "break Steve 2 64 3",
                "perm Steve set vystormprotect.area.edit.people false", "Steve /protect", "tab Steve page people",
                "select Steve role:" + STEVE + " builder");
        assertTrue(part(out, "break Alex 2 64 2", "break Steve 2 64 3").contains(DENIED), out);
        assertTrue(part(out, "break Steve 2 64 3", "perm Steve set vystormprotect.area.edit.people false").contains(ALLOWED), out);
        assertFalse(file("areas.yml").contains("Alex"));
        // Without the people right Steve sees a lock notice and his own role select is disabled.
        assertTrue(out.contains("[text lock.people] You may not change the people. (warn)"), out);
        assertTrue(out.contains("[select role:" + STEVE + "] Steve = manager (builder|manager) (disabled)"), out);
    }

    /**
     * Started without player-picker, the people tab offers an add:<id> button per player plus a
     * name dialog.
     */
    @Test
    void m10WithoutThePickerAddButtonsAndANameDialogThatKeepsAndNamesTheRole() throws Exception {
        startWithout("player-picker", "join Admin op", "join Steve", "join Alex", "/protect spawn 16",
                "/protect member spawn add Steve manager");
        String out = run("Admin /protect", "tab Admin page people", "press Admin add:" + ALEX, "press Admin add-name",
                "say Admin Steve", "press Admin add-name", "say Admin Nobody");
        assertTrue(out.contains("Admin dialog: Add by name | Player name"), out);
        // Adding Steve by name, already a manager, keeps his role and names it in the notice.
        assertTrue(out.contains("[text notice] Steve added to spawn as Manager. (warn)"), out);
        assertTrue(out.contains("[text notice] Player Nobody not found. (warn)"), out);
        String yml = file("areas.yml");
        // The manager is written in a block with manage: true, while Alex, added by his button,
        // appears with his name.
        assertTrue(yml.contains("manage: true\n        players:\n          " + STEVE + ": Steve") && yml.contains(ALEX + ": Alex"), yml);
    }

    /**
     * Admin builds an area group helpers on spawn, sets it up, adds Steve and attaches the shared
     * group guards; a second run removes Steve and deletes the group.
     */
    @Test
    void m11PeopleGroupsOfTheArea() throws Exception {
        String out = run("join Admin op", "join Steve", "/protect spawn 16", "/protect group guards create", "Admin /protect",
                "tab Admin page people", "press Admin gnew", "say Admin helpers", "press Admin gnew", "say Admin helpers",
                "number Admin gprio:helpers 40", "input Admin gperm:helpers bad node!", "input Admin gperm:helpers my.helpers",
                "select Admin gpreset:helpers builder", "press Admin gadd:helpers", "say Admin Steve", "break Steve 2 64 2",
                "toggle Admin attach:guards on");
        // A second gnew with the same name is refused with a warning.
        assertTrue(out.contains("[text notice] A group named helpers already exists. (warn)"), out);
        // A node with a space and ! is refused, while my.helpers is taken.
        assertTrue(out.contains("Admin panel: error That is not a valid permission node. Use letters, digits and . _ - * only."), out);
        // The builder preset gives the group build allow, so Steve, added to it, may break.
        assertTrue(part(out, "break Steve 2 64 2", "toggle Admin attach:guards on").contains(ALLOWED), out);
        String yml = file("areas.yml");
        assertTrue(yml.contains("      helpers:\n        priority: 40\n        permission: my.helpers\n        players:\n"
                + "          " + STEVE + ": Steve\n        rights:\n          build: allow"), yml);
        assertTrue(yml.contains("    attach:\n    - guards"), yml);
        // The remove button's id joins Steve's id without dashes and ProtectPanels.hash of the
        // group name.
        out = run("press Admin grm:" + STEVE.replace("-", "") + ":" + ProtectPanels.hash("helpers"), "break Steve 2 64 3",
                "press Admin gdel:helpers", "say Admin yes");
        // Out of the group Steve's break is cancelled again, and deleting the group asks first.
        assertTrue(part(out, "break Steve 2 64 3", "press Admin gdel:helpers").contains(DENIED), out);
        assertTrue(out.contains("Admin dialog: Delete group | Really delete the group helpers? (yes/no)"), out);
        assertFalse(file("areas.yml").contains("helpers"));
    }

    /**
     * Shop at 100,100 has Steve as manager; Admin applies the arena preset, shows the border,
     * teleports and deletes, while Steve looks at the more tab.
     */
    @Test
    void m12MoreTabPresetShowTeleportDelete() throws Exception {
        String out = run("join Admin op", "join Steve", "join Alex", "/protect spawn 16", "teleport Admin 100 65 100",
                "Admin /protect create shop 10", "/protect member shop add Steve manager", "Admin /protect", "tab Admin page more",
                "select Admin preset arena", "press Admin preset-apply", "say Admin no");
        // The preset replaces the flags only after yes; after no the file still has no pvp allow.
        assertTrue(out.contains("Admin dialog: Apply preset | Apply the preset Arena to shop? Its flags are replaced. (yes/no)"), out);
        assertFalse(file("areas.yml").contains("      pvp: allow"));
        out = run("press Admin preset-apply", "say Admin yes", "Admin /protect", "press Admin show", "tick 10",
                "Admin /protect", "press Admin tp", "Steve /protect", "tab Steve page more", "select Steve preset safe");
        assertTrue(file("areas.yml").contains("      pvp: allow"));
        // Show runs for 10 seconds and draws END_ROD particles.
        assertTrue(out.contains("Admin chat: Showing the border of shop for 10 seconds."), out);
        assertTrue(out.contains("Admin particles END_ROD"), out);
        assertTrue(out.contains("Admin chat: Teleported to shop."), out);
        String steve = part(out, "select Steve preset safe", null);
        // For a manager the preset button is disabled and neither delete nor teleport is offered.
        assertTrue(steve.contains("[button preset-apply] Apply Safe zone (asks first) (disabled)"), steve);
        assertFalse(steve.contains("[button delete]") || steve.contains("[button tp]"), steve);
        out = run("Admin /protect", "tab Admin page more", "press Admin delete", "say Admin yes");
        // Delete asks and warns it cannot be undone; after yes shop is gone from the file.
        assertTrue(out.contains("Admin dialog: Delete area | Really delete the area shop? This cannot be undone. (yes/no)"), out);
        assertFalse(file("areas.yml").contains("shop:"));
    }

    /**
     * Admin makes shared groups from the main panel: guards, a refused builder and vips; guards is
     * set up and filled, Alex taken out again and vips deleted.
     */
    @Test
    void m13SharedGroups() throws Exception {
        String out = run("join Admin op", "join Steve", "join Alex", "Admin /protect", "press Admin gg-new", "say Admin guards",
                "press Admin gg-new", "say Admin builder", "press Admin gg-new", "say Admin vips", "number Admin ggprio:guards 30",
                "input Admin ggperm:guards no way", "input Admin ggperm:guards my.guards", "select Admin ggpreset:guards visitor",
                "press Admin ggadd:guards", "say Admin Steve", "press Admin ggadd:guards", "say Admin Alex",
                "press Admin ggrm:" + ALEX.replace("-", "") + ":" + ProtectPanels.hash("guards"), "press Admin ggdel:vips", "say Admin yes");
        // A new group gets vystormprotect.group.<name> as its node until another is set.
        assertTrue(out.contains("Admin chat: Group guards created; permission node vystormprotect.group.guards."), out);
        assertTrue(out.contains("[text notice] A group named builder already exists. (warn)"), out);
        assertTrue(out.contains("Admin panel: error That is not a valid permission node."), out);
        // The add button counts the players, 2 once Steve and Alex are in.
        assertTrue(out.contains("[button ggadd:guards] Add player to guards (2)"), out);
        assertTrue(out.contains("Admin chat: Group vips deleted."), out);
        // The visitor preset gives interact-doors and interact-buttons allow, and only Steve
        // remains in guards.
        assertTrue(file("areas.yml").contains("groups:\n  guards:\n    priority: 30\n    permission: my.guards\n"
                + "    players:\n      " + STEVE + ": Steve\n    rights:\n      interact-doors: allow\n      interact-buttons: allow\n"));
    }
    /**
     * With a nether world and a build deny on world's public region set by command, Admin switches
     * the region on, copies it to nether, resets nether and switches world off again; Steve then
     * looks as a manager.
     */
    @Test
    void m14PublicRegionSwitchCopyResetWorld() throws Exception {
        String out = run("join Admin op", "join Steve", "world nether", "/protect spawn 16", "/protect public flag build deny world",
                "Admin /protect", "row Admin areas public.region", "press Admin public-on", "say Admin no", "press Admin public-on",
                "/protect public flag fishing deny world", "say Admin yes", "press Admin public-on", "say Admin yes",
                "break Steve 100 64 100", "press Admin public-copy", "say Admin yes", "select Admin public-world nether",
                "press Admin public-reset", "say Admin yes", "select Admin public-world world", "press Admin public-off",
                "break Steve 100 64 101", "/protect member spawn add Steve manager", "Steve /protect", "row Steve areas public.region");
        // The confirmation lists what switching on blocks, and the build deny brings bucket-fill
        // and bucket-empty with it.
        assertTrue(out.contains("Admin dialog: Switch on the public region | Switching on the public region of world blocks: "
                + "build, bucket-fill, bucket-empty. Go ahead? (yes/no)"), out);
        // A fishing deny added while the dialog waits makes the yes fail; the next dialog lists
        // fishing as well.
        assertTrue(part(out, "say Admin yes", "press Admin public-on").contains(
                "Admin panel: error The public region changed meanwhile; check it and try again."), out);
        assertTrue(out.contains("blocks: build, bucket-fill, bucket-empty, fishing. Go ahead?"), out);
        // With the region on, Steve's break at 100,100 outside any area is cancelled.
        assertTrue(part(out, "break Steve 100 64 100", "press Admin public-copy").contains(DENIED), out);
        // The copy reaches 1 other world; nether's region is off with 2 settings waiting, and
        // after the reset it has 0.
        assertTrue(out.contains("Admin chat: Public region of world copied to 1 worlds."), out);
        assertTrue(out.contains("[text public-state] The public region of nether is off; 2 settings wait. (muted)"), out);
        assertTrue(out.contains("[text public-state] The public region of nether is off and has 0 settings. (muted)"), out);
        // Switching world off lets the next break pass while its flags stay in the file.
        assertTrue(part(out, "break Steve 100 64 101", "/protect member spawn add Steve manager").contains(ALLOWED), out);
        assertTrue(file("areas.yml").contains("public:\n  world:\n    world: world\n    active: false\n    flags:\n      build: deny\n      fishing: deny"));
        String steve = part(out, "row Steve areas public.region", null);
        // A manager sees the public region locked and its buttons disabled.
        assertTrue(steve.contains("[text lock.public] You may not change the public region. (warn)"), steve);
        assertTrue(steve.contains("[button public-reset] Reset public region (asks first) (disabled)"), steve);
    }

    /**
     * On world's public region Admin sets a plug-in flag, build, a block-place entry and a public
     * group vip that allows build; the region goes on and Steve gets vip's node.
     */
    @Test
    void m15To17PublicRegionFlagsListsAndGroups() throws Exception {
        String out = run("join Admin op", "join Steve", "/protect spawn 16", "offer Shops trade player Trading", "Admin /protect",
                "row Admin areas public.region", "select Admin pflag.shops.trade deny", "input Admin filter build",
                "select Admin flag.build deny", "tab Admin public-page rules", "input Admin add.block-place tnt",
                "input Admin add.block-place nonsense", "tab Admin public-page people", "press Admin pg-new", "say Admin vip",
                "press Admin pg-new", "say Admin builder", "row Admin areas public.region", "tab Admin public-page people",
                "number Admin pgprio:vip 5", "input Admin pgperm:vip my.vip", "press Admin pgflags:vip", "select Admin flag.build allow",
                "/protect public on world confirm", "perm Steve set my.vip", "tick 100", "break Steve 100 64 100",
                "ask shops.trade Steve 100 65 100", "Admin /protect", "tab Admin public-page people", "press Admin pgdel:vip", "say Admin yes");
        // The public region does not offer the entry flag and names its hidden flags in a text
        // instead.
        assertFalse(out.contains("[select flag.entry]"), out);
        assertTrue(out.contains("[text public-hidden] The public region does not offer: Fluids flowing in,"), out);
        // Its lists only deny, so the mode is shown as text, and entries are checked as in areas.
        assertTrue(out.contains("[text mode.block-place] The public region only denies the listed entries. (muted)"), out);
        assertTrue(out.contains("Admin panel: error nonsense does not fit the list block-place."), out);
        assertTrue(out.contains("[text notice] A group named builder already exists. (warn)"), out);
        // pgflags:vip switches the flag subject to the group.
        assertTrue(out.contains("[select subject] Flags for = g.vip (everyone|g.vip=Group vip)"), out);
        // Holding my.vip, Steve may break despite the public build deny, while the trade deny
        // still applies to him.
        assertTrue(part(out, "break Steve 100 64 100", "ask shops.trade Steve 100 65 100").contains(ALLOWED), out);
        assertTrue(out.contains("flag shops.trade for Steve at 100 65 100: deny"), out);
        assertTrue(out.contains("Admin dialog: Delete group | Really delete the group vip? (yes/no)"), out);
        String yml = file("areas.yml");
        // After the delete the file keeps the region's flags and list but nothing of vip.
        assertTrue(yml.contains("    flags:\n      build: deny\n    lists:\n      block-place:\n        mode: deny\n        items:\n        - TNT"), yml);
        assertFalse(yml.contains("vip"), yml);
    }

    /**
     * Steve already belongs to spawn, so the picker lists only Admin and Alex; an empty pick goes
     * back to the panel.
     */
    @Test
    void m19PickerOffersNonMembersAndCancelsBack() {
        String out = run("join Admin op", "join Steve", "join Alex", "/protect spawn 16", "/protect member spawn add Steve",
                "Admin /protect", "tab Admin page people", "press Admin add-pick", "pick Admin Steve Zed", "pick Admin",
                "press Admin add-pick", "pick Admin Alex Admin");
        assertTrue(out.contains("Admin sees picker: Add people | They are added as builders.: Admin (nearby), Alex (nearby) (pick up to 10, then Add)"), out);
        assertTrue(part(out, "pick Admin", "press Admin add-pick").contains("Admin sees panel protect"), out);
        // Picking Alex and Admin adds both as builders, bringing the people tab to 3.
        assertTrue(out.contains("Admin picker: ok 2 players added to spawn as Builder."), out);
        assertTrue(out.contains("[tabs page] settings | flags | rules | people=People (3)* | more"), out);
    }

    /**
     * Steve's group dialog is answered after he lost his membership, and Admin's new-area dialog
     * after the admin node was set to false.
     */
    @Test
    void m20DialogAnswersRecheckRights() throws Exception {
        String out = run("join Admin op", "join Steve", "/protect spawn 16", "/protect member spawn add Steve manager", "Steve /protect",
                "tab Steve page people", "press Steve gnew", "/protect member spawn remove Steve", "say Steve helpers",
                "Admin /protect", "press Admin new", "perm Admin set vystormprotect.admin false", "say Admin market",
                "perm Admin unset vystormprotect.admin", "Admin /protect", "press Admin new", "say Admin cancel");
        assertTrue(out.contains("Steve dialog: New group | Name of the new group (answer in chat, or cancel)"), out);
        assertTrue(part(out, "say Steve helpers", "Admin /protect").contains("Steve chat: You are not allowed to do that."), out);
        // Admin's answer is refused as no longer his to give, while Steve gets the general
        // refusal.
        assertTrue(out.contains("Admin chat: You may no longer answer this."), out);
        // Answering cancel returns to the panel.
        assertTrue(part(out, "say Admin cancel", null).contains("Admin sees panel protect"), out);
        String yml = file("areas.yml");
        // Neither helpers nor market was saved.
        assertFalse(yml.contains("helpers") || yml.contains("market"), yml);
    }

    /**
     * The border display is set to 2 seconds; Admin shows spawn's border, then Bob shows it and
     * quits partway through.
     */
    @Test
    void m21BorderDisplayForTheSetSecondsAndStoppedOnQuit() {
        String out = run("join Admin op", "join Bob op", "/protect spawn 16", "setting VystormProtect border-display.seconds 2",
                "Admin /protect", "tab Admin page more", "press Admin show", "tick 40", "tick 20", "Bob /protect",
                "tab Bob page more", "press Bob show", "tick 10", "quit Bob", "tick 10");
        assertTrue(out.contains("Admin chat: Showing the border of spawn for 2 seconds."), out);
        // During the first 40 ticks Admin gets END_ROD particles along spawn's border, and in the
        // next 20, past the 2 seconds, none.
        assertTrue(part(out, "tick 40", "tick 20").contains("Admin particles END_ROD x104: (17.0,66.0,0.5)"), out);
        assertFalse(part(out, "tick 20", "Bob /protect").contains("particles"), out);
        // Bob's particles come until he quits and stop after.
        assertTrue(part(out, "tick 10", "quit Bob").contains("Bob particles END_ROD"), out);
        assertFalse(part(out, "quit Bob", null).contains("particles"), out);
    }
}
