/*
 * Holds one world's @public settings (active switch, flag states, groups and lists) and builds
 * from them the Area that the edit guard uses as the world-wide fallback. Every instance passes
 * through one constructor. It drops hidden flags, INHERIT states, built-in groups, and lists that
 * are not offered or are empty, and it turns allow lists into deny lists. The with methods copy a
 * map, change one entry and construct a new instance, so this filtering always applies. Reporting
 * methods list blocking rights, active flags and flags that an area inherits from here, and
 * blockingStamp hashes the blocking list.
 */
package at.pelnolin.vystormprotect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Die weltweite Flaeche @public: je Welt eine, mit Rechten, Gruppen und Listen fuer
 * alles, was kein Claim abdeckt. Unveraenderlich; jede Aenderung liefert eine neue Instanz.
 */
final class PublicRegion {

  static final String NAME = "@public";

  /** Praefix der Berechtigungen neuer Gruppen. */
  static final String NODE = "vystormprotect.public.";

  /** Rechte, die @public nicht anbietet. */
  static final Set<Flag> HIDDEN = Collections.unmodifiableSet(EnumSet.of(
      Flag.ENTRY, Flag.EXIT,
      Flag.ENTRY_VEHICLE, Flag.EXIT_VEHICLE,
      Flag.ENTRY_TELEPORT, Flag.EXIT_TELEPORT,
      Flag.ENTRY_MESSAGES,
      Flag.FLIGHT,
      Flag.FLUID_INFLOW,
      Flag.PISTONS_CROSS,
      Flag.DISPENSE_IN, Flag.HOPPER_OUT, Flag.FALLING_BLOCKS_IN, Flag.GROWTH_IN, Flag.SPONGES_IN, Flag.WINTER));

  /** Listen, die @public anbietet. */
  static final Set<ListRule> LISTS = Collections.unmodifiableSet(EnumSet.of(
      ListRule.BLOCK_PLACE, ListRule.BLOCK_BREAK, ListRule.ITEM_USE,
      ListRule.SPAWN_TYPES, ListRule.SPAWN_REASONS));

  /** Ein Recht, das diese Welt sprechen darf. */
  static boolean offered(Flag f) { return f != null && !HIDDEN.contains(f); }

  /** Eine Liste, die diese Welt sprechen darf. */
  static boolean offered(ListRule r) { return r != null && LISTS.contains(r); }

  /** Die Rechte einer Gruppe, ohne die nicht angebotenen. */
  static List<Flag> flags(Flag.Group g) {
    // Keeps the group's ordered sequence and drops hidden flags.
    List<Flag> out = new ArrayList<>();
    for (Flag f : g.ordered()) if (offered(f)) out.add(f);
    return out;
  }

  private final String world;
  private final boolean active;
  private final Map<Flag, FlagState> flags;
  private final Map<String, Group> groups;
  private final Map<ListRule, ListRule.Value> lists;
  /** Einmal im Konstruktor gebaut, nicht je Frage gerechnet. */
  private final Area area;

  PublicRegion(String world, boolean active,
               Map<Flag, FlagState> flags, Map<String, Group> groups,
               Map<ListRule, ListRule.Value> lists) {
    this.world = Objects.requireNonNull(world, "world");
    this.active = active;
    this.flags = clean(flags);
    Map<String, Group> g = new LinkedHashMap<>();
    // Groups are re-keyed by their own name, null and built-in groups are dropped, and each is
    // copied through group so only offered rights remain; LinkedHashMap keeps the insertion order.
    if (groups != null) groups.forEach((k, v) -> { if (v != null && !Group.builtIn(v)) g.put(v.name(), group(v)); });
    this.groups = Collections.unmodifiableMap(g);
    EnumMap<ListRule, ListRule.Value> l = new EnumMap<>(ListRule.class);
    // Nur angebotene, nicht leere Listen, immer als Sperrliste
    if (lists != null) lists.forEach((k, v) -> {
      // An offered allow list with items is stored with allow set to false, so every stored list
      // blocks; empty lists are dropped, so withList with an empty value also removes the entry.
      if (offered(k) && v != null && !v.items().isEmpty()) l.put(k, v.allow() ? v.withAllow(false) : v);
    });
    this.lists = Collections.unmodifiableMap(l);
    // Built after the three filtered maps are set, so the Area sees only filtered content.
    this.area = Area.wide(world, this.flags, this.groups, this.lists);
  }

