/*
 * reads and writes areas.yml through Bukkit's YamlConfiguration, keeping every area, group and
 * public region that passes its checks and listing every problem by its path in the file. load
 * reads the raw bytes, keeps them as the known disk state, parses them and runs the section
 * readers; any problem sets blocked, and then save refuses. save reads the file again and refuses
 * when the bytes differ from what load or the last save saw. otherwise it builds the text with
 * write, skips the write when the bytes are unchanged, keeps one copy of an older file before its
 * first upgrade, and then writes the new bytes and records them. load has to run before save on an
 * existing file: until then known is null, and any file on disk counts as changed by hand.
 */
package at.pelnolin.vystormprotect;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** area data in areas.yml: read with every problem listed, written only over what was read. */
final class AreaStore {

  /**
   * the version written when no public region is stored; it is also the bound below which group
   * rights are upgraded and a before-v4 copy is kept.
   */
  static final int VERSION = 4;

  /** the version that adds public regions: 5. */
  static final int PUBLIC_VERSION = 5;

  /** a write refused to save, with the reason as its message. */
  static final class Refused extends IOException {
    /**
     * save throws this instead of writing, with either the blocked load problems or the
     * disk-change reason as the message.
     */
    Refused(final String reason) {
      super(reason);
    }
  }

  /**
   * everything read from one areas.yml: the areas, the problems, the global groups and the public
   * regions. the shorter forms leave groups and publics empty.
   */
  record Loaded(
      List<Area> areas,
      List<String> problems,
      Map<String, Group> groups,
      Map<String, PublicRegion> publics) {
    /**
     * Map.of gives immutable empty maps, so a caller cannot add groups or publics to a Loaded
     * built this way.
     */
    Loaded(final List<Area> areas, final List<String> problems) {
      this(areas, problems, Map.of(), Map.of());
    }

    Loaded(final List<Area> areas, final List<String> problems, final Map<String, Group> groups) {
      this(areas, problems, groups, Map.of());
    }
  }

  /**
   * the before-v4 and before-v5 copies are named as siblings of this path.
   */
  private final Path file;
  /**
   * every write of areas.yml and of its kept copies goes through this helper; reads use Files
   * directly.
   */
  private final AtomicFilesInterface files;
  // the disk state this store last saw (null: not exist); nothing writes over a foreign change
  private byte[] known;
  // the load problems; while set, save refuses rather than write over bad data
  private String blocked;
  // the version the on-disk file had: once, a v3 file gets kept as before-v4 on first save
  private int readVersion;

  /**
   * nothing is read here: known and blocked stay null and readVersion stays 0 until load runs.
   */
  AreaStore(final Path file, final AtomicFilesInterface files) {
    this.file = file;
    this.files = files;
  }

  Path file() {
    return file;
  }

  Path backup() {
    // for example areas.yml gives areas.yml.before-v4 in the same directory.
    return file.resolveSibling(file.getFileName() + ".before-v4");
  }

  String blocked() {
    // null when the last load found no problem or no file.
    return blocked;
  }

  Loaded load() {
    // the state is reset first, so a reload after the file is fixed by hand unblocks saving.
    blocked = null;
    readVersion = 0;
    if (!Files.isRegularFile(file)) {
      // known is null for a missing file, so save may create it only while it is still missing.
      known = null;
      return new Loaded(List.of(), List.of());
    }
    final byte[] bytes;
    try {
      bytes = Files.readAllBytes(file);
    } catch (final IOException unreadable) {
      // known is not updated here, but blocked alone makes save refuse.
      blocked = "areas.yml cannot be read: " + unreadable.getMessage();
      return new Loaded(List.of(), List.of(blocked));
    }
    // kept before parsing, so the disk-change check compares against exactly these bytes.
    known = bytes;
    final YamlConfiguration yaml = new YamlConfiguration();
    try {
      yaml.loadFromString(new String(bytes, StandardCharsets.UTF_8));
    } catch (final InvalidConfigurationException invalid) {
      // the parse error becomes the only problem, and no area is returned.
      blocked = "areas.yml has a YAML error at " + YamlCheck.describe(invalid.getMessage());
      return new Loaded(List.of(), List.of(blocked));
    }
    final List<String> problems = new ArrayList<>();
    // a file without a version counts as 1, so its group rights are upgraded and its first save
    // keeps a before-v4 copy.
    final int version = yaml.getInt("version", 1);
    readVersion = version;
    // a newer file is still read as far as possible, but the problem blocks saving so its unknown
    // parts are not lost.
    if (version > PUBLIC_VERSION) {
      problems.add(
          "areas.yml has version "
              + version
              + ", this plugin writes version "
              + PUBLIC_VERSION
              + " (written by a newer Vystorm Protect)");
    }
    // top-level groups are read with the file's version, so rights from before version 4 get
    // upgraded.
    final Map<String, Group> groups =
        groups(yaml.getConfigurationSection("groups"), "groups", problems, version);
    final List<Area> areas = read(yaml, problems, version);
    final Map<String, PublicRegion> publics =
        publics(yaml.getConfigurationSection("public"), problems);
    // any problem blocks saving; areas, groups and publics are still returned so everything can be
    // shown at once.
    if (!problems.isEmpty()) {
      blocked = String.join("; ", problems);
    }
    return new Loaded(areas, problems, groups, publics);
  }

