package at.pelnolin.vystormprotect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One protection feature of an area: a stable config key and where it can be switched.
 *
 * <p>Flags can form trees: a master flag (without parent) whose children inherit its
 * effective state unless they are set themselves (see {@link #table(Map)}). In the GUI,
 * parents are listed with their children below them.
 */
enum Flag {
    // ---- Bauen & Blöcke ----
    BUILD("build", Group.BUILDING, "build", true, true),
    CROP_TRAMPLE("crop-trample", Group.BUILDING, null, true, true),
    VEHICLES_BREAK("vehicles-break", Group.BUILDING, null, true, true),
    /** Master of the container flags. */
    INTERACT_CONTAINERS("interact-containers", Group.INTERACTION, "interact", true, true),
    INTERACT_DOORS("interact-doors", Group.INTERACTION, null, true, true),
    INTERACT_BUTTONS("interact-buttons", Group.INTERACTION, null, true, true),
    INTERACT_REDSTONE("interact-redstone", Group.INTERACTION, null, true, true),
    /** Master of the item-activation flags. */
    USE_ITEMS("use-items", Group.INTERACTION, null, true, true),
    FRAMES_STANDS("frames-stands", Group.INTERACTION, null, true, true),
    ITEM_DROP("item-drop", Group.INTERACTION, null, true, true),
    ITEM_PICKUP("item-pickup", Group.INTERACTION, null, true, true),
    // ---- Kampf ----
    PVP("pvp", Group.COMBAT, "pvp", false, false),
    DAMAGE("damage", Group.COMBAT, "monster-damage", false, false),
    ANIMALS_HURT("animals-hurt", Group.COMBAT, null, true, true),
    HUNGER("hunger", Group.COMBAT, null, false, false),
    // ---- Mobs & Tiere ----
    /** Master of the spawn flags. */
    MONSTER_SPAWN("monster-spawn", Group.MOBS, "mob-spawn", false, false),
    /** Master of every entity breaking blocks. */
    ENTITY_GRIEF("entity-grief", Group.MOBS, null, false, false),
    // ---- Umgebung & Redstone ----
    /** Master of explosion block damage. */
    EXPLOSIONS_BLOCKS("explosions-blocks", Group.ENVIRONMENT, "explosions", false, false),
    FIRE("fire", Group.ENVIRONMENT, null, false, false),
    FLUID_INFLOW("fluid-inflow", Group.ENVIRONMENT, null, false, false),
    PISTONS_CROSS("pistons-cross", Group.ENVIRONMENT, null, false, false),
    DISPENSE_IN("dispense-in", Group.ENVIRONMENT, null, false, false),
    HOPPER_OUT("hopper-out", Group.ENVIRONMENT, null, false, false),
    PORTALS_CREATE("portals-create", Group.ENVIRONMENT, null, false, false),
    LEAF_DECAY("leaf-decay", Group.ENVIRONMENT, null, false, false),
    WINTER("winter", Group.ENVIRONMENT, null, false, false),
    // ---- Bewegung ----
    ELYTRA("elytra", Group.MOVEMENT, null, true, false),
    PEARLS("pearls", Group.MOVEMENT, null, true, false),
    ENTRY_MESSAGES("entry-messages", Group.MESSAGES, null, false, false),
    // ---- Movement ----
    ENTRY("entry", Group.MOVEMENT, null, true, false, 3),
    EXIT("exit", Group.MOVEMENT, null, true, false, 3),
    ENTRY_VEHICLE("entry-vehicle", Group.MOVEMENT, null, true, false, 3),
    EXIT_VEHICLE("exit-vehicle", Group.MOVEMENT, null, true, false, 3),
    ENTRY_TELEPORT("entry-teleport", Group.MOVEMENT, null, true, false, 3),
    EXIT_TELEPORT("exit-teleport", Group.MOVEMENT, null, true, false, 3),
    CHORUS_FRUIT("chorus-fruit", Group.MOVEMENT, null, true, false, 3),
    FLIGHT("flight", Group.MOVEMENT, null, true, false, 3),
    RIPTIDE("riptide", Group.MOVEMENT, null, true, false, 3),
    VEHICLE_PLACE("vehicle-place", Group.MOVEMENT, null, true, false, 3),
    MOUNT("mount", Group.MOVEMENT, null, true, false, 3),
    // ---- Spieler ----
    FALL_DAMAGE("fall-damage", Group.PLAYER, null, false, false, 3),
    INVINCIBLE("invincible", Group.PLAYER, null, false, false, 3),
    KEEP_INVENTORY("keep-inventory", Group.PLAYER, null, false, false, 3),
    KEEP_XP("keep-xp", Group.PLAYER, null, false, false, 3),
    CHAT_SEND("chat-send", Group.PLAYER, null, true, false, 3),
    CHAT_RECEIVE("chat-receive", Group.PLAYER, null, false, false, 3),
    // ---- Bauen & Blöcke (2) ----
    BUCKET_FILL("bucket-fill", Group.BUILDING, true, true, "build"),
    BUCKET_EMPTY("bucket-empty", Group.BUILDING, true, true, "build"),
    // ---- Interaktion ----
    WORKSTATIONS("workstations", Group.INTERACTION, true, true, "interact-containers"),
    ANVIL("anvil", Group.INTERACTION, true, true, "workstations"),
    ENCHANTING_TABLE("enchanting-table", Group.INTERACTION, true, true, "workstations"),
    CRAFTING_TABLE("crafting-table", Group.INTERACTION, true, true, "workstations"),
    BREWING_STAND("brewing-stand", Group.INTERACTION, true, true, "workstations"),
    FURNACES("furnaces", Group.INTERACTION, true, true, "workstations"),
    LECTERN_TAKE("lectern-take", Group.INTERACTION, true, true, "interact-containers"),
    RESPAWN_ANCHOR("respawn-anchor", Group.INTERACTION, true, true, "interact-containers"),
    /**
     * The trailing null selects the child constructor, so this top-level flag still gets format
     * version 4.
     */
    ENDER_CHEST("ender-chest", Group.INTERACTION, true, true, null),
    BED("bed", Group.INTERACTION, true, true, null),
    SPAWN_EGGS("spawn-eggs", Group.INTERACTION, true, true, "use-items"),
    BONE_MEAL("bone-meal", Group.INTERACTION, true, true, "use-items"),
    FLINT_AND_STEEL("flint-and-steel", Group.INTERACTION, true, true, "use-items"),
    FIRE_CHARGE("fire-charge", Group.INTERACTION, true, true, "use-items"),
    FRAME_ROTATE("frame-rotate", Group.INTERACTION, true, true, "frames-stands"),
    ARMOR_STAND_USE("armor-stand-use", Group.INTERACTION, true, true, "frames-stands"),
    // ---- Items (3) ----
    FIREWORKS("fireworks", Group.ITEMS, true, false, null),
    THROW_ITEMS("throw-items", Group.ITEMS, true, false, null),
    FISHING("fishing", Group.ITEMS, true, false, null),
    // ---- Kreaturen (5) ----
    VILLAGER_TRADING("villager-trading", Group.CREATURES, true, true, null),
    SHEARING("shearing", Group.CREATURES, true, true, null),
    MILKING("milking", Group.CREATURES, true, true, null),
    LEASH("leash", Group.CREATURES, true, true, null),
    NAME_TAG("name-tag", Group.CREATURES, true, true, null),
    // ---- Kampf (3) ----
    HURT_VILLAGERS("hurt-villagers", Group.COMBAT, true, true, "animals-hurt"),
    HURT_MONSTERS("hurt-monsters", Group.COMBAT, true, true, null),
    HURT_GOLEMS("hurt-golems", Group.COMBAT, true, true, null),
    // ---- Mobs & Tiere ----
    PHANTOM_SPAWN("phantom-spawn", Group.MOBS, false, false, "monster-spawn"),
    PATROL_SPAWN("patrol-spawn", Group.MOBS, false, false, "monster-spawn"),
    ANIMAL_SPAWN("animal-spawn", Group.MOBS, false, false, null),
    TRADER_SPAWN("trader-spawn", Group.MOBS, false, false, null),
    RAIDS("raids", Group.MOBS, false, false, null),
    CREEPER_BLOCKS("creeper-blocks", Group.MOBS, false, false, "entity-grief"),
    ENDERMAN_PICKUP("enderman-pickup", Group.MOBS, false, false, "entity-grief"),
    WITHER_BLOCKS("wither-blocks", Group.MOBS, false, false, "entity-grief"),
    GHAST_BLOCKS("ghast-blocks", Group.MOBS, false, false, "entity-grief"),
    DRAGON_BLOCKS("dragon-blocks", Group.MOBS, false, false, "entity-grief"),
    RAVAGER_BLOCKS("ravager-blocks", Group.MOBS, false, false, "entity-grief"),
    ZOMBIE_DOORS("zombie-doors", Group.MOBS, false, false, "entity-grief"),
    SILVERFISH_BLOCKS("silverfish-blocks", Group.MOBS, false, false, "entity-grief"),
    SNOW_GOLEM_TRAIL("snow-golem-trail", Group.MOBS, false, false, "entity-grief"),
    MOB_PICKUP("mob-pickup", Group.MOBS, false, false, "entity-grief"),
    VILLAGER_FARMING("villager-farming", Group.MOBS, false, false, "entity-grief"),
    SHEEP_EAT_GRASS("sheep-eat-grass", Group.MOBS, false, false, "entity-grief"),
    // ---- Umgebung & Redstone ----
    TNT("tnt", Group.ENVIRONMENT, false, false, "explosions-blocks"),
    LAVA_FIRE("lava-fire", Group.ENVIRONMENT, false, false, "fire"),
    LIGHTNING_FIRE("lightning-fire", Group.ENVIRONMENT, false, false, "fire"),
    LIGHTNING("lightning", Group.ENVIRONMENT, false, false, null),
    // ---- Umgebung & Redstone ----
    PORTAL_USE("portal-use", Group.ENVIRONMENT, true, false, null),
    FALLING_BLOCKS_IN("falling-blocks-in", Group.ENVIRONMENT, false, false, null),
    GROWTH_IN("growth-in", Group.ENVIRONMENT, false, false, null),
    SPONGES_IN("sponges-in", Group.ENVIRONMENT, false, false, null),
    DRAGON_EGG("dragon-egg", Group.ENVIRONMENT, false, false, null),
    // ---- Welt-Veränderungen ----
    ICE_FORM("ice-form", Group.WORLD, false, false, null),
    ICE_MELT("ice-melt", Group.WORLD, false, false, null),
    SNOW_FORM("snow-form", Group.WORLD, false, false, null),
    SNOW_MELT("snow-melt", Group.WORLD, false, false, null),
    FROST_WALKER("frost-walker", Group.WORLD, true, false, null),
    GRASS_SPREAD("grass-spread", Group.WORLD, false, false, null),
    MYCELIUM_SPREAD("mycelium-spread", Group.WORLD, false, false, null),
    VINE_SPREAD("vine-spread", Group.WORLD, false, false, null),
    SCULK_SPREAD("sculk-spread", Group.WORLD, false, false, null),
    MUSHROOM_SPREAD("mushroom-spread", Group.WORLD, false, false, null),
    CROP_GROWTH("crop-growth", Group.WORLD, false, false, null),
    CORAL_DEATH("coral-death", Group.WORLD, false, false, null),
    BLOCK_FADE("block-fade", Group.WORLD, false, false, null);

    /** Flags whose allow switches something on for the player. */
    static final Set<Flag> TURNS_ON =
            EnumSet.of(INVINCIBLE, KEEP_INVENTORY, KEEP_XP, FLIGHT);

    final String key;
    final Group group;
    /** Older config key, or {@code null}. */
    final String alias;
    /** Whether groups can grant this flag to their players. */
    final boolean player;
    final boolean yields;
    /** Format version that introduced the flag. */
    final int since;
    /** Key of the master flag within the group, or {@code null} for a master itself. */
    private final String parentKey;

    private static final Map<String, Flag> BY_KEY = new HashMap<>();
    /** Parent per flag ordinal, built once in the static initialiser. */
    private static final Flag[] PARENT = new Flag[Flag.values().length];
    private static final Flag[][] CHILDREN = new Flag[Flag.values().length][];
    private static final int[] DEPTH = new int[Flag.values().length];
    static {
        // Only current keys are registered and aliases are not, so byKey never resolves an older
        // key.
        for (Flag f : values()) BY_KEY.put(f.key, f);
        for (Flag f : values()) {
            if (f.parentKey == null) continue;
            // An unknown parent key also throws here, so a mistyped parentKey fails as soon as the
            // enum is first used.
            Flag p = BY_KEY.get(f.parentKey);
            // masters must be declared before their children
            if (p == null || p.ordinal() >= f.ordinal())
                throw new IllegalStateException("parent of " + f.key
                        + " must be declared before it: " + f.parentKey);
            // Declaring the master first lets DEPTH and table() be filled in one pass in
            // declaration order, because the master's entry is always ready when its child is
            // reached.
            PARENT[f.ordinal()] = p;
        }
        for (Flag f : values()) {
            List<Flag> c = new ArrayList<>();
            // Children keep declaration order. For example, INTERACT_CONTAINERS gets WORKSTATIONS,
            // LECTERN_TAKE and RESPAWN_ANCHOR in that order.
            for (Flag x : values()) if (PARENT[x.ordinal()] == f) c.add(x);
            CHILDREN[f.ordinal()] = c.toArray(new Flag[0]);
            // The depth counts the masters above a flag, so ANVIL → WORKSTATIONS →
            // INTERACT_CONTAINERS gives 2. The parent's depth is already set because it has a
            // lower ordinal.
            DEPTH[f.ordinal()] = PARENT[f.ordinal()] == null ? 0 : DEPTH[PARENT[f.ordinal()].ordinal()] + 1;
        }
    }

    /** GUI-Kategorien in Anzeige-Reihenfolge. */
    enum Group {
        BUILDING, INTERACTION, ITEMS, CREATURES,
        COMBAT, MOBS, ENVIRONMENT, WORLD, MOVEMENT, PLAYER, MESSAGES;

        /** Lowercase key of the category. */
        String key() {
            // Locale.ROOT keeps lowercasing independent of the default locale, which avoids the
            // Turkish dotless i.
            return name().toLowerCase(Locale.ROOT);
        }

        /** The group's flags in declaration order. */
        List<Flag> flags() {
            return Arrays.stream(Flag.values()).filter(f -> f.group == this).toList();
        }

        /** The group's flags, each followed by its children in the same group. */
        List<Flag> ordered() {
            List<Flag> out = new ArrayList<>();
            for (Flag f : flags()) {
                // A child whose master lies in another group is not skipped, so it is listed at
                // top level in its own group.
                if (f.parent() != null && f.parent().group == this) continue; // rendered below its master
                add(f, out);
            }
            return out;
        }

        /**
         * This walk is depth-first, so each flag is followed by its whole subtree within this
         * group. INTERACTION therefore reads INTERACT_CONTAINERS, WORKSTATIONS, ANVIL,
         * ENCHANTING_TABLE, CRAFTING_TABLE, BREWING_STAND, FURNACES, LECTERN_TAKE, RESPAWN_ANCHOR,
         * INTERACT_DOORS and so on.
         */
        private void add(Flag f, List<Flag> out) {
            out.add(f);
            for (Flag c : f.children()) if (c.group == this) add(c, out);
        }
    }

    /**
     * Flags declared in this form belong to format version 1 and have no master.
     */
    Flag(String key, Group group, String alias, boolean player, boolean yields) {
        this(key, group, alias, player, yields, 1);
    }

    Flag(String key, Group group, String alias, boolean player, boolean yields, int since) {
        this(key, group, alias, player, yields, since, null);
    }

    /** A child flag below {@code parentKey} (resolved in the enum's static initialiser). */
    Flag(String key, Group group, boolean player, boolean yields, String parentKey) {
        // Every flag declared in this form gets format version 4, including those passed a null
        // parent.
        this(key, group, null, player, yields, 4, parentKey);
    }

    Flag(String key, Group group, String alias, boolean player, boolean yields, int since, String parentKey) {
        this.key = key;
        this.group = group;
        this.alias = alias;
        this.player = player;
        this.yields = yields;
        this.since = since;
        this.parentKey = parentKey;
    }

    /** The flags of the first format version, in declaration order. */
    static List<Flag> classic() {
        // Only flags declared without a version or parent have since 1. Every flag declared with a
        // boolean before the parent key is version 4 and never appears here.
        return Arrays.stream(values()).filter(f -> f.since == 1).toList();
    }

    /** The config key. */
    String key() {
        return key;
    }

    /** The master flag this one is forced below, or {@code null} for a master itself. */
    Flag parent() {
        return PARENT[ordinal()];
    }

    /** The flags directly below this one — empty when none has it as parent. */
    List<Flag> children() {
        // The list is unmodifiable, so callers cannot alter the shared CHILDREN table.
        return List.of(CHILDREN[ordinal()]);
    }

    /** Tiefe in der Mastergruppe (0 = Master). */
    int depth() {
        return DEPTH[ordinal()];
    }

    /**
     * Effective state per flag under the inheritance rule (master forces the group).
     * {@code set} may be {@code null} or omit flags; missing ones are {@code INHERIT}.
     */
    static FlagState[] table(Map<Flag, FlagState> set) {
        FlagState[] t = new FlagState[Flag.values().length];
        // Declaration order guarantees that a master's slot is filled before any child reads it.
        for (Flag f : values()) {
            FlagState s = set == null ? null : set.get(f);
            // Only an explicit DENY or ALLOW stops inheritance. With INTERACT_CONTAINERS=DENY and
            // nothing else set, WORKSTATIONS and ANVIL both become DENY. Setting ANVIL=ALLOW keeps
            // ANVIL at ALLOW while its siblings stay DENY.
            if (s == null || s == FlagState.INHERIT) {
                // A master without a setting stays INHERIT and defers to the next higher level, so
                // no entry of the result is ever null.
                s = f.parent() == null ? FlagState.INHERIT : t[f.parent().ordinal()];
            }
            t[f.ordinal()] = s;
        }
        return t;
    }

    static Flag byKey(String key) {
        // Case and surrounding blanks are ignored, so " PvP " finds PVP. A null key gives null
        // instead of failing.
        return key == null ? null : BY_KEY.get(key.trim().toLowerCase(Locale.ROOT));
    }

    /** All config keys. */
    static List<String> keys() {
        return Arrays.stream(values()).map(Flag::key).toList();
    }
}
