/*
 * Decides whether a block edit in one 16-block chunk section may go ahead, and answers with Allow,
 * Deny or a Partial verdict that carries a per-block CellTest. Requests with an actor go through
 * forPlayer. It reads the guard's AreaIndex for the section and the world's @public entry,
 * resolves BUILD for each area, and loads yield-to shapes only when a refusing area can yield to
 * them. Requests without an actor go through published, which reads the owner's regions that carry
 * the build flag from the RegionService. Both paths first try to settle the whole section cheaply
 * and otherwise hand off to Cells or Published for block-by-block checks.
 */
package at.pelnolin.vystormprotect;

import Vystorm.vystorm_core.blocks.CellTest;
import Vystorm.vystorm_core.blocks.EditAsk;
import Vystorm.vystorm_core.blocks.EditGuard;
import Vystorm.vystorm_core.blocks.EditVerdict;
import Vystorm.vystorm_core.region.Region;
import Vystorm.vystorm_core.region.RegionService;
import Vystorm.vystorm_core.region.RegionShape;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Beantwortet Bau-Anfragen fuer einen Chunk-Abschnitt: mit Verursacher ueber den
 * Areal-Index, ohne Verursacher ueber die publizierten Regionen des Owners.
 * Ergebnis ist Allow, Deny oder ein Teilverdict mit Pro-Block-Pruefung.
 */
final class ProtectEditGuard implements EditGuard {

  /** Flag-Schluessel, den die publizierten Regionen tragen. */
  static final String FLAG = "build";

  /**
   * One shared instance is returned for every full allow, so the common case creates no new
   * verdict.
   */
  private static final EditVerdict ALLOW = new EditVerdict.Allow();

  private final Guard guard;
  /**
   * Maps an actor id to the online player; a null result is treated as offline, and then any area
   * in the height range locks the section.
   */
  private final Function<UUID, Player> players;
  /** Fuer die yield-to-Formen und die publizierten Regionen. */
  private final RegionService regions;
  /** Owner-Tag unserer publizierten Claims, fuer den Ortspfad ohne Index. */
  private final String owner;

  ProtectEditGuard(Guard guard, Function<UUID, Player> players, RegionService regions, String owner) {
    this.guard = guard;
    this.players = players;
    this.regions = regions;
    this.owner = owner;
  }

  @Override
  public EditVerdict ask(EditAsk ask) {
    World world = ask.world();
    // Ohne Verursacher entscheiden die publizierten Regionen.
    return ask.actor() == null ? published(world.getUID(), ask) : forPlayer(world, ask);
  }

  // ---------------------------------------------------------------------------
  // Mit Verursacher: die Flaechen aus dem Index
  // ---------------------------------------------------------------------------

