// Stand-in server: the plug-in manager (plug-ins, event dispatch by priority, permission registry).
package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps plug-ins and permissions by lower-cased name and event registrations in a list; callEvent
 * picks the registrations whose type matches the event, runs them by priority and then by
 * registration order, skips ignoreCancelled ones on a cancelled event, and logs any handler
 * failure.
 */
public class HostPluginManager implements PluginManager {
    private record Registration(Class<? extends Event> type, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled, long order) {
    }

    private final HostServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> handlers = new ArrayList<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private long registered;

    public HostPluginManager(HostServer server) {
        this.server = server;
    }

    /** Makes a plug-in known (getPlugin, isPluginEnabled) without enabling it. */
    public void add(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
    }

    /**
     * This stub registers the handlers even for a plug-in that is not enabled, unlike Bukkit,
     * which throws IllegalPluginAccessException in that case.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        List<Method> methods = new ArrayList<>(List.of(listener.getClass().getMethods()));
        for (Method m : listener.getClass().getDeclaredMethods()) if (!methods.contains(m)) methods.add(m);
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
            registerEvent(type, listener, h.priority(), (l, e) -> {
                try {
                    m.invoke(l, e);
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                } catch (InvocationTargetException ex) {
                    Throwable c = ex.getCause();
                    if (c instanceof RuntimeException r) throw r;
                    if (c instanceof Error err) throw err;
                    throw new IllegalStateException(c);
                }
            }, plugin, h.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlers.add(new Registration(type, listener, priority, executor, plugin, ignoreCancelled, registered++));
    }

    @Override
    public void callEvent(Event event) {
        List<Registration> due = new ArrayList<>();
        for (Registration r : handlers) if (r.type.isInstance(event)) due.add(r);
        due.sort(Comparator.comparing(Registration::priority).thenComparingLong(Registration::order));
        for (Registration r : due) {
            if (r.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.executor.execute(r.listener, event);
            } catch (Throwable t) {
                r.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + r.plugin.getName(), t);
            }
        }
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(r -> r.plugin == plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    /** onEnable; an error there is logged and the plug-in is disabled again. */
    @Override
    public void enablePlugin(Plugin plugin) {
        add(plugin);
        if (plugin.isEnabled() || !(plugin instanceof JavaPlugin jp)) return;
        try {
            jp.setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled() && plugin instanceof JavaPlugin jp) {
            try {
                jp.setEnabled(false);
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
            }
        }
        // This runs whether or not the plug-in was enabled, unlike Bukkit, which cancels tasks and
        // unregisters listeners only for an enabled plug-in.
        server.getScheduler().cancelTasks(plugin);
        unregisterAll(plugin);
    }

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void addPermission(Permission permission) {
        String name = permission.getName().toLowerCase(Locale.ROOT);
        if (permissions.containsKey(name)) {
            throw new IllegalArgumentException("The permission " + name + " is already defined!");
        }
        permissions.put(name, permission);
    }

    /** Every registered permission, in registration order. */
    public List<Permission> permissions() {
        return new ArrayList<>(permissions.values());
    }
}
