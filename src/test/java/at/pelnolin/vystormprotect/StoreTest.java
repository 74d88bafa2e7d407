// Checks the two stores: areas.yml (AreaStore) and plugin-flags.yml (PluginRuleStore) read back what
// they wrote, refuse to write over a file they could not read or did not read, skip identical bytes,
// keep one copy of an older format, and list the problems of a file by path.
package at.pelnolin.vystormprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test makes fresh stores over a JUnit temporary directory and judges when a store writes by
 * the file names recorded in writes, not only by file contents.
 */
class StoreTest {
    @TempDir
    Path dir;
    /**
     * Filled in call order by files, so a test can assert which files were written and how often,
     * for example that a save with unchanged bytes adds nothing.
     */
    final List<Path> writes = new ArrayList<>();
    /**
     * Records the bare file name, then writes straight to disk with Files.write; the stores get
     * this instead of an atomic writer, so every write they make shows up in writes.
     */
    final AtomicFilesInterface files = (f, b) -> { writes.add(f.getFileName()); Files.write(f, b); };
    /**
     * Fixed UUIDs keep saved text and problem messages predictable; STEVE prints as
     * 00000000-0000-0000-0000-000000000001, which appears in the expected path for the timed area.
     */
    static final UUID STEVE = new UUID(0, 1), ALEX = new UUID(0, 2);

    /**
     * A new AreaStore on the same path each call, so reading back through store() proves the data
     * came from the file and not from state held by the first instance.
     */
    AreaStore store() {
        return new AreaStore(dir.resolve("areas.yml"), files);
    }

    /**
     * Sets many optional parts at once, including a height range, priority, yield-to list, a group
     * with one plain and one expiring player, a member, subject and player flags, text rules and a
     * list in each mode, so one round-trip compares them all through Area's equality.
     */
    static Area rich() {
        Group guards = new Group("guards", 30, "vystormprotect.group.spawn.guards", Map.of(),
                Map.of(Flag.BUILD, FlagState.ALLOW, Flag.PVP, FlagState.DENY), true)
                .withPlayer(STEVE, "Steve").withPlayer(ALEX, "Alex", 2_000_000_000L);
        return Area.create("spawn", "world", Shape.SQUARE, -5, 7, 20, "spawn", Map.of(Flag.BUILD, FlagState.DENY))
                .withHeight(10, 90).withPriority(1200).withCreated(3).withYieldTo(List.of("estate", "plot"))
                .withDifficulty("calm").withGroup(guards).withAttached(List.of("mods"))
                .withMember(new Member(ALEX, "Alex", Member.Role.MANAGER))
                .withSubjectFlag("non-members", Flag.ITEM_DROP, FlagState.DENY)
                .withPlayerFlag(STEVE, "Steve", Flag.PEARLS, FlagState.DENY)
                .withValue(Rule.GREETING, "Hi there").withValue(Rule.GAME_MODE, "adventure")
                .withList(ListRule.BLOCK_PLACE, new ListRule.Value(true, List.of("STONE", "DIRT")))
                .withList(ListRule.EFFECTS, new ListRule.Value(false, List.of("speed:2")));
    }

    @Test
    void areasGroupsAndPublicRegionsReadBackAsWrittenInVersion4Or5() throws Exception {
        // rich() attaches the global group "mods" by name; groups come back as a map keyed by
        // group name.
        Map<String, Group> globals = Map.of("mods", Group.create("mods", "manager"));
        PublicRegion pub = PublicRegion.empty("my world").withActive(true).withFlag(Flag.BUILD, FlagState.DENY)
                .withList(ListRule.BLOCK_BREAK, new ListRule.Value(false, List.of("STONE")));
        List<Area> areas = List.of(rich(), Area.create("b", "world", Shape.CIRCLE, 100, 0, 5, "safe", Map.of()));
        AreaStore s = store();
        // Loads first even though no file exists, because the store refuses to save over a file it
        // has not read, as saveRefusesWhileBlockedOrWhenTheFileIsNotTheOneRead shows.
        s.load();
        s.save(areas, globals, List.of(pub));
        String text = Files.readString(dir.resolve("areas.yml"));
        // A public region with settings makes the store write version 5, and the text holds the
        // key the store gives the "my world" region.
        assertTrue(text.contains("version: 5") && text.contains("w-6d7920776f726c64:"), text);
        AreaStore.Loaded back = store().load();
        assertEquals(List.of(), back.problems());
        // Loaded areas come back sorted by name, so "b" now precedes "spawn", the reverse of the
        // order saved.
        assertEquals(List.of(areas.get(1), areas.get(0)), back.areas());   // sorted by name
        assertEquals(globals, back.groups());
        assertEquals(Map.of("my world", pub), back.publics());
        // The same instance may save again since it wrote the file itself; with only an empty
        // public region the expected version drops back to 4, so the version follows the content.
        s.save(areas, globals, List.of(PublicRegion.empty("world")));
        assertTrue(Files.readString(dir.resolve("areas.yml")).contains("version: 4"));
    }

