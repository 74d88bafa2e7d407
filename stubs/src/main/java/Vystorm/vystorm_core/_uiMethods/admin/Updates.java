// Stand-in for the Core's update checker (core.admin().updates()).
package Vystorm.vystorm_core._uiMethods.admin;

import org.bukkit.plugin.Plugin;

public final class Updates {
    /** There is no update server here: logs that and returns. */
    public void spigot(Plugin plugin, int resourceId) {
        plugin.getLogger().info("Update check for SpigotMC resource " + resourceId + " skipped: no update server is reachable here.");
    }
}
