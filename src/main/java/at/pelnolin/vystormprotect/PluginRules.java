/*
 * Holds the plugin flag rules as an immutable map of scope to subject to key to FlagState. INHERIT
 * is never stored, so a missing entry means inherit. Every edit copies all rules through raw,
 * changes the copy and rebuilds through of. of normalises the input and returns the shared EMPTY
 * when nothing remains, and an edit that changes nothing returns the same instance. Scopes are an
 * area's name as is, "@global", or "@public/" followed by a world name. equals and hashCode
 * compare the sorted raw copies.
 */
package at.pelnolin.vystormprotect;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The plugin flag rules: per scope, per subject, the state of each flag key.
 *
 * <p>
 * A scope is an area's name, the reserved {@link #GLOBAL} scope, or a
 * world's public region under the {@code @public/} prefix. Values are
 * immutable; every edit returns a new one.
 */
final class PluginRules {

    /**
     * The shared empty value; of returns it whenever nothing survives normalisation.
     */
    static final PluginRules EMPTY = new PluginRules(Map.of());

    /** Reserved scope that applies to every area. */
    static final String GLOBAL = "@global";

    /** The prefix of a world's public-region scope. */
    private static final String PUBLIC = "@public/";

    private final Map<String, Scope> scopes;

    /** The rule scope for an area. */
    static String area(String name) {
        // Area names are used unchanged as scope names.
        return name;
    }

    /** The rule scope for a world's public region. */
    static String publicScope(String world) {
        // Example: world "world" gives the scope "@public/world".
        return PUBLIC + world;
    }

    /** Whether {@code scope} is a public region's rules. */
    static boolean isPublic(String scope) {
        // A null scope gives false.
        return scope != null && scope.startsWith(PUBLIC);
    }

    /** A scope's grants, by subject. */
    static final class Scope {

        /**
         * Returned for a missing scope, so callers never need a null check.
         */
        static final Scope NONE = new Scope(Map.of());

        private final Map<String, Map<String, FlagState>> subjects;

        private Scope(Map<String, Map<String, FlagState>> subjects) {
            this.subjects = subjects;
        }

        /** The state one subject grants one flag — {@link FlagState#INHERIT} when silent. */
        FlagState get(String subject, String key) {
            // A missing subject and a missing key both fall back to INHERIT.
            Map<String, FlagState> set = subjects.get(subject);
            if (set == null) {
                return FlagState.INHERIT;
            }
            FlagState s = set.get(key);
            return s == null ? FlagState.INHERIT : s;
        }

        /** One subject's grants as written (empty when the subject is silent). */
        Map<String, FlagState> of(String subject) {
            // When this scope was built through of, the map returned is unmodifiable.
            return subjects.getOrDefault(subject, Map.of());
        }

        /** The subjects that grant anything in this scope. */
        Set<String> subjects() {
            return subjects.keySet();
        }

        /** Whether this scope decides anything at all. */
        boolean isEmpty() {
            return subjects.isEmpty();
        }
    }

    /**
     * Only of and EMPTY build instances, so every value has passed normalisation.
     */
    private PluginRules(Map<String, Scope> scopes) {
        this.scopes = scopes;
    }

    /** Whether there are no rules at all. */
    boolean isEmpty() {
        return scopes.isEmpty();
    }

    /** One scope's grants, or the empty set when it has none. */
    Scope scope(String name) {
        Scope s = scopes.get(name);
        return s == null ? Scope.NONE : s;
    }

    /** The global scope's grants. */
    Scope globals() {
        return scope(GLOBAL);
    }

    /** The scopes that grant anything. */
    Set<String> scopes() {
        return scopes.keySet();
    }

    /** The grant of one subject in one scope — {@link FlagState#INHERIT} when silent. */
    FlagState get(String scope, String subject, String key) {
        return scope(scope).get(subject, key);
    }

    // ---- edits — every one returns a new value -------------------

    /** Granting a state of {@code INHERIT} removes the entry. */
    PluginRules with(String scope, String subject, String key, FlagState state) {
        // A null state is treated as INHERIT, which removes the entry.
        FlagState next = state == null ? FlagState.INHERIT : state;
        // Setting the state already in effect returns this: ALLOW over a stored ALLOW, or INHERIT
        // for an absent entry.
        if (get(scope, subject, key) == next) {
            return this;
        }
        Map<String, Map<String, Map<String, FlagState>>> all = raw();
        Map<String, Map<String, FlagState>> sc = all.computeIfAbsent(scope, k -> new TreeMap<>());
        Map<String, FlagState> set = sc.computeIfAbsent(subject, k -> new TreeMap<>());
        // Removing an entry can leave empty subject or scope maps behind; of drops them.
        if (next == FlagState.INHERIT) {
            set.remove(key);
        } else {
            set.put(key, next);
        }
        // of also drops invalid keys and subjects, so setting a key such as "Bad" gives back equal
        // rules.
        return of(all);
    }

