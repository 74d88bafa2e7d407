/*
 * Shows a player a temporary particle outline of an Area. start cancels any earlier preview for
 * that player and schedules a repeating task through core, kept in running under the player's
 * UUID. Each run rebuilds the outline around where the player stands now, using the static points
 * method. The task stops when its run count is used up, the player goes offline, or the player
 * leaves the area's world.
 */
package at.pelnolin.vystormprotect;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.visual.Point3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Particle outline of an area: circles as rings, rectangles as sampled edges. Points
 *  farther than the view range are dropped before they become packets. */
final class BorderPreview {

    /**
     * REACH is the horizontal distance past which points are dropped; MAX_POINTS caps the points
     * sent per run.
     */
    static final int REACH = 48;
    static final int MAX_POINTS = 600;

    private final Plugin plugin;
    private final API core;
    private final Map<UUID, BukkitTask> running = new ConcurrentHashMap<>();
    private Particle particle;

    BorderPreview(Plugin plugin, API core) {
        this.plugin = plugin;
        this.core = core;
    }

    /** One ring/edge sample per block, clipped to the reach and capped at max. */
    static List<double[]> points(Area a, double px, double y, double pz, int reach, int max) {
        List<double[]> out = new ArrayList<>();
        // The +0.5 offsets put the outline on block faces around the centre block. With radius 10
        // at x=0, r=10.5 and cx=0.5, so the outline spans -10 to 11.
        double r = a.radius() + 0.5;
        double cx = a.x() + 0.5, cz = a.z() + 0.5;
        double reach2 = (double) reach * reach;
        if (a.shape() == Shape.CIRCLE) {
            // About one sample per block of circumference, with at least 16: r=10.5 gives
            // ceil(65.97)=66 steps.
            int steps = Math.max(16, (int) Math.ceil(2 * Math.PI * r));
            for (int i = 0; i < steps && out.size() < max; i++) {
                double t = 2 * Math.PI * i / steps;
                double x = cx + r * Math.cos(t), z = cz + r * Math.sin(t);
                // Only horizontal distance is compared; y is the same for every point.
                if ((x - px) * (x - px) + (z - pz) * (z - pz) <= reach2)
                    out.add(new double[] {x, y, z});
            }
            return out;
        }
        double minX = cx - r, maxX = cx + r, minZ = cz - r, maxZ = cz + r;
        int side = (int) Math.ceil(2 * r);
        for (int i = 0; i <= side && out.size() < max; i++) {
            // t walks 0..side along each edge. Clamping to 2r keeps the last sample on the far
            // edge.
            double t = Math.min(2 * r, i);
            double[][] edges = {{minX + t, minZ}, {minX + t, maxZ},
                                {minX, minZ + t}, {maxX, minZ + t}};
            for (double[] e : edges) {
                // The cap is checked before each point, so the list never exceeds max.
                if (out.size() >= max) break;
                if ((e[0] - px) * (e[0] - px) + (e[1] - pz) * (e[1] - pz) <= reach2)
                    out.add(new double[] {e[0], y, e[1]});
            }
        }
        return out;
    }

    /** The area in the world whose centre is nearest the point, no distance limit. */
    static Area nearest(Collection<Area> areas, String world, int x, int z) {
        Area best = null;
        // Long arithmetic keeps the squared distance from overflowing int. The method returns null
        // when no area is in that world.
        long bd = Long.MAX_VALUE;
        for (Area a : areas) {
            if (!a.world().equals(world)) continue;
            long dx = (long) a.x() - x, dz = (long) a.z() - z, d = dx * dx + dz * dz;
            if (d < bd) { bd = d; best = a; }
        }
        return best;
    }

    /**
     * Resolves the particle once: END_ROD, then FLAME, else the first enum constant. valueOf
     * throws for names this server lacks.
     */
    private Particle particle() {
        if (particle != null) return particle;
        for (String n : List.of("END_ROD", "FLAME"))
            try { return particle = Particle.valueOf(n); }
            catch (IllegalArgumentException ignored) {}
        return particle = Particle.values()[0];
    }

    /** Run the ring for `seconds`, rebuilt from wherever the player stands. */
    void start(Player viewer, Area area, int seconds) {
        // Only one preview per player can run.
        stop(viewer.getUniqueId());
        // Two runs per second; a one-element array lets the lambda count down. With seconds=5 it
        // draws 10 times, and the 11th run stops the task.
        int[] left = {seconds * 2};
        UUID id = viewer.getUniqueId();
        BukkitTask t = core.tasks().of(plugin, "border-" + id).timer(0, 10, () -> {
            Player p = Bukkit.getPlayer(id);
            if (p == null || left[0]-- <= 0 || !p.getWorld().getName().equals(area.world())) {
                stop(id);
                return;
            }
            Location l = p.getLocation();
            List<Point3> pts = new ArrayList<>();
            // Points sit one block above the player's feet.
            for (double[] d : points(area, l.getX(), l.getY() + 1, l.getZ(), REACH, MAX_POINTS))
                pts.add(new Point3(d[0], d[1], d[2]));
            if (!pts.isEmpty()) core.particle().visuals().particles(p, particle(), pts, null);
        });
        running.put(id, t);
    }

    void stop(UUID id) {
        BukkitTask t = running.remove(id);
        if (t != null) t.cancel();
    }

    void stopAll() {
        // Iterates a snapshot, since stop removes entries from running.
        for (UUID id : List.copyOf(running.keySet())) stop(id);
    }
}
