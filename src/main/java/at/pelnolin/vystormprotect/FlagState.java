package at.pelnolin.vystormprotect;

import java.util.Locale;

/**
 * Third state of a switch: {@link #ALLOW}/{@link #DENY} override a higher level,
 * {@link #INHERIT} defers to it.
 */
enum FlagState {
    DENY,
    ALLOW,
    INHERIT;

    /** The config key of the state. */
    String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Cycles {@code DENY → ALLOW → INHERIT}. */
    FlagState next() {
        // The cycle depends on declaration order and on exactly three constants, with INHERIT
        // wrapping back to DENY.
        return values()[(ordinal() + 1) % 3];
    }

    /** Reverse cycling. */
    FlagState previous() {
        // Adding 2 modulo 3 steps back one without a negative remainder, so DENY (0) goes to
        // INHERIT (2).
        return values()[(ordinal() + 2) % 3];
    }

    /**
     * Parses a config value, ignoring case and surrounding blanks. Unknown text gives
     * {@code null}.
     */
    static FlagState parse(String text) {
        if (text == null) return null;
        return switch (text.trim().toLowerCase(Locale.ROOT)) {
            case "deny" -> DENY;
            case "allow" -> ALLOW;
            case "inherit" -> INHERIT;
            default -> null;
        };
    }
}