    @Test
    void identicalBytesAreNotWrittenAndOlderFilesAreKeptOnce() throws Exception {
        Path file = dir.resolve("areas.yml");
        String v3 = "version: 3\nareas:\n  b: {world: world, x: 0, z: 0, radius: 5}\n";
        Files.writeString(file, v3);
        AreaStore s = store();
        // Loading the version 3 file is what lets this instance save over it.
        List<Area> areas = s.load().areas();
        s.save(areas, Map.of(), List.of());
        s.save(areas, Map.of(), List.of());
        // The first save writes the backup of the version 3 text, then the new file; the second
        // produces the same bytes and writes nothing, so exactly these two names are recorded.
        assertEquals(List.of(Path.of("areas.yml.before-v4"), Path.of("areas.yml")), writes);
        assertEquals(v3, Files.readString(dir.resolve("areas.yml.before-v4")));
        String v4 = Files.readString(file);
        PublicRegion pub = PublicRegion.empty("world").withFlag(Flag.BUILD, FlagState.DENY);
        // A public region with a flag moves the file to version 5: the version 4 text is kept as
        // areas.yml.before-v5 and areas.yml is rewritten, bringing writes to 4.
        s.save(areas, Map.of(), List.of(pub));
        // Only areas.yml is written now; the before-v5 copy exists already and is not made again,
        // so the total is 2 + 2 + 1 = 5.
        s.save(areas, Map.of(), List.of(pub.withActive(true)));
        assertEquals(v4, Files.readString(dir.resolve("areas.yml.before-v5")));
        assertEquals(5, writes.size());
        assertEquals(v3, Files.readString(dir.resolve("areas.yml.before-v4")));
    }

    @Test
    void saveRefusesWhileBlockedOrWhenTheFileIsNotTheOneRead() throws Exception {
        Path file = dir.resolve("areas.yml");
        List<Area> none = List.of();
        AreaStore s = store();
        s.load();                                              // no file yet
        Files.writeString(file, "version: 4\nareas: {}\n");    // made by hand since
        // The store saw no file at load but finds one now, so it refuses rather than overwrite the
        // hand-made file.
        assertTrue(assertThrows(AreaStore.Refused.class, () -> s.save(none)).getMessage().contains("changed by hand"));
        Files.writeString(file, "version: 6\nareas: {}\n");
        // A version newer than the store knows is a load problem, and the next save is refused
        // with the same reason.
        assertTrue(s.load().problems().getFirst().contains("version 6"));
        assertTrue(assertThrows(AreaStore.Refused.class, () -> s.save(none)).getMessage().contains("version 6"));
        // Neither refusal reached files.
        assertTrue(writes.isEmpty());
        Files.writeString(file, "version: 4\nareas: {}\n");
        // Reloading a readable file clears the block, so the next save goes through and blocked()
        // is null again.
        s.load();
        s.save(List.of(Area.create("a", "world", Shape.CIRCLE, 0, 0, 5, "safe", Map.of())));
        assertNull(s.blocked());
        assertEquals(1, writes.size());
    }

