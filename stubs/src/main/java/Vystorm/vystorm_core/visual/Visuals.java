// Stand-in for the Core's visuals (core.particle().visuals()): particles for one viewer, shown by the stand-in server as a text line.
package Vystorm.vystorm_core.visual;

import host.Out;

import java.util.List;
import java.util.Locale;

import org.bukkit.Particle;
import org.bukkit.entity.Player;

public final class Visuals {

    /** Points written out per line; the rest are counted only. */
    private static final int SHOWN = 8;

    Visuals() {
    }

    /** Draws the points for the viewer only; {@code data} is the particle's extra data (may be null). */
    public void particles(Player viewer, Particle particle, List<Point3> points, Object data) {
        if (viewer == null || particle == null || points == null || points.isEmpty()) return;
        StringBuilder line = new StringBuilder(viewer.getName()).append(" particles ").append(particle.name())
                .append(" x").append(points.size()).append(':');
        for (int i = 0; i < Math.min(SHOWN, points.size()); i++) {
            Point3 p = points.get(i);
            line.append(String.format(Locale.ROOT, " (%.1f,%.1f,%.1f)", p.x(), p.y(), p.z()));
        }
        if (points.size() > SHOWN) line.append(" ...");
        if (data != null) line.append(" data=").append(data);
        Out.line(line.toString());
    }
}