  /** a path key for the world: the name itself when it is plain, otherwise its bytes in hex. */
  static String worldKey(final String world) {
    // a plain name of 1 to 64 letters, digits, _ or - is used as it is.
    if (world.matches("[A-Za-z0-9_-]{1,64}")) {
      return world; // the common case reads like the world it protects
    }
    // otherwise the key is w- plus two hex digits per UTF-8 byte, for example "my world" gives
    // w-6d7920776f726c64.
    final StringBuilder b = new StringBuilder("w-");
    for (final byte x : world.getBytes(StandardCharsets.UTF_8)) {
      // the mask turns the byte into 0 to 255, so each byte prints as exactly two hex digits.
      b.append(String.format("%02x", x & 0xff));
    }
    return b.toString();
  }

  static Map<String, PublicRegion> publics(
      final ConfigurationSection all, final List<String> problems) {
    // keyed by world name rather than section key; when two sections name the same world, the
    // later one replaces the earlier.
    final Map<String, PublicRegion> out = new LinkedHashMap<>();
    if (all == null) {
      return out;
    }
    for (final String key : all.getKeys(false)) {
      final String where = "public." + key;
      final ConfigurationSection s = all.getConfigurationSection(key);
      if (s == null) {
        problems.add(where + " is not a section");
        continue;
      }
      // the world defaults to the section key, so a plain world name can stand alone; a hex key
      // needs an explicit world.
      final String world = s.getString("world", key);
      if (world == null || world.isBlank()) {
        problems.add(where + ".world is missing");
        continue;
      }
      // a missing active is allowed and read as false; any other non-boolean value drops the
      // region.
      if (s.contains("active") && !s.isBoolean("active")) {
        problems.add(where + ".active must be true or false");
        continue;
      }
      // every problem added for this region from here on drops it, while other regions still load.
      final int before = problems.size();
      final Map<Flag, FlagState> flags =
          flags(s.getConfigurationSection("flags"), where + ".flags", problems);
      if (flags != null) {
        for (final Flag f : flags.keySet()) {
          if (!PublicRegion.offered(f)) {
            problems.add(
                where
                    + ".flags."
                    + f.key
                    + " needs a border and cannot be set for the public region");
          }
        }
      }
      final Map<String, Group> groups =
          groups(s.getConfigurationSection("groups"), where + ".groups", problems, VERSION);
      for (final Group g : groups.values()) {
        if (!g.players().isEmpty()) {
          problems.add(
              where
                  + ".groups."
                  + g.name()
                  + " lists players: groups of the public region work by permission only");
        }
        if (g.manage()) {
          problems.add(
              where + ".groups." + g.name() + ".manage: the public region has no managers");
        }
        for (final Flag f : g.rights().keySet()) {
          if (!PublicRegion.offered(f)) {
            problems.add(where + ".groups." + g.name() + ".rights." + f.key + " needs a border");
          }
        }
      }
      final Map<ListRule, ListRule.Value> lists =
          lists(s.getConfigurationSection("lists"), where, problems);
      for (final ListRule r : lists.keySet()) {
        if (!PublicRegion.offered(r)) {
          problems.add(where + ".lists." + r.key + " is not offered for the public region");
        } else if (lists.get(r).allow()) {
          problems.add(where + ".lists." + r.key + ".mode: the public region takes deny lists only");
        }
      }
      // flags is null only when problems were already listed, so the check is kept here together
      // with the count.
      if (problems.size() <= before && flags != null) {
        out.put(world, new PublicRegion(world, s.getBoolean("active", false), flags, groups, lists));
      }
    }
    return out;
  }

