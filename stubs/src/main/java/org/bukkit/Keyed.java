// Stand-in for Paper's org.bukkit.Keyed: something with a NamespacedKey.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
