// Stand-in server: an entity in memory; spawn() wraps it in a proxy with the Bukkit interfaces its type has.
package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

/**
 * Keeps an entity's state in fields. spawn builds a dynamic proxy over the interfaces that kinds
 * picks from the type sets. The handler forwards each interface call to the public HostEntity
 * method with the same name and parameter types, and caches that lookup. addPassenger,
 * removePassenger and leaveVehicle keep both sides of a ride in step, and moveTo shifts a
 * non-player entity between the worlds' entity lists when its world changes.
 */
public class HostEntity implements Entity {
    private static final EnumSet<EntityType> ANIMALS = set("ARMADILLO AXOLOTL BEE CAMEL CAT CHICKEN COW DONKEY FOX FROG"
            + " GOAT HOGLIN HORSE LLAMA MOOSHROOM MULE OCELOT PANDA PARROT PIG POLAR_BEAR RABBIT SHEEP SKELETON_HORSE"
            + " SNIFFER STRIDER TRADER_LLAMA TURTLE WOLF ZOMBIE_HORSE");
    private static final EnumSet<EntityType> ENEMIES = set("BLAZE BOGGED BREEZE CAVE_SPIDER CREAKING CREEPER DROWNED"
            + " ELDER_GUARDIAN ENDER_DRAGON ENDERMAN ENDERMITE EVOKER GHAST GIANT GUARDIAN HOGLIN HUSK ILLUSIONER"
            + " MAGMA_CUBE PHANTOM PIGLIN PIGLIN_BRUTE PILLAGER RAVAGER SHULKER SILVERFISH SKELETON SLIME SPIDER STRAY"
            + " VEX VINDICATOR WARDEN WITCH WITHER WITHER_SKELETON ZOGLIN ZOMBIE ZOMBIE_VILLAGER ZOMBIFIED_PIGLIN");
    private static final EnumSet<EntityType> VILLAGERS = set("VILLAGER WANDERING_TRADER");
    private static final EnumSet<EntityType> WATER = set("COD DOLPHIN GLOW_SQUID PUFFERFISH SALMON SQUID TADPOLE"
            + " TROPICAL_FISH");
    private static final EnumSet<EntityType> AMBIENT = set("BAT");
    private static final EnumSet<EntityType> OTHER_LIVING = set("ALLAY ARMOR_STAND COPPER_GOLEM IRON_GOLEM SNOW_GOLEM");
    private static final EnumSet<EntityType> VEHICLES = set("BOAT CHEST_BOAT MINECART CHEST_MINECART"
            + " COMMAND_BLOCK_MINECART FURNACE_MINECART HOPPER_MINECART SPAWNER_MINECART TNT_MINECART CAMEL DONKEY"
            + " HORSE LLAMA MULE PIG SKELETON_HORSE STRIDER TRADER_LLAMA ZOMBIE_HORSE");
    private static final EnumSet<EntityType> FIREBALLS = set("FIREBALL SMALL_FIREBALL DRAGON_FIREBALL WITHER_SKULL"
            + " WIND_CHARGE BREEZE_WIND_CHARGE");
    private static final EnumSet<EntityType> PROJECTILES = set("ARROW SPECTRAL_ARROW TRIDENT SNOWBALL EGG ENDER_PEARL"
            + " POTION SPLASH_POTION LINGERING_POTION EXPERIENCE_BOTTLE FIREWORK_ROCKET FISHING_BOBBER LLAMA_SPIT"
            + " SHULKER_BULLET FIREBALL SMALL_FIREBALL DRAGON_FIREBALL WITHER_SKULL WIND_CHARGE BREEZE_WIND_CHARGE");
    private static final EnumSet<EntityType> HANGING = set("ITEM_FRAME GLOW_ITEM_FRAME PAINTING LEASH_KNOT");
    private static final Map<Method, Method> TARGETS = new ConcurrentHashMap<>();

    private final UUID id;
    private final EntityType type;
    private final String name;
    private Location location;
    protected Entity self = this;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private Vector velocity = new Vector();
    private boolean onGround = true;
    private boolean removed;
    private double health = 20;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final HostDataContainer data = new HostDataContainer();
    private ProjectileSource shooter;
    private Entity source;
    private ItemStack item;

