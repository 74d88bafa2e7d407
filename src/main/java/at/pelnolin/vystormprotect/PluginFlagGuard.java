/*
 * Decides plugin-offered flags from the loaded PluginRules and the guard's current area index.
 * answer looks at the areas whose index entries cover the block's column. It lets each one that
 * truly contains the block resolve the key against that area's scope and the global scope, and
 * stops at the first answer other than INHERIT. If none decides, the world's public region
 * resolves the key from its own scope alone. Both the rules and the public-rights cache are
 * immutable snapshots behind volatile fields, replaced whole, so each lookup reads a consistent
 * pair. Players with a bypass escape only a DENY.
 */
package at.pelnolin.vystormprotect;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Answers the plugin flags from the loaded rules.
 *
 * <p>
 * Resolves a flag at a point for a player over the areas that contain the
 * point, then the world's public region; {@code null} means no opinion.
 */
final class PluginFlagGuard {

    /** A flag another plugin offers through core. */
    record Offered(String plugin, String key, String id, boolean player,
            String label, String description) {}

    /**
     * Offers the flags on air. {@link #NONE} answers with nothing.
     */
    interface Source {
        /**
         * A method reference to List.of, so NONE always answers with an empty list.
         */
        Source NONE = List::of;

        List<Offered> offered();
    }

    private final Guard guard;
    /**
     * Never null, because the setter maps null to EMPTY.
     */
    private volatile PluginRules rules = PluginRules.EMPTY;

    /**
     * The public fallback per world — held together with the index it was
     * built from, so a reindex is never served stale rights.
     */
    private record PublicRights(AreaIndex index, Map<String, Rights> byWorld) {}

    /**
     * Starts with a null index and no worlds. publicRights replaces it whenever the index it holds
     * is not the one passed in.
     */
    private volatile PublicRights publics = new PublicRights(null, Map.of());

    PluginFlagGuard(Guard guard) {
        this.guard = guard;
    }

    /** The loaded rules. */
    PluginRules rules() {
        return rules;
    }

    /** Swaps in freshly-loaded rules. */
    void rules(PluginRules next) {
        rules = next == null ? PluginRules.EMPTY : next;
    }

    /**
     * Answers flag {@code key} for {@code player} at the given block.
     *
     * @param playerKind whether the flag concerns a player; otherwise the
     *                   player is ignored
     * @return {@code true}/{@code false} to apply, {@code null} to step aside
     */
    Boolean answer(String key, boolean playerKind, Player player,
            String world, int x, int y, int z) {
        // The volatile field is read once, so a rules swap during this call cannot mix two rule
        // sets.
        PluginRules all = rules;
        if (all.isEmpty() || world == null || !guard.active())
            return null;
        AreaIndex idx = guard.index();
        // For a non-player flag both actor and id are null, so resolve sees no player and the
        // bypass check further down is skipped.
        Player actor = playerKind ? player : null;
        UUID id = actor == null ? null : actor.getUniqueId();
        PlayerView view = guard.view(id);

        PluginRules.Scope globals = all.globals();

        FlagState state = FlagState.INHERIT;

        // The first area containing the point that has an opinion decides;
        // only INHERIT passes on to the next one.
        AreaIndex.Entry[] list = idx.entries(world, x, z);
        // entries returns null when nothing in the index covers this column.
        if (list != null) {
            for (AreaIndex.Entry e : list) {
                // Index entries are picked by x and z; contains also checks y, so an area above or
                // below the block is passed over.
                if (!e.area().contains(x, y, z))
                    continue;

                // Each area uses its own scope, plus the global scope passed alongside it.
                state = e.rights().resolve(id, view,
                        all.scope(PluginRules.area(e.area().name())), globals, key);
                if (state != FlagState.INHERIT)
                    break;
            }
        }

        // No area decided: fall back to the world's public region, if it is
        // active and has rules of its own.
        if (state == FlagState.INHERIT) {
            PublicRegion region = idx.publicRegion(world);
            PluginRules.Scope scope = all.scope(PluginRules.publicScope(world));
            // The public region is used only when it is active and its scope has rules. The global
            // scope is not consulted here, because Scope.NONE is passed in its place.
            if (region.active() && !scope.isEmpty())
                state = publicRights(idx, region).resolve(id, view, scope, PluginRules.Scope.NONE, key);
        }

        if (state == FlagState.INHERIT)
            return null;
        // The bypass dissolves a DENY, but ALLOW stands. Only for a real
        // player: an action without an actor keeps its rule.
        if (state == FlagState.DENY && actor != null && guard.bypasses(actor))
            return null;
        return state == FlagState.ALLOW;
    }

    /**
     * The fallback rights for a world's public region — built once per
     * index and world.
     */
    private Rights publicRights(AreaIndex idx, PublicRegion region) {
        PublicRights cache = publics;
        // A different index object means the areas may have changed, so a fresh per-world map is
        // started instead of reusing stale rights.
        if (cache.index() != idx)
            cache = new PublicRights(idx, new ConcurrentHashMap<>());
        // Builds the Rights for a world only on its first lookup under this index, then reuses
        // them.
        Rights r = cache.byWorld().computeIfAbsent(region.world(),
                w -> Rights.of(region.area(), Map.of()));
        // Publishing the cache, possibly new, lets later calls reuse what was built here.
        publics = cache;
        return r;
    }
}
