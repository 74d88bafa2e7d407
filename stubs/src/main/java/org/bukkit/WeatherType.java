// Stand-in for Paper's org.bukkit.WeatherType: the weather a player sees.
package org.bukkit;

public enum WeatherType { DOWNFALL, CLEAR }
