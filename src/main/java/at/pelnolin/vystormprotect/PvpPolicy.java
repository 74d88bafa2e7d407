/*
 * Acts as a combat registry policy with id vystormprotect-areas and priority 900. It denies
 * harmful combat when the block of either player is one where the guard denies PVP, and passes
 * otherwise.
 */
package at.pelnolin.vystormprotect;

import Vystorm.vystorm_core.combat.CombatRegistry;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Denies harmful combat when the attacker or the target stands where an area denies PVP. */
final class PvpPolicy implements CombatRegistry.Policy {

    static final String ID = "vystormprotect-areas";
    private final Guard guard;

    PvpPolicy(Guard guard) {
        this.guard = guard;
    }

    public String id() {
        return ID;
    }

    public int priority() {
        return 900;
    }

    @Override
    public CombatRegistry.Decision evaluate(CombatRegistry.Context context) {
        // Null or non-harmful contexts pass without any area lookup; the target is checked only
        // when the attacker is not denied.
        if (context == null || !context.harmful()) return CombatRegistry.Decision.PASS;
        return denied(context.attacker()) || denied(context.target())
                ? CombatRegistry.Decision.DENY
                : CombatRegistry.Decision.PASS;
    }

    private boolean denied(Player player) {
        // A null player or null location counts as not denied, so that side alone never causes a
        // DENY.
        if (player == null) return false;
        Location l = player.getLocation();
        return l != null && guard.denied(null, Flag.PVP, l.getWorld(), l.getBlockX(), l.getBlockY(), l.getBlockZ());
    }
}
