/*
 * Enforces per-area player rules on a Bukkit server: movement flags (entry, exit, teleport, mount,
 * riptide, chorus fruit), damage and death outcomes, chat and command limits, and the attribute
 * changes an area applies while a player stands in it (game mode, player time and weather, walk
 * speed, endless potion effects, flight, healing and feeding). Cancellable events are routed
 * through the event stages by register, monitor events come through the plain listener
 * registration, and entered, left, join, quit and second are called by the host. Every attribute
 * change goes through apply, which records in the per-player Applied what it must give back and
 * mirrors that record into a persistent-data marker on the player, so restoreMarked can undo it
 * after a quit or stop. Teleports this class makes itself are flagged in pushing so the teleport
 * check does not veto them.
 */
package at.pelnolin.vystormprotect;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Keeps its per-player state in concurrent maps keyed by UUID; every rule lookup goes through
 * host.guard() at call time.
 */
final class PlayerRules implements Listener {

    /**
     * Per-player record of what the attribute areas changed: a non-null or true field means apply
     * changed that attribute and must restore it. markerText persists mode, speed, flight and
     * effects, but not time, weather or seconds.
     */
    static final class Applied {
        /**
         * The game mode the player had before an area forced one; null while no area mode is in
         * force.
         */
        GameMode mode;
        /**
         * True while an area's time lock is set, so apply knows to reset the player time once no
         * lock applies.
         */
        boolean time;
        /**
         * True while an area's weather lock is set, so apply resets the player weather once no
         * lock applies.
         */
        boolean weather;
        /**
         * Walk speed the player had before an area changed it; null while unchanged.
         */
        Float speed;
        /** The player's own flight setting to give back; {@code null} when the area changed none. */
        Boolean allowFlight;
        /** Endless effects this area made the player carry; others' are never touched. */
        final Set<String> effects = new HashSet<>();
        /**
         * Count of one-second passes seen by second while protection is active; step tests it
         * against the heal/feed interval, so intervals count from this counter, not from the
         * moment of entering the area.
         */
        int seconds;
    }

    /** What the rules need from the running plugin. */
    interface Host {
        /**
         * The resolver behind every denied, denier, state and deniedIn lookup; fetched anew on
         * each call rather than held.
         */
        Guard guard();

        Area area(String name);

        /** Run the task on the next tick. */
        void later(Runnable task);

        /**
         * Sends a keyed message; the arguments are key/value pairs, as in ("area", name).
         */
        void message(Player player, String key, Object... args);

        /**
         * Sends free text taken from an area rule; where is the area's MESSAGE_WHERE value, passed
         * through unchanged.
         */
        void raw(Player player, String text, String where);

        boolean messagesOn();

        /** Run the task later; by default simply on the next tick. */
        default void later(long ticks, Runnable task) {
            later(task);
        }

        default void log(String line) {
        }

        /**
         * When true, checkFlight takes unexplained flight away instead of only logging it once.
         */
        default boolean repairFlightOnJoin() {
            return false;
        }

        /**
         * When true, apply treats flight a player already had on reaching a flight area as the
         * area's grant, so it is taken away on leaving.
         */
        default boolean assumeAreaGrant() {
            return true;
        }

        /**
         * Length of the fall-damage grace that setFlight opens when flight is removed mid-air;
         * zero or less opens none.
         */
        default int fallGraceSeconds() {
            return 5;
        }

        /**
         * Clock for the fall-grace windows, in milliseconds; entered passes System time to
         * sendOnEntry directly instead.
         */
        default long now() {
            return System.currentTimeMillis();
        }

        default Effects effects() {
            return BUKKIT_EFFECTS;
        }

        /** A stored place as a location, or {@code null} when it is garbled or its world is gone. */
        default Location place(String stored) {
            // A garbled string parses to null, and a parsed place whose world is not loaded also
            // yields null, so callers only need one null check.
            Rule.Place where = Rule.Place.parse(stored);
            World world = where == null ? null : Bukkit.getWorld(where.world());
            return world == null ? null
                    : new Location(world, where.x(), where.y(), where.z(), where.yaw(), where.pitch());
        }
    }

    /** Potion effects the areas give and take, by item name. */
    interface Effects {
        /** Whether this server knows the effect named by {@code item}. */
        boolean known(String item);

        /**
         * True when the player carries the effect type at any level or duration.
         */
        boolean has(Player player, String item);

        /** Active and endless for the whole visit, whatever the player already has of it. */
        void addEndless(Player player, String item);

        /**
         * Removes the whole effect type, whatever its level or source.
         */
        void remove(Player player, String item);

        /** Whether the player carries the effect with endless duration. */
        boolean endless(Player player, String item);
    }

    /** The production {@link Effects} over the player and {@link Registry#EFFECT}. */
    static final Effects BUKKIT_EFFECTS = new Effects() {
        @Override
        public boolean known(String item) {
            return effect(item) != null;
        }

        @Override
        public boolean has(Player p, String item) {
            PotionEffectType t = effect(item);
            return t != null && p.hasPotionEffect(t);
        }

        @Override
        public void addEndless(Player p, String item) {
            PotionEffectType t = effect(item);
            if (t == null) {
                return;
            }
            // Items carry a 1-based level after the colon, so "speed:2" gives amplifier 1.
            int level = Integer.parseInt(item.substring(item.indexOf(':') + 1));
            // Endless is -1 ticks; ambient, no particles, icon shown.
            p.addPotionEffect(new PotionEffect(t, -1, level - 1, true, false, true));
        }

        @Override
        public void remove(Player p, String item) {
            PotionEffectType t = effect(item);
            if (t != null) {
                p.removePotionEffect(t);
            }
        }

        @Override
        public boolean endless(Player p, String item) {
            PotionEffectType t = effect(item);
            PotionEffect now = t == null ? null : p.getPotionEffect(t);
            // Only a duration of exactly -1 counts as endless, which is how addEndless gives its
            // effects; restoreMarked relies on this to leave timed effects alone.
            return now != null && now.getDuration() == -1;
        }
    };

