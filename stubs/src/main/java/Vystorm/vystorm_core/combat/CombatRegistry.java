// Stand-in for the Core's CombatRegistry: policies that may deny player-vs-player damage.
package Vystorm.vystorm_core.combat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.Plugin;

public final class CombatRegistry {

    public enum Decision { PASS, DENY }

    /** One combat action: who hits whom, and whether it hurts. */
    public record Context(boolean harmful, Player attacker, Player target) { }

    public interface Policy {
        String id();

        /** Higher priorities are asked first. */
        int priority();

        Decision evaluate(Context context);
    }

    private record Entry(Plugin owner, Policy policy) { }

    private final Plugin core;
    private final Map<String, Entry> policies = new LinkedHashMap<>();

    CombatRegistry(Plugin core) {
        this.core = core;
        core.getServer().getPluginManager().registerEvent(EntityDamageByEntityEvent.class, new Listener() { },
                EventPriority.NORMAL, (l, e) -> {
                    if (e instanceof EntityDamageByEntityEvent hit) damage(hit);
                }, core, true);
    }

    /** Adds a policy; one with the same id replaces the old one. */
    public void register(Plugin owner, Policy policy) {
        policies.put(policy.id(), new Entry(owner, policy));
    }

    public void unregister(Plugin owner, String policyId) {
        Entry e = policies.get(policyId);
        if (e != null && e.owner().getName().equals(owner.getName())) policies.remove(policyId);
    }

    /** Asks the policies by priority; the first DENY decides. */
    public Decision decide(Context context) {
        List<Entry> order = new ArrayList<>(policies.values());
        order.sort(Comparator.comparingInt((Entry e) -> e.policy().priority()).reversed());
        for (Entry e : order) {
            try {
                if (e.policy().evaluate(context) == Decision.DENY) return Decision.DENY;
            } catch (RuntimeException failure) {
                core.getLogger().log(Level.WARNING, "Combat policy " + e.policy().id() + " failed", failure);
            }
        }
        return Decision.PASS;
    }

    private void damage(EntityDamageByEntityEvent e) {
        Player attacker = player(e.getDamager());
        if (attacker == null || !(e.getEntity() instanceof Player target) || attacker == target) return;
        if (decide(new Context(true, attacker, target)) == Decision.DENY) e.setCancelled(true);
    }

    /** The player behind a hit: the damager itself, a projectile's shooter or a TNT's source. */
    private static Player player(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile pr && pr.getShooter() instanceof Player p) return p;
        if (damager instanceof TNTPrimed tnt && tnt.getSource() instanceof Player p) return p;
        return null;
    }
}