  private static void writePublics(
      final YamlConfiguration yaml, final Collection<PublicRegion> publics) {
    final List<PublicRegion> sorted = new ArrayList<>(publics);
    // sorting by world keeps the output the same between saves, and save relies on that when it
    // compares bytes to skip a write.
    sorted.sort(Comparator.comparing(PublicRegion::world));
    for (final PublicRegion r : sorted) {
      // the world is written next to the key, so a hex key made by worldKey reads back as the real
      // name.
      final String p = "public." + worldKey(r.world()) + ".";
      yaml.set(p + "world", r.world());
      yaml.set(p + "active", r.active());
      yaml.createSection(p + "flags");
      writeFlags(yaml, p + "flags", r.flags());
      // only priority, permission and rights are written, because publics() refuses players and
      // manage for these groups.
      for (final Group g : r.groups().values()) {
        yaml.set(p + "groups." + g.name() + ".priority", g.priority());
        yaml.set(p + "groups." + g.name() + ".permission", g.permission());
        yaml.createSection(p + "groups." + g.name() + ".rights");
        writeFlags(yaml, p + "groups." + g.name() + ".rights", g.rights());
      }
      writeLists(yaml, p, r.lists());
    }
  }

  static List<Area> read(final YamlConfiguration yaml, final List<String> problems) {
    // VERSION as the file version means rights are taken as they are, without upgrade.
    return read(yaml, problems, VERSION);
  }

  static List<Area> read(
      final YamlConfiguration yaml, final List<String> problems, final int version) {
    final List<Area> out = new ArrayList<>();
    final ConfigurationSection all = yaml.getConfigurationSection("areas");
    if (all == null) {
      return out;
    }
    // each area stops at its first failed check with one problem; other areas are still read.
    for (final String name : all.getKeys(false)) {
      final ConfigurationSection s = all.getConfigurationSection(name);
      final String where = "areas." + name;
      if (s == null) {
        problems.add(where + " is not a section");
        continue;
      }
      if (!Area.validName(name)) {
        problems.add(where + ": names use a-z, 0-9, _ and - (at most 32)");
        continue;
      }
      final String world = s.getString("world");
      // a missing shape reads as circle and a missing kind as safe.
      final Shape shape = Shape.parse(s.getString("shape", "circle"));
      final String kind = s.getString("kind", "safe");
      if (world == null || world.isBlank()) {
        problems.add(where + ".world is missing");
        continue;
      }
      if (shape == null) {
        problems.add(where + ".shape must be circle or square");
        continue;
      }
      if (!Area.KINDS.contains(kind)) {
        problems.add(where + ".kind must be spawn or safe");
        continue;
      }
      // isInt refuses text and decimals, so "5" in quotes or 5.5 lists a problem.
      if (!s.isInt("x") || !s.isInt("z") || !s.isInt("radius")) {
        problems.add(where + " needs whole numbers x, z and radius");
        continue;
      }
      final int radius = s.getInt("radius");
      if (radius < 0 || radius > Area.MAX_RADIUS) {
        problems.add(where + ".radius must be 0 to 4096");
        continue;
      }
      final Map<Flag, FlagState> flags = new EnumMap<>(Flag.class);
      final ConfigurationSection fs = s.getConfigurationSection("flags");
      // every bad flag key is listed before the area is skipped, not just the first.
      boolean bad = false;
      if (fs != null) {
        for (final String key : fs.getKeys(false)) {
          final Flag flag = Flag.byKey(key);
          final FlagState state = FlagState.parse(fs.getString(key));
          if (flag == null) {
            problems.add(where + ".flags." + key + " is not a known flag");
            bad = true;
          } else if (state == null) {
            problems.add(where + ".flags." + key + " must be allow, deny or inherit");
            bad = true;
          } else {
            flags.put(flag, state);
          }
        }
      }
      if (bad) {
        continue;
      }
      Area a = Area.create(name, world, shape, s.getInt("x"), s.getInt("z"), radius, kind, flags);
      // either height key alone needs the other; both must be whole numbers.
      if (s.contains("min-y") || s.contains("max-y")) {
        if (!s.isInt("min-y") || !s.isInt("max-y")) {
          problems.add(where + " needs both min-y and max-y as whole numbers");
          continue;
        }
        a = a.withHeight(s.getInt("min-y"), s.getInt("max-y"));
      }
      if (s.contains("priority")) {
        // Bukkit's getInt returns the default for a non-number, so such a value keeps the priority
        // from Area.create without a problem.
        a = a.withPriority(s.getInt("priority", a.priority()));
      }
      if (s.contains("yield-to")) {
        // entries are trimmed and blank ones dropped.
        a =
            a.withYieldTo(
                s.getStringList("yield-to").stream()
                    .map(String::trim)
                    .filter(k -> !k.isEmpty())
                    .toList());
      }
      // a missing difficulty becomes the empty string, which write then leaves out.
      a = a.withDifficulty(s.getString("difficulty", ""));
      final Map<UUID, Member> members =
          members(s.getConfigurationSection("members"), where, problems);
      // null means members() already listed why.
      if (members == null) {
        continue;
      }
      final int before = problems.size();
      final Area.Extra extra = extra(s, where, problems, version);
      // extra can return a usable value even after listing problems (a dropped group, a bad
      // value), so the count decides.
      if (problems.size() > before) { // extra() added problems
        continue;
      }
      a = a.withExtra(extra).withMembers(members);
      // created is optional; write keeps it only when it is above 0.
      if (s.isInt("created")) {
        a = a.withCreated(s.getInt("created"));
      }
      out.add(a);
    }
    return out;
  }

