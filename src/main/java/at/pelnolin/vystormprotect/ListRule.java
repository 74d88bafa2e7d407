/*
 * Defines the configurable list rules: each constant pairs a lowercase config key with the kind of
 * entry it holds and a moded flag. Value carries an allow flag and the rule's entries. byKey
 * resolves a key typed by a user, and normalise turns raw text into the canonical entry form for
 * the rule's kind, or null if the text is rejected.
 */
package at.pelnolin.vystormprotect;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

enum ListRule {
    BLOCK_PLACE      ("block-place",      Kind.MATERIAL, true),
    BLOCK_BREAK      ("block-break",      Kind.MATERIAL, true),
    ITEM_USE         ("item-use",         Kind.MATERIAL, false),
    EFFECTS          ("effects",          Kind.EFFECT,   false),
    COMMANDS_BLOCKED ("commands-blocked", Kind.COMMAND,  false),
    COMMANDS_ALLOWED ("commands-allowed", Kind.COMMAND,  false),
    SPAWN_TYPES      ("spawn-types",      Kind.ENTITY,   true),
    SPAWN_REASONS    ("spawn-reasons",    Kind.REASON,   true);

    static final int MAX_ITEMS = 64;

    enum Kind { MATERIAL, EFFECT, COMMAND, ENTITY, REASON }

    final String key;
    final Kind kind;

    final boolean moded;

    ListRule(String key, Kind kind, boolean moded) { this.key = key; this.kind = kind; this.moded = moded; }

    record Value(boolean allow, List<String> items) {
        /**
         * Trims the entries, drops null and blank ones, and removes duplicates while keeping
         * first-seen order. It then keeps at most MAX_ITEMS entries, so [" a", "a", "", null]
         * becomes ["a"].
         */
        Value {
            Set<String> seen = new LinkedHashSet<>();
            if (items != null) for (String i : items) if (i != null && !i.isBlank()) seen.add(i.trim());
            items = List.copyOf(new ArrayList<>(seen).subList(0, Math.min(seen.size(), MAX_ITEMS)));
        }
        static final Value EMPTY = new Value(false, List.of());
        boolean contains(String item) { return items.contains(item); }
        /**
         * When the list already holds MAX_ITEMS entries, the constructor cuts off the appended
         * item, so the result is unchanged.
         */
        Value with(String item) {
            List<String> next = new ArrayList<>(items); if (!next.contains(item)) next.add(item);
            return new Value(allow, next);
        }
        Value without(String item) {
            List<String> next = new ArrayList<>(items); next.remove(item);
            return new Value(allow, next);
        }
        Value withAllow(boolean mode) { return new Value(mode, items); }
    }

    /**
     * The key is trimmed and lowercased before matching, so " Effects " finds EFFECTS; unknown
     * keys give null.
     */
    static ListRule byKey(String key) {
        if (key == null) return null;
        String k = key.trim().toLowerCase(Locale.ROOT);
        for (ListRule r : values()) if (r.key.equals(k)) return r;
        return null;
    }

    String normalise(String text) {
        if (text == null) return null;
        String t = text.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty()) return null;
        switch (kind) {
            // "minecraft:stone" loses its namespace and becomes "STONE"; a name with other
            // characters, or longer than 64, is rejected.
            case MATERIAL, ENTITY, REASON -> {
                if (t.startsWith("minecraft:")) t = t.substring(10);
                return t.matches("[a-z0-9_]{1,64}") ? t.toUpperCase(Locale.ROOT) : null;
            }
            // The level after the colon must be 1 to 99, so "speed:0" is rejected and a bare
            // "speed" becomes "speed:1".
            case EFFECT -> {
            if (t.startsWith("minecraft:")) t = t.substring(10);
            if (!t.matches("[a-z0-9_]{1,64}(:[1-9][0-9]{0,1})?")) return null;
            return t.contains(":") ? t : t + ":1";
            }
            // Commands keep only the label: "/minecraft:tp @p" drops the slash, takes the part
            // after the colon because "minecraft" has no space, and then cuts at the space to give
            // "tp".
            default -> {
        if (t.startsWith("/")) t = t.substring(1);
        int colon = t.indexOf(':');
        if (colon >= 0 && colon < t.length() - 1 && !t.substring(0, colon).contains(" "))
            t = t.substring(colon + 1);
        int space = t.indexOf(' ');
        if (space >= 0) t = t.substring(0, space);
        return t.matches("[a-z0-9_.-]{1,64}") ? t : null;
            }
        }
    }

    /**
     * Any command rule would give the same result, because both command rules use the COMMAND
     * kind.
     */
    static String command(String message) { return COMMANDS_BLOCKED.normalise(message); }
}