    /** Drops a scope's rules entirely. */
    PluginRules without(String scope) {
        if (!scopes.containsKey(scope)) {
            return this;
        }
        Map<String, Map<String, Map<String, FlagState>>> all = raw();
        all.remove(scope);
        return of(all);
    }

    /** Re-keys a scope, replacing whatever {@code to} held. */
    PluginRules renamed(String from, String to) {
        // A missing source scope, or renaming a scope to its own name, returns this.
        if (!scopes.containsKey(from) || from.equals(to)) {
            return this;
        }
        Map<String, Map<String, Map<String, FlagState>>> all = raw();
        // put overwrites whatever rules the target scope held before.
        all.put(to, all.remove(from));
        return of(all);
    }

    /** A mutable sorted copy of all rules, for writing and editing. */
    Map<String, Map<String, Map<String, FlagState>>> raw() {
        // A deep copy into TreeMaps, so callers can change it without touching this value.
        Map<String, Map<String, Map<String, FlagState>>> out = new TreeMap<>();
        scopes.forEach((name, sc) -> {
            Map<String, Map<String, FlagState>> subjects = new TreeMap<>();
            sc.subjects.forEach((subject, set) -> subjects.put(subject, new TreeMap<>(set)));
            out.put(name, subjects);
        });
        return out;
    }

    /**
     * Builds rules from loosely-typed input, normalising as it goes: blank
     * scopes, invalid subjects and keys, and {@code INHERIT} or missing states
     * are dropped.
     */
    static PluginRules of(Map<String, Map<String, Map<String, FlagState>>> all) {
        Map<String, Scope> scopes = new LinkedHashMap<>();
        if (all != null) {
            // Going through TreeMaps sorts scopes and subjects, and the LinkedHashMaps keep that
            // sorted order.
            new TreeMap<>(all).forEach((name, subjects) -> {
                if (name == null || name.isBlank() || subjects == null) {
                    return;
                }
                Map<String, Map<String, FlagState>> kept = new LinkedHashMap<>();
                new TreeMap<>(subjects).forEach((subject, set) -> {
                    // Subjects that Subject.valid rejects, and null subject maps, are dropped.
                    if (!Subject.valid(subject) || set == null) {
                        return;
                    }
                    Map<String, FlagState> clean = new TreeMap<>();
                    set.forEach((key, state) -> {
                        // INHERIT is dropped here so it is never stored.
                        if (validKey(key) && state != null && state != FlagState.INHERIT) {
                            clean.put(key, state);
                        }
                    });
                    // A subject left with no keys is dropped, and a scope left with no subjects is
                    // dropped below.
                    if (!clean.isEmpty()) {
                        kept.put(subject, Collections.unmodifiableMap(clean));
                    }
                });
                if (!kept.isEmpty()) {
                    scopes.put(name, new Scope(Collections.unmodifiableMap(kept)));
                }
            });
        }
        // Empty input, or input that normalises to nothing, gives EMPTY.
        return scopes.isEmpty() ? EMPTY : new PluginRules(Collections.unmodifiableMap(scopes));
    }

    /**
     * A plugin flag key is checked for its shape: at most 120 characters of
     * lowercase letters, digits, {@code -}, {@code _} and {@code .}, with a
     * dot that is neither first nor last.
     */
    static boolean validKey(String key) {
        if (key == null || key.length() > 120) {
            return false;
        }
        int dot = key.indexOf('.');
        // Only the position of the first dot is checked. "pvp" gives -1 and ".pvp" gives 0, so
        // both fail, and "myplugin." fails because its dot is last. "a.b.c" passes.
        if (dot <= 0 || dot == key.length() - 1) {
            // The shape is plugin dot name, the name non-empty.
            return false;
        }
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // Uppercase letters fail, so "My.Flag" is rejected.
            if ((c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '-' && c != '_' && c != '.') {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Both sides are compared through full sorted copies, so each call copies all rules.
        return o instanceof PluginRules r && r.raw().equals(raw());
    }

    @Override
    public int hashCode() {
        return raw().hashCode();
    }
}