  /** the members section, null on a broken entry. */
  static Map<UUID, Member> members(
      final ConfigurationSection section, final String where, final List<String> problems) {
    // LinkedHashMap keeps the order of the file.
    final Map<UUID, Member> out = new LinkedHashMap<>();
    if (section == null) {
      return out;
    }
    boolean bad = false;
    // every bad key is listed before the section fails.
    for (final String key : section.getKeys(false)) {
      final UUID id;
      try {
        id = UUID.fromString(key);
      } catch (final IllegalArgumentException no) {
        problems.add(where + ".members." + key + " is not a player UUID");
        bad = true;
        continue;
      }
      final ConfigurationSection m = section.getConfigurationSection(key);
      // an entry that is not a section yields no role and is refused; a section without role
      // defaults to builder.
      final Member.Role role = m == null ? null : Member.Role.parse(m.getString("role", "builder"));
      if (role == null) {
        problems.add(where + ".members." + key + " needs name and role builder or manager");
        bad = true;
        continue;
      }
      out.put(id, new Member(id, m.getString("name", ""), role));
    }
    // more than 256 members fails the whole section, even when every entry is valid.
    if (out.size() > Area.MAX_MEMBERS) {
      problems.add(where + " has more than 256 members");
      bad = true;
    }
    return bad ? null : out;
  }

  /** a flag section, null on any error (which is already listed in problems). */
  static Map<Flag, FlagState> flags(
      final ConfigurationSection fs, final String where, final List<String> problems) {
    // a missing section gives an empty map rather than null, so no flags is told apart from broken
    // flags.
    final Map<Flag, FlagState> flags = new EnumMap<>(Flag.class);
    if (fs == null) {
      return flags;
    }
    boolean bad = false;
    for (final String key : fs.getKeys(false)) {
      final Flag flag = Flag.byKey(key);
      final FlagState state = FlagState.parse(fs.getString(key));
      if (flag == null) {
        problems.add(where + "." + key + " is not a known flag");
        bad = true;
      } else if (state == null) {
        problems.add(where + "." + key + " must be allow, deny or inherit");
        bad = true;
      } else {
        flags.put(flag, state);
      }
    }
    // all keys are checked first, so each bad one is listed once before null is returned.
    return bad ? null : flags;
  }

  /** a players section (name per uuid, plus until for time limits), null on any error. */
  static Map<UUID, String> players(
      final ConfigurationSection ps,
      final String where,
      final List<String> problems,
      final Map<UUID, Long> until) {
    // unlike members(), this returns null at the first bad entry, so later bad entries are not
    // listed.
    final Map<UUID, String> out = new LinkedHashMap<>();
    if (ps == null) {
      return out;
    }
    for (final String key : ps.getKeys(false)) {
      final UUID id;
      try {
        id = UUID.fromString(key);
      } catch (final IllegalArgumentException no) {
        problems.add(where + "." + key + " is not a player UUID");
        return null;
      }
      final ConfigurationSection entry = ps.getConfigurationSection(key);
      if (entry == null) {
        // the plain form is player UUID to name, with no until.
        out.put(id, ps.getString(key, "")); // the compact form: just the name
      } else {
        out.put(id, entry.getString("name", ""));
        if (entry.contains("until")) {
          // an int is accepted too, because a small number is read as an int rather than a long.
          if (!entry.isLong("until") && !entry.isInt("until")) {
            problems.add(where + "." + key + ".until must be a time in epoch seconds");
            return null;
          }
          // only entries with until get a time; the others are left out of the map.
          until.put(id, entry.getLong("until"));
        }
      }
    }
    return out;
  }

