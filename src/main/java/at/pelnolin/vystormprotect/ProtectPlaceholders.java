/*
 * Registers four values under the protect namespace. Three are per player and come from the
 * player's block position: the area name, the area's region id, and whether PVP is allowed there.
 * The fourth is a global count of the area index's size. The two area values share the top helper,
 * which yields null, and so an empty string, when the player's world is null. Each value is marked
 * async-safe and takes its description from the caller's describe function applied to a
 * placeholder.<name> key.
 */
package at.pelnolin.vystormprotect;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderValue;

import java.util.function.UnaryOperator;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Protect's own placeholders, registered under the {@code protect} namespace. */
final class ProtectPlaceholders {

    static final String NAMESPACE = "protect";

    private ProtectPlaceholders() {
    }

    private static Area top(Guard guard, Player p) {
        Location l = p.getLocation();
        return l.getWorld() == null ? null : guard.index().top(l.getWorld().getName(), l.getBlockX(), l.getBlockY(), l.getBlockZ());
    }

    /** Add Protect's placeholders under the {@code protect} namespace. */
    static PlaceholderNamespace register(PlaceholderInterface registry, Plugin owner, Guard guard,
                                         UnaryOperator<String> describe) {
        // The namespace is returned after all four values are added, so the caller keeps a handle
        // to it.
        PlaceholderNamespace ns = registry.register(owner, NAMESPACE);

        ns.add(PlaceholderValue.player("area", p -> {
            Area a = top(guard, p);
            return a == null ? "" : a.name();
        }).asyncSafe().description(describe.apply("placeholder.area")));
        ns.add(PlaceholderValue.player("area_id", p -> {
            Area a = top(guard, p);
            return a == null ? "" : a.regionId();
        }).asyncSafe().description(describe.apply("placeholder.area_id")));
        ns.add(PlaceholderValue.player("pvp", p -> {
            Location l = p.getLocation();
            // True when PVP is not denied at the player's block; guard.denied gets null as its
            // first argument here.
            return !guard.denied(null, Flag.PVP, l.getWorld(), l.getBlockX(), l.getBlockY(), l.getBlockZ());
        }).asyncSafe().description(describe.apply("placeholder.pvp")));
        ns.add(PlaceholderValue.global("count", () -> guard.index().size()).asyncSafe()
                .description(describe.apply("placeholder.count")));
        return ns;
    }
}