  private EditVerdict forPlayer(World world, EditAsk ask) {
    // When the guard is inactive, every actor edit is allowed without touching the index.
    if (!guard.active()) return ALLOW;
    AreaIndex index = guard.index();
    int cx = ask.chunkX(), cz = ask.chunkZ();
    // Shifting chunk coordinates by 4 gives the section's lowest block coordinate; the shift keeps
    // the sign, so chunk -2 gives -32.
    int minX = cx << 4;
    int minZ = cz << 4;
    AreaIndex.Entry[] chunk = index.entries(world.getName(), minX, minZ);
    AreaIndex.Entry pub = index.publicEntry(world.getName());
    if (chunk == null && pub == null) return ALLOW;  // der haeufige Fall: keine Flaeche

    // The empty array lets the loops below run when only @public exists.
    AreaIndex.Entry[] list = chunk != null ? chunk : NO_AREAS;
    UUID id = ask.actor();

    // Spieler nicht online: jede Flaeche im Hoehenbereich oder ein moegliches Nein von
    // @public sperrt den Abschnitt.
    Player online = players.apply(id);
    // An offline actor cannot be checked for bypass or groups. So any area reaching the height
    // range, or an @public that may deny BUILD directly or through a group, denies the whole
    // section.
    if (online == null) {
      for (AreaIndex.Entry e : list) if (inRange(e.area(), ask.minY(), ask.maxY())) return new EditVerdict.Deny("vystormprotect-offline");
      return pub != null && mayRefuseBuild(pub.area()) ? new EditVerdict.Deny("vystormprotect-offline") : ALLOW;
    }

    // Bypass gewinnt vor allen Flaechen.
    if (guard.bypasses(online)) return ALLOW;
    // Den Spieler einmal auslesen; dieselbe Fassung trifft jede Flaechenfrage des Blocks
    PlayerView view = guard.view(id);
    // node holds the BUILD bypass from the player view; when it is set, no BUILD DENY is counted,
    // so only deny lists can still block.
    boolean node = view != null && view.bypasses(Flag.BUILD);

    boolean lists = false, mayRefuse = false;
    // Region-Kinds, denen sperrende Flaechen weichen
    Set<String> yieldKinds = new HashSet<>();
    // One pass collects two facts: whether any area in range has a non-empty deny list for placing
    // or breaking, and whether any area refuses BUILD. The yield-to kinds of refusing areas are
    // gathered so that only those foreign regions are loaded.
    for (AreaIndex.Entry e : list) {
      if (!inRange(e.area(), ask.minY(), ask.maxY())) continue;
      if (denyList(e.area(), ListRule.BLOCK_PLACE) || denyList(e.area(), ListRule.BLOCK_BREAK))
        lists = true;
      if (!node && e.rights().resolve(id, view, Flag.BUILD) == FlagState.DENY) {
        mayRefuse = true;
        yieldKinds.addAll(e.area().yieldTo());
      }
    }

    if (pub != null && !node && pub.rights().resolve(id, view, Flag.BUILD) == FlagState.DENY) {
      mayRefuse = true;
      yieldKinds.addAll(pub.area().yieldTo());
    }

    if (!lists && !mayRefuse) return ALLOW;   // nichts kann sperren

    UUID worldId = world.getUID();
    // Formen nur laden, wenn eine sperrende Flaeche weichen kann.
    YieldShapes yields = yieldKinds.isEmpty() ? YieldShapes.NONE
        : YieldShapes.of(regions, worldId, minX, minZ, yieldKinds);

    // Ohne Sperrlisten und ueberall verweigert: der ganze Abschnitt ist gesperrt.
    if (!lists && deniedEverywhere(list, pub, id, view, node, yields, minX, minZ, ask.minY(), ask.maxY()))
      return new EditVerdict.Deny("vystormprotect");
    // Otherwise each block is checked by Cells, which gets the same view, node, lists flag and
    // yield shapes, so per-block answers match the section decision.
    return new EditVerdict.Partial(new Cells(index, world.getName(), worldId, chunk, pub, cx, cz, id, view, node, lists, yields));
  }

  /** Keine Flaechen. */
  private static final AreaIndex.Entry[] NO_AREAS = new AreaIndex.Entry[0];

  /** Kann @public BUILD verweigern - direkt oder ueber eine seiner Gruppen? */
  static boolean mayRefuseBuild(Area pub) {
    // A direct DENY on @public is enough; otherwise each group's rights table, indexed by flag
    // ordinal, is checked for BUILD DENY.
    if (pub.state(Flag.BUILD) == FlagState.DENY) return true;
    for (Group g : pub.extra().groups().values())
      if (Flag.table(g.rights())[Flag.BUILD.ordinal()] == FlagState.DENY) return true;
    return false;
  }

  /** Hat das Areal fuer diese Regel eine nicht leere Sperrliste? */
  private static boolean denyList(Area a, ListRule rule) {
    ListRule.Value v = a.extra().lists().get(rule);
    // A missing list, an allow list or an empty deny list all count as no deny list.
    return v != null && !v.allow() && !v.items().isEmpty();
  }

  /** Beruehrt das Areal den Hoehenbereich? Ohne Hoehengrenze immer. */
  private static boolean inRange(Area a, int minY, int maxY) {
    // Overlap test on closed ranges: an area spanning 60..80 overlaps a section spanning 0..63,
    // since 80 >= 0 and 60 <= 63.
    return !a.heightLimited() || a.maxY() >= minY && a.minY() <= maxY;
  }

  /** Wird BUILD dem Spieler im ganzen Chunk-Abschnitt verweigert? */
  private static boolean deniedEverywhere(
      AreaIndex.Entry[] list, AreaIndex.Entry pub, UUID id, PlayerView view, boolean node,
      YieldShapes yields, int minX, int minZ, int minY, int maxY
  ) {
    // The BUILD bypass node never produces a full deny.
    if (node) return false;
    // Areas are taken in index order. INHERIT is skipped; an ALLOW, or a refusing area that may
    // yield to a loaded kind, rules out a full deny; the first refusing area that covers the whole
    // section confirms it. If none decides, @public decides when it refuses BUILD and cannot
    // yield.
    for (AreaIndex.Entry e : list) {
      Area a = e.area();
      if (!inRange(a, minY, maxY)) continue;
      FlagState s = e.rights().resolve(id, view, Flag.BUILD);
      if (s == FlagState.INHERIT) continue;
      if (s == FlagState.ALLOW) return false;   // ein erlaubendes Areal verhindert das Komplett-Nein
      if (yields.mayLift(a)) return false;
      if (covers(a, minX, minZ, minY, maxY)) return true;
    }
    return pub != null && pub.rights().resolve(id, view, Flag.BUILD) == FlagState.DENY
        && !yields.mayLift(pub.area());
  }