  static Group group(
      final ConfigurationSection g,
      final String name,
      final String where,
      final List<String> problems) {
    // VERSION as the file version means rights are taken as they are, without upgrade.
    return group(g, name, where, problems, VERSION);
  }

  /** a group section, null on any error; files before version 4 get their rights upgraded. */
  static Group group(
      final ConfigurationSection g,
      final String name,
      final String where,
      final List<String> problems,
      final int version) {
    // a plain value instead of a section gets here as null.
    if (g == null) {
      problems.add(where + " is not a section");
      return null;
    }
    if (!Area.validName(name)) {
      problems.add(where + ": group names use a-z, 0-9, _ and - (at most 32)");
      return null;
    }
    // rights and players are both read before the null check, so problems in both are listed.
    final Map<Flag, FlagState> rights =
        flags(g.getConfigurationSection("rights"), where + ".rights", problems);
    final Map<UUID, Long> until = new LinkedHashMap<>();
    final Map<UUID, String> players =
        players(g.getConfigurationSection("players"), where + ".players", problems, until);
    if (rights == null || players == null) {
      return null;
    }
    // more than 512 players fails the group even when every entry is valid.
    if (players.size() > Group.MAX_PLAYERS) {
      problems.add(where + " has more than 512 players");
      return null;
    }
    final Map<Flag, FlagState> stored = version < VERSION ? upgradeRights(rights) : rights;
    // missing values default to priority 0, empty permission and no manage.
    return new Group(
        name,
        g.getInt("priority", 0),
        g.getString("permission", ""),
        players,
        stored,
        g.getBoolean("manage", false),
        until);
  }

  /** older group rights: a group that allows every older player flag also gets the newer ones. */
  static Map<Flag, FlagState> upgradeRights(final Map<Flag, FlagState> rights) {
    // if any player flag older than VERSION is not allowed, the map is returned unchanged, as the
    // same instance.
    for (final Flag f : Flag.values()) {
      if (f.player && f.since < VERSION && rights.get(f) != FlagState.ALLOW) {
        return rights;
      }
    }
    // otherwise a copy is made, so the caller's map is not changed; with no older player flags at
    // all, every newer one is added.
    final Map<Flag, FlagState> next = new EnumMap<>(Flag.class);
    next.putAll(rights);
    for (final Flag f : Flag.values()) {
      if (f.player && f.since >= VERSION) {
        // putIfAbsent keeps a newer flag that was already set, so an explicit deny survives the
        // upgrade.
        next.putIfAbsent(f, FlagState.ALLOW);
      }
    }
    return next;
  }

  static Map<String, Group> groups(
      final ConfigurationSection all, final String where, final List<String> problems) {
    return groups(all, where, problems, VERSION);
  }

  static Map<String, Group> groups(
      final ConfigurationSection all,
      final String where,
      final List<String> problems,
      final int version) {
    // broken groups are left out, and their problems are in the list for the caller to count.
    final Map<String, Group> out = new LinkedHashMap<>();
    if (all == null) {
      return out;
    }
    for (final String name : all.getKeys(false)) {
      final Group g = group(all.getConfigurationSection(name), name, where + "." + name, problems, version);
      if (g != null) {
        out.put(name, g);
      }
    }
    return out;
  }

  static Area.Extra extra(final ConfigurationSection s, final String where, final List<String> problems) {
    return extra(s, where, problems, VERSION);
  }

