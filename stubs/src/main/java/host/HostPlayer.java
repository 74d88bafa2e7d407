// Stand-in server: a player in memory; what it is sent is printed as "<player> chat|actionbar|title: <text>".
package host;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class HostPlayer extends HostEntity implements Player {
    private final String name;
    private final HostPermissible perms;
    private final HostInventory.OfPlayer inventory = new HostInventory.OfPlayer(this);
    private boolean online;
    private boolean playedBefore;
    private boolean panels = true;
    private GameMode mode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private float walkSpeed = 0.2f;
    private int food = 20;
    private Location lastDeath;
    private long timeOffset;
    private boolean timeRelative = true;
    private WeatherType weather;
    private Inventory open;

    /** A player as an offline-mode server names it (the same name always gets the same UUID). */
    public HostPlayer(String name, Location at, boolean op) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), EntityType.PLAYER,
                name, at);
        this.name = name;
        this.perms = new HostPermissible(op);
    }

    @Override public String getName() { return name; }

    // Host side

    public void setOnline(boolean online) { this.online = online; }
    public void setPlayedBefore(boolean before) { this.playedBefore = before; }

    /** false for a client that cannot show Core panels. */
    public boolean canShowPanels() { return panels; }
    public void setCanShowPanels(boolean panels) { this.panels = panels; }

    /** Sets a node on the player: true or false; null unsets it. */
    public void setPermission(String node, Boolean value) { perms.set(node, value); }

    /** The chest open now, or null. */
    public Inventory openTop() { return open; }

    void closeInventoryQuietly() {
        open = null;
    }

    /** Prints what is open again: the chest and its filled slots. */
    public void show() {
        if (open == null) {
            Out.line(name + " sees no chest");
            return;
        }
        String title = open instanceof HostInventory h ? h.titleText() : "";
        Out.line(name + " sees chest \"" + title + "\"");
        if (open instanceof HostInventory h) h.lines().forEach(Out::line);
    }

    /** Death: no health, effects gone, the spot kept as the last death location (no event). */
    public void die() {
        lastDeath = getLocation();
        setHealth(0);
        clearPotionEffects();
        open = null;
    }

    /** Back to life at a spot with full health and food (no event). */
    public void respawn(Location at) {
        setHealth(getMaxHealth());
        food = 20;
        moveTo(at);
    }

    /** As on Paper: PlayerTeleportEvent with cause PLUGIN, which a handler may cancel (then false: the player stays). */
    @Override
    public boolean teleport(Location to) {
        return teleport(to, TeleportCause.PLUGIN);
    }

    /** PlayerTeleportEvent with the cause; allowed: the player moves to the event's target. */
    public boolean teleport(Location to, TeleportCause cause) {
        PlayerTeleportEvent e = new PlayerTeleportEvent(this, getLocation(), to, cause);
        if (!((HostServer) Bukkit.getServer()).fire(e) || e.getTo() == null) return false;
        moveTo(e.getTo());
        return true;
    }

    /** Moves without a teleport event; PlayerChangedWorldEvent when the world changes. */
    @Override
    public void moveTo(Location to) {
        World from = getWorld();
        super.moveTo(to);
        if (from != to.getWorld()) Acts.fired((HostServer) Bukkit.getServer(), new PlayerChangedWorldEvent(this, from));
    }

    // OfflinePlayer, CommandSender, Permissible

    @Override public boolean isOnline() { return online; }
    /** Online: whether it had played before this session; offline: true (it has joined once). */
    @Override public boolean hasPlayedBefore() { return !online || playedBefore; }

    @Override
    public void sendMessage(String message) {
        Out.line(name + " chat: " + message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(HostInventory.plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        Out.line(name + " actionbar: " + HostInventory.plain(message));
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        Out.line(name + " title: " + (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    @Override public boolean hasPermission(String node) { return perms.has(node); }
    @Override public boolean isPermissionSet(String node) { return perms.isSet(node); }
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return perms.effective(); }
    @Override public boolean isOp() { return perms.isOp(); }
    @Override public void setOp(boolean op) { perms.setOp(op); }

    // HumanEntity

    @Override public GameMode getGameMode() { return mode; }

    /** As vanilla: creative and spectator may fly (spectators fly at once); survival and adventure may not. */
    @Override
    public void setGameMode(GameMode mode) {
        this.mode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        if (mode == GameMode.SPECTATOR) flying = true;
        if (!allowFlight) flying = false;
    }

    @Override public int getFoodLevel() { return food; }
    @Override public void setFoodLevel(int food) { this.food = food; }
    @Override public PlayerInventory getInventory() { return inventory; }

    @Override
    public InventoryView openInventory(Inventory top) {
        open = top;
        show();
        return new InventoryView() {
        };
    }

    @Override
    public void closeInventory() {
        if (open == null) return;
        open = null;
        Out.line(name + " closed the chest");
    }

    @Override public Location getLastDeathLocation() { return lastDeath == null ? null : lastDeath.clone(); }

    // Player

    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override
    public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight) flying = false;
    }

    @Override public boolean isFlying() { return flying; }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    @Override public float getWalkSpeed() { return walkSpeed; }

    @Override
    public void setWalkSpeed(float speed) {
        if (speed < -1 || speed > 1) throw new IllegalArgumentException(speed + " is too high");
        walkSpeed = speed;
    }

    @Override
    public void setPlayerTime(long time, boolean relative) {
        timeOffset = time;
        timeRelative = relative;
    }

    @Override public long getPlayerTimeOffset() { return timeOffset; }
    @Override public boolean isPlayerTimeRelative() { return timeRelative; }

    @Override
    public void resetPlayerTime() {
        setPlayerTime(0, true);
    }

    @Override public void setPlayerWeather(WeatherType type) { weather = type; }
    @Override public WeatherType getPlayerWeather() { return weather; }
    @Override public void resetPlayerWeather() { weather = null; }

    @Override
    public String toString() {
        return name;
    }
}
