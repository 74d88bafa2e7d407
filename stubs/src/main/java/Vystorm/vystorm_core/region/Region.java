// Stand-in for the Core's Region: an immutable named space with kind, priority, flags and attributes.
package Vystorm.vystorm_core.region;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class Region {

    private final String kind;
    private final String id;
    private final RegionShape shape;
    private final int priority;
    private final Map<String, ?> flags;
    private final Map<String, String> attributes;
    private final String owner;

    private Region(String kind, String id, RegionShape shape, int priority, Map<String, ?> flags,
                   Map<String, String> attributes, String owner) {
        if (kind == null || id == null || shape == null) throw new IllegalArgumentException("kind, id and shape are needed");
        this.kind = kind;
        this.id = id;
        this.shape = shape;
        this.priority = priority;
        this.flags = flags;
        this.attributes = attributes;
        this.owner = owner;
    }

    public static Region of(String kind, String id, RegionShape shape) {
        return new Region(kind, id, shape, 0, Map.of(), Map.of(), null);
    }

    public Region withPriority(int priority) {
        return new Region(kind, id, shape, priority, flags, attributes, owner);
    }

    public Region withFlags(Map<String, ?> flags) {
        return new Region(kind, id, shape, priority, Collections.unmodifiableMap(new LinkedHashMap<>(flags)),
                attributes, owner);
    }

    public Region withAttributes(Map<String, String> attributes) {
        return new Region(kind, id, shape, priority, flags,
                Collections.unmodifiableMap(new LinkedHashMap<>(attributes)), owner);
    }

    /** Stamped by {@link RegionService#sync}. */
    Region withOwner(String owner) {
        return new Region(kind, id, shape, priority, flags, attributes, owner);
    }

    public String kind() {
        return kind;
    }

    public String id() {
        return id;
    }

    public RegionShape shape() {
        return shape;
    }

    public int priority() {
        return priority;
    }

    public Map<String, ?> flags() {
        return flags;
    }

    public Optional<String> attribute(String key) {
        return Optional.ofNullable(attributes.get(key));
    }

    /** The name of the plug-in that synced the region; null before a sync. */
    public String owner() {
        return owner;
    }

    @Override
    public String toString() {
        return owner + "/" + kind + "/" + id + " priority " + priority + " " + shape + " flags " + flags
                + " attributes " + attributes;
    }
}
