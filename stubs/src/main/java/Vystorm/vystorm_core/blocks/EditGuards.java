// Stand-in for the Core's edit guards (core.area().editGuards()): the guards Core block tools ask per chunk section.
package Vystorm.vystorm_core.blocks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public final class EditGuards {

    private final Plugin core;
    /** plug-in name → its guard; registering again replaces it. */
    private final Map<String, EditGuard> guards = new LinkedHashMap<>();

    public EditGuards(Plugin core) {
        this.core = core;
    }

    /** Registers the plug-in's guard for its own regions; closing the handle removes it. */
    public AutoCloseable registerOwnRegions(Plugin owner, EditGuard guard) {
        String name = owner.getName();
        guards.put(name, guard);
        return () -> guards.remove(name, guard);
    }

    // ---- host-facing -------------------------------------------------------------------------

    /**
     * Asks every registered guard about one chunk section, as a Core block tool does before editing it,
     * and returns each plug-in's verdict. A guard that throws counts as a denial.
     */
    public Map<String, EditVerdict> ask(World world, UUID actor, int chunkX, int chunkZ, int minY, int maxY) {
        EditAsk ask = new EditAsk(world, actor, chunkX, chunkZ, Math.min(minY, maxY), Math.max(minY, maxY));
        Map<String, EditVerdict> out = new LinkedHashMap<>();
        for (Map.Entry<String, EditGuard> e : new LinkedHashMap<>(guards).entrySet()) {
            EditVerdict v;
            try {
                v = e.getValue().ask(ask);
            } catch (RuntimeException failure) {
                core.getLogger().log(Level.WARNING, "Edit guard of " + e.getKey() + " failed", failure);
                v = new EditVerdict.Deny("guard-failed");
            }
            out.put(e.getKey(), v == null ? new EditVerdict.Allow() : v);
        }
        return out;
    }

    /**
     * The same asks as {@link #ask}, one line per plug-in; a partial verdict is tested block by block
     * over the section, as the tool would, and counted.
     */
    public List<String> summary(World world, UUID actor, int chunkX, int chunkZ, int minY, int maxY) {
        int low = Math.min(minY, maxY), high = Math.max(minY, maxY);
        List<String> out = new ArrayList<>();
        ask(world, actor, chunkX, chunkZ, low, high).forEach((plugin, v) -> out.add(plugin + ": " + switch (v) {
            case EditVerdict.Allow allow -> "allow";
            case EditVerdict.Deny deny -> "deny (" + deny.reason() + ")";
            case EditVerdict.Partial partial -> {
                int allowed = 0, all = 0;
                for (int y = low; y <= high; y++)
                    for (int x = chunkX << 4; x < (chunkX << 4) + 16; x++)
                        for (int z = chunkZ << 4; z < (chunkZ << 4) + 16; z++, all++)
                            if (partial.test().allowed(x, y, z)) allowed++;
                yield "partial, " + allowed + " of " + all + " blocks allowed";
            }
        }));
        return out;
    }
}
