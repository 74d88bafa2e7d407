/*
 * Defines the plugin-wide features an operator can turn off, and reads their state from config.
 * Each feature carries its config key, and its message keys are built from its lowercase name.
 * PLAIN names further switch keys whose message keys use the same prefixes. Switches records the
 * features read as false and answers on() with protection acting as a master switch.
 */
package at.pelnolin.vystormprotect;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The features an operator can switch off as a whole.
 */
enum Feature {

    /** area protection itself */
    PROTECTION("protection.enabled"),
    /** the messages shown to players */
    MESSAGES("messages.enabled"),
    /** the border display */
    BORDER("border-display.enabled");

    /**
     * The config key that Switches.read looks up.
     */
    final String path;

    Feature(String path) {
        this.path = path;
    }

    /** the lowercase name */
    String id() {
        // Locale.ROOT keeps the lowercasing independent of the server's default locale.
        return name().toLowerCase(Locale.ROOT);
    }

    /** the message key under {@code switches.} */
    String description() {
        return "switches." + id();
    }

    /** the message key under {@code switch-names.} */
    String label() {
        return "switch-names." + id();
    }

    // ---- the plain switches: things an operator turns off, never administrates ----

    /**
     * Keys that are NOT feature-set switches: things an operator simply switches off.
     */
    static final List<String> PLAIN = List.of("first-run-hint", "deny-message");

    static String plainLabel(String path) {
        return "switch-names." + path;
    }

    static String plainDescription(String path) {
        return "switches." + path;
    }

    /**
     * The features switched off. Keys the config does not mention are ON.
     */
    static final class Switches {

        private final Set<Feature> off = EnumSet.noneOf(Feature.class);

        static Switches read(ConfigurationSection config) {
            var s = new Switches();
            if (config != null) {
                for (Feature f : Feature.values()) {
                    // A missing key defaults to true, so only an explicit false turns a feature
                    // off; a null section leaves everything on.
                    if (!config.getBoolean(f.path, true)) {
                        s.off.add(f);
                    }
                }
            }
            return s;
        }

        /**
         * Builds the off set directly from the arguments, without any config.
         */
        static Switches without(Feature... off) {
            var s = new Switches();
            s.off.addAll(List.of(off));
            return s;
        }

        /**
         * Protection off means every other feature is off too.
         */
        boolean on(Feature f) {
            if (off.contains(f)) {
                return false;
            }
            // Turning PROTECTION off disables everything else. With off={PROTECTION}, on(BORDER)
            // is false; with off={BORDER}, on(PROTECTION) stays true.
            return f == PROTECTION || !off.contains(PROTECTION);
        }

        @Override
        public boolean equals(Object o) {
            // Two Switches are equal exactly when they turn off the same features, which hashCode
            // mirrors.
            return o instanceof Switches s && s.off.equals(off);
        }

        @Override
        public int hashCode() {
            return off.hashCode();
        }
    }
}
