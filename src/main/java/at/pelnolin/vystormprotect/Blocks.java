/*
 * Classifies block and item materials by their enum name: use sorts a block into a Use category,
 * flag maps that category to the protection Flag to test, item picks a Flag for risky held items,
 * and signItem spots items that edit signs. Each Material overload only memoizes: it caches the
 * String overload's answer in a ConcurrentHashMap keyed by the constant, so each name is
 * classified once however many threads ask. The String overloads hold the actual rules.
 */
package at.pelnolin.vystormprotect;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;

/** What a block is and how touching it interacts with protection. */
final class Blocks {

    enum Use {NONE, CONTAINER, DOOR, BUTTON, REDSTONE, TRAMPLE, SIGN, BUILD,
              STATION, ANVIL, ENCHANTING, CRAFTING, BREWING, FURNACE,
              LECTERN, ANCHOR, ENDER_CHEST, BED}

    /* Matched by material name rather than by Material constant. */
    private static final Set<String> CONTAINERS = Set.of(
            "CHEST", "TRAPPED_CHEST", "BARREL", "HOPPER", "DISPENSER", "DROPPER", "CRAFTER",
            "CHISELED_BOOKSHELF", "JUKEBOX", "DECORATED_POT", "COMPOSTER", "FLOWER_POT",
            "CAULDRON", "WATER_CAULDRON", "LAVA_CAULDRON", "POWDER_SNOW_CAULDRON",
            "BEACON", "CAMPFIRE", "SOUL_CAMPFIRE");
    private static final Set<String> STATIONS = Set.of(
            "GRINDSTONE", "STONECUTTER", "LOOM", "CARTOGRAPHY_TABLE", "SMITHING_TABLE");
    private static final Set<String> FURNACES = Set.of(
            "FURNACE", "BLAST_FURNACE", "SMOKER");
    private static final Set<String> REDSTONE = Set.of(
            "LEVER", "REPEATER", "COMPARATOR", "DAYLIGHT_DETECTOR", "NOTE_BLOCK",
            "REDSTONE_WIRE");
    private static final Set<String> TRAMPLE = Set.of(
            "FARMLAND", "TURTLE_EGG", "SNIFFER_EGG");
    private static final Set<String> BUILD = Set.of(
            "DRAGON_EGG", "SWEET_BERRY_BUSH", "CAVE_VINES", "CAVE_VINES_PLANT",
            "BEEHIVE", "BEE_NEST", "CAKE");

    /** Items that can edit a sign besides dyes. */
    private static final Set<String> SIGN_ITEMS = Set.of(
            "GLOW_INK_SAC", "INK_SAC", "HONEYCOMB");

    /**
     * Per-type memo caches filled lazily by the Material overloads; entries never change once
     * stored.
     */
    private static final Map<Material, Use> USES = new ConcurrentHashMap<>();
    private static final Map<Material, Optional<Flag>> ITEMS = new ConcurrentHashMap<>();
    private static final Map<Material, Boolean> SIGN = new ConcurrentHashMap<>();

    private Blocks() {}

    /** What touching this block means. Memoized on the Material constant. */
    static Use use(Material type) {
        // A null type returns NONE before the map is touched, since ConcurrentHashMap rejects null
        // keys.
        return type == null ? Use.NONE : USES.computeIfAbsent(type, t -> use(t.name()));
    }