    /** Minimum pause between two entry-target sends of one player; see {@link #sendOnEntry}. */
    static final long ENTRY_TARGET_PAUSE_MILLIS = 3000;

    /**
     * Supplies the guard, scheduling, messages, logging and the clock; everything this class does
     * beyond the player goes through it.
     */
    private final Host host;
    /**
     * Per-player Applied records, created on demand by apply, fixFlight and second, and dropped
     * only by forget.
     */
    private final Map<UUID, Applied> applied = new ConcurrentHashMap<>();
    /**
     * Players being moved by push or the riptide reset; teleport skips all its checks for them.
     * The try/finally around the synchronous teleport never leaves the flag set.
     */
    private final Set<UUID> pushing = ConcurrentHashMap.newKeySet();

    PlayerRules(Host host) {
        this.host = host;
    }

    /**
     * Hook the cancellable player events into the event stages and register the monitor
     * handlers of this listener.
     */
    void register(Plugin owner, EventStages stages) {
        // Teleport, mount, vehicle placement and damage may be cancelled here; death and respawn
        // only modify their event, so they are hooked at ADJUST.
        stages.handle(owner, PlayerTeleportEvent.class, EventStage.PROTECT, this::teleport);
        stages.handle(owner, VehicleEnterEvent.class, EventStage.PROTECT, this::mount);
        stages.handle(owner, EntityPlaceEvent.class, EventStage.PROTECT, this::vehiclePlace);
        stages.handle(owner, EntityDamageEvent.class, EventStage.PROTECT, this::damage);
        stages.handle(owner, PlayerDeathEvent.class, EventStage.ADJUST, this::death);
        stages.handle(owner, PlayerRespawnEvent.class, EventStage.ADJUST, this::respawn);
        // The @EventHandler methods (vehicle move and exit, world change, riptide, command, chat)
        // are registered with Bukkit directly rather than through the stages.
        owner.getServer().getPluginManager().registerEvents(this, owner);
    }

    /**
     * Defers a refresh by one tick and skips it if the player went offline in between.
     */
    private void settleNextTick(Player p) {
        host.later(() -> { if (p.isOnline()) { refresh(p); } });
    }

    // --- protect-area policy ---------------------------------------------------------------

    private Guard guard() {
        return host.guard();
    }

    /**
     * A location without a world is never denied; otherwise block coordinates are used, so x =
     * -0.3 falls in block -1.
     */
    private boolean denied(Player p, Flag f, Location l) {
        return l != null && l.getWorld() != null
                && guard().denied(p, f, l.getWorld(), l.getBlockX(), l.getBlockY(), l.getBlockZ());
    }

    /**
     * Returns the area that denies the flag at this block, or null; used where the message must
     * name that area.
     */
    private Area denier(Player p, Flag f, Location l) {
        return l != null && l.getWorld() != null
                ? guard().denier(p, f, l.getWorld(), l.getBlockX(), l.getBlockY(), l.getBlockZ()) : null;
    }

    /**
     * INHERIT for a worldless location, meaning no area decides.
     */
    private FlagState state(Player p, Flag f, Location l) {
        return l != null && l.getWorld() != null
                ? guard().state(p, f, l.getWorld(), l.getBlockX(), l.getBlockY(), l.getBlockZ())
                : FlagState.INHERIT;
    }

    /**
     * Matches by world name and block coordinates only, without the guard, so permissions and
     * bypass play no part.
     */
    private static boolean in(Area a, Location l) {
        return a != null && l != null && l.getWorld() != null
                && a.world().equals(l.getWorld().getName())
                && a.contains(l.getBlockX(), l.getBlockY(), l.getBlockZ());
    }

    /**
     * Where a push lands: a block and a half past the edge outward, or as far inside it inward,
     * along the line from the centre (for squares along the dominant axis).
     */
    static double[] across(Area a, double px, double pz, boolean outward) {
        // The middle of the centre block, since the area's x and z are block coordinates.
        double cx = a.x() + 0.5;
        double cz = a.z() + 0.5;
        double dx = px - cx;
        double dz = pz - cz;
        double len = Math.hypot(dx, dz);
        // A player standing exactly on the centre has no direction, so the push goes toward +x.
        if (len < 1.0E-6) {
            dx = 1.0;
            dz = 0.0;
            len = 1.0;
        }
        // Radius from the middle of the centre block to the outer face of the edge block: radius 5
        // gives r = 5.5, an outward target 7.0 from the centre and an inward one 4.0.
        double r = a.radius() + 0.5;
        double target = outward ? r + 1.5 : Math.max(0.0, r - 1.5);
        // Squares move only along the axis where the player is farther off and keep the other
        // coordinate; centre (0.5, 0.5), player (8, 3), radius 5 outward gives (7.5, 3).
        if (a.shape() == Shape.SQUARE) {
            if (Math.abs(dx) >= Math.abs(dz)) {
                return new double[] { cx + Math.signum(dx) * target, pz };
            }
            return new double[] { px, cz + Math.signum(dz) * target };
        }
        // Circles scale the direction to the target distance; centre (0.5, 0.5), player (3.5,
        // 4.5), radius 5 outward: length 5, result (4.7, 6.1).
        return new double[] { cx + dx / len * target, cz + dz / len * target };
    }

    /**
     * Teleports the player across the area edge at the spot from across, dismounting first and
     * zeroing velocity after landing.
     */
    private void push(Player p, Area a, boolean outward) {
        Location l = p.getLocation();
        double[] xz = across(a, l.getX(), l.getZ(), outward);

        // Land at the player's own height unless the spot is blocked, else on top of the column.
        World w = l.getWorld();
        int y = l.getBlockY();
        // Landing blocks use floor, so negative coordinates map to the correct block.
        Material feet = w.getBlockAt((int) Math.floor(xz[0]), y, (int) Math.floor(xz[1])).getType();
        Material head = w.getBlockAt((int) Math.floor(xz[0]), y + 1, (int) Math.floor(xz[1])).getType();
        if (feet.isSolid() || head.isSolid()) {
            // Falls back to one above the highest block of the column, which can be far from the
            // player's own height.
            y = w.getHighestBlockYAt((int) Math.floor(xz[0]), (int) Math.floor(xz[1])) + 1;
        }
        Location to = new Location(w, xz[0], y, xz[1], l.getYaw(), l.getPitch());
        // Only the player moves; the vehicle stays where it is.
        if (p.isInsideVehicle()) {
            p.leaveVehicle();
        }
        // Marks the teleport as ours so teleport() does not cancel it as an entry or exit through
        // a denied area.
        pushing.add(p.getUniqueId());
        try {
            p.teleport(to);
        } finally {
            pushing.remove(p.getUniqueId());
        }
        // Drop any momentum carried into the landing spot.
        p.setVelocity(new Vector());
    }