    @Test
    void everyProblemIsListedByPathAndOnlyBrokenPartsAreSkipped() throws Exception {
        StringBuilder many = new StringBuilder();
        // 513 distinct UUIDs, one past the 512 limit named in the expected problem, each indented
        // as an entry under players.
        for (int i = 0; i < 513; i++) many.append("        ").append(new UUID(1, i)).append(": P\n");
        Files.writeString(dir.resolve("areas.yml"), "version: 4\ngroups:\n  crowd:\n    players:\n" + many
                + "  Bad Name: {}\nareas:\n  ok: {world: world, x: 0, z: 0, radius: 5}\n"
                + "  far: {world: world, x: 0.5, z: 0, radius: 5}\n  tall: {world: world, x: 0, z: 0, radius: 5, min-y: 3}\n"
                + "  timed: {world: world, x: 0, z: 0, radius: 5, groups: {builder: {players: {" + STEVE + ": {until: soon}}}}}\n"
                + "public:\n  world: {active: maybe}\n  nether: {groups: {g: {manage: true}}, flags: {entry: deny}, lists: {block-place: {mode: allow, items: [STONE]}}}\n");
        AreaStore s = store();
        AreaStore.Loaded l = s.load();
        // The expected list follows the file's order, each problem prefixed by the dotted path of
        // its entry; one broken entry does not hide later ones.
        assertEquals(List.of("groups.crowd has more than 512 players",
                "groups.Bad Name: group names use a-z, 0-9, _ and - (at most 32)",
                "areas.far needs whole numbers x, z and radius", "areas.tall needs both min-y and max-y as whole numbers",
                "areas.timed.groups.builder.players." + STEVE + ".until must be a time in epoch seconds",
                "public.world.active must be true or false",
                "public.nether.flags.entry needs a border and cannot be set for the public region",
                "public.nether.groups.g.manage: the public region has no managers",
                "public.nether.lists.block-place.mode: the public region takes deny lists only"), l.problems());
        // Only ok survives: far has a fractional x, tall has min-y without max-y, and timed has an
        // until that is not a number.
        assertEquals(List.of("ok"), l.areas().stream().map(Area::name).toList());
        // The oversized and misnamed groups and both faulty public regions are dropped whole, not
        // loaded in part.
        assertTrue(l.groups().isEmpty() && l.publics().isEmpty());
        // Any load problem blocks saving; blocked() joins the problems with "; ", starting with
        // the first.
        assertTrue(s.blocked().startsWith("groups.crowd has more than 512 players; "));
    }

    @Test
    void pluginRulesRoundTripAndABrokenFileIsNeverWritten() throws Exception {
        Path file = dir.resolve("plugin-flags.yml");
        PluginRuleStore s = new PluginRuleStore(file, files);
        assertEquals(PluginRules.EMPTY, s.load());
        s.save(PluginRules.EMPTY);
        assertFalse(Files.exists(file));                       // no rules, no file
        // Rules are keyed by area (or @global, @public/world), subject and flag key; the subjects
        // here are everyone, group g.mods and player p.<uuid>.
        PluginRules rules = PluginRules.EMPTY.with("spawn", "everyone", "shops.trade", FlagState.DENY)
                .with("@global", "g.mods", "fun.confetti.big", FlagState.ALLOW)
                .with("@public/world", "p." + STEVE, "shops.trade", FlagState.ALLOW);
        s.save(rules);
        assertEquals(rules, s.load());
        // Every allow becomes inherit and malformed entries are added; the expected load keeps
        // only the spawn deny rule, so inherit entries drop out and x.bad, Bad.Key and maybe are
        // skipped.
        Files.writeString(file, Files.readString(file).replace("allow", "inherit")
                + "  market:\n    x.bad: {shops.trade: deny}\n    members: {Bad.Key: deny, shops.sell: maybe}\n");
        assertEquals(PluginRules.EMPTY.with("spawn", "everyone", "shops.trade", FlagState.DENY), s.load());
        // Unlike AreaStore, these skipped entries do not block saving; saving no rules over an
        // existing file still writes it.
        s.save(PluginRules.EMPTY);
        assertEquals("version: 1\n", Files.readString(file));   // emptied, not left behind
        Files.writeString(file, "rules: [oops\n");
        assertEquals(PluginRules.EMPTY, s.load());
        // A YAML syntax error yields no rules and sets blocked.
        assertTrue(s.blocked().startsWith("plugin-flags.yml has a YAML error at line"));
        // Saving while blocked throws IOException and leaves the broken text untouched, even with
        // rules to save.
        assertThrows(java.io.IOException.class, () -> s.save(rules));
        assertEquals("rules: [oops\n", Files.readString(file));
    }
}