  /** Inaktiv und ohne Inhalt. */
  static PublicRegion empty(String world) {
    // With all maps null the result is inactive, and isDefault returns true.
    return new PublicRegion(world, false, null, null, null);
  }

  private static Map<Flag, FlagState> clean(Map<Flag, FlagState> m) {
    EnumMap<Flag, FlagState> c = new EnumMap<>(Flag.class);
    if (m != null) m.forEach((f, s) -> {
      // INHERIT is dropped because it means unset; own returns INHERIT for missing keys anyway.
      if (offered(f) && s != null && s != FlagState.INHERIT) c.put(f, s);
    });
    return Collections.unmodifiableMap(c);
  }

  /** Kopie einer Gruppe, nur mit den angebotenen Rechten. */
  static Group group(Group g) {
    // Name, priority and permission are kept; both other map arguments are passed empty and the
    // flag false.
    return new Group(g.name(), g.priority(), g.permission(), Map.of(), clean(g.rights()), false, Map.of());
  }

  /** Neue leere Gruppe mit der Berechtigung {@code NODE + name}. */
  static Group newGroup(String name) {
    // A group named builders gets the permission vystormprotect.public.builders.
    return new Group(name, 0, NODE + name, Map.of(), Map.of(), false, Map.of());
  }

  String world() { return world; }
  boolean active() { return active; }
  Map<Flag, FlagState> flags() { return flags; }
  Map<String, Group> groups() { return groups; }
  Map<ListRule, ListRule.Value> lists() { return lists; }

  Area area() { return area; }

  /** Eigener Zustand eines Rechts; {@code INHERIT}, wenn nicht gesetzt. */
  FlagState own(Flag f) { return flags.getOrDefault(f, FlagState.INHERIT); }

  /**
   * A missing list returns ListRule.Value.EMPTY rather than null.
   */
  ListRule.Value list(ListRule r) { return lists.getOrDefault(r, ListRule.Value.EMPTY); }

  /** Steht ueberhaupt etwas an dieser Welt angeschrieben? */
  boolean anything() { return !flags.isEmpty() || !groups.isEmpty() || !lists.isEmpty(); }

  /** Aktiv und mit Inhalt? */
  boolean acts() { return active && anything(); }

  /** Inaktiv und ohne Inhalt? */
  boolean isDefault() { return !active && !anything(); }

  /** Wie viele Einzelrechte und Listen hier gesetzt sind. */
  int setCount() {
    // Counts group rights after filtering; two flags, one list and a group with three rights give
    // 6.
    int n = flags.size() + lists.size();
    for (Group g : groups.values()) n += g.rights().size();
    return n;
  }

  /**
   * Every change builds a new instance through the constructor, so the filtering applies again;
   * withFlags and withGroup can therefore pass unfiltered input.
   */
  PublicRegion withActive(boolean on) { return new PublicRegion(world, on, flags, groups, lists); }
  PublicRegion withFlag(Flag f, FlagState s) {
    EnumMap<Flag, FlagState> next = new EnumMap<>(Flag.class);
    next.putAll(flags);
    // Null or INHERIT removes the flag, which restores the unset state.
    if (s == null || s == FlagState.INHERIT) next.remove(f); else next.put(f, s);
    return new PublicRegion(world, active, next, groups, lists);
  }
  /** Alle Rechte auf einmal tauschen. Nur, was die Welt sprechen darf, kommt mit. */
  PublicRegion withFlags(Map<Flag, FlagState> all) { return new PublicRegion(world, active, all, groups, lists); }
  PublicRegion withGroup(Group g) {
    Map<String, Group> next = new LinkedHashMap<>(groups);
    next.put(g.name(), g);
    return new PublicRegion(world, active, flags, next, lists);
  }
  PublicRegion withoutGroup(String name) {
    Map<String, Group> next = new LinkedHashMap<>(groups);
    next.remove(name);
    return new PublicRegion(world, active, flags, next, lists);
  }
  /** Setzt eine Liste; {@code null} entfernt sie. */
  PublicRegion withList(ListRule r, ListRule.Value v) {
    EnumMap<ListRule, ListRule.Value> next = new EnumMap<>(ListRule.class);
    next.putAll(lists);
    if (v == null) next.remove(r); else next.put(r, v);
    return new PublicRegion(world, active, flags, groups, next);
  }

