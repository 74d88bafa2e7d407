// Stand-in for Paper's org.bukkit.Registry: keyed lookups (here only the potion effects).
package org.bukkit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.potion.PotionEffectType;

public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<PotionEffectType> EFFECT = new Simple<>(List.of(PotionEffectType.values()));

    T get(NamespacedKey key);

    /** A registry over a fixed list. */
    final class Simple<T extends Keyed> implements Registry<T> {
        private final Map<NamespacedKey, T> byKey = new LinkedHashMap<>();

        public Simple(List<T> all) {
            for (T t : all) byKey.put(t.getKey(), t);
        }

        @Override
        public T get(NamespacedKey key) {
            return byKey.get(key);
        }

        @Override
        public Iterator<T> iterator() {
            return byKey.values().iterator();
        }
    }
}
