// Stand-in for the Core's AreaFlags (core.area().flags()): flags offered by plug-ins, answered by resolvers.
package Vystorm.vystorm_core.region;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class AreaFlags {

    /** Answers a flag at a spot; null means no opinion. */
    @FunctionalInterface
    public interface Resolver {
        Boolean resolve(AreaFlag flag, Player player, Location at);
    }

    private static final class Entry {
        final String owner;
        final Resolver resolver;

        Entry(String owner, Resolver resolver) {
            this.owner = owner;
            this.resolver = resolver;
        }
    }

    private final Plugin core;
    private final Map<String, AreaFlag> offered = new LinkedHashMap<>();
    private final List<Entry> resolvers = new CopyOnWriteArrayList<>();

    public AreaFlags(Plugin core) {
        this.core = core;
    }

    /** Installs a resolver; closing the handle removes it. */
    public AutoCloseable resolver(Plugin owner, Resolver resolver) {
        Entry entry = new Entry(owner.getName(), resolver);
        resolvers.add(entry);
        return () -> resolvers.removeIf(e -> e == entry);
    }

    /** The flags all plug-ins offer, in the order first offered. */
    public Iterable<AreaFlag> all() {
        return List.copyOf(offered.values());
    }

    // ---- host-facing -------------------------------------------------------------------------

    /** A plug-in, given by name, offers a flag; offering the same id again replaces it in place. */
    public AreaFlag offer(String pluginName, String id, AreaFlag.Kind kind, String label, String description) {
        if (id == null || id.isBlank() || id.contains(" ")) throw new IllegalArgumentException("bad flag id: " + id);
        String key = pluginName.toLowerCase(Locale.ROOT) + "." + id.toLowerCase(Locale.ROOT);
        AreaFlag flag = new AreaFlag(pluginName, key, id, kind, label == null ? id : label,
                description == null ? "" : description);
        offered.put(key, flag);
        return flag;
    }

    /** The answer for the flag at the spot: the first resolver (in registration order) with an opinion. */
    public Boolean ask(AreaFlag flag, Player player, Location at) {
        for (Entry e : resolvers) {
            try {
                Boolean answer = e.resolver.resolve(flag, player, at);
                if (answer != null) return answer;
            } catch (RuntimeException failure) {
                core.getLogger().log(Level.WARNING, "Area flag resolver of " + e.owner + " failed", failure);
            }
        }
        return null;
    }
}