  /** Derselbe Inhalt fuer eine andere Welt. */
  PublicRegion copyTo(String other, boolean otherActive) {
    return new PublicRegion(other, otherActive, flags, groups, lists);
  }

  /**
   * Schluessel der Spieler-Rechte, die hier direkt oder ueber eine Gruppe verweigert werden,
   * und der nicht leeren Sperrlisten fuer Platzieren, Abbauen und Benutzen.
   */
  List<String> blocking() {
    List<String> out = new ArrayList<>();
    // Only player flags plus CHAT_RECEIVE are considered; a flag counts if the area state is DENY
    // or any group's table has DENY at its ordinal.
    for (Flag f : Flag.values())
      if ((f.player || f == Flag.CHAT_RECEIVE) && !HIDDEN.contains(f)
          && (area.state(f) == FlagState.DENY
              || groups.values().stream()
                  .anyMatch(g -> Flag.table(g.rights())[f.ordinal()] == FlagState.DENY)))
        out.add(f.key);
    // Of the lists, only place, break and item use are reported; spawn lists are not.
    for (ListRule r : List.of(ListRule.BLOCK_PLACE, ListRule.BLOCK_BREAK, ListRule.ITEM_USE)) {
      ListRule.Value v = lists.get(r);
      if (v != null && !v.allow() && !v.items().isEmpty()) out.add(r.key);
    }
    return out;
  }

  /** Gesetzte Rechte als {@code key=state}, nur wenn die Flaeche wirkt. */
  List<String> activeFlags() {
    List<String> out = new ArrayList<>();
    if (!acts()) return out;                      // eine inaktive oder leere Flaeche tut nichts
    for (Flag f : Flag.values()) {
      FlagState s = area.state(f);
      if (s != FlagState.INHERIT && !HIDDEN.contains(f)) out.add(f.key + "=" + s.key());
    }
    return out;
  }

  /** Rechte, die {@code a} erbt und die hier gesetzt sind, als {@code key=state}. */
  List<String> fallThrough(Area a) {
    List<String> out = new ArrayList<>();
    // Nothing is reported when @public does nothing, or when a is null or belongs to another world
    // name.
    if (!acts() || a == null || !a.world().equals(world)) return out;
    for (Flag f : Flag.values()) {
      FlagState mine = area.state(f);
      // A flag falls through when a leaves it INHERIT and this world sets it to a flag that is
      // offered here.
      if (a.state(f) == FlagState.INHERIT && mine != FlagState.INHERIT && offered(f))
        out.add(f.key + "=" + mine.key());
    }
    return out;
  }

  /** Hash ueber {@link #blocking()}, als Hex-Text. */
  String blockingStamp() { return Integer.toHexString(String.join(",", blocking()).hashCode()); }

  @Override
  public boolean equals(Object o) {
    // area is left out because it is derived from the compared fields.
    return o instanceof PublicRegion p
        && p.world.equals(world) && p.active == active && p.flags.equals(flags)
        && p.groups.equals(groups) && p.lists.equals(lists);
  }

  @Override
  public int hashCode() { return Objects.hash(world, active, flags, groups, lists); }

  @Override
  public String toString() {
    // Groups and lists are not printed, only world, the on/off state and the flags.
    return "PublicRegion[" + world + (active ? " on " : " off ") + flags + "]";
  }
}