    /** Push the deferred entry victim back out, or greet them and apply the area state. */
    void entered(Player p, Area a) {
        // Called for the area the player has just moved into; the move itself is not cancelled
        // here.
        if (a == null) {
            return;
        }
        Location l = p.getLocation();
        // Mounted players are also refused by ENTRY_VEHICLE.
        boolean vehicle = p.isInsideVehicle();
        Area d = denier(p, Flag.ENTRY, l);
        if (d == null && vehicle) {
            d = denier(p, Flag.ENTRY_VEHICLE, l);
        }
        // Only a denial from this same area pushes the player back; if another area at the spot
        // denies, this one is still greeted and applied.
        if (d != null && d.name().equals(a.name())) {
            Area target = d;
            // The push waits a tick and re-checks that the player is still inside, so someone who
            // already walked out is not teleported.
            host.later(() -> {
                if (p.isOnline() && in(target, p.getLocation())) {
                    push(p, target, true);
                    host.message(p, "entry-denied", "area", target.name());
                }
            });
            return;
        }
        // An empty greeting means none is set; the text goes out raw at the area's chosen display
        // place.
        String greeting = a.value(Rule.GREETING);
        if (!greeting.isEmpty() && host.messagesOn()) {
            host.raw(p, greeting, a.value(Rule.MESSAGE_WHERE));
        }
        refresh(p);
        // Again on the next tick, once the move has settled.
        settleNextTick(p);
        // entry-target sends the player elsewhere; rate-limited per player so bouncing at the
        // border does not keep sending.
        String target = guard().active() ? a.value(Rule.ENTRY_TARGET) : "";
        if (!target.isEmpty() && sendOnEntry(p.getUniqueId(), System.currentTimeMillis())) {
            Location to = host.place(target);
            if (to != null) {
                // Deferred, and only if the player is still inside then; this teleport is not
                // flagged in pushing, so teleport() checks it like any other.
                host.later(() -> {
                    if (p.isOnline() && in(a, p.getLocation()) && p.teleport(to)) {
                        host.message(p, "entry-sent", "area", a.name());
                    }
                });
            }
        }
    }

    /**
     * Whether the entry-target send may fire for this player now — and records it when so. At
     * most one send per {@value #ENTRY_TARGET_PAUSE_MILLIS}ms per player.
     */
    boolean sendOnEntry(UUID id, long now) {
        // Sends at 0 and 2999 ms: the second is refused; at 3000 ms it passes and becomes the new
        // last time. A refused call leaves the last time unchanged, and an earlier timestamp gives
        // a negative gap and is refused.
        Long last = sent.get(id);
        if (last != null && (now - last) < ENTRY_TARGET_PAUSE_MILLIS) {
            return false;
        }
        sent.put(id, now);
        return true;
    }

    /**
     * Last accepted entry-target send per player, cleared by forget.
     */
    private final Map<UUID, Long> sent = new ConcurrentHashMap<>();

    /**
     * An area's respawn rule sets where those who died inside it come back. Bed and anchor
     * spawns win.
     */
    void respawn(PlayerRespawnEvent e) {
        // Re-apply the area state once the player is back.
        Player back = e.getPlayer();
        // Scheduled before any early return, so the area state is re-applied on every respawn, bed
        // and anchor spawns included.
        host.later(() -> { if (back.isOnline()) { refresh(back); } });
        if (!guard().active() || e.isBedSpawn() || e.isAnchorSpawn()) {
            return;
        }
        // The rule is read where the player died.
        Location death = e.getPlayer().getLastDeathLocation();
        // With no known death location value returns an empty string and the respawn point is left
        // alone.
        String stored = value(death, Rule.RESPAWN);
        if (stored.isEmpty()) {
            return;
        }
        Location to = host.place(stored);
        // An unloaded world or garbled place keeps the default respawn point.
        if (to != null) {
            e.setRespawnLocation(to);
        }
    }

    /** Pull back — or wave through — the deferred exit victim. */
    void left(Player p, Area a) {
        if (a == null) {
            return;
        }
        Location l = p.getLocation();
        // Mounted players are also held by EXIT_VEHICLE.
        boolean exitDenied = guard().deniedIn(p, a, Flag.EXIT)
                || (p.isInsideVehicle() && guard().deniedIn(p, a, Flag.EXIT_VEHICLE));
        // Pulled back only while actually outside; a player already back inside falls through to
        // the farewell. A player the area also refuses entry is not pulled back, or entered would
        // push him out again, without end.
        if (exitDenied && !in(a, l) && !guard().deniedIn(p, a, Flag.ENTRY)) {
            host.later(() -> {
                if (p.isOnline() && !in(a, p.getLocation())) {
                    // An inward push lands 1.5 blocks inside the edge.
                    push(p, a, false);
                    host.message(p, "exit-denied", "area", a.name());
                }
            });
            return;
        }
        // As with the greeting, an empty farewell means none is set.
        String farewell = a.value(Rule.FAREWELL);
        if (!farewell.isEmpty() && host.messagesOn()) {
            host.raw(p, farewell, a.value(Rule.MESSAGE_WHERE));
        }
        refresh(p);
        settleNextTick(p);
    }