    static Use use(String n) {
        // Checks run top to bottom and the first match wins. More specific names come first:
        // "RED_BED" is caught by the "_BED" suffix before any broader rule.
        if (n.equals("ANVIL") || n.equals("CHIPPED_ANVIL") || n.equals("DAMAGED_ANVIL"))
            return Use.ANVIL;
        if (n.equals("ENCHANTING_TABLE")) return Use.ENCHANTING;
        if (n.equals("CRAFTING_TABLE")) return Use.CRAFTING;
        if (n.equals("BREWING_STAND")) return Use.BREWING;
        if (FURNACES.contains(n)) return Use.FURNACE;
        if (STATIONS.contains(n)) return Use.STATION;
        if (n.equals("LECTERN")) return Use.LECTERN;
        if (n.equals("RESPAWN_ANCHOR")) return Use.ANCHOR;
        if (n.equals("ENDER_CHEST")) return Use.ENDER_CHEST;
        if (n.endsWith("_BED")) return Use.BED;
        // Suffix and prefix rules catch variants such as "RED_SHULKER_BOX" or "POTTED_FERN".
        // "CHISELED_BOOKSHELF" is listed by name because it does not end in "_SHELF".
        if (CONTAINERS.contains(n) || n.endsWith("SHULKER_BOX") || n.endsWith("COPPER_CHEST")
                || n.startsWith("POTTED_") || n.endsWith("_SHELF")) return Use.CONTAINER;
        // "OAK_TRAPDOOR" does not end in "_DOOR" (the letter before "DOOR" is P), so trapdoors
        // need their own suffix.
        if (n.endsWith("_DOOR") || n.endsWith("_TRAPDOOR") || n.endsWith("_FENCE_GATE"))
            return Use.DOOR;
        if (n.endsWith("_BUTTON") || n.endsWith("_PRESSURE_PLATE")) return Use.BUTTON;
        if (REDSTONE.contains(n)) return Use.REDSTONE;
        if (TRAMPLE.contains(n)) return Use.TRAMPLE;
        if (n.endsWith("_SIGN")) return Use.SIGN;
        // Candle cakes, such as "RED_CANDLE_CAKE", are found by suffix; plain "CAKE" is in the
        // BUILD set.
        if (BUILD.contains(n) || n.endsWith("CANDLE_CAKE")) return Use.BUILD;
        return Use.NONE;
    }

    /** Whether using the held item needs a flag check. */
    static boolean risky(Material type) { return item(type) != null; }

    static boolean risky(String n) { return item(n) != null; }

    /** Cached; Optional so "not risky" is as memoizable as a hit. */
    static Flag item(Material type) {
        if (type == null) return null;
        // A null type gives null, so risky(null) is false.
        return ITEMS.computeIfAbsent(type, t -> Optional.ofNullable(item(t.name()))).orElse(null);
    }

    static Flag item(String n) {
        return switch (n) {
            case "FLINT_AND_STEEL" -> Flag.FLINT_AND_STEEL;
            case "FIRE_CHARGE" -> Flag.FIRE_CHARGE;
            case "BONE_MEAL" -> Flag.BONE_MEAL;
            case "END_CRYSTAL", "ARMOR_STAND" -> Flag.USE_ITEMS;
            // Every spawn egg, such as "ZOMBIE_SPAWN_EGG", shares the one SPAWN_EGGS flag.
            default -> n.endsWith("_SPAWN_EGG") ? Flag.SPAWN_EGGS : null;
        };
    }

    /** Items you can edit a sign with at all. */
    static boolean signItem(Material type) {
        // A null type is never a sign item.
        return type != null && SIGN.computeIfAbsent(type, t -> signItem(t.name()));
    }

    static boolean signItem(String n) {
        // Any dye qualifies by suffix, for example "RED_DYE".
        return SIGN_ITEMS.contains(n) || n.endsWith("_DYE");
    }

    /** The flag to test for a block use; null when none applies. */
    static Flag flag(Use use) {
        // This switch has no default, so a new Use constant without a case here fails to compile.
        // SIGN yields null like NONE; LECTERN reuses the container flag.
        return switch (use) {
            case NONE, SIGN -> null;
            case CONTAINER -> Flag.INTERACT_CONTAINERS;
            case DOOR -> Flag.INTERACT_DOORS;
            case BUTTON -> Flag.INTERACT_BUTTONS;
            case REDSTONE -> Flag.INTERACT_REDSTONE;
            case TRAMPLE -> Flag.CROP_TRAMPLE;
            case BUILD -> Flag.BUILD;
            case STATION -> Flag.WORKSTATIONS;
            case ANVIL -> Flag.ANVIL;
            case ENCHANTING -> Flag.ENCHANTING_TABLE;
            case CRAFTING -> Flag.CRAFTING_TABLE;
            case BREWING -> Flag.BREWING_STAND;
            case FURNACE -> Flag.FURNACES;
            case LECTERN -> Flag.INTERACT_CONTAINERS;
            case ANCHOR -> Flag.RESPAWN_ANCHOR;
            case ENDER_CHEST -> Flag.ENDER_CHEST;
            case BED -> Flag.BED;
        };
    }

    static boolean air(Material type) {
        // A null type counts as air.
        if (type == null) return true;
        String n = type.name();
        return n.equals("AIR") || n.equals("CAVE_AIR") || n.equals("VOID_AIR");
    }

    /** Whether the block is fire. */
    static boolean fire(Material type) {
        if (type == null) return false;
        String n = type.name();
        return n.equals("FIRE") || n.equals("SOUL_FIRE");
    }
}
