package at.pelnolin.vystormprotect;

import java.util.Locale;

/** The boundary shape of an area. */
enum Shape {

    CIRCLE, SQUARE;

    String key() {
        // The lowercase name, which parse reads back.
        return name().toLowerCase(Locale.ROOT);
    }

    /** null for anything that is not a known shape. */
    static Shape parse(String raw) {
        // Null and unknown text give null. Case and surrounding spaces are ignored.
        return switch (raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT)) {
            case "circle" -> CIRCLE;
            case "square" -> SQUARE;
            default -> null;
        };
    }
}