    /**
     * A moving vehicle carries its passengers out of flight areas; when it changes block, any
     * passenger whose area flight no longer holds is re-evaluated on the next tick.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void vehicleMoved(org.bukkit.event.vehicle.VehicleMoveEvent e) {
        org.bukkit.Location from = e.getFrom();
        org.bukkit.Location to = e.getTo();
        // Moves within one block are skipped, since flag states are resolved per block.
        if (from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ()) {
            return;
        }
        for (org.bukkit.entity.Entity passenger : e.getVehicle().getPassengers()) {
            // Only passengers holding flight we granted and now outside an ALLOW area are
            // refreshed, one tick later.
            if (passenger instanceof Player p && flightOutside(p, to)) {
                settleNextTick(p);
            }
        }
    }

    /** A player getting off is re-evaluated on the next tick. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void vehicleLeft(org.bukkit.event.vehicle.VehicleExitEvent e) {
        if (e.getExited() instanceof Player p) {
            settleNextTick(p);
        }
    }

    /** Whether where they are no longer vouches for flight we handed out. */
    private boolean flightOutside(Player p, Location l) {
        // True when apply gave flight (allowFlight non-null) and either protection is off or
        // FLIGHT is not ALLOW here; second and vehicleMoved use it to trigger the refresh that
        // takes flight back.
        Applied a = applied.get(p.getUniqueId());
        return a != null && a.allowFlight != null
                && (!guard().active() || state(p, Flag.FLIGHT, l) != FlagState.ALLOW);
    }

    /** Enum constants are compared by name, so a missing constant never breaks a check. */
    private static String name(Enum<?> e) {
        // A null constant becomes the empty string, which matches no cause checked here.
        return e == null ? "" : e.name();
    }

    void teleport(PlayerTeleportEvent e) {
        Player p = e.getPlayer();
        // Pushes and riptide resets made by this class skip every check.
        if (pushing.contains(p.getUniqueId())) {
            return;
        }
        Location from = e.getFrom();
        Location to = e.getTo();
        // A teleport without a destination cannot be judged and is allowed.
        if (to == null) {
            return;
        }
        // Chorus fruit and consumable-effect teleports are refused by the chorus-fruit flag at
        // either end.
        String cause = name(e.getCause());
        if ((cause.equals("CHORUS_FRUIT") || cause.equals("CONSUMABLE_EFFECT"))
                && (denied(p, Flag.CHORUS_FRUIT, from) || denied(p, Flag.CHORUS_FRUIT, to))) {
            e.setCancelled(true);
            host.message(p, "protected-move");
            return;
        }
        // Teleporting into an area is refused by ENTRY as well as ENTRY_TELEPORT.
        for (Flag f : List.of(Flag.ENTRY, Flag.ENTRY_TELEPORT)) {
            Area d = denier(p, f, to);
            if (d != null && !in(d, from)) {
                e.setCancelled(true);
                host.message(p, "entry-denied", "area", d.name());
                return;
            }
        }
        // EXIT mirrors ENTRY.
        for (Flag f : List.of(Flag.EXIT, Flag.EXIT_TELEPORT)) {
            Area d = denier(p, f, from);
            if (d != null && !in(d, to)) {
                e.setCancelled(true);
                host.message(p, "exit-denied", "area", d.name());
                return;
            }
        }
    }

    void mount(VehicleEnterEvent e) {
        if (!(e.getEntered() instanceof Player p)) {
            return;
        }
        // Judged at the vehicle's location, not the player's.
        if (denied(p, Flag.MOUNT, e.getVehicle().getLocation())) {
            e.setCancelled(true);
            host.message(p, "protected-move");
        }
    }

    /** Placing a vehicle that is not a living mount is refused by vehicle-place. */
    void vehiclePlace(EntityPlaceEvent e) {
        org.bukkit.entity.Entity placed = e.getEntity();
        Player p = e.getPlayer();
        // Living mounts are left out, and a placement without a player is never refused.
        if (p != null && placed instanceof Vehicle && !(placed instanceof LivingEntity)
                && denied(p, Flag.VEHICLE_PLACE, placed.getLocation())) {
            e.setCancelled(true);
            host.message(p, "protected-move");
        }
    }

