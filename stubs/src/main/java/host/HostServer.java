// Stand-in server: the Server behind Bukkit: worlds, players, plug-ins, the tick clock and event firing.
package host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class HostServer implements Server {
    private static HostServer current;

    private final Map<String, HostWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, HostPlayer> known = new LinkedHashMap<>();
    private final List<HostPlayer> online = new ArrayList<>();
    private final HostPluginManager plugins = new HostPluginManager(this);
    private final HostScheduler scheduler = new HostScheduler();
    private final HostConsole console = new HostConsole();
    private long entityIds;

    /** A new server with the world "world"; it becomes the one Bukkit and get() answer. */
    public HostServer() {
        current = this;
        Bukkit.setServer(this);
        worlds.put("world", new HostWorld("world"));
    }

    /** The server made last (a new one when there is none). */
    public static HostServer get() {
        return current != null ? current : new HostServer();
    }

    // Time

    /** Runs n ticks: potion effects count down, then the tasks that are due run. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            for (HostPlayer p : new ArrayList<>(online)) p.tickEffects();
            for (HostWorld w : worlds.values()) {
                for (Entity e : w.getEntities()) if (!(e instanceof Player)) HostEntity.of(e).tickEffects();
            }
            scheduler.tick(1);
        }
    }

    UUID nextEntityId() {
        return UUID.nameUUIDFromBytes(("entity:" + ++entityIds).getBytes(StandardCharsets.UTF_8));
    }

    // Worlds

    /** The loaded world of that name, or null. */
    public HostWorld world(String name) {
        return worlds.get(name);
    }

    /** The main world (the first loaded). */
    public HostWorld mainWorld() {
        return worlds.values().iterator().next();
    }

    /** Loads a world (firing WorldLoadEvent) or returns the one already loaded. */
    public HostWorld loadWorld(String name) {
        HostWorld w = worlds.get(name);
        if (w != null) return w;
        w = new HostWorld(name);
        worlds.put(name, w);
        plugins.callEvent(new WorldLoadEvent(w));
        return w;
    }

    // Players

    /**
     * A player joins (firing PlayerJoinEvent): a new one at the main world's spawn, a returning one where it left.
     * panels=false makes a client that cannot show Core panels.
     */
    public HostPlayer join(String name, boolean op, boolean panels) {
        HostPlayer p = player(name);
        if (p != null && p.isOnline()) throw new IllegalStateException(name + " is already online");
        if (p == null) {
            p = new HostPlayer(name, mainWorld().getSpawnLocation(), op);
            known.put(p.getUniqueId(), p);
        } else {
            p.setPlayedBefore(true);
            p.setOp(op);
        }
        p.setCanShowPanels(panels);
        p.setOnline(true);
        online.add(p);
        plugins.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    /** The player leaves (PlayerQuitEvent fires while it is still online). */
    public void quit(HostPlayer p) {
        if (!p.isOnline()) return;
        plugins.callEvent(new PlayerQuitEvent(p));
        online.remove(p);
        p.setOnline(false);
        p.closeInventoryQuietly();
    }

    /** An online player by name (any case), else a known offline one, else null. */
    public HostPlayer player(String name) {
        for (HostPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        for (HostPlayer p : known.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public List<HostPlayer> players() {
        return new ArrayList<>(online);
    }

    // Plug-ins and events

    /** Hands the plug-in its name, data folder and jar loader, then enables it. */
    public void enable(JavaPlugin plugin, String name, File dataFolder, ClassLoader loader) {
        plugin.init(name, dataFolder, this, loader);
        plugins.enablePlugin(plugin);
    }

    /** Disables every plug-in, the last enabled first. */
    public void stop() {
        Plugin[] all = plugins.getPlugins();
        for (int i = all.length - 1; i >= 0; i--) plugins.disablePlugin(all[i]);
    }

    /** Calls the event; for a Cancellable prints "event <Name>: cancelled|allowed". Returns !cancelled. */
    public boolean fire(Event e) {
        plugins.callEvent(e);
        if (!(e instanceof Cancellable c)) return true;
        Out.line("event " + e.getClass().getSimpleName() + ": " + (c.isCancelled() ? "cancelled" : "allowed"));
        return !c.isCancelled();
    }

    // Server

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (HostPlayer p : online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (HostPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        HostPlayer p = known.get(id);
        if (p != null) return p;
        return new OfflinePlayer() {
            @Override public boolean isOnline() { return false; }
            @Override public boolean hasPlayedBefore() { return false; }
            @Override public String getName() { return null; }
            @Override public UUID getUniqueId() { return id; }
        };
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        for (HostPlayer p : known.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public HostPluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public HostScheduler getScheduler() {
        return scheduler;
    }

    /** A chest inventory; the size must be a multiple of 9 from 9 to 54. */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots"
                    + " (got " + size + ")");
        }
        return new HostInventory(owner, size, title);
    }
}