  static Area.Extra extra(
      final ConfigurationSection s,
      final String where,
      final List<String> problems,
      final int version) {
    // groups() leaves broken groups out, but their problems still make read skip the area.
    final Map<String, Group> groups =
        groups(s.getConfigurationSection("groups"), where + ".groups", problems, version);

    final List<String> attached =
        s.getStringList("attach").stream().map(String::trim).filter(Area::validName).toList();

    final ConfigurationSection subjects = s.getConfigurationSection("subjects");
    // a missing subjects section gives empty maps; a broken one gives null from flags().
    final Map<Flag, FlagState> members =
        subjects == null
            ? Map.of()
            : flags(subjects.getConfigurationSection("members"), where + ".subjects.members", problems);
    final Map<Flag, FlagState> nonMembers =
        subjects == null
            ? Map.of()
            : flags(subjects.getConfigurationSection("non-members"), where + ".subjects.non-members", problems);

    final Map<UUID, Area.PlayerEntry> players = new LinkedHashMap<>();
    final ConfigurationSection ps = s.getConfigurationSection("players");
    if (ps != null) {
      for (final String key : ps.getKeys(false)) {
        final UUID id;
        try {
          id = UUID.fromString(key);
        } catch (final IllegalArgumentException no) {
          problems.add(where + ".players." + key + " is not a player UUID");
          // a bad UUID is listed and only that entry is skipped.
          continue;
        }
        final ConfigurationSection e = ps.getConfigurationSection(key);
        // an entry that is not a section is skipped without a problem; broken flags return null
        // and are already listed.
        final Map<Flag, FlagState> f =
            e == null ? null : flags(e.getConfigurationSection("flags"), where + ".players." + key + ".flags", problems);
        if (f != null) {
          players.put(id, new Area.PlayerEntry(e.getString("name", ""), f));
        }
      }
    }

    // value flags: unknown keys and bad values are listed by name, not silently guessed
    final Map<Rule, String> values = new EnumMap<>(Rule.class);
    final ConfigurationSection vs = s.getConfigurationSection("values");
    if (vs != null) {
      for (final String key : vs.getKeys(false)) {
        final Rule r = Rule.byKey(key);
        if (r == null) {
          problems.add(where + ".values." + key + " is not a known value flag");
          continue;
        }
        // a null from normalise means the value is refused; the stored value is the normalised
        // form.
        final String v = r.normalise(vs.getString(key, ""));
        if (v == null) {
          problems.add(where + ".values." + key + " must be " + r.problem());
          continue;
        }
        values.put(r, v);
      }
    }

    // lists have their own shape; like flags, errors are collected not swallowed
    final Map<ListRule, ListRule.Value> lists = lists(s.getConfigurationSection("lists"), where, problems);

    // only broken subject flags give Extra.NONE; other problems still give a full Extra, and read
    // drops the area by its problem count.
    return members == null || nonMembers == null
        ? Area.Extra.NONE
        : new Area.Extra(groups, attached, members, nonMembers, players, values, lists);
  }

  /**
   * each list must be one the plugin knows, with a valid entry per line, bad entries are listed
   * by name rather than silently dropped.
   */
  static Map<ListRule, ListRule.Value> lists(
      final ConfigurationSection ls, final String where, final List<String> problems) {
    final Map<ListRule, ListRule.Value> lists = new EnumMap<>(ListRule.class);
    if (ls == null) {
      return lists;
    }
    for (final String key : ls.getKeys(false)) {
      final ListRule r = ListRule.byKey(key);
      final ConfigurationSection l = ls.getConfigurationSection(key);
      // an unknown key and a known key that is not a section give the same problem.
      if (r == null || l == null) {
        problems.add(where + ".lists." + key + " is not a known list");
        continue;
      }
      final List<String> items = new ArrayList<>();
      for (final String item : l.getStringList("items")) {
        final String n = r.normalise(item);
        // bad items are listed while good ones are kept, so one list can report several bad
        // entries.
        if (n == null) {
          problems.add(where + ".lists." + key + ": " + item + " is not a valid entry");
        } else {
          items.add(n);
        }
      }
      // a missing mode reads as deny; any other word drops the whole list.
      final String mode = l.getString("mode", "deny");
      if (!mode.equals("allow") && !mode.equals("deny")) {
        problems.add(where + ".lists." + key + ".mode must be allow or deny");
        continue;
      }
      // allow is stored only for moded rules; for other rules the mode is checked but stored as
      // false.
      lists.put(r, new ListRule.Value(r.moded && mode.equals("allow"), items));
    }
    return lists;
  }

  private static void writeLists(
      final YamlConfiguration yaml, final String p, final Map<ListRule, ListRule.Value> lists) {
    lists.forEach(
        (r, v) -> {
          // mode is written only for moded rules, and reads back as the default deny for the
          // others, which matches the stored false.
          if (r.moded) {
            yaml.set(p + "lists." + r.key + ".mode", v.allow() ? "allow" : "deny");
          }
          yaml.set(p + "lists." + r.key + ".items", v.items());
        });
  }

  private static void writeFlags(
      final YamlConfiguration yaml, final String path, final Map<Flag, FlagState> flags) {
    // going through Flag.values writes flags in declaration order whatever the map order, so the
    // output stays the same between saves.
    for (final Flag f : Flag.values()) {
      final FlagState s = flags.getOrDefault(f, FlagState.INHERIT);
      // INHERIT is left out because a missing key reads back as inherit.
      if (s != FlagState.INHERIT) {
        yaml.set(path + "." + f.key, s.key());
      }
    }
  }