    void damage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) {
            return;
        }
        Location l = p.getLocation();
        // INVINCIBLE cancels every damage cause and returns before the fall check, so a pending
        // grace window is not used up while invincible.
        if (state(p, Flag.INVINCIBLE, l) == FlagState.ALLOW) {
            e.setCancelled(true);
            return;
        }
        // Only fall damage from here on: a pending grace window (after flight was taken away in
        // the air) is used up by the first fall, otherwise the fall-damage flag decides.
        if (!name(e.getCause()).equals("FALL")) {
            return;
        }
        // The grace entry is removed on the first fall whether or not it is still open; a 5 s
        // grace set at 1000 ms covers falls up to 6000 ms inclusive.
        Long until = fallGrace.remove(p.getUniqueId());
        if (until != null && host.now() <= until) {
            e.setCancelled(true);
            return;
        }
        // Outside any grace, FALL_DAMAGE denied at the player's spot cancels the fall.
        if (denied(p, Flag.FALL_DAMAGE, l)) {
            e.setCancelled(true);
        }
    }

    /**
     * Deadline, in host.now() milliseconds, up to which the next fall deals no damage; set by
     * setFlight, consumed by damage, cleared by forget.
     */
    private final Map<UUID, Long> fallGrace = new ConcurrentHashMap<>();

    /**
     * Granting only enables flight without making the player fly; removing stops flight first and
     * opens a fall grace window if the player was flying or off the ground.
     */
    private void setFlight(Player p, boolean allow) {
        if (allow) {
            p.setAllowFlight(true);
            return;
        }
        // Airborne is tested before flight is cleared, since setFlying(false) changes what
        // isFlying reports.
        boolean air = p.isFlying() || !onGround(p);
        p.setFlying(false);
        p.setAllowFlight(false);
        int seconds = host.fallGraceSeconds();
        if (air && seconds > 0) {
            // 5 seconds at now = 10000 gives a deadline of 15000; the multiplication is done in
            // long.
            fallGrace.put(p.getUniqueId(), host.now() + seconds * 1000L);
        }
    }

    /** Defensive — mocked players and exotic entities may not report ground; assume airborne. */
    private static boolean onGround(Player p) {
        try {
            return p.isOnGround();
        } catch (RuntimeException | LinkageError unknown) {
            return false;
        }
    }

    /** Whether a fall grace window is still open for this player. */
    boolean fallGrace(UUID id) {
        java.lang.Long until = fallGrace.get(id);
        // Reads the window without consuming it, unlike damage.
        return until != null && host.now() <= until;
    }

    void death(PlayerDeathEvent e) {
        Player p = e.getEntity();
        Location l = p.getLocation();
        if (state(p, Flag.KEEP_INVENTORY, l) == FlagState.ALLOW) {
            e.setKeepInventory(true);
            // Drops are cleared as well, so the kept items are not also dropped.
            e.getDrops().clear();
        }
        if (state(p, Flag.KEEP_XP, l) == FlagState.ALLOW) {
            e.setKeepLevel(true);
            // Dropped XP is set to zero so the kept level is not also dropped as orbs.
            e.setDroppedExp(0);
        }
    }

    // --- evaluation ------------------------------------------------------------------------

    /** Re-evaluate a player on the tick after a world change. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void worldChanged(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        // This event cannot be cancelled; the refresh waits a tick and skips players who went
        // offline.
        host.later(() -> { if (p.isOnline()) { refresh(p); } });
    }

    /**
     * Riptide where it is denied: the dash is stopped now, and on the next tick the player is
     * stopped again and put back where it started.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void riptide(org.bukkit.event.player.PlayerRiptideEvent e) {
        Player p = e.getPlayer();
        if (!denied(p, Flag.RIPTIDE, p.getLocation())) {
            return;
        }
        // The start is captured at the event, before the dash moves the player.
        org.bukkit.Location start = p.getLocation();
        p.setVelocity(new org.bukkit.util.Vector());
        host.later(() -> {
            if (!p.isOnline()) {
                return;
            }
            // Velocity is zeroed again before moving back, and the teleport is flagged in pushing
            // so teleport() does not refuse it.
            p.setVelocity(new org.bukkit.util.Vector());
            pushing.add(p.getUniqueId());
            try {
                p.teleport(start);
            } finally {
                pushing.remove(p.getUniqueId());
            }
        });
        host.message(p, "protected-move");
    }

    /** Whether the blocked/allowed command lists refuse a command name. */
    static boolean commandRefused(String command, ListRule.Value blocked, ListRule.Value allowed) {
        // A message with no parsable command name is never refused.
        if (command == null) {
            return false;
        }
        // /protect and /vprotect always pass, so an allow-list can never lock a player in.
        if (command.equals("protect") || command.equals("vprotect")) {
            return false;
        }
        // The block list wins over the allow list, and an empty allow list means no allow-listing:
        // with blocked [home] and allowed [spawn], "home" and "warp" are refused and "spawn"
        // passes.
        if (blocked != null && blocked.contains(command)) {
            return true;
        }
        return allowed != null && !allowed.items().isEmpty() && !allowed.contains(command);
    }

    /** commands-blocked / commands-allowed where the player stands. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void command(org.bukkit.event.player.PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        Location l = p.getLocation();
        // A disabled guard or a bypassing player skips both lists.
        if (l.getWorld() == null || !guard().active() || guard().bypasses(p)) {
            return;
        }
        AreaIndex index = guard().index();
        String world = l.getWorld().getName();
        // Both lists come from the area index at the player's block; when neither is set, the
        // command is never parsed.
        ListRule.Value blocked = index.list(world, l.getBlockX(), l.getBlockY(), l.getBlockZ(), ListRule.COMMANDS_BLOCKED);
        ListRule.Value allowed = index.list(world, l.getBlockX(), l.getBlockY(), l.getBlockZ(), ListRule.COMMANDS_ALLOWED);
        if (blocked == null && allowed == null) {
            return;
        }
        // ListRule.command turns the raw message into the name matched against the lists and the
        // /protect exemption.
        String cmd = ListRule.command(e.getMessage());
        if (commandRefused(cmd, blocked, allowed)) {
            e.setCancelled(true);
            host.message(p, "command-blocked", "command", cmd);
        }
    }

    /** chat-send blocks saying it, chat-receive blocks hearing it. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void chat(org.bukkit.event.player.AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        if (!guard().active()) {
            return;
        }
        if (denied(p, Flag.CHAT_SEND, p.getLocation())) {
            e.setCancelled(true);
            // The event is asynchronous, so the denial message is scheduled onto a later tick
            // instead of sent from the chat thread.
            host.later(() -> host.message(p, "chat-denied"));
            return;
        }
        try {
            // The sender always hears themselves; other recipients are dropped when CHAT_RECEIVE
            // is denied at their own location.
            e.getRecipients().removeIf(r ->
                    r != p && denied(r, Flag.CHAT_RECEIVE, r.getLocation()));
        } catch (UnsupportedOperationException ignored) {
            // Unmodifiable recipient collections turn chat-receive off, not into a crash.
        }
    }

    /**
     * Empty string for a worldless location, which every caller treats as an unset rule.
     */
    private String value(Location l, Rule r) {
        return l == null || l.getWorld() == null ? "" :
                guard().index().value(l.getWorld().getName(),
                        l.getBlockX(), l.getBlockY(), l.getBlockZ(), r);
    }

    /**
     * null for a worldless location, which callers treat as no list.
     */
    private ListRule.Value list(Location l, ListRule r) {
        return l == null || l.getWorld() == null ? null :
                guard().index().list(l.getWorld().getName(),
                        l.getBlockX(), l.getBlockY(), l.getBlockZ(), r);
    }

    /** Re-evaluate one player — their standing area, or a restore to normal. */
    void refresh(Player p) {
        // With the guard inactive, apply runs with every rule read as unset and gives everything
        // back.
        apply(p, guard().active());
    }

    /**
     * Give back everything the attribute areas changed: from memory when this session holds a
     * record, otherwise from the stored marker.
     */
    void restore(Player p) {
        // An in-memory record, even an empty one, takes precedence; the marker is read only when
        // this session never recorded the player.
        if (applied.containsKey(p.getUniqueId())) {
            apply(p, false);
        } else if (marker(p) != null) {
            restoreMarked(p);
        }
    }

    /** On quit: give everything back — a failure is logged, not thrown — then forget the player. */
    void quit(Player p) {
        try {
            restore(p);
        } catch (RuntimeException failure) {
            host.log("Could not give " + p.getName()
                    + " back what an area changed: " + failure);
        }
        // forget runs whether or not the restore succeeded, so no per-player state outlives the
        // session.
        forget(p.getUniqueId());
    }

    /** On join: give back what the stored marker lists, then apply the standing area. */
    void join(Player p) {
        // Repair first, from the marker alone, whether or not an area still stands here.
        try {
            // restoreMarked clears the marker, so the refresh below marks afresh whatever the
            // standing area applies.
            restoreMarked(p);
        } catch (RuntimeException failure) {
            host.log("Could not read what an area changed on " + p.getName()
                    + ": " + failure);
        }
        refresh(p);
        // Check flight once the player has settled in.
        host.later(40L, () -> {
            if (p.isOnline()) {
                checkFlight(p);
            }
        });
    }

    /**
     * Each attribute follows one pattern: if the area sets a value, save the player's own value on
     * the first change and apply the area's; otherwise restore the saved value and clear it. With
     * on false every rule reads empty, so everything recorded is given back.
     */
    private void apply(Player p, boolean on) {
        Location l = p.getLocation();
        Applied a = applied.computeIfAbsent(p.getUniqueId(), k -> new Applied());
        String mode = on ? value(l, Rule.GAME_MODE) : "";
        if (!mode.isEmpty()) {
            // Rule values are upper-cased before lookup, so "creative" matches CREATIVE.
            GameMode want = GameMode.valueOf(mode.toUpperCase(Locale.ROOT));
            if (p.getGameMode() != want) {
                // The original mode is saved and marked before the switch, so a stop right after
                // still leaves a record to restore.
                if (a.mode == null) { a.mode = p.getGameMode(); mark(p, a); }
                p.setGameMode(want);
            }
        } else if (a.mode != null) {
            p.setGameMode(a.mode);
            a.mode = null;
        }

        String time = on ? value(l, Rule.TIME_LOCK) : "";
        if (!time.isEmpty()) {
            // The value is a tick count set with relative false, which fixes the player's clock
            // instead of letting it run on.
            p.setPlayerTime(Long.parseLong(time), false);
            a.time = true;
        } else if (a.time) {
            p.resetPlayerTime();
            a.time = false;
        }

        String weather = on ? value(l, Rule.WEATHER_LOCK) : "";
        if (!weather.isEmpty()) {
            // Only the exact value "rain" gives downfall; any other non-empty value gives clear
            // weather.
            p.setPlayerWeather(weather.equals("rain") ? WeatherType.DOWNFALL : WeatherType.CLEAR);
            a.weather = true;
        } else if (a.weather) {
            p.resetPlayerWeather();
            a.weather = false;
        }

        String speed = on ? value(l, Rule.WALK_SPEED) : "";
        if (!speed.isEmpty()) {
            if (a.speed == null) { a.speed = p.getWalkSpeed(); mark(p, a); }
            // Parsed as a double and narrowed to float, so "0.3" gives 0.3f.
            p.setWalkSpeed((float) Double.parseDouble(speed));
        } else if (a.speed != null) {
            p.setWalkSpeed(a.speed);
            a.speed = null;
        }

        // Forget recorded effects the server no longer knows or the player no longer carries.
        Effects fx = host.effects();
        // Pruning first means an effect the player lost, say by drinking milk, leaves the record
        // and is given again below if the area still wants it.
        a.effects.removeIf(item -> !fx.known(item) || !fx.has(p, item));
        ListRule.Value effects = on ? list(l, ListRule.EFFECTS) : null;
        Set<String> want = new HashSet<>(effects == null ? List.of() : effects.items());
        // Take back what this area gave that no longer stands here.
        for (String old : new HashSet<>(a.effects)) {
            if (!want.contains(old)) {
                fx.remove(p, old);
                a.effects.remove(old);
            }
        }
        for (String e : want) {
            // Effect names the server does not know are skipped and never recorded.
            if (!a.effects.contains(e) && fx.known(e)) {
                a.effects.add(e);
                mark(p, a); // recorded before the effect is given
                fx.addEndless(p, e);
            }
        }

        // Creative and spectator skip the flight rule: flight stays INHERIT and nothing is taken
        // from them.
        boolean free = free(p);
        FlagState flight = on && !free ? state(p, Flag.FLIGHT, l) : FlagState.INHERIT;
        if (flight == FlagState.ALLOW) {
            if (!p.getAllowFlight()) {
                // false records that the player could not fly before, so leaving the area turns
                // flight off again.
                if (a.allowFlight == null) { a.allowFlight = false; mark(p, a); }
                p.setAllowFlight(true);
            } else if (a.allowFlight == null && host.assumeAreaGrant()) {
                // The player could already fly: the host treats that as the area's grant, to be
                // taken back on leaving.
                a.allowFlight = false;
                mark(p, a);
            }
        } else if (a.allowFlight != null && !free) {
            // Restores the saved setting through setFlight, which also opens fall grace when
            // flight is taken mid-air; creative or spectator players keep the pending record until
            // they leave that mode or a restore runs.
            setFlight(p, a.allowFlight);
            a.allowFlight = null;
        } else if (!on && free) {
            // Creative or spectator with a pending grant: nothing is given back.
            a.allowFlight = null;
        }
        // The final write keeps the marker in step with the record and clears it when nothing is
        // pending.
        mark(p, a);
    }

    /** Creative and spectator fly on their own; area flight leaves them alone. */
    private static boolean free(Player p) {
        return p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR;
    }

    // --- durable markers, restored on join ---------------------------------------------------

    /** Player PDC key holding what this module changed and has not yet given back. */
    static final String MARKER = "vystormprotect:granted";

    /**
     * Key under which mark stores the text from markerText as a string.
     */
    private static final NamespacedKey KEY = NamespacedKey.fromString(MARKER);

    /** Serialize pending changes — only set keys appear. */
    static String markerText(Applied a) {
        // Flight granted, speed 0.2 saved and effects speed:2 and haste:1 give
        // "v1;flight=false;speed=0.2;effects=haste:1,speed:2;". The TreeSet sorts effects, so
        // equal records give equal text and mark can skip redundant writes.
        StringBuilder s = new StringBuilder();
        if (a.allowFlight != null) {
            s.append("flight=").append(a.allowFlight).append(';');
        }
        if (a.mode != null) {
            s.append("mode=").append(a.mode.name()).append(';');
        }
        if (a.speed != null) {
            s.append("speed=").append(a.speed).append(';');
        }
        if (!a.effects.isEmpty()) {
            s.append("effects=").append(String.join(",", new TreeSet<>(a.effects))).append(';');
        }
        // null when nothing is pending, which mark turns into removing the marker.
        return s.isEmpty() ? null : "v1;" + s;
    }

    /** Inverse of {@link #markerText}, tolerant of unknown or garbled keys. */
    static Applied parseMarker(String text) {
        Applied a = new Applied();
        if (text == null) {
            return a;
        }
        // The "v1" prefix has no '=' and is skipped like any other bare part.
        for (String part : text.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String k = part.substring(0, eq);
            String v = part.substring(eq + 1);
            try {
                switch (k) {
                    // parseBoolean never throws; any value other than "true" reads as false.
                    case "flight" -> a.allowFlight = Boolean.parseBoolean(v);
                    // An unparsable mode or speed throws IllegalArgumentException
                    // (NumberFormatException is one), caught below for that key alone.
                    case "mode" -> a.mode = GameMode.valueOf(v);
                    case "speed" -> a.speed = Float.parseFloat(v);
                    case "effects" -> {
                        for (String e : v.split(",")) {
                            if (!e.isEmpty()) {
                                a.effects.add(e);
                            }
                        }
                    }
                    default -> {
                        // An unknown key; leave it alone.
                    }
                }
            } catch (IllegalArgumentException ignored) {
                // Garbled value: skip the key, keep restoring the rest.
            }
        }
        return a;
    }

    /** Write the player's current pending changes through to PDC (or clear the marker). */
    private void mark(Player p, Applied a) {
        String text = markerText(a);
        try {
            org.bukkit.persistence.PersistentDataContainer data = p.getPersistentDataContainer();
            if (text == null) {
                if (data.has(KEY, PersistentDataType.STRING)) {
                    data.remove(KEY);
                }
            } else if (!text.equals(data.get(KEY, PersistentDataType.STRING))) {
                data.set(KEY, PersistentDataType.STRING, text);
            }
        } catch (RuntimeException | LinkageError unavailable) {
            // Without PDC the record stays in memory only.
        }
    }

    private static String marker(Player p) {
        try {
            // null when no marker is stored or the container cannot be read.
            return p.getPersistentDataContainer().get(KEY, PersistentDataType.STRING);
        } catch (RuntimeException | LinkageError noData) {
            return null;
        }
    }

    /** Give back what the stored marker says this module changed, then clear the marker. */
    void restoreMarked(Player p) {
        String text = marker(p);
        if (text == null) {
            return;
        }
        Applied m = parseMarker(text);
        List<String> done = new ArrayList<>();
        // Only what the marker records is touched.
        if (m.mode != null && p.getGameMode() != m.mode) {
            p.setGameMode(m.mode);
            done.add("game mode " + m.mode.name().toLowerCase(Locale.ROOT));
        }
        if (m.speed != null) {
            p.setWalkSpeed(m.speed);
            done.add("walk speed " + m.speed);
        }
        for (String e : m.effects) {
            // Only endless effects are taken; a timed one was not given by an area.
            if (host.effects().endless(p, e)) {
                host.effects().remove(p, e);
                done.add("effect " + e);
            }
        }
        // setFlight also grants fall grace to an airborne player.
        if (m.allowFlight != null && !free(p) && p.getAllowFlight() != m.allowFlight) {
            setFlight(p, m.allowFlight);
            done.add("flight " + (m.allowFlight ? "on" : "off"));
        }
        try {
            // Cleared even when some entries were not applied, so a marker is acted on at most
            // once.
            p.getPersistentDataContainer().remove(KEY);
        } catch (RuntimeException | LinkageError unavailable) {
            // Without PDC there is no marker to clear.
        }
        if (!done.isEmpty()) {
            host.log("Gave " + p.getName() + " back what an area had changed before the"
                    + " last quit or stop: " + String.join(", ", done) + ".");
        }
    }

    // --- unexplained flight ------------------------------------------------------------------

    /** Players already reported for unexplained flight. */
    private final Set<UUID> reported = ConcurrentHashMap.newKeySet();

    /**
     * A survival or adventure player who can fly, with no pending grant of ours and no area here
     * that grants flight.
     */
    boolean unexplainedFlight(Player p) {
        GameMode m = p.getGameMode();
        if (m != GameMode.SURVIVAL && m != GameMode.ADVENTURE) {
            return false;
        }
        if (!p.getAllowFlight()) {
            return false;
        }
        Applied a = applied.get(p.getUniqueId());
        if (a != null && a.allowFlight != null) {
            // A grant of ours stands.
            return false;
        }
        // With the guard inactive no area can vouch for flight, so any such flight counts as
        // unexplained.
        return !guard().active() || state(p, Flag.FLIGHT, p.getLocation()) != FlagState.ALLOW;
    }

    void checkFlight(Player p) {
        if (!unexplainedFlight(p)) {
            return;
        }
        // Off by default: the flight may belong to another plugin.
        if (host.repairFlightOnJoin()) {
            clearFlight(p);
            host.log("Took flight away from " + p.getName()
                    + " (repair.clear-unexplained-flight-on-join): no area here grants it"
                    + " and Vystorm Protect had not given it.");
            return;
        }
        // forget never clears reported, so this line appears once per player while the plugin
        // runs.
        if (!reported.add(p.getUniqueId())) {
            return; // said once — not at every join
        }
        host.log(p.getName() + " can fly in "
                + p.getGameMode().name().toLowerCase(Locale.ROOT)
                + " mode, but no area here grants flight and Vystorm Protect did not give it."
                + " Possibly left over from an older Protect (area flight stuck after a quit or"
                + " restart inside the area), or given by another plugin."
                + " '/protect fixflight " + p.getName() + "' takes it away.");
    }

    /** Who a fix took flight from, and whose area flight it recorded as ours. */
    record FlightFix(List<String> taken, List<String> recorded) {
        boolean nothing() {
            return taken.isEmpty() && recorded.isEmpty();
        }
    }

    /**
     * Repair unexplained flight for the given players: where an area here grants flight, record
     * it as our grant so leaving takes it back; otherwise take it away.
     */
    FlightFix fixFlight(Iterable<? extends Player> players) {
        List<String> taken = new ArrayList<>();
        List<String> recorded = new ArrayList<>();
        for (Player p : players) {
            GameMode m = p.getGameMode();
            if ((m != GameMode.SURVIVAL && m != GameMode.ADVENTURE) || !p.getAllowFlight()) {
                continue;
            }
            // Creates a record if none exists, so a grant recorded here survives for apply to take
            // back later.
            Applied a = applied.computeIfAbsent(p.getUniqueId(), k -> new Applied());
            if (a.allowFlight != null) {
                continue; // a grant of ours stands
            }
            if (guard().active() && state(p, Flag.FLIGHT, p.getLocation()) == FlagState.ALLOW) {
                // An area grants it but nothing recorded it: record it so leaving takes it back.
                a.allowFlight = false;
                mark(p, a);
                recorded.add(p.getName());
                continue;
            }
            clearFlight(p);
            taken.add(p.getName());
        }
        return new FlightFix(taken, recorded);
    }

    private void clearFlight(Player p) {
        setFlight(p, false); // airborne-aware: grants fall grace
    }

    static PotionEffectType effect(String item) {
        // The level suffix is dropped and the name is looked up as a minecraft key: "speed:2"
        // looks up minecraft:speed.
        String name = item.contains(":") ? item.substring(0, item.indexOf(':')) : item;
        try {
            return Registry.EFFECT.get(NamespacedKey.minecraft(name));
        } catch (LinkageError | RuntimeException old) {
            // When the registry lookup fails, the legacy upper-case name lookup is used instead.
            return PotionEffectType.getByName(name.toUpperCase(Locale.ROOT));
        }
    }

    /**
     * The health/food value an area gives this second, or null to leave it alone: every
     * {@code every} seconds (default 1) it moves by {@code amount}, up to {@code max} (default
     * 20) or down to {@code min} (default 0).
     */
    static Double step(double now, String amount, String every, String min, String max, int seconds) {
        if (amount.isEmpty()) {
            return null;
        }
        // seconds is the per-player counter from second, so with every = 3 the change happens at
        // counts 3, 6, 9.
        int interval = every.isEmpty() ? 1 : Integer.parseInt(every);
        if (seconds % interval != 0) {
            return null;
        }
        double a = Double.parseDouble(amount);
        double hi = max.isEmpty() ? 20.0 : Double.parseDouble(max);
        double lo = min.isEmpty() ? 0.0 : Double.parseDouble(min);
        // Positive amounts rise toward max and negative ones fall toward min, clamped: health 18,
        // amount 4 gives 20; health 3, amount -2, min 2 gives 2. At or past the bound, or with
        // amount 0, null means no change.
        if (a > 0 && now < hi) {
            return Math.min(hi, now + a);
        }
        if (a < 0 && now > lo) {
            return Math.max(lo, now + a);
        }
        return null;
    }

    /** The 1-second pass: flight check for everyone, then heal and feed while protection is on. */
    void second(Iterable<? extends Player> online) {
        for (Player p : online) {
            // Even with protection off: flight we handed out outside a granting area is taken back.
            if (flightOutside(p, p.getLocation())) {
                refresh(p);
            }
        }
        if (!guard().active()) {
            return;
        }
        for (Player p : online) {
            Location l = p.getLocation();
            Applied a = applied.computeIfAbsent(p.getUniqueId(), k -> new Applied());
            // The counter advances before the dead check, so seconds spent dead still count toward
            // the interval.
            a.seconds++;
            if (p.isDead()) {
                continue;
            }
            Double h = step(p.getHealth(), value(l, Rule.HEAL_AMOUNT), value(l, Rule.HEAL_EVERY),
                    value(l, Rule.HEAL_MIN), value(l, Rule.HEAL_MAX), a.seconds);
            if (h != null) {
                try {
                    // The pass catches IllegalArgumentException here, so one player's health
                    // change cannot stop it for the rest.
                    p.setHealth(h);
                } catch (IllegalArgumentException ignored) {
                    // A value beyond the player's max health must not break the pass.
                }
            }
            Double f = step(p.getFoodLevel(), value(l, Rule.FEED_AMOUNT), value(l, Rule.FEED_EVERY),
                    value(l, Rule.FEED_MIN), value(l, Rule.FEED_MAX), a.seconds);
            if (f != null) {
                // Food levels are rounded to the nearest int, so 19.5 becomes 20.
                p.setFoodLevel((int) Math.round(f));
            }
        }
    }

    /** Forget everything held for one player. */
    void forget(UUID id) {
        // reported is kept, so unexplained flight is not logged again for a returning player.
        applied.remove(id);
        pushing.remove(id);
        sent.remove(id);
        fallGrace.remove(id);
    }

    /** What the attribute areas changed right now and have not yet given back. */
    Map<UUID, Applied> applied() {
        // A shallow copy: the map is new, but the Applied records in it are the live ones.
        return new HashMap<>(applied);
    }
}
