// Stand-in for Paper's org.bukkit.potion.PotionEffectType: the vanilla effects, keyed minecraft:<name>.
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class PotionEffectType implements Keyed {
    private static final List<PotionEffectType> ALL = new ArrayList<>();

    public static final PotionEffectType SPEED = make("speed");
    public static final PotionEffectType SLOWNESS = make("slowness");
    public static final PotionEffectType HASTE = make("haste");
    public static final PotionEffectType MINING_FATIGUE = make("mining_fatigue");
    public static final PotionEffectType STRENGTH = make("strength");
    public static final PotionEffectType INSTANT_HEALTH = make("instant_health");
    public static final PotionEffectType INSTANT_DAMAGE = make("instant_damage");
    public static final PotionEffectType JUMP_BOOST = make("jump_boost");
    public static final PotionEffectType NAUSEA = make("nausea");
    public static final PotionEffectType REGENERATION = make("regeneration");
    public static final PotionEffectType RESISTANCE = make("resistance");
    public static final PotionEffectType FIRE_RESISTANCE = make("fire_resistance");
    public static final PotionEffectType WATER_BREATHING = make("water_breathing");
    public static final PotionEffectType INVISIBILITY = make("invisibility");
    public static final PotionEffectType BLINDNESS = make("blindness");
    public static final PotionEffectType NIGHT_VISION = make("night_vision");
    public static final PotionEffectType HUNGER = make("hunger");
    public static final PotionEffectType WEAKNESS = make("weakness");
    public static final PotionEffectType POISON = make("poison");
    public static final PotionEffectType WITHER = make("wither");
    public static final PotionEffectType HEALTH_BOOST = make("health_boost");
    public static final PotionEffectType ABSORPTION = make("absorption");
    public static final PotionEffectType SATURATION = make("saturation");
    public static final PotionEffectType GLOWING = make("glowing");
    public static final PotionEffectType LEVITATION = make("levitation");
    public static final PotionEffectType LUCK = make("luck");
    public static final PotionEffectType UNLUCK = make("unluck");
    public static final PotionEffectType SLOW_FALLING = make("slow_falling");
    public static final PotionEffectType CONDUIT_POWER = make("conduit_power");
    public static final PotionEffectType DOLPHINS_GRACE = make("dolphins_grace");
    public static final PotionEffectType BAD_OMEN = make("bad_omen");
    public static final PotionEffectType HERO_OF_THE_VILLAGE = make("hero_of_the_village");
    public static final PotionEffectType DARKNESS = make("darkness");

    /** Names Bukkit used before 1.20.5, still answered by getByName. */
    private static final Map<String, PotionEffectType> LEGACY = Map.of(
            "SLOW", SLOWNESS, "FAST_DIGGING", HASTE, "SLOW_DIGGING", MINING_FATIGUE, "INCREASE_DAMAGE", STRENGTH,
            "HEAL", INSTANT_HEALTH, "HARM", INSTANT_DAMAGE, "JUMP", JUMP_BOOST, "CONFUSION", NAUSEA,
            "DAMAGE_RESISTANCE", RESISTANCE);

    private final NamespacedKey key;

    private PotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    private static PotionEffectType make(String name) {
        PotionEffectType t = new PotionEffectType(NamespacedKey.minecraft(name));
        ALL.add(t);
        return t;
    }

    public static PotionEffectType[] values() {
        return ALL.toArray(new PotionEffectType[0]);
    }

    /** By upper-case name (SPEED, JUMP_BOOST) or a legacy name (JUMP, FAST_DIGGING); null when unknown. */
    public static PotionEffectType getByName(String name) {
        // A null name gives null in this stub, while Bukkit's getByName throws
        // IllegalArgumentException.
        if (name == null) return null;
        String n = name.toUpperCase(Locale.ROOT);
        if (LEGACY.containsKey(n)) return LEGACY.get(n);
        for (PotionEffectType t : ALL) if (t.getName().equals(n)) return t;
        return null;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public String getName() {
        return key.getKey().toUpperCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return getName();
    }
}