  private static void writeGroup(
      final YamlConfiguration yaml, final String path, final Group g) {
    yaml.set(path + ".priority", g.priority());
    yaml.set(path + ".permission", g.permission());
    // a missing manage reads back as false, so leaving it out when false loses nothing.
    if (g.manage()) {
      // written only while on
      yaml.set(path + ".manage", true);
    }
    // the players section is created even when the group has none.
    yaml.createSection(path + ".players");
    // sorted by UUID so the output stays the same between saves.
    g.players().entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .forEach(
            e -> {
              final long until = g.until(e.getKey());
              // 0 means no time limit here: the plain name value is read back by the non-section
              // branch of players().
              if (until == 0L) {
                yaml.set(path + ".players." + e.getKey(), e.getValue()); // the compact form
              } else {
                // time-limited members carry their name and until
                yaml.set(path + ".players." + e.getKey() + ".name", e.getValue());
                yaml.set(path + ".players." + e.getKey() + ".until", until);
              }
            });
    yaml.createSection(path + ".rights");
    writeFlags(yaml, path + ".rights", g.rights());
  }

  static YamlConfiguration write(final Collection<Area> areas) {
    // no global groups, so no groups section is written.
    return write(areas, Map.of());
  }

  static YamlConfiguration write(
      final Collection<Area> areas, final java.util.Map<String, Group> globals) {
    final YamlConfiguration yaml = new YamlConfiguration();
    yaml.options()
        .setHeader(
            java.util.List.of(
                "Vystorm Protect areas. Edit with /protect or here, then /protect reload.",
                "Flags: allow or deny; a flag that is not listed inherits from the area below"
                    + " (in the end: vanilla)."));
    // always version 4 here; the three-argument write raises it to 5 when a public region is
    // stored.
    yaml.set("version", VERSION);
    // the groups section appears only when there are global groups.
    if (!globals.isEmpty()) {
      yaml.createSection("groups");
      globals.values().stream()
          .sorted(java.util.Comparator.comparing(Group::name))
          .forEach(g -> writeGroup(yaml, "groups." + g.name(), g));
    }
    // the areas section is created even with no areas.
    yaml.createSection("areas");
    final java.util.List<Area> sorted = new java.util.ArrayList<>(areas);
    // sorted by name so the output stays the same between saves.
    sorted.sort(java.util.Comparator.comparing(Area::name));
    for (final Area a : sorted) {
      final String p = "areas." + a.name() + ".";
      yaml.set(p + "world", a.world());
      yaml.set(p + "shape", a.shape().key());
      yaml.set(p + "x", a.x());
      yaml.set(p + "z", a.z());
      yaml.set(p + "radius", a.radius());
      // height keys are written only for limited areas, and read needs both or neither.
      if (a.heightLimited()) {
        yaml.set(p + "min-y", a.minY());
        yaml.set(p + "max-y", a.maxY());
      }
      yaml.set(p + "kind", a.kind());
      // priority and yield-to are always written, yield-to even as an empty list.
      yaml.set(p + "priority", a.priority());
      if (a.created() > 0) {
        yaml.set(p + "created", a.created());
      }
      yaml.set(p + "yield-to", a.yieldTo());
      if (!a.difficulty().isEmpty()) {
        yaml.set(p + "difficulty", a.difficulty());
      }
      yaml.createSection(p + "flags");
      for (final Flag f : Flag.values()) {
        // own gives the area's own setting; INHERIT is left out as for every flag section.
        final FlagState s = a.own(f);
        if (s != FlagState.INHERIT) {
          yaml.set(p + "flags." + f.key, s.key());
        }
      }
      final Area.Extra x = a.extra();
      for (final Group g : x.groups().values()) {
        writeGroup(yaml, p + "groups." + g.name(), g);
      }
      if (!x.attached().isEmpty()) {
        yaml.set(p + "attach", x.attached());
      }
      // subject sections are written only when not empty, so empty ones read back as empty maps.
      if (!x.members().isEmpty()) {
        writeFlags(yaml, p + "subjects.members", x.members());
      }
      if (!x.nonMembers().isEmpty()) {
        writeFlags(yaml, p + "subjects.non-members", x.nonMembers());
      }
      // a player with no flags gets only a name; read then finds no flags section and takes an
      // empty map.
      x.players().entrySet().stream()
          .sorted(java.util.Map.Entry.comparingByKey())
          .forEach(
              e -> {
                yaml.set(p + "players." + e.getKey() + ".name", e.getValue().name());
                writeFlags(yaml, p + "players." + e.getKey() + ".flags", e.getValue().flags());
              });
      // value flags come out in Rule declaration order from the EnumMap.
      x.values().forEach((r, v) -> yaml.set(p + "values." + r.key, v));
      writeLists(yaml, p, x.lists());
    }
    return yaml;
  }

