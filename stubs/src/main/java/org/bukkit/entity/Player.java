// Stand-in for Paper's org.bukkit.entity.Player (host.HostPlayer implements it).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.WeatherType;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override
    String getName();

    @Override
    UUID getUniqueId();

    boolean getAllowFlight();

    /** false also stops flying. */
    void setAllowFlight(boolean flight);

    boolean isFlying();

    /** IllegalArgumentException when flight is not allowed. */
    void setFlying(boolean flying);

    float getWalkSpeed();

    /** IllegalArgumentException outside -1..1. */
    void setWalkSpeed(float speed);

    void setPlayerTime(long time, boolean relative);

    long getPlayerTimeOffset();

    boolean isPlayerTimeRelative();

    void resetPlayerTime();

    void setPlayerWeather(WeatherType type);

    /** null when the player sees the world's weather. */
    WeatherType getPlayerWeather();

    void resetPlayerWeather();

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
}
