// Stand-in for Paper's org.bukkit.plugin.PluginManager: plug-ins, event handlers, permissions (host.HostPluginManager).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
    /** Registers every @EventHandler method (one Event parameter) of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor,
            Plugin plugin, boolean ignoreCancelled);

    /** Calls every handler whose event type fits, from LOWEST to MONITOR; handler errors are logged. */
    void callEvent(Event event);

    void unregisterAll(Plugin plugin);

    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    void enablePlugin(Plugin plugin);

    /** onDisable, then its tasks are cancelled and its handlers removed. */
    void disablePlugin(Plugin plugin);

    /** null when not registered. */
    Permission getPermission(String name);

    /** IllegalArgumentException when a permission of that name exists. */
    void addPermission(Permission permission);
}
