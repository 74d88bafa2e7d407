/*
 * Keeps each player's protect-menu view in concurrent maps keyed by player UUID, so the panel can
 * reopen where that player left it. Getters fall back to defaults when nothing is stored: the
 * settings tab, the building group, "everyone", an empty filter, "spawn", and the flags tab for
 * public regions. Setters given null or invalid input either clear the entry or leave it
 * unchanged. A natural flag group and a plugin group share one view, so choosing the first clears
 * the second. The flash notice carries the time it was posted and expires when read too late.
 * forget drops every entry for a player.
 */
package at.pelnolin.vystormprotect;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What each player is looking at in the protect menu: the selected area,
 * the open page, the flag group, the open plugin group, the open preset,
 * the open subject, the filter, the flash notice and the public-region view.
 */
final class MenuState {

    /** The panel's top-level tabs, in display order. */
    enum Page {
        SETTINGS, FLAGS, RULES, PEOPLE, MORE;

        /**
         * The lowercase constant name, built with the root locale so the result does not depend on
         * the server's default locale; FLAGS gives "flags".
         */
        String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Matches the lowercase key exactly, so "Flags" or " flags" returns null, and callers must
         * handle that.
         */
        static Page parse(String text) {
            for (Page p : values()) {
                if (p.key().equals(text))
                    return p;
            }
            return null;
        }
    }

    /**
     * The name of the selected area; no entry means no area is selected.
     */
    private final Map<UUID, String> selected = new ConcurrentHashMap<>();
    private final Map<UUID, Page> page = new ConcurrentHashMap<>();
    private final Map<UUID, Flag.Group> group = new ConcurrentHashMap<>();
    private final Map<UUID, String> preset = new ConcurrentHashMap<>();
    private final Map<UUID, String> subject = new ConcurrentHashMap<>();
    private final Map<UUID, String> filter = new ConcurrentHashMap<>();

    /** How long a flash notice stays on the panel before it falls off. */
    static final long NOTICE_MILLIS = 15_000;

    /**
     * at is the posting time in epoch milliseconds, compared against NOTICE_MILLIS when the notice
     * is read.
     */
    private record Notice(String text, long at) {}

    private final Map<UUID, Notice> notice = new ConcurrentHashMap<>();

    String selected(UUID id) {
        return selected.get(id);
    }

    /**
     * Passing null clears the selection instead of storing a null value, which the concurrent map
     * would reject.
     */
    void select(UUID id, String area) {
        if (area == null)
            selected.remove(id);
        else
            selected.put(id, area);
    }

    Page page(UUID id) {
        return page.getOrDefault(id, Page.SETTINGS);
    }

    /**
     * A null tab is ignored, so the player stays on the current tab.
     */
    void page(UUID id, Page p) {
        if (p != null)
            page.put(id, p);
    }

    Flag.Group group(UUID id) {
        return group.getOrDefault(id, Flag.Group.BUILDING);
    }

    /**
     * Storing a natural group also removes the plugin group, so pluginGroup returns null and the
     * natural group shows. A null group changes neither map.
     */
    void group(UUID id, Flag.Group g) {
        if (g != null) {
            group.put(id, g);
            pluginGroup.remove(id);
        }
    }

    // Plugin groups carry a name, so they live beside the enum key rather
    // than replacing it — no value means a natural group is open.
    private final Map<UUID, String> pluginGroup = new ConcurrentHashMap<>();

    String pluginGroup(UUID id) {
        return pluginGroup.get(id);
    }

    /**
     * Must be called after group(id, g), because that call removes the plugin group again.
     */
    void pluginGroup(UUID id, String plugin) {
        if (plugin == null)
            pluginGroup.remove(id);
        else
            pluginGroup.put(id, plugin);
    }

    String subject(UUID id) {
        return subject.getOrDefault(id, "everyone");
    }

    /**
     * A subject that Subject.valid rejects clears the entry, so reads fall back to "everyone".
     */
    void subject(UUID id, String s) {
        if (s == null || !Subject.valid(s))
            subject.remove(id);
        else
            subject.put(id, s);
    }

