/*
 * Defines each area rule with its key, value type and bounds, and turns raw input into the stored
 * string form. byKey finds a rule by its trimmed, lower-cased key. normalise checks a raw value
 * against the type and bounds and returns the stored form, an empty string for removal, or null
 * for refusal. problem renders the accepted range or options for messages, and Place parses and
 * formats positions for LOCATION rules.
 */
package at.pelnolin.vystormprotect;

import java.util.List;
import java.util.Locale;

/** The rules an area can carry, each with its key, value type and bounds. */
enum Rule {

    /**
     * For TEXT rules max is the length limit in characters; min is never read.
     */
    GREETING("greeting", Type.TEXT, 0, 160, null),
    FAREWELL("farewell", Type.TEXT, 0, 160, null),

    /**
     * CHOICE rules are checked only against their options; min and max stay 0 and are not read.
     */
    MESSAGE_WHERE("message-where", Type.CHOICE, 0, 0, List.of("chat", "actionbar", "title")),

    GAME_MODE("game-mode", Type.CHOICE, 0, 0,
            List.of("survival", "creative", "adventure", "spectator")),

    HEAL_AMOUNT("heal-amount", Type.NUMBER, -20, 20, null),
    HEAL_EVERY("heal-every", Type.NUMBER, 1, 3600, null),
    HEAL_MIN("heal-min", Type.NUMBER, 0, 20, null),
    HEAL_MAX("heal-max", Type.NUMBER, 1, 20, null),
    FEED_AMOUNT("feed-amount", Type.NUMBER, -20, 20, null),
    FEED_EVERY("feed-every", Type.NUMBER, 1, 3600, null),
    FEED_MIN("feed-min", Type.NUMBER, 0, 20, null),
    FEED_MAX("feed-max", Type.NUMBER, 1, 20, null),

    TIME_LOCK("time-lock", Type.NUMBER, 0, 24000, null),
    WEATHER_LOCK("weather-lock", Type.CHOICE, 0, 0, List.of("clear", "rain")),

    /**
     * The one DECIMAL rule: accepts 0 to 1 inclusive and stores the value rounded to two decimals.
     */
    WALK_SPEED("walk-speed", Type.DECIMAL, 0, 1, null),

    RESPAWN("respawn-location", Type.LOCATION, 0, 0, null),

    ENTRY_TARGET("entry-target", Type.LOCATION, 0, 0, null);

    enum Type { TEXT, NUMBER, DECIMAL, CHOICE, LOCATION }

    /** A stored position: world, coordinates and, optionally, yaw and pitch. */
    record Place(String world, double x, double y, double z, float yaw, float pitch) {
        /** The stored text form, every number rounded to two decimals. */
        static String of(String world, double x, double y, double z, float yaw, float pitch) {
            return world + " " + round(x) + " " + round(y) + " " + round(z)
                    + " " + round(yaw) + " " + round(pitch);
        }
        private static String round(double v) {
            // Rounds to two decimals, then prints whole results without a fraction: 2.456 becomes
            // 2.46, while 7.0 prints as 7.
            double r = Math.round(v * 100d) / 100d;
            return r == Math.rint(r) ? String.valueOf((long) r) : String.valueOf(r);
        }

        /** Parses "world x y z" or "world x y z yaw pitch"; null when invalid or out of bounds. */
        static Place parse(String text) {
            if (text == null) return null;
            // Splits on runs of whitespace; the world token must be 1 to 64 letters, digits,
            // underscores, dots, slashes or hyphens.
            String[] p = text.trim().split("\\s+");
            if (p.length != 4 && p.length != 6) return null;
            if (!p[0].matches("[A-Za-z0-9_./-]{1,64}")) return null;
            try {
                double x = Double.parseDouble(p[1]), y = Double.parseDouble(p[2]),
                        z = Double.parseDouble(p[3]);
                // With only four tokens, yaw and pitch default to 0.
                float yaw = p.length == 6 ? Float.parseFloat(p[4]) : 0f;
                float pitch = p.length == 6 ? Float.parseFloat(p[5]) : 0f;
                // Summing all five numbers catches any NaN or infinity in one test; x and z must
                // stay within 30,000,000 in magnitude and y within 4096.
                if (!Double.isFinite(x + y + z + yaw + pitch)
                        || Math.abs(x) > 30_000_000 || Math.abs(z) > 30_000_000
                        || Math.abs(y) > 4096) return null;
                return new Place(p[0], x, y, z, yaw, pitch);
            } catch (NumberFormatException no) {
                return null;
            }
        }
        String text() { return of(world, x, y, z, yaw, pitch); }
        /**
         * Floors each coordinate, so -0.5 shows as -1, and leaves out yaw and pitch.
         */
        String shortText() {
            return world + " " + (long) Math.floor(x) + " " + (long) Math.floor(y)
                    + " " + (long) Math.floor(z);
        }
    }

    final String key;
    final Type type;
    final double min, max;
    final List<String> options;

    Rule(String key, Type type, double min, double max, List<String> options) {
        this.key = key;
        this.type = type;
        this.min = min;
        this.max = max;
        // Rules without choices get an empty list, so options is never null.
        this.options = options == null ? List.of() : options;
    }

    static Rule byKey(String key) {
        if (key == null) return null;
        String k = key.trim().toLowerCase(Locale.ROOT);
        for (Rule r : values()) if (r.key.equals(k)) return r;
        return null;
    }

    /** The value as stored, or null = refused. Blank is not a refusal — it is how a rule is removed. */
    String normalise(String raw) {
        String t = raw == null ? "" : raw.trim();
        // Blank input, or off or none in any case, means removal and returns before any type
        // check.
        if (t.isEmpty() || t.equalsIgnoreCase("off") || t.equalsIgnoreCase("none")) return "";
        return switch (type) {
            case TEXT -> t.length() <= max ? t : null;
            case NUMBER -> {
                try {
                    // Only whole numbers parse, so 2.5 is refused. For heal-amount, -25 is below
                    // -20 and refused, and 07 is stored as 7.
                    int v = Integer.parseInt(t);
                    yield v < min || v > max ? null : String.valueOf(v);
                } catch (NumberFormatException no) {
                    yield null;
                }
            }
            case DECIMAL -> {
                try {
                    // A comma is read as the decimal point, so 0,456 becomes 0.46; the negated
                    // range test also refuses NaN.
                    double v = Double.parseDouble(t.replace(',', '.'));
                    yield !(v >= min && v <= max) ? null
                            : String.valueOf(Math.round(v * 100d) / 100d);
                } catch (NumberFormatException no) {
                    yield null;
                }
            }
            // Matching ignores case and stores the lower-cased option, so Rain is stored as rain.
            case CHOICE -> options.contains(t.toLowerCase(Locale.ROOT))
                    ? t.toLowerCase(Locale.ROOT) : null;
            case LOCATION -> {
                Place p = Place.parse(t);
                // Stored through Place.text, so coordinates are rounded and yaw and pitch are
                // always written, as 0 when omitted.
                yield p == null ? null : p.text();
            }
        };
    }

    String problem() {
        return switch (type) {
            case TEXT -> String.valueOf((int) max);
            case NUMBER -> (int) min + " .. " + (int) max;
            // Prints the raw doubles, so walk-speed shows as 0.0 .. 1.0.
            case DECIMAL -> min + " .. " + max;
            case CHOICE -> String.join(", ", options);
            case LOCATION -> "here, world x y z";
        };
    }
}