    protected HostEntity(UUID id, EntityType type, String name, Location at) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.location = at.clone();
    }

    private static EnumSet<EntityType> set(String names) {
        EnumSet<EntityType> s = EnumSet.noneOf(EntityType.class);
        for (String n : names.split(" ")) s.add(EntityType.valueOf(n));
        return s;
    }

    /** The Bukkit interfaces an entity of this type has. */
    static List<Class<?>> kinds(EntityType t) {
        // Only these shared interfaces and the few in the switch are added, with no per-type
        // interface such as Zombie or Cow, so a cast to one fails, unlike on the server.
        List<Class<?>> k = new ArrayList<>(List.of(Entity.class));
        if (ANIMALS.contains(t) || ENEMIES.contains(t) || VILLAGERS.contains(t) || WATER.contains(t)
                || AMBIENT.contains(t) || OTHER_LIVING.contains(t)) k.add(LivingEntity.class);
        if (ANIMALS.contains(t)) k.add(Animals.class);
        if (ENEMIES.contains(t)) k.add(Enemy.class);
        if (VILLAGERS.contains(t)) k.add(AbstractVillager.class);
        if (WATER.contains(t)) k.add(WaterMob.class);
        if (AMBIENT.contains(t)) k.add(Ambient.class);
        if (VEHICLES.contains(t)) k.add(Vehicle.class);
        if (PROJECTILES.contains(t)) k.add(Projectile.class);
        if (FIREBALLS.contains(t)) k.add(Fireball.class);
        if (HANGING.contains(t)) k.add(Hanging.class);
        switch (t) {
            case ITEM_FRAME, GLOW_ITEM_FRAME -> k.add(ItemFrame.class);
            case ARMOR_STAND -> k.add(ArmorStand.class);
            case GHAST -> k.add(Ghast.class);
            case TNT -> k.add(TNTPrimed.class);
            case FALLING_BLOCK -> k.add(FallingBlock.class);
            case ITEM -> k.add(Item.class);
            case FISHING_BOBBER -> k.add(FishHook.class);
            case LIGHTNING_BOLT -> k.add(LightningStrike.class);
            default -> { }
        }
        return k;
    }

    /**
     * Puts a new entity (not a player) into the world and returns it. The result implements the interfaces of its
     * type (Animals, Enemy, Projectile, ItemFrame, ...). name may be null (the type's name is used).
     */
    public static Entity spawn(HostWorld world, EntityType type, String name, Location at) {
        if (type == EntityType.PLAYER) throw new IllegalArgumentException("Players join; they are not spawned");
        Location where = new Location(world, at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch());
        HostEntity base = new HostEntity(HostServer.get().nextEntityId(), type, name, where);
        Entity proxy = (Entity) Proxy.newProxyInstance(HostEntity.class.getClassLoader(),
                kinds(type).toArray(new Class<?>[0]), new Handler(base));
        base.self = proxy;
        world.addEntity(proxy);
        return proxy;
    }

    /** The HostEntity behind an entity made by spawn (or the HostPlayer itself). */
    public static HostEntity of(Entity e) {
        if (e instanceof HostEntity h) return h;
        if (e != null && Proxy.isProxyClass(e.getClass()) && Proxy.getInvocationHandler(e) instanceof Handler h) {
            return h.base;
        }
        throw new IllegalArgumentException("Not a host entity: " + e);
    }

    private record Handler(HostEntity base) implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            if (m.getDeclaringClass() == Object.class) {
                return switch (m.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> base.toString();
                };
            }
            Method target = TARGETS.computeIfAbsent(m, k -> {
                try {
                    return HostEntity.class.getMethod(k.getName(), k.getParameterTypes());
                } catch (NoSuchMethodException e) {
                    return k;
                }
            });
            if (target == m) {
                if (m.isDefault()) return InvocationHandler.invokeDefault(proxy, m, args);
                // An interface method with no matching public HostEntity method and no default
                // body throws here, where the server's entity would carry it out.
                throw new UnsupportedOperationException(m.getName() + " is not acted out for " + base.type);
            }
            try {
                return target.invoke(base, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return type; }

    @Override
    public String getName() {
        if (name != null) return name;
        String n = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    /** An entity's teleport moves it silently (a player's fires PlayerTeleportEvent first). */
    @Override
    public boolean teleport(Location to) {
        // Moves and returns true even when the entity carries passengers, whereas Bukkit's server
        // returns false for an entity with passengers.
        moveTo(to);
        return true;
    }

    /** Moves without a teleport event (dismounting first): walking, riding, a portal the host let through. */
    public void moveTo(Location to) {
        if (vehicle != null) leaveVehicle();
        World from = location.getWorld();
        location = to.clone();
        if (from != to.getWorld() && !(self instanceof Player)) {
            if (from instanceof HostWorld w) w.removeEntity(self);
            if (to.getWorld() instanceof HostWorld w) w.addEntity(self);
        }
    }

    /**
     * The velocity is only stored and never moves the entity, unlike the server, which applies it
     * each tick.
     */
    @Override public void setVelocity(Vector v) { velocity = v; }
    @Override public boolean isOnGround() { return onGround; }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    /** Removed, or living with no health left. */
    @Override
    public boolean isDead() {
        return removed || (self instanceof LivingEntity && health <= 0);
    }

    @Override
    public void remove() {
        removed = true;
        leaveVehicle();
        for (Entity p : getPassengers()) removePassenger(p);
        if (getWorld() instanceof HostWorld w) w.removeEntity(self);
    }

    @Override public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

    @Override
    public boolean addPassenger(Entity passenger) {
        HostEntity p = of(passenger);
        if (p == this || passengers.contains(passenger)) return false;
        p.leaveVehicle();
        passengers.add(passenger);
        p.vehicle = self;
        return true;
    }

    @Override
    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) return false;
        of(passenger).vehicle = null;
        return true;
    }

    @Override public Entity getVehicle() { return vehicle; }
    @Override public boolean isInsideVehicle() { return vehicle != null; }

    @Override
    public boolean leaveVehicle() {
        if (vehicle == null) return false;
        return of(vehicle).removePassenger(self);
    }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    // Damageable / LivingEntity

    public double getHealth() { return health; }
    /**
     * Fixed at 20 for every type, unlike the server, where maximum health comes from the entity's
     * attribute and differs by type (an iron golem has 100).
     */
    public double getMaxHealth() { return 20; }

    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + "(" + health + ")");
        }
        this.health = health;
    }

    public boolean hasPotionEffect(PotionEffectType t) { return effects.containsKey(t); }
    public PotionEffect getPotionEffect(PotionEffectType t) { return effects.get(t); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    public void removePotionEffect(PotionEffectType t) { effects.remove(t); }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    protected void clearPotionEffects() {
        effects.clear();
    }

    /** One tick of effect time: timed effects count down and end; infinite ones stay. */
    void tickEffects() {
        for (PotionEffect e : new ArrayList<>(effects.values())) {
            if (e.isInfinite()) continue;
            if (e.getDuration() <= 1) effects.remove(e.getType());
            else effects.put(e.getType(), e.withDuration(e.getDuration() - 1));
        }
    }

    // Projectile, TNTPrimed, ItemFrame, Item, FallingBlock

    public ProjectileSource getShooter() { return shooter; }
    public void setShooter(ProjectileSource shooter) { this.shooter = shooter; }
    public Entity getSource() { return source; }
    public void setSource(Entity source) { this.source = source; }

    /** The item of a frame or a dropped item; AIR when there is none. */
    public ItemStack getItem() { return item == null ? new ItemStack(Material.AIR, 0) : item; }
    public void setItem(ItemStack item) { this.item = item; }
    public ItemStack getItemStack() { return getItem(); }

    /** A falling block's block: the type of its item (set with setItem), else SAND. */
    public BlockData getBlockData() {
        return HostBlock.data(item == null ? Material.SAND : item.getType(), null);
    }

    @Override
    public String toString() {
        return getName() + " (" + type + ")";
    }
}
