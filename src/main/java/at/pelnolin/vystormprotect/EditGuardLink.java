package at.pelnolin.vystormprotect;

import Vystorm.vystorm_core.API;

import org.bukkit.Bukkit;

/** Registers the region protection with core as an edit guard for this plugin's own
 *  regions. */
final class EditGuardLink {

    static final String CAPABILITY = "edit-ask-own-regions";

    private EditGuardLink() {}

    static AutoCloseable register(ProtectPlugin plugin, API core, Guard guard) {
        // Players are looked up live through Bukkit. The plugin name limits the guard to this
        // plugin's own regions.
        ProtectEditGuard edits = new ProtectEditGuard(guard, Bukkit::getPlayer,
                core.area().regions(), plugin.getName());
        return core.area().editGuards().registerOwnRegions(plugin, edits);
    }
}