  /**
   * areas.yml version 5: version 4 plus the public section for world defaults. a file without
   * public data stays version 4.
   */
  static YamlConfiguration write(
      final Collection<Area> areas,
      final Map<String, Group> globals,
      final Collection<PublicRegion> publics) {
    // null counts as no publics, and regions that report isDefault are not stored.
    final List<PublicRegion> stored =
        publics == null ? List.of() : publics.stream().filter(r -> !r.isDefault()).toList();
    final YamlConfiguration yaml = write(areas, globals);
    // with nothing to store, the version 4 text stays as it is, so a file reaches version 5 only
    // while a non-default public region exists.
    if (stored.isEmpty()) {
      return yaml;
    }
    // the header also explains public
    yaml.options()
        .setHeader(
            List.of(
                "Vystorm Protect areas. Edit with /protect or here, then /protect reload.",
                "Flags: allow or deny; a flag that is not listed inherits from the area below"
                    + " (in the end: vanilla).",
                "public: the rules of each world outside all areas; they act only while active"
                    + " is true, and areas win."));
    // the version is raised only now, after the version 4 parts are written.
    yaml.set("version", PUBLIC_VERSION);
    writePublics(yaml, stored);
    return yaml;
  }

  void save(final Collection<Area> areas) throws IOException {
    // globals and publics are empty here, so the text written has version 4.
    save(areas, Map.of());
  }

  void save(final Collection<Area> areas, final java.util.Map<String, Group> globals)
      throws IOException {
    save(areas, globals, List.of());
  }

  void save(
      final Collection<Area> areas,
      final Map<String, Group> globals,
      final Collection<PublicRegion> publics)
      throws IOException {
    // blocked is checked before the disk is touched, so a broken load never leads to a write.
    if (blocked != null) {
      throw new Refused(blocked);
    }
    // the file is read again rather than trusted, to catch edits made since load.
    final byte[] onDisk = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    // Arrays.equals treats two nulls as equal: a file that is still missing passes, while one
    // created since a missing load is refused.
    if (!java.util.Arrays.equals(onDisk, known)) {
      // changed on disk since it was read: a YAML error is named first
      final String problem =
          onDisk == null ? null : YamlCheck.describeText(new String(onDisk, StandardCharsets.UTF_8));
      throw new Refused(
          problem != null
              ? "areas.yml has a YAML error at " + problem
              : onDisk == null
                  ? "areas.yml was removed since it was read; use /protect reload"
                  : "areas.yml was changed by hand since it was read; use /protect reload first");
    }
    final YamlConfiguration yaml = write(areas, globals, publics);
    // the version is read back from the built YAML to know whether this write is 4 or 5.
    final int version = yaml.getInt("version", VERSION);
    final byte[] next = yaml.saveToString().getBytes(StandardCharsets.UTF_8);
    // identical bytes mean no write, and known and readVersion stay as they are.
    if (java.util.Arrays.equals(next, onDisk)) {
      return;
    }
    // creates the folder for the first save into a directory that does not exist yet.
    Files.createDirectories(file.getParent());
    // readVersion above 0 means a file was parsed; for example a version 3 file keeps its old
    // bytes as before-v4, but only when no such copy exists yet.
    if (onDisk != null && readVersion > 0 && readVersion < VERSION && !Files.exists(backup())) {
      // the original file, before it first becomes version 4: keep it
      files.write(backup(), onDisk);
    }
    // the same rule again for version 5: the first write after reading an older file keeps it
    final Path before5 = file.resolveSibling(file.getFileName() + ".before-v5");
    // a version 3 file saved as version 5 gets both copies, each holding the same old bytes.
    if (onDisk != null
        && version == PUBLIC_VERSION
        && readVersion > 0
        && readVersion < PUBLIC_VERSION
        && !Files.exists(before5)) {
      files.write(before5, onDisk);
    }
    // the main file is written last, after any kept copy.
    files.write(file, next);
    // known becomes what was just written, so the next save compares against it instead of against
    // the load.
    known = next;
    // after this, before-v4 is never made again; a version 4 save still leaves before-v5 possible
    // for the first later save that writes version 5.
    readVersion = version;
  }
}
