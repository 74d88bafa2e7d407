// The checks the /protect commands rest on: name and access-time parsing, flag subjects, which
// refusal a rule value gets, the public region's hidden flags, and the
// rights check of the commit path for players.
package at.pelnolin.vystormprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs commands through a started server and checks the replies, alongside direct calls to the
 * static checks of ProtectPlugin and PublicRegion.
 */
class CommandRulesTest extends ServerTest {
    /** Admin (op), Steve (admin node only) and a spawn area. */
    @BeforeEach
    void setUp() {
        // Steve holds vystormprotect.admin without op, so his commands pass through the per-change
        // rights checks that the last test narrows.
        start("join Admin op", "join Steve", "perm Steve set vystormprotect.admin", "/protect spawn 16");
    }

    @Test
    void namesAreTrimmedLowerCasedAndLimited() {
        // null means accepted. Surrounding spaces and the capital S are dropped before the
        // compare, so " Spawn " collides with spawn.
        assertNull(ProtectPlugin.nameProblem("Market_2-b", Set.of("spawn")));
        assertEquals("exists", ProtectPlugin.nameProblem(" Spawn ", Set.of("spawn")));
        assertEquals("bad-name", ProtectPlugin.nameProblem("a.b", Set.of()));
        // 33 characters is one too many; 32 is the limit.
        assertEquals("bad-name", ProtectPlugin.nameProblem("x".repeat(33), Set.of()));
        assertNull(ProtectPlugin.nameProblem("x".repeat(32), Set.of()));
        // Renaming spawn to SPAWN hits the same lowercased name, and spawn already has a builder
        // group. The third expectation joins the end of the a.b refusal to the refusal of the
        // public group name manager.
        run(in("/protect rename spawn SPAWN", "/protect group spawn:builder create", "/protect group spawn:a.b create",
                        "/protect public group manager create"),
                "console: An area named spawn already exists.", "console: A group named builder already exists.",
                "- or _.\n> /protect public group manager create\nconsole: That name is not allowed.");
    }

    @Test
    void accessTimesAreTheOfferedOnesOnly() {
        // Only the offered lengths parse: 1h is 3600 seconds, and " 7D " is 7 × 86400 = 604800.
        // forever and null give 0, and 2h, which is not offered, gives -1.
        assertEquals(3_600, ProtectPlugin.length("1h"));
        assertEquals(604_800, ProtectPlugin.length(" 7D "));
        assertEquals(0, ProtectPlugin.length("forever"));
        assertEquals(0, ProtectPlugin.length(null));
        assertEquals(-1, ProtectPlugin.length("2h"));
    }

    @Test
    void flagSubjectsAreParsedAndTheAreaGroupWinsOverASharedOne() {
        // A shared group helpers is shown as w.helpers. Once spawn has its own helpers group, the
        // capitalised -g Helpers resolves to that area group, shown as g.helpers.
        run(in("/protect flag spawn build allow -s whoever", "/protect flag spawn build allow -x Steve",
                        "/protect flag spawn build allow -s", "/protect flag spawn build allow -g nogroup",
                        "/protect flag spawn build deny -s non-members",
                        "/protect group helpers create", "/protect flag spawn build allow -g helpers",
                        "/protect group spawn:helpers create", "/protect flag spawn build deny -g Helpers"),
                "console: Unknown subject. Use -s everyone, members or non-members, -g GROUP or -p PLAYER.\n"
                        + "> /protect flag spawn build allow -x Steve\nconsole: Unknown subject.",
                "> /protect flag spawn build allow -s\nconsole: Unknown subject.", "console: No group named nogroup.",
                "console: build in spawn set to Deny for non-members.",
                "console: build in spawn set to Allow for w.helpers.", "console: build in spawn set to Deny for g.helpers.");
    }

    @Test
    void ruleValuesGetTheRefusalOfTheirType() {
        // Each bad value meets its type's refusal. 161 characters exceeds 160 and 30000 exceeds
        // 24000. here from the console is refused, while Admin's here gives Admin's spot. height
        // with one number shows its usage, and maybe is not a state.
        run(in("/protect value spawn greeting " + "x".repeat(161), "/protect value spawn time-lock 30000",
                        "/protect value spawn respawn-location here", "Admin /protect value spawn respawn-location here",
                        "/protect height spawn 60", "/protect group spawn:builder manage maybe",
                        "/protect group spawn:builder right build maybe"),
                "console: greeting is too long; at most 160 characters.",
                "console: time-lock does not accept that; allowed: 0 .. 24000.",
                "console: respawn-location does not accept that; allowed: here, world x y z.",
                "Admin chat: respawn-location of spawn is now world 0 65 0 0 0.",
                "console: Use /protect height AREA MIN MAX, or /protect height AREA off.",
                "console: Use /protect group [AREA:]GROUP", "console: Unknown state. Use deny, allow or inherit.");
    }

    @Test
    void publicRegionHidesBorderFlagsAndListsAndTakesDenyListsOnly() {
        // entry is not offered to the public region, while build is. The same refusal covers a
        // group right on flight and the effects list, and an allow-mode list is refused on its
        // own.
        assertFalse(PublicRegion.offered(Flag.byKey("entry")));
        assertTrue(PublicRegion.offered(Flag.byKey("build")));
        run(in("/protect public flag entry deny", "/protect public group vip create", "/protect public group vip right flight allow",
                        "/protect public lists effects add speed", "/protect public lists block-place mode allow"),
                "console: The public region does not offer entry.", "console: The public region does not offer flight.",
                "console: The public region does not offer the list effects.", "console: The public region only has deny lists.");
    }

    @Test
    void playersNeedTheRightsOfWhatTheyChange() throws Exception {
        // Steve loses the build flag node and the radius-over-cap node. Build is refused with the
        // needed node named, pvp still passes, and radius 200 is refused above 128, while Admin,
        // an op, can set it.
        String out = run(in("perm Steve set vystormprotect.flag.set.build false", "Steve /protect flag spawn build allow",
                        "Steve /protect flag spawn pvp allow", "perm Steve set vystormprotect.area.edit.radius-over-cap false",
                        "Steve /protect radius spawn 200", "Admin /protect radius spawn 200"),
                "Steve chat: Not saved: You may not change Build.\nSteve chat: Needed permission: vystormprotect.flag.set.build",
                "Steve chat: pvp in spawn set to Allow.", "Steve chat: Not saved: You may set a radius up to 128.",
                "Admin chat: Radius of spawn is now 200.");
        // The refused build change writes nothing: there is no success line, and spawn keeps its
        // build: deny.
        assertFalse(out.contains("build in spawn set"), out);
        assertTrue(file("areas.yml").contains("build: deny"));
    }
}
