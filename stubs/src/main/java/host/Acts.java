// Stand-in server: the console verbs that act out what players and the world do, one event type each.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Lectern;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockIgniteEvent.IgniteCause;
import org.bukkit.event.block.BlockPistonEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.EntityBlockFormEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.block.SpongeAbsorbEvent;
import org.bukkit.event.block.TNTPrimeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityBreakDoorEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingBreakEvent.RemoveCause;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.player.PlayerTakeLecternBookEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.player.PlayerUnleashEntityEvent;
import org.bukkit.event.raid.RaidTriggerEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class Acts {
    private final Console console;
    private final HostServer server;

    private Acts(Console console) {
        this.console = console;
        this.server = console.server();
    }

    // ------------------------------------------------------------------ firing and printing

    /** Fires a Cancellable event (prints "event <Name>: cancelled|allowed"); true when allowed. */
    private boolean fire(Event e) {
        return server.fire(e);
    }

    /** Fires an event that cannot be cancelled and prints "event <Name>: fired". */
    static void fired(HostServer server, Event e) {
        server.getPluginManager().callEvent(e);
        Out.line("event " + e.getClass().getSimpleName() + ": fired");
    }

    private static void changed(String what) {
        Out.line("  " + what);
    }

    private static String blocks(List<? extends Block> bs, int of) {
        StringJoiner j = new StringJoiner(", ");
        for (Block b : bs) j.add(Args.xyz(b));
        return bs.size() + " of " + of + (bs.isEmpty() ? "" : ": " + j);
    }

    private static String states(List<BlockState> ss, int of) {
        StringJoiner j = new StringJoiner(", ");
        for (BlockState s : ss) j.add(s.getX() + " " + s.getY() + " " + s.getZ());
        return ss.size() + " of " + of + (ss.isEmpty() ? "" : ": " + j);
    }

    private static List<BlockState> statesOf(List<Block> bs, Material m) {
        List<BlockState> out = new ArrayList<>();
        for (Block b : bs) out.add(HostBlock.state(b, m));
        return out;
    }

    /** An unused entity name: base1, base2, ... */
    private String fresh(String base) {
        Args probe = new Args(server, List.of());
        for (int n = 1; ; n++) {
            String name = base + n;
            if (probe.find(name) == null && server.player(name) == null) return name;
        }
    }

    private static String lower(Enum<?> e) {
        return e.name().toLowerCase(Locale.ROOT).replace("_", "");
    }

    /** The item in the verb, or the player's main hand (null when empty). */
    private static ItemStack hand(HostPlayer p, Material given) {
        PlayerInventory inv = p.getInventory();
        if (given != null) inv.setItemInMainHand(new ItemStack(given));
        ItemStack i = inv.getItemInMainHand();
        return i == null || i.getType().isAir() ? null : i;
    }

    private static <T> T as(Entity e, Class<T> type, String what) {
        if (!type.isInstance(e)) throw new Args.Bad(e.getName() + " is not " + what);
        return type.cast(e);
    }

    /** A player or entity name, or "-" for none. */
    private static Entity entityOrNone(Args a) {
        if ("-".equals(a.peek())) {
            a.word();
            return null;
        }
        return a.actor();
    }

    private static void setAll(List<? extends Block> bs, Material m) {
        for (Block b : bs) b.setType(m);
    }

    // ------------------------------------------------------------------ the verbs

    static void register(Console c) {
        new Acts(c).all();
    }

    private void verb(String names, String usage, String help, java.util.function.Consumer<Args> act) {
        console.verb("actions", names, usage, help, act);
    }

    private void all() {
        blocksAndUse();
        entities();
        movement();
        world();
        nature();
    }

    private void blocksAndUse() {
        verb("break", "break <player> <x> <y> <z>", "the player breaks the block (BlockBreakEvent); allowed: it becomes AIR", a -> {
            HostPlayer p = a.player();
            Block b = a.block();
            a.end();
            if (fire(new BlockBreakEvent(b, p))) b.setType(Material.AIR);
        });
        verb("place", "place <player> <x> <y> <z> <MATERIAL>",
                "the player places a block (BlockPlaceEvent); cancelled: the old block comes back", a -> {
            HostPlayer p = a.player();
            Block b = a.block();
            Material m = a.material();
            a.end();
            Material before = b.getType();
            b.setType(m);
            if (!fire(new BlockPlaceEvent(b, p))) b.setType(before);
        });
        verb("use", "use <player> <x> <y> <z> [ITEM] [FACE] [left]",
                "right-clicks (left: left-clicks) the block, holding ITEM or what is in hand (PlayerInteractEvent); prints the use results", a -> {
            HostPlayer p = a.player();
            Block b = a.block();
            Material item = a.optionalMaterial();
            BlockFace face = a.optional(BlockFace.class);
            boolean left = a.option("left") != null;
            a.end();
            interact(p, left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK, hand(p, item), b,
                    face == null ? BlockFace.UP : face);
        });
        verb("use-item", "use-item <player> [ITEM] [left]",
                "uses the held item (or ITEM) in the air: RIGHT_CLICK_AIR (left: LEFT_CLICK_AIR); prints the use results", a -> {
            HostPlayer p = a.player();
            Material item = a.optionalMaterial();
            boolean left = a.option("left") != null;
            a.end();
            interact(p, left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR, hand(p, item), null, null);
        });
        verb("step", "step <player> <x> <y> <z>", "the player steps on the block (PHYSICAL: plates, farmland, eggs)", a -> {
            HostPlayer p = a.player();
            Block b = a.block();
            a.end();
            interact(p, Action.PHYSICAL, null, b, null);
        });
        verb("bucket", "bucket <player> empty|fill <x> <y> <z> [ITEM]",
                "empties a bucket (ITEM: WATER_BUCKET, LAVA_BUCKET) or fills one (ITEM: the result, MILK_BUCKET for milking)", a -> {
            HostPlayer p = a.player();
            String how = a.option("empty", "fill");
            if (how == null) throw new Args.Bad("empty or fill expected");
            Block b = a.block();
            Material item = a.optionalMaterial();
            a.end();
            if (how.equals("empty")) {
                Material full = item == null ? Material.WATER_BUCKET : item;
                if (fire(new PlayerBucketEmptyEvent(p, b, new ItemStack(Material.BUCKET)))) {
                    b.setType(full == Material.LAVA_BUCKET ? Material.LAVA : Material.WATER);
                }
            } else {
                Material result = item == null ? Material.WATER_BUCKET : item;
                if (fire(new PlayerBucketFillEvent(p, b, new ItemStack(result))) && result != Material.MILK_BUCKET) {
                    b.setType(Material.AIR);
                }
            }
        });
        verb("sign", "sign <player> <x> <y> <z> [line|line|...]", "the player writes on a sign (SignChangeEvent)", a -> {
            HostPlayer p = a.player();
            Block b = a.block();
            String[] lines = a.rest().split("\\|", -1);
            // The outcome of the event is not used and the sign's text is never set, whereas a
            // real server writes the allowed lines onto the sign.
            fire(new SignChangeEvent(b, p, lines));
        });
        verb("lectern", "lectern <player> <x> <y> <z>", "the player takes the book from a lectern (PlayerTakeLecternBookEvent)", a -> {
            HostPlayer p = a.player();
            Block b = a.block();
            a.end();
            // The lectern keeps its book and the player gets nothing, even when the event is
            // allowed; a real server hands the book over.
            fire(new PlayerTakeLecternBookEvent(p, (Lectern) HostBlock.state(b, Material.LECTERN)));
        });
    }

    private void interact(HostPlayer p, Action action, ItemStack item, Block b, BlockFace face) {
        PlayerInteractEvent e = new PlayerInteractEvent(p, action, item, b, face);
        server.getPluginManager().callEvent(e);
        Out.line("event PlayerInteractEvent: block use " + e.useInteractedBlock() + ", item use " + e.useItemInHand());
    }

    private void entities() {
        verb("hit", "hit <attacker> <victim> [CAUSE]",
                "a player or entity hits another (EntityDamageByEntityEvent; cause ENTITY_ATTACK, PROJECTILE for projectiles)", a -> {
            Entity by = a.actor();
            Entity victim = a.entity();
            DamageCause cause = a.more() ? a.constant(DamageCause.class)
                    : by instanceof Projectile ? DamageCause.PROJECTILE
                    : by.getType() == EntityType.TNT || by.getType() == EntityType.CREEPER ? DamageCause.ENTITY_EXPLOSION
                    : DamageCause.ENTITY_ATTACK;
            a.end();
            // Only the event is fired. The victim's health never drops, unlike on a real server,
            // where allowed damage hurts it. The damage verb below works the same way.
            fire(new EntityDamageByEntityEvent(by, victim, cause));
        });
        verb("damage", "damage <victim> <CAUSE>", "a player or entity takes damage without an attacker, e.g. FALL (it lands), LAVA (EntityDamageEvent)", a -> {
            Entity victim = a.actor();
            DamageCause cause = a.constant(DamageCause.class);
            a.end();
            fire(new EntityDamageEvent(victim, cause));
            if (cause == DamageCause.FALL) HostEntity.of(victim).setOnGround(true);
        });
        verb("interact", "interact <player> <entity> [ITEM] [off-hand]",
                "the player right-clicks an entity holding ITEM or what is in hand (PlayerInteractEntityEvent)", a -> {
            HostPlayer p = a.player();
            Entity e = a.entity();
            Material item = a.optionalMaterial();
            EquipmentSlot hand = a.option("off-hand") != null ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND;
            a.end();
            if (item != null) p.getInventory().setItem(hand, new ItemStack(item));
            fire(new PlayerInteractEntityEvent(p, e, hand));
        });
        verb("stand", "stand <player> <armor stand>", "the player takes or puts gear on an armor stand (PlayerArmorStandManipulateEvent)", a -> {
            HostPlayer p = a.player();
            ArmorStand s = as(a.entity(), ArmorStand.class, "an armor stand");
            a.end();
            fire(new PlayerArmorStandManipulateEvent(p, s));
        });
        verb("shear", "shear <player> <entity>", "the player shears an entity (PlayerShearEntityEvent)", a -> {
            HostPlayer p = a.player();
            Entity e = a.entity();
            a.end();
            fire(new PlayerShearEntityEvent(p, e));
        });
        verb("leash", "leash <player> <entity>", "the player leashes an entity (PlayerLeashEntityEvent)", a -> {
            HostPlayer p = a.player();
            Entity e = a.entity();
            a.end();
            fire(new PlayerLeashEntityEvent(e, p, p));
        });
        verb("unleash", "unleash <player> <entity>", "the player takes a leash off (PlayerUnleashEntityEvent)", a -> {
            HostPlayer p = a.player();
            Entity e = a.entity();
            a.end();
            fire(new PlayerUnleashEntityEvent(e, p));
        });
        verb("drop", "drop <player> [ITEM] [name]",
                "the player drops ITEM or what is in hand (PlayerDropItemEvent); allowed: it lies there as an item entity", a -> {
            HostPlayer p = a.player();
            Material m = a.optionalMaterial();
            String name = a.more() ? a.word() : null;
            a.end();
            ItemStack stack = m != null ? new ItemStack(m) : hand(p, null);
            if (stack == null) throw new Args.Bad(p.getName() + " holds nothing");
            Entity item = console.put(EntityType.ITEM, name != null ? name : fresh("item"), p.getLocation(), null);
            HostEntity.of(item).setItem(stack);
            if (!fire(new PlayerDropItemEvent(p, (Item) item))) {
                item.remove();
                return;
            }
            if (m == null) p.getInventory().setItemInMainHand(null);
            changed(stack.getType() + " lies at " + Args.xyz(item.getLocation()) + " as " + item.getName());
        });
        verb("pickup", "pickup <player|entity> <item>", "a player or mob picks up an item entity (EntityPickupItemEvent)", a -> {
            LivingEntity who = as(a.actor(), LivingEntity.class, "a living entity");
            Item item = as(a.entity(), Item.class, "an item");
            a.end();
            if (!fire(new EntityPickupItemEvent(who, item))) return;
            item.remove();
            if (who instanceof HostPlayer p) {
                PlayerInventory inv = p.getInventory();
                // Only an empty slot among the first 36 takes the item, and partial stacks are
                // never topped up as a real server would do. With no free slot the item is lost
                // anyway, because it was removed above, while a real server leaves it lying.
                for (int i = 0; i < 36; i++) {
                    if (inv.getItem(i) == null) {
                        inv.setItem(i, item.getItemStack());
                        break;
                    }
                }
            }
        });
        verb("throw", "throw <player> <TYPE> [name]",
                "the player throws or shoots a projectile, e.g. SNOWBALL, TRIDENT (ProjectileLaunchEvent); allowed: it stays as an entity", a -> {
            HostPlayer p = a.player();
            EntityType t = a.constant(EntityType.class);
            String name = a.more() ? a.word() : fresh(lower(t));
            a.end();
            Entity e = console.put(t, name, p.getLocation().add(0, 1.5, 0), null);
            Projectile thrown = as(e, Projectile.class, "a projectile");
            thrown.setShooter(p);
            if (fire(new ProjectileLaunchEvent(thrown))) changed(t + " in flight as " + name);
            else e.remove();
        });
        verb("fish", "fish <player> [STATE] [<x> <y> <z>] [caught entity]",
                "the player fishes (PlayerFishEvent; state FISHING when not given; the hook at x y z or the player's spot)", a -> {
            HostPlayer p = a.player();
            PlayerFishEvent.State state = a.optional(PlayerFishEvent.State.class);
            Location at = a.nextIsNumber() ? a.spot() : p.getLocation();
            Entity caught = a.more() ? a.entity() : null;
            a.end();
            FishHook hook = (FishHook) console.put(EntityType.FISHING_BOBBER, fresh("hook"), at, null);
            hook.setShooter(p);
            fire(new PlayerFishEvent(p, caught, hook, state == null ? PlayerFishEvent.State.FISHING : state));
            // The hook is removed whatever the state, so a FISHING cast leaves no bobber in the
            // world as it would on a real server. Each fish verb makes a new hook.
            hook.remove();
        });
        verb("hang", "hang <player|-> <TYPE> <x> <y> <z> [FACE] [name]",
                "hangs an ITEM_FRAME or PAINTING on a face of the block (HangingPlaceEvent; face UP if not given)", a -> {
            Entity who = entityOrNone(a);
            EntityType t = a.constant(EntityType.class);
            Block b = a.block();
            BlockFace face = a.optional(BlockFace.class);
            String name = a.more() ? a.word() : fresh(lower(t));
            a.end();
            if (face == null) face = BlockFace.UP;
            Player p = who == null ? null : as(who, Player.class, "a player");
            Entity e = console.put(t, name, b.getRelative(face).getLocation(), null);
            Hanging h = as(e, Hanging.class, "a hanging entity");
            if (fire(new HangingPlaceEvent(h, p, b, face))) changed(t + " hangs at " + Args.xyz(e.getLocation()) + " as " + name);
            else e.remove();
        });
        verb("unhang", "unhang <hanging> [player|entity] [CAUSE]",
                "a hanging entity is broken, by a remover (HangingBreakByEntityEvent) or a cause such as EXPLOSION (HangingBreakEvent)", a -> {
            Hanging h = as(a.actor(), Hanging.class, "a hanging entity");
            RemoveCause cause = a.optional(RemoveCause.class);
            Entity remover = cause == null && a.more() ? a.entity() : null;
            if (cause == null) cause = a.optional(RemoveCause.class);
            a.end();
            HangingBreakEvent e = remover != null
                    ? new HangingBreakByEntityEvent(h, remover, cause == null ? RemoveCause.ENTITY : cause)
                    : new HangingBreakEvent(h, cause == null ? RemoveCause.PHYSICS : cause);
            if (fire(e)) h.remove();
        });
        verb("spawn", "spawn <TYPE> <x> <y> <z> <REASON> [name] [@world]",
                "a mob spawns for a reason, e.g. NATURAL, SPAWNER_EGG, PATROL (CreatureSpawnEvent); cancelled: it is gone", a -> {
            EntityType t = a.constant(EntityType.class);
            Location at = a.spot();
            SpawnReason reason = a.constant(SpawnReason.class);
            String name = a.more() ? a.word() : fresh(lower(t));
            a.end();
            Entity e = console.put(t, name, at, null);
            if (!(e instanceof LivingEntity living)) {
                e.remove();
                throw new Args.Bad(t + " is not a mob");
            }
            if (fire(new CreatureSpawnEvent(living, reason))) changed(t + " spawned as " + name);
            else e.remove();
        });
        verb("explode", "explode <entity> <x> <y> <z> [<x> <y> <z>...]",
                "the entity (creeper, tnt...) explodes with these blocks in the blast (EntityExplodeEvent); prints and breaks the blocks left", a -> {
            Entity by = a.actor();
            List<Block> bs = a.blocks();
            a.end();
            if (bs.isEmpty()) throw new Args.Bad("no blocks given");
            EntityExplodeEvent e = new EntityExplodeEvent(by, by.getLocation(), bs, 1f);
            if (!fire(e)) return;
            changed("blocks left to break: " + blocks(e.blockList(), bs.size()));
            // Blocks left in the list simply turn to AIR. No items drop and nearby entities take
            // no damage, unlike in a real explosion.
            setAll(e.blockList(), Material.AIR);
            if (!(by instanceof Player)) by.remove();
        });
    }

    private void movement() {
        verb("mount", "mount <player|entity> <vehicle>", "gets into a boat, minecart, horse... (VehicleEnterEvent)", a -> {
            Entity rider = a.actor();
            Vehicle v = as(a.entity(), Vehicle.class, "a vehicle");
            a.end();
            if (!fire(new VehicleEnterEvent(v, rider))) return;
            HostEntity.of(rider).moveTo(v.getLocation());
            v.addPassenger(rider);
        });
        verb("dismount", "dismount <player|entity>", "gets out of its vehicle (VehicleExitEvent)", a -> {
            Entity rider = a.actor();
            a.end();
            Entity v = rider.getVehicle();
            if (v == null) throw new Args.Bad(rider.getName() + " is in no vehicle");
            if (fire(new VehicleExitEvent((Vehicle) v, as(rider, LivingEntity.class, "a living entity")))) rider.leaveVehicle();
        });
        verb("drive", "drive <vehicle> <x> <y> <z>", "the vehicle moves there with its passengers (VehicleMoveEvent)", a -> {
            Vehicle v = as(a.actor(), Vehicle.class, "a vehicle");
            Location to = a.spot();
            a.end();
            Location from = v.getLocation();
            to.setWorld(from.getWorld());
            List<Entity> riders = v.getPassengers();
            v.teleport(to);
            for (Entity r : riders) {
                HostEntity.of(r).moveTo(to);
                v.addPassenger(r);
            }
            fired(server, new VehicleMoveEvent(v, from, to));
        });
        verb("hit-vehicle", "hit-vehicle <attacker|-> <vehicle>", "a vehicle is damaged (VehicleDamageEvent)", a -> {
            Entity by = entityOrNone(a);
            Vehicle v = as(a.entity(), Vehicle.class, "a vehicle");
            a.end();
            fire(new VehicleDamageEvent(v, by));
        });
        verb("break-vehicle", "break-vehicle <attacker|-> <vehicle>", "a vehicle is destroyed (VehicleDestroyEvent); allowed: it is gone", a -> {
            Entity by = entityOrNone(a);
            Vehicle v = as(a.entity(), Vehicle.class, "a vehicle");
            a.end();
            if (fire(new VehicleDestroyEvent(v, by))) v.remove();
        });
        verb("place-vehicle", "place-vehicle <player> <TYPE> <x> <y> <z> [name]",
                "the player places a boat or minecart (EntityPlaceEvent); cancelled: it is gone", a -> {
            HostPlayer p = a.player();
            EntityType t = a.constant(EntityType.class);
            Location at = a.spot();
            String name = a.more() ? a.word() : fresh(lower(t));
            a.end();
            Entity e = console.put(t, name, at, null);
            if (fire(new EntityPlaceEvent(e, p, at.getBlock().getRelative(BlockFace.DOWN), BlockFace.UP))) {
                changed(t + " placed as " + name);
            } else {
                e.remove();
            }
        });
        verb("glide", "glide <player> [off]", "the player starts (off: stops) gliding with an elytra (EntityToggleGlideEvent)", a -> {
            HostPlayer p = a.player();
            boolean off = a.option("off") != null;
            a.end();
            fire(new EntityToggleGlideEvent(p, !off));
        });
        verb("riptide", "riptide <player> [<x> <y> <z>]",
                "the player launches with a riptide trident (PlayerRiptideEvent), then the dash carries it to x y z if given", a -> {
            HostPlayer p = a.player();
            Location to = a.more() ? a.spot() : null;
            a.end();
            fired(server, new PlayerRiptideEvent(p, new ItemStack(Material.TRIDENT)));
            if (to != null) p.moveTo(to);
        });
        verb("portal", "portal <player|entity> <x> <y> <z> [world]",
                "goes through a portal to x y z (PlayerPortalEvent or EntityPortalEvent); allowed: it arrives there", a -> {
            Entity who = a.actor();
            Location to = a.spot();
            if (a.more()) {
                String w = a.word();
                if (server.world(w) == null) throw new Args.Bad("no world " + w + " is loaded");
                to.setWorld(server.world(w));
            }
            a.end();
            Location from = who.getLocation();
            if (who instanceof HostPlayer p) {
                PlayerPortalEvent e = new PlayerPortalEvent(p, from, to, TeleportCause.NETHER_PORTAL);
                if (fire(e) && e.getTo() != null) p.moveTo(e.getTo());
            } else {
                EntityPortalEvent e = new EntityPortalEvent(who, from, to);
                if (fire(e) && e.getTo() != null) who.teleport(e.getTo());
            }
        });
        verb("die", "die <player> [exp] [ITEM...]",
                "the player dies dropping ITEMs (else its inventory) and exp (PlayerDeathEvent); prints what is kept", a -> {
            HostPlayer p = a.player();
            int exp = a.nextIsNumber() ? a.integer() : 0;
            List<ItemStack> drops = new ArrayList<>();
            while (a.more()) drops.add(new ItemStack(a.material()));
            if (drops.isEmpty()) {
                for (ItemStack i : p.getInventory().getContents()) if (i != null) drops.add(i);
            }
            PlayerDeathEvent e = new PlayerDeathEvent(p, drops, exp);
            fired(server, e);
            List<String> names = new ArrayList<>();
            for (ItemStack i : e.getDrops()) names.add(i.getType().name());
            changed("keep-inventory " + e.getKeepInventory() + ", keep-level " + e.getKeepLevel()
                    + ", drops [" + String.join(", ", names) + "], exp " + e.getDroppedExp());
            // The drops and exp the event reports are only printed, never spawned as item entities
            // or orbs as a real server would; the inventory is just cleared.
            if (!e.getKeepInventory()) p.getInventory().clear();
            p.die();
        });
        verb("respawn", "respawn <player> [bed|anchor]",
                "the player comes back at the world spawn (PlayerRespawnEvent; bed/anchor: as a bed or anchor spawn)", a -> {
            HostPlayer p = a.player();
            String kind = a.option("bed", "anchor");
            a.end();
            Location from = p.getLocation();
            // The bed and anchor flags only mark the event. The spot offered is still the main
            // world's spawn, whereas a real server offers the bed or anchor position.
            PlayerRespawnEvent e = new PlayerRespawnEvent(p, server.mainWorld().getSpawnLocation(),
                    "bed".equals(kind), "anchor".equals(kind));
            fired(server, e);
            Location to = e.getRespawnLocation();
            changed("respawns at " + to.getWorld().getName() + " " + Args.xyz(to));
            p.respawn(to);
            if (from.getWorld() != to.getWorld()) fired(server, new org.bukkit.event.player.PlayerChangedWorldEvent(p, from.getWorld()));
        });
        verb("hunger", "hunger <player> <food level>", "the player's food level changes (FoodLevelChangeEvent); allowed: it is set", a -> {
            HostPlayer p = a.player();
            int level = a.integer();
            a.end();
            int before = p.getFoodLevel();
            FoodLevelChangeEvent e = new FoodLevelChangeEvent(p, level);
            if (fire(e)) {
                p.setFoodLevel(e.getFoodLevel());
                changed("food " + before + " -> " + e.getFoodLevel());
            }
        });
        verb("raid", "raid <player> [<x> <y> <z>]", "the player with Bad Omen starts a raid there (RaidTriggerEvent)", a -> {
            HostPlayer p = a.player();
            Location at = a.more() ? a.spot() : p.getLocation();
            a.end();
            // An allowed trigger starts no raid here, and Bad Omen is not checked; a real server
            // checks the effect and starts the raid.
            fire(new RaidTriggerEvent(() -> at.clone(), at.getWorld(), p));
        });
    }

    private void world() {
        verb("explode-block", "explode-block <x> <y> <z> <x> <y> <z> [<x> <y> <z>...]",
                "the first block (bed, anchor) explodes with the other blocks in the blast (BlockExplodeEvent); prints and breaks the blocks left", a -> {
            Block what = a.block();
            List<Block> bs = a.blocks();
            a.end();
            if (bs.isEmpty()) throw new Args.Bad("no blocks given");
            BlockExplodeEvent e = new BlockExplodeEvent(what, bs, 1f);
            if (!fire(e)) return;
            changed("blocks left to break: " + blocks(e.blockList(), bs.size()));
            setAll(e.blockList(), Material.AIR);
            what.setType(Material.AIR);
        });
        verb("prime", "prime <player|-> <x> <y> <z>",
                "TNT is lit by the player or by redstone (TNTPrimeEvent); allowed: the block becomes a TNT entity", a -> {
            Entity who = entityOrNone(a);
            Block b = a.block();
            a.end();
            TNTPrimeEvent.PrimeCause cause = who instanceof Player ? TNTPrimeEvent.PrimeCause.PLAYER
                    : who != null ? TNTPrimeEvent.PrimeCause.EXPLOSION : TNTPrimeEvent.PrimeCause.REDSTONE;
            if (!fire(new TNTPrimeEvent(b, cause, who))) return;
            b.setType(Material.AIR);
            Entity tnt = console.put(EntityType.TNT, fresh("tnt"), b.getLocation(), null);
            HostEntity.of(tnt).setSource(who);
            changed("TNT primed as " + tnt.getName());
        });
        verb("ignite", "ignite <x> <y> <z> <CAUSE> [player|entity]",
                "a block catches fire, e.g. LAVA, LIGHTNING, FLINT_AND_STEEL (BlockIgniteEvent); allowed: air there becomes FIRE", a -> {
            Block b = a.block();
            IgniteCause cause = a.constant(IgniteCause.class);
            Entity by = a.more() ? a.entity() : null;
            a.end();
            if (fire(new BlockIgniteEvent(b, cause, by)) && b.getType().isAir()) b.setType(Material.FIRE);
        });
        verb("burn", "burn <x> <y> <z>", "fire burns the block away (BlockBurnEvent); allowed: it becomes AIR", a -> {
            Block b = a.block();
            a.end();
            if (fire(new BlockBurnEvent(b, null))) b.setType(Material.AIR);
        });
        verb("spread", "spread <x> <y> <z> <MATERIAL> [<from x> <y> <z>]",
                "MATERIAL (GRASS_BLOCK, FIRE, VINE, MYCELIUM...) spreads to the block (BlockSpreadEvent); allowed: it is set", a -> {
            Block b = a.block();
            Material m = a.material();
            Block source = a.more() ? a.block() : b;
            a.end();
            if (fire(new BlockSpreadEvent(b, source, HostBlock.state(b, m)))) b.setType(m);
        });
        verb("grow", "grow <x> <y> <z> [MATERIAL]", "a crop grows (BlockGrowEvent); allowed: it becomes MATERIAL if given", a -> {
            Block b = a.block();
            Material m = a.optionalMaterial();
            a.end();
            // With no MATERIAL the block keeps its type, so nothing visibly grows; a real crop
            // would advance its age.
            Material next = m == null ? b.getType() : m;
            if (fire(new BlockGrowEvent(b, HostBlock.state(b, next)))) b.setType(next);
        });
        verb("form", "form <x> <y> <z> <MATERIAL> [player|entity]",
                "ICE, SNOW... forms (BlockFormEvent), or an entity forms it, e.g. FROSTED_ICE, a snow golem's SNOW (EntityBlockFormEvent)", a -> {
            Block b = a.block();
            Material m = a.material();
            Entity by = a.more() ? a.entity() : null;
            a.end();
            BlockState next = HostBlock.state(b, m);
            if (fire(by == null ? new BlockFormEvent(b, next) : new EntityBlockFormEvent(by, b, next))) b.setType(m);
        });
        verb("fade", "fade <x> <y> <z> [MATERIAL]",
                "ice melts, snow melts, coral dies... (BlockFadeEvent); allowed: it becomes MATERIAL (ice: WATER, else AIR)", a -> {
            Block b = a.block();
            Material m = a.optionalMaterial();
            a.end();
            Material next = m != null ? m : b.getType() == Material.ICE ? Material.WATER : Material.AIR;
            if (fire(new BlockFadeEvent(b, HostBlock.state(b, next)))) b.setType(next);
        });
        verb("decay", "decay <x> <y> <z>", "leaves decay (LeavesDecayEvent); allowed: AIR", a -> {
            Block b = a.block();
            a.end();
            if (fire(new LeavesDecayEvent(b))) b.setType(Material.AIR);
        });
        verb("tree", "tree <x> <y> <z> [MATERIAL] <x> <y> <z> [<x> <y> <z>...]",
                "a sapling at the first block grows into the listed blocks (StructureGrowEvent; OAK_LOG if not given); prints and sets the blocks left", a -> {
            Block at = a.block();
            Material m = a.optionalMaterial();
            List<Block> bs = a.blocks();
            a.end();
            if (bs.isEmpty()) throw new Args.Bad("no blocks given");
            StructureGrowEvent e = new StructureGrowEvent(at.getLocation(), false, null, statesOf(bs, m == null ? Material.OAK_LOG : m));
            if (!fire(e)) return;
            changed("blocks left to grow: " + states(e.getBlocks(), bs.size()));
            for (BlockState s : e.getBlocks()) s.update();
        });
        verb("flow", "flow <x> <y> <z> <x> <y> <z>",
                "water or lava flows (a dragon egg teleports) from the first block to the second (BlockFromToEvent)", a -> {
            Block from = a.block();
            Block to = a.block();
            a.end();
            if (!fire(new BlockFromToEvent(from, to))) return;
            Material m = from.getType();
            if (m == Material.WATER || m == Material.LAVA) to.setType(m);
            if (m == Material.DRAGON_EGG) {
                to.setType(m);
                from.setType(Material.AIR);
            }
        });
        verb("piston", "piston extend|retract <x> <y> <z> <FACE> [<x> <y> <z>...]",
                "the piston at x y z pushes or pulls the listed blocks towards FACE (BlockPistonExtendEvent/RetractEvent; nothing moves)", a -> {
            String how = a.option("extend", "retract");
            if (how == null) throw new Args.Bad("extend or retract expected");
            Block piston = a.block();
            BlockFace face = a.constant(BlockFace.class);
            List<Block> bs = a.blocks();
            a.end();
            BlockPistonEvent e = how.equals("extend") ? new BlockPistonExtendEvent(piston, bs, face)
                    : new BlockPistonRetractEvent(piston, bs, face);
            fire(e);
        });
        verb("dispense", "dispense <x> <y> <z> [ITEM]",
                "the dispenser at x y z shoots ITEM (ARROW if not given) out of its face (BlockDispenseEvent; set it with block x y z DISPENSER FACE)", a -> {
            Block b = a.block();
            Material m = a.optionalMaterial();
            a.end();
            fire(new BlockDispenseEvent(b, new ItemStack(m == null ? Material.ARROW : m)));
        });
        verb("hopper", "hopper <x> <y> <z> <x> <y> <z>|- [ITEM]",
                "a hopper at the first block moves ITEM into the inventory at the second (-: one with no place) (InventoryMoveItemEvent)", a -> {
            Block from = a.block();
            Block to = null;
            if ("-".equals(a.peek())) a.word();
            else to = a.block();
            Material m = a.optionalMaterial();
            a.end();
            // Both inventories are new and empty, not those of the blocks, and nothing moves when
            // the event is allowed; a real server takes the item from the hopper and puts it into
            // the target.
            HostInventory src = new HostInventory(null, 5, Component.text("Hopper"), from.getLocation());
            HostInventory dst = new HostInventory(null, 27, Component.text("Chest"), to == null ? null : to.getLocation());
            fire(new InventoryMoveItemEvent(src, new ItemStack(m == null ? Material.COBBLESTONE : m), dst));
        });
        verb("portal-create", "portal-create <player|-> <x> <y> <z> [@world]",
                "a nether portal is lit with its bottom-left inside block at x y z, 2 wide (x) and 3 high (PortalCreateEvent)", a -> {
            Entity who = entityOrNone(a);
            Block b = a.block();
            a.end();
            List<Block> inside = new ArrayList<>();
            for (int dy = 0; dy < 3; dy++) for (int dx = 0; dx < 2; dx++) inside.add(b.getRelative(dx, dy, 0));
            PortalCreateEvent e = new PortalCreateEvent(statesOf(inside, Material.NETHER_PORTAL), b.getWorld(), who,
                    PortalCreateEvent.CreateReason.FIRE);
            if (fire(e)) for (BlockState s : e.getBlocks()) s.update();
        });
        verb("lightning", "lightning <x> <y> <z> [CAUSE]", "lightning strikes (LightningStrikeEvent; cause WEATHER if not given)", a -> {
            Location at = a.spot();
            LightningStrikeEvent.Cause cause = a.more() ? a.constant(LightningStrikeEvent.Cause.class) : LightningStrikeEvent.Cause.WEATHER;
            a.end();
            Entity bolt = console.put(EntityType.LIGHTNING_BOLT, fresh("bolt"), at, null);
            fire(new LightningStrikeEvent(at.getWorld(), (LightningStrike) bolt, cause));
            // The bolt is removed right after the event, so it lights no fire and hits nothing, as
            // a real strike can.
            bolt.remove();
        });
    }

    private void nature() {
        verb("sponge", "sponge <x> <y> <z> <x> <y> <z> [<x> <y> <z>...]",
                "a sponge at the first block soaks up the water at the others (SpongeAbsorbEvent); prints and drains the blocks left", a -> {
            Block s = a.block();
            List<Block> bs = a.blocks();
            a.end();
            if (bs.isEmpty()) throw new Args.Bad("no blocks given");
            SpongeAbsorbEvent e = new SpongeAbsorbEvent(s, statesOf(bs, Material.WATER));
            if (!fire(e)) return;
            changed("blocks left to drain: " + states(e.getBlocks(), bs.size()));
            for (BlockState st : e.getBlocks()) st.getBlock().setType(Material.AIR);
            s.setType(Material.WET_SPONGE);
        });
        verb("fall", "fall <x> <y> <z> [name]",
                "the block (SAND if air) starts to fall: a falling block entity spawns (EntitySpawnEvent); allowed: the block becomes AIR", a -> {
            Block b = a.block();
            String name = a.more() ? a.word() : fresh("falling");
            a.end();
            Material m = b.getType().isAir() ? Material.SAND : b.getType();
            Entity e = console.put(EntityType.FALLING_BLOCK, name, b.getLocation().add(0.5, 0, 0.5), m);
            if (fire(new EntitySpawnEvent(e))) {
                b.setType(Material.AIR);
                changed("falling " + m + " as " + name);
            } else {
                e.remove();
            }
        });
        verb("land", "land <falling block> <x> <y> <z>", "the falling block lands there (EntityChangeBlockEvent); allowed: it becomes that block", a -> {
            Entity e = a.actor();
            Block b = a.block();
            a.end();
            Material m = as(e, org.bukkit.entity.FallingBlock.class, "a falling block").getBlockData().getMaterial();
            if (fire(new EntityChangeBlockEvent(e, b, m))) b.setType(m);
            e.remove();
        });
        verb("change", "change <player|entity> <x> <y> <z> <MATERIAL>",
                "an entity changes the block, e.g. an enderman takes it (AIR), a sheep eats grass (DIRT) (EntityChangeBlockEvent)", a -> {
            Entity e = a.actor();
            Block b = a.block();
            Material m = a.material();
            a.end();
            if (fire(new EntityChangeBlockEvent(e, b, m))) b.setType(m);
        });
        verb("break-door", "break-door <mob> <x> <y> <z>", "a mob breaks a door (EntityBreakDoorEvent); allowed: AIR", a -> {
            LivingEntity e = as(a.actor(), LivingEntity.class, "a mob");
            Block b = a.block();
            a.end();
            if (fire(new EntityBreakDoorEvent(e, b))) b.setType(Material.AIR);
        });
        verb("trample", "trample <entity> <x> <y> <z>",
                "a mob steps on the block, e.g. farmland (EntityInteractEvent); allowed: farmland becomes DIRT", a -> {
            Entity e = a.actor();
            Block b = a.block();
            a.end();
            if (fire(new EntityInteractEvent(e, b)) && b.getType() == Material.FARMLAND) b.setType(Material.DIRT);
        });
    }
}