  /** Deckt das Areal den ganzen Abschnitt ab? */
  static boolean covers(Area a, int minX, int minZ, int minY, int maxY) {
    // A height-limited area must span the section's full Y range; an area spanning 10..100 fails
    // for a section spanning 0..63 because 10 > 0.
    if (a.heightLimited() && (a.minY() > minY || a.maxY() < maxY)) return false;
    // Die vier Ecken auf der Unterkante des Areals pruefen, ohne Hoehengrenze bei y=0.
    int y = a.heightLimited() ? a.minY() : 0;
    // The corners are minX/minZ and minX+15/minZ+15, so chunk 2 tests x 32 and x 47.
    return a.contains(minX, y, minZ)
        && a.contains(minX + 15, y, minZ)
        && a.contains(minX, y, minZ + 15)
        && a.contains(minX + 15, y, minZ + 15);
  }

  /** Pro-Block-Pruefung fuer einen Spieler gegen die Flaechen aus dem Index. */
  record Cells(AreaIndex index, String worldName, UUID worldId, AreaIndex.Entry[] chunk, AreaIndex.Entry pub,
      int cx, int cz, UUID id, PlayerView view, boolean node, boolean lists, YieldShapes yields)
      implements CellTest {
    @Override
    public boolean allowed(int x, int y, int z) {
      // The arithmetic shift maps a block to its chunk, so x = -1 gives chunk -1, which matches
      // the section computed in forPlayer.
      boolean inChunk = x >> 4 == cx && z >> 4 == cz;
      // Ausserhalb des Abschnitts die Flaechen neu aus dem Index holen
      AreaIndex.Entry[] list = inChunk ? chunk : index.entries(worldName, x, z);
      if (list == null && pub == null) return true;
      // Deny-list checks are skipped only for blocks inside the section when forPlayer found no
      // deny list there; outside the section they always run. A block hit by a non-empty place or
      // break deny list is refused.
      if (!lists && inChunk || !refusedByList(list, pub, x, y, z, ListRule.BLOCK_PLACE)
          && !refusedByList(list, pub, x, y, z, ListRule.BLOCK_BREAK)) {
        Area decider = Guard.deciding(list, pub, id, view, Flag.BUILD, x, y, z);
        // When Guard.deciding returns an area and the player lacks the node, the block is allowed
        // only inside the section and only if a loaded yield shape of a kind the decider yields to
        // contains it; outside the section that result is false.
        if (decider != null && !node) return inChunk && yields.lifts(decider, worldId, x, y, z);
        return true;
      }
      return false;
    }

    private static boolean refusedByList(AreaIndex.Entry[] list, AreaIndex.Entry pub, int x, int y, int z,
        ListRule rule) {
      // Only the index entries are consulted; a null entry array means no list applies.
      ListRule.Value v = list == null ? null : AreaIndex.list(list, x, y, z, rule);
      return v != null && !v.allow() && !v.items().isEmpty();
    }
  }

  // ---------------------------------------------------------------------------
  // Ohne Verursacher: die publizierten Regionen
  // ---------------------------------------------------------------------------

  private EditVerdict published(UUID world, EditAsk ask) {
    // Section bounds: chunk 3 spans x 48..63.
    int minX = ask.chunkX() << 4;
    int minZ = ask.chunkZ() << 4;
    int maxX = minX + 15;
    int maxZ = minZ + 15;
    // shapes and values stay parallel in the order of regions.intersecting, and they include
    // regions outside the height range, so Published can pick the first containing shape for each
    // block.
    List<RegionShape> shapes = new ArrayList<>();
    List<Boolean> values = new ArrayList<>();
    boolean anyAllows = false, anyDenies = false, deniedEverywhere = false;
    for (Region r : regions.intersecting(world, minX, minZ, maxX, maxZ)) {
      // Only this owner's regions that carry a build flag take part; all others are ignored.
      if (!owner.equals(r.owner())) continue;
      Boolean value = (Boolean) r.flags().get(FLAG);
      if (value == null) continue;
      shapes.add(r.shape());
      values.add(value);
      RegionShape shape = r.shape();
      // Regions outside the requested Y range do not affect the section-wide decision, but they
      // stay in the per-block list.
      if (shape.maxY() < ask.minY() || shape.minY() > ask.maxY()) continue;
      if (value) {
        anyAllows = true;
        continue;
      }
      anyDenies = true;
      // A full deny needs one denying region that covers the whole box and no allowing region in
      // range, since an allow could open part of it.
      if (!deniedEverywhere && coversBox(shape, minX, minZ, ask.minY(), ask.maxY())) deniedEverywhere = true;
    }
    if (!anyDenies) return ALLOW;
    if (deniedEverywhere && !anyAllows) return new EditVerdict.Deny("vystormprotect");
    // The parallel lists become arrays held by the Published record.
    RegionShape[] order = shapes.toArray(new RegionShape[0]);
    boolean[] allowed = new boolean[order.length];
    for (int i = 0; i < allowed.length; i++) allowed[i] = values.get(i).booleanValue();
    return new EditVerdict.Partial(new Published(regions, owner, world, ask.chunkX(), ask.chunkZ(), order, allowed));
  }