    String filter(UUID id) {
        return filter.getOrDefault(id, "");
    }

    /**
     * Blank text clears the filter. Other text is stored trimmed, so "  oak " becomes "oak".
     */
    void filter(UUID id, String text) {
        if (text == null || text.isBlank())
            filter.remove(id);
        else
            filter.put(id, text.trim());
    }

    // ── public regions: the world the menu edits and the tab shown for it ──
    private final Map<UUID, String> publicWorld = new ConcurrentHashMap<>();
    private final Map<UUID, Page> publicPage = new ConcurrentHashMap<>();

    String publicWorld(UUID id) {
        return publicWorld.get(id);
    }

    void publicWorld(UUID id, String world) {
        if (world == null)
            publicWorld.remove(id);
        else
            publicWorld.put(id, world);
    }

    Page publicPage(UUID id) {
        return publicPage.getOrDefault(id, Page.FLAGS);
    }

    /**
     * Any other tab, and null, is ignored silently, and the previous public tab stays.
     */
    void publicPage(UUID id, Page p) {
        // Only the flags, rules and people tabs exist for a public region.
        if (p == Page.FLAGS || p == Page.RULES || p == Page.PEOPLE)
            publicPage.put(id, p);
    }

    String preset(UUID id) {
        return preset.getOrDefault(id, "spawn");
    }

    /**
     * Names not in Presets.NAMES are ignored.
     */
    void preset(UUID id, String name) {
        if (Presets.NAMES.contains(name))
            preset.put(id, name);
    }

    /** Moves the viewer to the next preset and returns it. */
    String nextPreset(UUID id) {
        // Wraps around the list. With three names and the current one at index 2, (2 + 1) % 3 = 0
        // gives the first. A stored name missing from the list gives indexOf -1, so the result is
        // index 0.
        String next = Presets.NAMES.get((Presets.NAMES.indexOf(preset(id)) + 1) % Presets.NAMES.size());
        preset.put(id, next);
        return next;
    }

    // ── the flash notice: the panel's own one-line acknowledgement ───────
    // Timestamped so a stale notice expires on its own.

    /** Shows {@code text} for up to 15 s. */
    void notice(UUID id, String text) {
        notice(id, text, System.currentTimeMillis());
    }

    /**
     * A null text removes the notice. Otherwise it is stamped with now, which later reads compare
     * against.
     */
    void notice(UUID id, String text, long now) {
        if (text == null)
            notice.remove(id);
        else
            notice.put(id, new Notice(text, now));
    }

    String notice(UUID id) {
        return notice(id, System.currentTimeMillis());
    }

    String notice(UUID id, long now) {
        Notice n = notice.get(id);
        if (n == null)
            return null;
        // The test is strictly greater than. A notice posted at 1000 still shows at 16000, because
        // 15000 is not greater than 15000, and is gone at 16001.
        if (now - n.at() > NOTICE_MILLIS) {
            // The two-argument remove deletes the entry only if it still maps to this notice, so a
            // newer notice posted meanwhile survives.
            notice.remove(id, n);
            return null;
        }
        return n.text();
    }

    /** Reads the notice and clears it — shown exactly once, like a toast. */
    String takeNotice(UUID id) {
        // One remove reads and clears together, so a notice posted meanwhile is not lost; an
        // expired one yields null.
        Notice n = notice.remove(id);
        return n == null || System.currentTimeMillis() - n.at() > NOTICE_MILLIS ? null : n.text();
    }

    /**
     * Without this call, a player's entries stay in every map indefinitely.
     */
    void forget(UUID id) {
        selected.remove(id);
        page.remove(id);
        group.remove(id);
        pluginGroup.remove(id);
        preset.remove(id);
        subject.remove(id);
        filter.remove(id);
        notice.remove(id);
        publicWorld.remove(id);
        publicPage.remove(id);
    }
}
