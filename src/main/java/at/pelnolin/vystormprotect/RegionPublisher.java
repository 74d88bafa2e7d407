package at.pelnolin.vystormprotect;

import Vystorm.vystorm_core.region.Region;
import Vystorm.vystorm_core.region.RegionShape;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/** Publishes areas as regions. Identity is {@code vprotect.<area-id>} with the kind carried by
 *  {@link Region#kind()}. */
final class RegionPublisher {

    /** Vertical bounds used for areas without a height limit. */
    static final int LOW = -4096;
    static final int HIGH = 8191;

    private RegionPublisher() {
    }

    /** One area as a region, or null when its world is unknown. */
    static Region region(Area a, UUID world) {
        // Without a world id no shape can be built, so the area is not published.
        if (world == null) return null;
        int low = a.heightLimited() ? a.minY() : LOW;
        int high = a.heightLimited() ? a.maxY() : HIGH;
        // A square becomes a box of side 2 × radius around the centre: x=100, radius 10 spans x
        // 90..110. A circle becomes a cylinder of that radius.
        RegionShape shape = a.shape() == Shape.SQUARE
                ? new RegionShape.Box(world, a.x() - a.radius(), low, a.z() - a.radius(),
                a.x() + a.radius(), high, a.z() + a.radius())
                : new RegionShape.Cylinder(world, a.x(), a.z(), a.radius(), low, high);

        Map<String, Boolean> flags = new LinkedHashMap<>();
        for (Flag flag : Flag.values()) {
            FlagState state = a.state(flag);
            // Only explicit ALLOW and DENY are published, so inherited flags stay absent.
            if (state == FlagState.INHERIT) continue;   // inherited flags are left out
            boolean allow = state == FlagState.ALLOW;
            flags.put(flag.key, allow);
            // The alias carries the same value, so either key reads the flag.
            if (flag.alias != null) flags.put(flag.alias, allow);
        }

        Map<String, String> attributes = new LinkedHashMap<>();
        // areaOf checks this attribute to tell this plugin's regions from others of the same kind.
        attributes.put("plugin", "VystormProtect");
        attributes.put("area", a.name());
        attributes.put("shape", a.shape().key());
        // The difficulty attribute is only written when one is set.
        if (!a.difficulty().isEmpty()) attributes.put("difficulty", a.difficulty());

        return Region.of(a.kind(), a.regionId(), shape)
                .withPriority(a.priority())
                .withFlags(flags)
                .withAttributes(attributes);
    }

    /** Every area of one kind as regions, skipping areas whose world is unknown. */
    static List<Region> regions(Collection<Area> areas, Function<String, UUID> worlds,
                                String kind) {
        List<Region> out = new ArrayList<>();
        for (Area a : areas) {
            if (!a.kind().equals(kind)) continue;
            // A null world id from the lookup makes region() return null, and the area is skipped.
            Region r = region(a, worlds.apply(a.world()));
            if (r != null) out.add(r);
        }
        return out;
    }

    /** The area name behind a region id — only for regions published by this plugin. */
    static String areaOf(Region region) {
        // The region must have one of the area kinds and the vprotect. prefix.
        if (region == null || !Area.KINDS.contains(region.kind()) || !region.id().startsWith("vprotect.")) return null;
        // A region of the right kind may have been written by another plugin.
        if (!"VystormProtect".equals(region.attribute("plugin").orElse(null))) return null;
        // Strips the prefix: "vprotect.spawn" gives "spawn".
        return region.id().substring("vprotect.".length());
    }
}