  /** Deckt die Form den ganzen Abschnitt in Hoehe und Flaeche ab? */
  private static boolean coversBox(RegionShape shape, int minX, int minZ, int minY, int maxY) {
    // The shape must span the full requested height; after that, only the four corner columns are
    // tested.
    if (shape.minY() > minY || shape.maxY() < maxY) return false;
    return shape.containsColumn(minX, minZ)
        && shape.containsColumn(minX + 15, minZ)
        && shape.containsColumn(minX, minZ + 15)
        && shape.containsColumn(minX + 15, minZ + 15);
  }

  /** Pro-Block-Pruefung gegen die publizierten Regionen des Owners. */
  record Published(RegionService regions, String owner, UUID world, int cx, int cz, RegionShape[] order, boolean[] allowed)
      implements CellTest {
    @Override
    public boolean allowed(int x, int y, int z) {
      // Im Abschnitt: die vorgeladenen Formen, die erste passende entscheidet
      if (x >> 4 == cx && z >> 4 == cz) {
        for (int i = 0; i < order.length; i++)
          if (order[i].contains(world, x, y, z)) return allowed[i];
        return true;
      }
      // Ausserhalb des Abschnitts direkt beim RegionService nachfragen
      for (Region r : regions.at(world, x, y, z)) {
        if (!owner.equals(r.owner())) continue;
        Boolean v = (Boolean) r.flags().get(FLAG);
        if (v != null) return v;
      }
      return true;
    }
  }

  // ---------------------------------------------------------------------------
  // yield-to: fremde Regionen, denen sperrende Flaechen weichen
  // ---------------------------------------------------------------------------

  /** Die Formen der gewuenschten Kinds, die den Abschnitt schneiden, mit ihrem Kind. */
  record YieldShapes(RegionShape[] shapes, String[] kinds) {
    /**
     * A shared empty result; mayLift and lifts always return false for it because it holds no kind
     * or shape.
     */
    static final YieldShapes NONE = new YieldShapes(new RegionShape[0], new String[0]);

    static YieldShapes of(RegionService regions, UUID world, int minX, int minZ, Set<String> wanted) {
      List<RegionShape> shapes = new ArrayList<>();
      List<String> kinds = new ArrayList<>();
      for (Region r : regions.intersecting(world, minX, minZ, minX + 15, minZ + 15)) {
        // Only kinds that some refusing area yields to are kept, and regions for which
        // RegionPublisher.areaOf returns an area are skipped.
        if (!wanted.contains(r.kind())) continue;
        // Von uns publizierte Regionen zaehlen nicht.
        if (RegionPublisher.areaOf(r) != null) continue;
        RegionShape s = r.shape();
        if (s instanceof RegionShape.Chunks c) {
          // A chunk-based shape counts only if it holds the section's minX/minZ column; it is then
          // narrowed to a box over exactly this section, with the shape's own height.
          if (!c.containsColumn(minX, minZ)) continue;
          // Chunk-Form auf eine Box ueber genau diesen Abschnitt zuschneiden.
          s = new RegionShape.Box(world, minX, s.minY(), minZ, minX + 15, s.maxY(), minZ + 15);
        }
        shapes.add(s);
        kinds.add(r.kind());
      }
      return shapes.isEmpty() ? NONE
          : new YieldShapes(shapes.toArray(new RegionShape[0]), kinds.toArray(new String[0]));
    }

    /** Weicht {@code a} einem der hier vorhandenen Kinds? */
    boolean mayLift(Area a) {
      // Section-level test: true when the area yields to any kind loaded here, wherever that shape
      // lies in the section.
      if (a.yieldTo().isEmpty()) return false;
      for (String k : kinds) if (a.yieldTo().contains(k)) return true;
      return false;
    }

    /** Liegt der Block in einer Form, der {@code decider} weicht? */
    boolean lifts(Area decider, UUID world, int x, int y, int z) {
      // Block-level test: the block must lie in a shape whose kind the decider yields to.
      List<String> yieldTo = decider.yieldTo();
      if (yieldTo.isEmpty()) return false;
      for (int i = 0; i < shapes.length; i++)
        if (yieldTo.contains(kinds[i]) && shapes[i].contains(world, x, y, z)) return true;
      return false;
    }
  }
}
