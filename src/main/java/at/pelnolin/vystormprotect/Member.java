/*
 * Holds one player's membership: the id, a display name, a role and an until value in epoch
 * seconds. The compact constructor fills in defaults, and withRole and withUntil build changed
 * copies. A table maps preset durations to their keys.
 */
package at.pelnolin.vystormprotect;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

record Member(UUID id, String name, Role role, long until) {

    enum Role {
        BUILDER, MANAGER;
        String key() { return name().toLowerCase(Locale.ROOT); }
        static Role parse(String text) {
            if (text == null) return null;
            return switch (text.trim().toLowerCase(Locale.ROOT)) {
                case "builder" -> BUILDER;
                case "manager" -> MANAGER;
                default -> null;
            };
        }
    }

    Member {
        if (id == null) throw new IllegalArgumentException("member id");
        // With a blank or null name, the first 8 characters of the id's string form are used
        // instead.
        name = name == null || name.isBlank() ? id.toString().substring(0, 8) : name.trim();
        role = role == null ? Role.BUILDER : role;
        // Negative values are clamped to 0.
        until = Math.max(0L, until);
    }

    Member(UUID id, String name, Role role) { this(id, name, role, 0L); }

    Member withRole(Role next) { return new Member(id, name, next, until); }

    Member withUntil(long epochSeconds) { return new Member(id, name, role, epochSeconds); }

    /**
     * Matched to DURATION_KEYS by index, so 0 seconds pairs with "forever" and 86_400 with "day".
     */
    static final long[] DURATIONS = {0, 3_600, 86_400, 604_800};

    static final List<String> DURATION_KEYS = List.of("forever", "hour", "day", "week");

    /**
     * Seconds that match no preset fall back to the first key, so 7200 gives "forever".
     */
    static String durationKey(long seconds) {
        for (int i = 0; i < DURATIONS.length; i++) if (DURATIONS[i] == seconds) return DURATION_KEYS.get(i);
        return DURATION_KEYS.getFirst();
    }
}
