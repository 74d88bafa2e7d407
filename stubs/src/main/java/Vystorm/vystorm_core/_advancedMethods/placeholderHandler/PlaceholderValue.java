// Stand-in for the Core's PlaceholderValue: one placeholder, per player or global.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.entity.Player;

public final class PlaceholderValue {

    private final String key;
    private final Function<Player, ?> value;
    private final boolean perPlayer;
    private boolean asyncSafe;
    private String description = "";

    private PlaceholderValue(String key, Function<Player, ?> value, boolean perPlayer) {
        this.key = key;
        this.value = value;
        this.perPlayer = perPlayer;
    }

    public static PlaceholderValue player(String key, Function<Player, ?> value) {
        return new PlaceholderValue(key, value, true);
    }

    public static PlaceholderValue global(String key, Supplier<?> value) {
        return new PlaceholderValue(key, p -> value.get(), false);
    }

    /** Marks the value as safe to compute off the main thread. */
    public PlaceholderValue asyncSafe() {
        asyncSafe = true;
        return this;
    }

    /** A text or lang ref token describing the value. */
    public PlaceholderValue description(String text) {
        description = text == null ? "" : text;
        return this;
    }

    String key() {
        return key;
    }

    /** The value's text; null when it needs a player and there is none. */
    String compute(Player player) {
        if (perPlayer && player == null) return null;
        Object v = value.apply(player);
        return v == null ? "" : String.valueOf(v);
    }
}
