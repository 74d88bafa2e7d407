// Stand-in for the Core's RegionService (core.area().regions()): synced regions per owner and kind, point
// and column queries, and RegionEnterEvent/RegionLeaveEvent for players whose block position changes membership.
package Vystorm.vystorm_core.region;

import Vystorm.vystorm_core.CoreApi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class RegionService {

    /** A block position; membership is only re-checked when it changes (or after an event). */
    private record Spot(UUID world, int x, int y, int z) {
        static Spot of(Location l) {
            return l == null || l.getWorld() == null ? null
                    : new Spot(l.getWorld().getUID(), l.getBlockX(), l.getBlockY(), l.getBlockZ());
        }
    }

    private final Plugin core;
    /** owner → kind → id → region, in sync order. */
    private final Map<String, Map<String, Map<String, Region>>> synced = new LinkedHashMap<>();
    /** Every region, highest priority first (stable by sync order). */
    private List<Region> all = List.of();
    private final Map<UUID, Map<String, Region>> inside = new HashMap<>();
    private final Map<UUID, Spot> checked = new HashMap<>();
    private final Set<UUID> dirty = new HashSet<>();
    private final BukkitTask sweep;

    public RegionService(Plugin core) {
        this.core = core;
        // A player who joins is new to the Core: he enters every region he stands in, at once.
        listen(PlayerJoinEvent.class, EventPriority.MONITOR, e -> {
            forget(e.getPlayer().getUniqueId());
            check(e.getPlayer());
        });
        listen(PlayerQuitEvent.class, EventPriority.MONITOR, e -> forget(e.getPlayer().getUniqueId()));
        // Moves (teleports are moves too), respawns and world changes are looked at once the server has
        // applied them: on the next tick, when the player stands at the new spot.
        listen(PlayerMoveEvent.class, EventPriority.MONITOR, e -> dirty.add(e.getPlayer().getUniqueId()));
        listen(PlayerRespawnEvent.class, EventPriority.MONITOR, e -> dirty.add(e.getPlayer().getUniqueId()));
        listen(PlayerChangedWorldEvent.class, EventPriority.MONITOR, e -> dirty.add(e.getPlayer().getUniqueId()));
        for (Player p : Bukkit.getOnlinePlayers()) baseline(p);
        // Every tick, players marked by an event or standing on another block than last checked (riding
        // and dashing move them without an event) are checked.
        sweep = Bukkit.getScheduler().runTaskTimer(core, this::sweep, 1L, 1L);
    }

    private <E extends Event> void listen(Class<E> type, EventPriority priority, Consumer<E> handler) {
        core.getServer().getPluginManager().registerEvent(type, new Listener() { }, priority, (l, e) -> {
            if (type.isInstance(e)) handler.accept(type.cast(e));
        }, core, true);
    }

    /** Replaces the owner's regions of this kind, stamping the owner; players are re-baselined silently. */
    public void sync(Plugin owner, String kind, List<Region> regions) {
        sync(owner.getName(), kind, regions);
    }

    /** As {@link #sync(Plugin, String, List)} for an owner given by name (host-facing). */
    public void sync(String owner, String kind, List<Region> regions) {
        Map<String, Region> mine = new LinkedHashMap<>();
        for (Region r : regions) {
            if (!r.kind().equals(kind))
                throw new IllegalArgumentException("region " + r.id() + " is of kind " + r.kind() + ", not " + kind);
            mine.put(r.id(), r.withOwner(owner));
        }
        Map<String, Map<String, Region>> kinds = synced.computeIfAbsent(owner, k -> new LinkedHashMap<>());
        if (mine.isEmpty()) kinds.remove(kind);
        else kinds.put(kind, mine);
        List<Region> next = new ArrayList<>();
        synced.values().forEach(byKind -> byKind.values().forEach(byId -> next.addAll(byId.values())));
        next.sort(Comparator.comparingInt(Region::priority).reversed());
        all = List.copyOf(next);
        for (Player p : Bukkit.getOnlinePlayers()) baseline(p);
    }

    /** Every region (of every owner) containing the block, highest priority first. */
    public List<Region> at(UUID world, int x, int y, int z) {
        List<Region> out = new ArrayList<>();
        for (Region r : all) if (r.shape().contains(world, x, y, z)) out.add(r);
        return out;
    }

    /** Every region whose shape shares a column with the box, at any height, highest priority first. */
    public List<Region> intersecting(UUID world, int minX, int minZ, int maxX, int maxZ) {
        List<Region> out = new ArrayList<>();
        for (Region r : all) {
            if (r.shape().world().equals(world)
                    && r.shape().touches(Math.min(minX, maxX), Math.min(minZ, maxZ), Math.max(minX, maxX), Math.max(minZ, maxZ)))
                out.add(r);
        }
        return out;
    }

    private Map<String, Region> regionsAt(Location l) {
        Map<String, Region> out = new LinkedHashMap<>();
        Spot s = Spot.of(l);
        if (s == null) return out;
        for (Region r : at(s.world(), s.x(), s.y(), s.z())) out.put(r.owner() + "\0" + r.kind() + "\0" + r.id(), r);
        return out;
    }

    private void baseline(Player p) {
        Location l = p.getLocation();
        inside.put(p.getUniqueId(), regionsAt(l));
        checked.put(p.getUniqueId(), Spot.of(l));
        dirty.remove(p.getUniqueId());
    }

    private void forget(UUID id) {
        inside.remove(id);
        checked.remove(id);
        dirty.remove(id);
    }

    private void sweep() {
        if (CoreApi.api().map(api -> api.area().regions() != this).orElse(true)) {
            sweep.cancel();
            return;
        }
        for (Player p : new ArrayList<>(Bukkit.getOnlinePlayers())) check(p);
    }

    private void check(Player p) {
        UUID id = p.getUniqueId();
        Location l = p.getLocation();
        // A player without a record was nowhere before, so he enters what he stands in.
        Map<String, Region> before = inside.get(id);
        if (!dirty.remove(id) && before != null && Objects.equals(Spot.of(l), checked.get(id))) return;
        if (before == null) before = Map.of();
        Map<String, Region> now = regionsAt(l);
        inside.put(id, now);
        checked.put(id, Spot.of(l));
        // Leaves first, then enters.
        for (var e : before.entrySet())
            if (!now.containsKey(e.getKey())) call(new RegionLeaveEvent(p, e.getValue()));
        for (var e : now.entrySet())
            if (!before.containsKey(e.getKey())) call(new RegionEnterEvent(p, e.getValue()));
    }

    private void call(Event event) {
        core.getServer().getPluginManager().callEvent(event);
    }
}
