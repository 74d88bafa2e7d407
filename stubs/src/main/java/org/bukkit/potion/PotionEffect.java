// Stand-in for Paper's org.bukkit.potion.PotionEffect: a type, duration in ticks (-1 = infinite) and amplifier.
package org.bukkit.potion;

/**
 * PotionEffect does not override equals here, so effects compare by identity; Bukkit's
 * PotionEffect compares their values.
 */
public final class PotionEffect {
    public static final int INFINITE_DURATION = -1;

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
            boolean icon) {
        if (type == null) throw new IllegalArgumentException("effect type cannot be null");
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }

    public boolean isInfinite() {
        return duration == INFINITE_DURATION;
    }

    /** The same effect with another duration. */
    public PotionEffect withDuration(int ticks) {
        return new PotionEffect(type, ticks, amplifier, ambient, particles, icon);
    }

    @Override
    public String toString() {
        return type.getName() + (isInfinite() ? ":infinite" : ":" + duration + "t") + "x" + amplifier;
    }
}
