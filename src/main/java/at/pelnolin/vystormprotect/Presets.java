package at.pelnolin.vystormprotect;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Ready-made flag loadouts, selectable by name. */
final class Presets {

    /**
     * Each name needs a matching case in of(). A name listed here without one makes of() return
     * null.
     */
    static final List<String> NAMES = List.of("spawn", "safe", "market", "arena");

    private Presets() {
    }

    /** The full spawn loadout, the base every preset starts from. */
    private static Map<Flag, FlagState> spawn() {
        Map<Flag, FlagState> m = new EnumMap<>(Flag.class);
        // Every flag starts at DENY, so any flag not named in the lists below stays denied.
        for (Flag f : Flag.values()) m.put(f, FlagState.DENY);
        // handy everywhere
        for (Flag f : List.of(Flag.INTERACT_DOORS, Flag.INTERACT_BUTTONS, Flag.DAMAGE,
                Flag.HUNGER, Flag.LEAF_DECAY, Flag.ITEM_DROP, Flag.ITEM_PICKUP,
                Flag.ELYTRA, Flag.PEARLS, Flag.ENTRY_MESSAGES)) m.put(f, FlagState.ALLOW);
        // movement and chat
        for (Flag f : List.of(Flag.ENTRY, Flag.EXIT, Flag.ENTRY_VEHICLE, Flag.EXIT_VEHICLE,
                Flag.ENTRY_TELEPORT, Flag.EXIT_TELEPORT, Flag.CHORUS_FRUIT, Flag.RIPTIDE,
                Flag.MOUNT, Flag.FALL_DAMAGE, Flag.CHAT_SEND, Flag.CHAT_RECEIVE)) m.put(f, FlagState.ALLOW);
        // comfort: let players actually live there, not just stand around
        for (Flag f : List.of(Flag.ENDER_CHEST, Flag.BED, Flag.FIREWORKS, Flag.THROW_ITEMS,
                Flag.FISHING, Flag.VILLAGER_TRADING, Flag.HURT_MONSTERS, Flag.ANIMAL_SPAWN,
                Flag.PORTAL_USE)) m.put(f, FlagState.ALLOW);
        // The loadout is collapsed before a preset changes it, so the presets' later puts are not
        // cascaded.
        return following(m);
    }

    /**
     * The cascaded form of a partial loadout: a flag whose state equals its
     * parent's effective state inherits instead.
     */
    static Map<Flag, FlagState> following(Map<Flag, FlagState> want) {
        FlagState[] effective = Flag.table(want);
        Map<Flag, FlagState> out = new EnumMap<>(Flag.class);
        for (Flag f : Flag.values()) {
            // Flags absent from want come out as INHERIT.
            FlagState s = want.getOrDefault(f, FlagState.INHERIT);
            // Root flags, which have no parent, always keep their stated state.
            if (f.parent() != null && s == effective[f.parent().ordinal()]) s = FlagState.INHERIT;
            out.put(f, s);
        }
        return out;
    }

    /** A preset's flag loadout (mutable), or null for an unknown name. */
    static Map<Flag, FlagState> of(String preset) {
        // A switch on a null String throws NullPointerException, hence the early return.
        if (preset == null) return null;
        Map<Flag, FlagState> m = spawn();
        switch (preset) {
            case "spawn" -> {} // the full spawn loadout above
            case "safe" -> {
                // drop every player flag, keep entry messages
                for (Flag f : Flag.values()) if (f.player) m.remove(f);
                m.put(Flag.ENTRY_MESSAGES, FlagState.ALLOW);
            }
            case "market" -> m.put(Flag.INTERACT_CONTAINERS, FlagState.ALLOW);
            case "arena" -> {
                m.put(Flag.PVP, FlagState.ALLOW);
                m.put(Flag.ITEM_DROP, FlagState.DENY);
            }
            default -> { return null; }
        }
        return m;
    }

    /** The area kind a preset implies: "spawn" for the spawn preset, otherwise "safe". */
    static String kindOf(String preset) {
        // Unknown names and null also give "safe".
        return "spawn".equals(preset) ? "spawn" : "safe";
    }

    /** An immutable view of a preset's loadout, or null for an unknown name. */
    static Map<Flag, FlagState> view(String preset) {
        Map<Flag, FlagState> m = of(preset);
        return m == null ? null : Collections.unmodifiableMap(m);
    }
}
