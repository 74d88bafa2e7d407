// Stand-in for Paper's org.bukkit.OfflinePlayer: a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    boolean isOnline();

    boolean hasPlayedBefore();

    String getName();

    UUID getUniqueId();
}
