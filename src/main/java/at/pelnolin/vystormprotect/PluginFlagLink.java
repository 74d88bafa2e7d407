/*
 * Connects PluginFlagGuard to core's AreaFlags service. register installs a resolver that turns a
 * flag query and a location into a world name and block coordinates and asks the guard for the
 * answer. It keeps the handle core returns, and close releases the resolver through that handle.
 * offered lists every flag known to core except those registered under this plugin's own name,
 * converted into Offered records.
 */
package at.pelnolin.vystormprotect;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.region.AreaFlag;
import Vystorm.vystorm_core.region.AreaFlags;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * The link to core's {@code AreaFlags} service.
 *
 * <p>
 * Registering installs one resolver — the guard's answer. Kept apart from
 * {@link PluginFlagGuard} because everything in here imports core.
 *
 * <p>
 * The resolver returns {@code null} when there is no location or world,
 * which means "no opinion".
 */
final class PluginFlagLink implements PluginFlagGuard.Source, AutoCloseable {

    /** The core capability this links to. */
    static final String CAPABILITY = "area-flags";

    private final AreaFlags flags;
    private final String self;
    private final AutoCloseable handle;

    private PluginFlagLink(AreaFlags flags, String self, AutoCloseable handle) {
        this.flags = flags;
        this.self = self;
        this.handle = handle;
    }

    /**
     * Registers the guard as the {@code plugin}'s resolver.
     */
    static PluginFlagLink register(Plugin plugin, API core, PluginFlagGuard guard) {
        AreaFlags flags = core.area().flags();
        AutoCloseable handle = flags.resolver(plugin, (flag, player, at) -> {
            // A missing location or world gives null, the guard's "no opinion".
            if (at == null || at.getWorld() == null)
                return null;
            // A PLAYER-kind flag passes the player on; for any other kind the guard ignores the
            // player.
            return guard.answer(flag.key(), flag.kind() == AreaFlag.Kind.PLAYER,
                    player, at.getWorld().getName(),
                    at.getBlockX(), at.getBlockY(), at.getBlockZ());
        });
        // The plugin's name is stored as self, so offered can recognise this plugin's own flags.
        return new PluginFlagLink(flags, plugin.getName(), handle);
    }

    /** The flags other plugins offer; ours are left out. */
    @Override
    public List<PluginFlagGuard.Offered> offered() {
        List<PluginFlagGuard.Offered> out = new ArrayList<>();
        for (AreaFlag f : flags.all()) {
            // Flags whose plugin name equals this plugin's name are left out.
            if (f.plugin().equals(self))
                continue;
            out.add(new PluginFlagGuard.Offered(f.plugin(), f.key(), f.id(),
                    f.kind() == AreaFlag.Kind.PLAYER, f.label(), f.description()));
        }
        return out;
    }

    @Override
    public void close() throws Exception {
        // Closing the handle is what removes the resolver from core.
        handle.close();
    }
}
