/*
 * Turns Bukkit server events into region-protection decisions. register subscribes one handler per
 * event type to an EventStages pipeline. Each handler reduces its event to a flag or list rule
 * plus a block position, asks the shared Guard, then cancels, sets a DENY result or trims a block
 * list. Player actors are told through the optional Notice, and non-player causes are judged with
 * a null actor. Movement across boundaries (fluids, pistons, dispensers, hoppers, growth, sponges,
 * falling blocks) is judged from a start and an end position, and fallStart must tag a falling
 * block before landing can check where it came from.
 */
package at.pelnolin.vystormprotect;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;

import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.WaterMob;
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
import org.bukkit.event.entity.EntityBreakDoorEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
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
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.player.PlayerTakeLecternBookEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerUnleashEntityEvent;
import org.bukkit.event.raid.RaidTriggerEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Enforcement for the region flags: nothing here decides anything, it asks the
 * {@link Guard} and cancels whatever a denied flag forbids. Each handler maps
 * its event to a flag and, when a region denies it, cancels silently on mass
 * events (growth, spread, explosions) and tells player actors.
 */
final class ProtectHandlers {

    /** Tells a player why their action was stopped. */
    @FunctionalInterface interface Notice {
        /**
         * Reached only through tell, which filters out a null player, so implementations always
         * receive a non-null player.
         */
        void denied(Player player);
    }

    /** Spawn reasons that are the server or another plugin's doing. */
    private static final Set<String> OWN_SPAWNS = Set.of("COMMAND", "CUSTOM", "SPAWNER_EGG");

    /** Natural reasons, as opposed to breeding/eggs. */
    private static final Set<String> NATURAL = Set.of("NATURAL", "CHUNK_GEN");

    /** Throwables gated by the single {@code throw-items} flag. */
    private static final Set<String> THROWN = Set.of("SNOWBALL", "EGG", "POTION",
            "SPLASH_POTION", "LINGERING_POTION", "TRIDENT", "EXPERIENCE_BOTTLE",
            "WIND_CHARGE");

    /** Golem entity types. */
    private static final Set<String> GOLEMS =
            Set.of("IRON_GOLEM", "SNOW_GOLEM", "COPPER_GOLEM");

    /** A falling block's start position, as three ints (x, y, z) in its
     *  persistent data; read on landing to check a region boundary crossing. */
    static final NamespacedKey FALL_FROM =
            NamespacedKey.fromString("vystormprotect:fall-from");

    /**
     * Shared by the handlers; it answers flag and list questions, boundary crossings, piston
     * moves, bypasses and whether protection is active.
     */
    private final Guard guard;
    /**
     * May be null, in which case tell drops the message but denials still cancel.
     */
    private final Notice notice;

    /**
     * Nothing is subscribed here; events reach the handlers only after register is called.
     */
    ProtectHandlers(Guard guard, Notice notice) {
        this.guard = guard;
        this.notice = notice;
    }

    /** Register every protection listener. */
    void register(Plugin owner, EventStages stages) {
        // Build and block entities.
        stages.handle(owner, BlockPlaceEvent.class, EventStage.PROTECT, this::place);
        stages.handle(owner, BlockBreakEvent.class, EventStage.PROTECT, this::breaking);
        stages.handle(owner, PlayerBucketEmptyEvent.class, EventStage.PROTECT, this::bucketEmpty);
        stages.handle(owner, PlayerBucketFillEvent.class, EventStage.PROTECT, this::bucketFill);
        stages.handle(owner, HangingPlaceEvent.class, EventStage.PROTECT, this::hangingPlace);
        stages.handle(owner, HangingBreakEvent.class, EventStage.PROTECT, this::hangingBreak);
        stages.handle(owner, SignChangeEvent.class, EventStage.PROTECT, this::sign);

        // Player actions.
        stages.handle(owner, PlayerInteractEvent.class, EventStage.PROTECT, true, this::interact);
        stages.handle(owner, PlayerInteractEntityEvent.class, EventStage.PROTECT, this::interactEntity);
        stages.handle(owner, PlayerArmorStandManipulateEvent.class, EventStage.PROTECT, this::standUse);
        stages.handle(owner, PlayerShearEntityEvent.class, EventStage.PROTECT, this::shear);
        stages.handle(owner, PlayerLeashEntityEvent.class, EventStage.PROTECT, this::leash);
        stages.handle(owner, PlayerUnleashEntityEvent.class, EventStage.PROTECT, this::unleash);
        stages.handle(owner, PlayerTakeLecternBookEvent.class, EventStage.PROTECT, this::lectern);
        stages.handle(owner, ProjectileLaunchEvent.class, EventStage.PROTECT, this::launch);
        stages.handle(owner, PlayerFishEvent.class, EventStage.PROTECT, this::fish);

        // Entities and damage.
        stages.handle(owner, EntityDamageEvent.class, EventStage.PROTECT, this::damage);
        stages.handle(owner, VehicleDamageEvent.class, EventStage.PROTECT, this::vehicleDamage);
        stages.handle(owner, VehicleDestroyEvent.class, EventStage.PROTECT, this::vehicleDestroy);
        stages.handle(owner, CreatureSpawnEvent.class, EventStage.PROTECT, this::spawn);
        stages.handle(owner, RaidTriggerEvent.class, EventStage.PROTECT, this::raid);
        // Player, falling-block and mob block changes all arrive here; entityChange splits them by
        // the kind of entity.
        stages.handle(owner, EntityChangeBlockEvent.class, EventStage.PROTECT, this::entityChange);
        stages.handle(owner, EntityInteractEvent.class, EventStage.PROTECT, this::entityInteract);
        // Explosions are not cancelled outright: both explosion handlers only remove protected
        // blocks from the blast list.
        stages.handle(owner, EntityExplodeEvent.class, EventStage.PROTECT, this::entityExplode);
        stages.handle(owner, BlockExplodeEvent.class, EventStage.PROTECT, this::blockExplode);

        // Fire, spread, growth, flow, pistons.
        stages.handle(owner, TNTPrimeEvent.class, EventStage.PROTECT, this::tntPrime);
        stages.handle(owner, BlockIgniteEvent.class, EventStage.PROTECT, this::ignite);
        stages.handle(owner, BlockBurnEvent.class, EventStage.PROTECT, this::burn);
        // Spread events are judged only by spread; form returns early for them, so each is checked
        // once.
        stages.handle(owner, BlockSpreadEvent.class, EventStage.PROTECT, this::spread);
        stages.handle(owner, BlockFormEvent.class, EventStage.PROTECT, this::form);
        stages.handle(owner, BlockFadeEvent.class, EventStage.PROTECT, this::fade);
        stages.handle(owner, BlockGrowEvent.class, EventStage.PROTECT, this::grow);
        stages.handle(owner, StructureGrowEvent.class, EventStage.PROTECT, this::structure);
        stages.handle(owner, SpongeAbsorbEvent.class, EventStage.PROTECT, this::sponge);
        stages.handle(owner, LightningStrikeEvent.class, EventStage.PROTECT, this::lightning);
        stages.handle(owner, BlockFromToEvent.class, EventStage.PROTECT, this::flow);
        stages.handle(owner, BlockPistonExtendEvent.class, EventStage.PROTECT, this::pistonExtend);
        stages.handle(owner, BlockPistonRetractEvent.class, EventStage.PROTECT, this::pistonRetract);
        stages.handle(owner, BlockDispenseEvent.class, EventStage.PROTECT, this::dispense);
        // Covers hoppers and other container-to-container transfers, judged only when items leave
        // a region.
        stages.handle(owner, InventoryMoveItemEvent.class, EventStage.PROTECT, this::hopper);
        stages.handle(owner, PortalCreateEvent.class, EventStage.PROTECT, this::portal);
        stages.handle(owner, PlayerPortalEvent.class, EventStage.PROTECT, this::portalUse);
        stages.handle(owner, EntityPortalEvent.class, EventStage.PROTECT, this::entityPortal);

        // Environment and player hooks.
        stages.handle(owner, FoodLevelChangeEvent.class, EventStage.PROTECT, this::hunger);
        stages.handle(owner, LeavesDecayEvent.class, EventStage.PROTECT, this::leafDecay);
        stages.handle(owner, PlayerDropItemEvent.class, EventStage.PROTECT, this::drop);
        stages.handle(owner, EntityPickupItemEvent.class, EventStage.PROTECT, this::pickup);
        stages.handle(owner, EntityToggleGlideEvent.class, EventStage.PROTECT, this::glide);
        // Only ender-pearl teleports are gated; teleport returns at once for every other cause.
        stages.handle(owner, PlayerTeleportEvent.class, EventStage.PROTECT, this::teleport);

        // Records where falling blocks start; observes only, enforces nothing.
        stages.handle(owner, EntitySpawnEvent.class, EventStage.OBSERVE, this::fallStart);
    }

    // --- Gates -----------------------------------------------------------

    /** Deny for the actor at the block's position; a null block is allowed. */
    private boolean denied(Player actor, Flag flag, Block b) {
        // Passes the block's integer coordinates straight to the guard; the actor may be null for
        // natural or mob causes.
        return b != null && guard.denied(actor, flag, b.getWorld(), b.getX(), b.getY(), b.getZ());
    }

    /** Deny for the actor at the location; a null location is allowed. */
    private boolean denied(Player actor, Flag flag, Location l) {
        // getBlockX and its siblings floor the double coordinates, so a location at x = -0.5 is
        // judged in block column -1, the same column the block overload would use.
        return l != null && guard.denied(actor, flag, l.getWorld(), l.getBlockX(), l.getBlockY(), l.getBlockZ());
    }

    /** Deny for the actor at the entity's position. */
    private boolean denied(Player actor, Flag flag, Entity e) {
        // Judged at the block holding the entity's position, by way of the location overload.
        return e != null && denied(actor, flag, e.getLocation());
    }

    /** Notice one player denial, if there is a player to notice. */
    private void tell(Player player) {
        // Both checks are needed: many callers pass a player that may be null, and notice itself
        // is optional.
        if (player != null && notice != null) notice.denied(player);
    }

    // --- Helpers ---------------------------------------------------------

    /** The player behind an actor: the player themselves, a projectile's
     *  shooting player, or the source of primed TNT; null for anything else. */
    static Player playerOf(Entity damager) {
        if (damager instanceof Player p) return p;
        // A skeleton's arrow has a non-player shooter and falls through to null, so its hit counts
        // as a mob act rather than a player's.
        if (damager instanceof Projectile projectile
                && projectile.getShooter() instanceof Player p) return p;
        // Lets a blast from TNT that a player lit be charged to that player; hangingBreak and
        // damage then apply player flags.
        if (damager instanceof TNTPrimed tnt
                && tnt.getSource() instanceof Player p) return p;
        return null;
    }

    /** Passive mobs and other non-threatening fauna. */
    static boolean passive(Entity e) {
        // Villagers count as passive here; hurtFlag tests for them first so they get their own
        // flag.
        return e instanceof Animals
                || e instanceof AbstractVillager
                || e instanceof WaterMob
                || e instanceof Ambient;
    }

    /**
     * Returns the enum constant's name, or an empty string for null. Callers compare these strings
     * with equals or switch, so a null value matches no case and takes the default path.
     */
    private static String name(Enum<?> value) {
        return value == null ? "" : value.name();
    }

    /**
     * The entity type's constant name, for example "CREEPER"; a null entity yields the empty
     * string, which matches no set and no case.
     */
    private static String type(Entity e) {
        return e == null ? "" : name(e.getType());
    }

    // --- Simple block-keyed gates ----------------------------------------

    /** Whether a place or break is denied: the list rule for the block's
     *  material answers first; without a list answer the build flag decides. */
    private boolean build(Player p, ListRule list, Block b) {
        if (b == null) return false;
        // The list answer is tri-state: true denies, false allows outright even where BUILD is
        // denied, and null defers to the build flag. For example, a material allowed by the place
        // list can be set down inside a no-build region.
        Boolean listed = guard.list(p, list, b.getType().name(),
                b.getWorld(), b.getX(), b.getY(), b.getZ());
        if (listed != null) return listed;
        return denied(p, Flag.BUILD, b);
    }

    void place(BlockPlaceEvent e) {
        // Judged at getBlockPlaced, the new block's position, not at the block that was clicked.
        if (build(e.getPlayer(), ListRule.BLOCK_PLACE, e.getBlockPlaced())) {
            e.setCancelled(true);
            tell(e.getPlayer());
        }
    }

    void breaking(BlockBreakEvent e) {
        if (build(e.getPlayer(), ListRule.BLOCK_BREAK, e.getBlock())) {
            e.setCancelled(true);
            tell(e.getPlayer());
        }
    }

    void bucketEmpty(PlayerBucketEmptyEvent e) {
        if (denied(e.getPlayer(), Flag.BUCKET_EMPTY, e.getBlock())) {
            e.setCancelled(true);
            tell(e.getPlayer());
        }
    }

    void bucketFill(PlayerBucketFillEvent e) {
        ItemStack result = e.getItemStack();
        // A fill whose result is a milk bucket is judged by the milking flag; a null result or any
        // other bucket falls back to bucket-fill.
        Flag flag = result != null && name(result.getType()).equals("MILK_BUCKET")
                ? Flag.MILKING : Flag.BUCKET_FILL;
        if (denied(e.getPlayer(), flag, e.getBlock())) {
            e.setCancelled(true);
            tell(e.getPlayer());
        }
    }

    /** A hanging placed into a region, judged at the block it hangs in. */
    void hangingPlace(HangingPlaceEvent e) {
        // The hanging occupies the neighbour on the clicked face: a frame placed on the east face
        // of the block at (10, 64, 10) is judged at (11, 64, 10).
        Block at = e.getBlock() == null
                ? null : e.getBlock().getRelative(e.getBlockFace());
        // With no block, at is null, and the null block that is passed is allowed by the block
        // gate.
        if (denied(e.getPlayer(), Flag.BUILD, at != null ? at : e.getBlock())) {
            e.setCancelled(true);
            tell(e.getPlayer());
        }
    }

    /** A hanging broken by a player, a projectile, an entity or a blast. */
    void hangingBreak(HangingBreakEvent e) {
        // Only the by-entity subtype carries a remover; every other break leaves it null.
        Entity remover = e instanceof HangingBreakByEntityEvent by ? by.getRemover() : null;
        Player player = playerOf(remover);
        String cause = name(e.getCause());
        Flag flag;
        // A player, direct or behind a projectile or lit TNT, takes precedence: a frame whose
        // remover is TNT a player lit is judged by BUILD against that player, not by
        // explosions-blocks.
        if (player != null) {
            flag = Flag.BUILD;
        } else if (cause.equals("EXPLOSION")) {
            flag = Flag.EXPLOSIONS_BLOCKS;
        } else if (remover != null) {
            flag = Flag.ENTITY_GRIEF;
        } else {
            return; // weather, obstruction, default
        }
        // For explosion and entity causes player is null, so the check runs without an actor and
        // tell does nothing.
        if (denied(player, flag, e.getEntity())) {
            e.setCancelled(true);
            tell(player);
        }
    }

    void sign(SignChangeEvent e) {
        if (denied(e.getPlayer(), Flag.BUILD, e.getBlock())) {
            e.setCancelled(true);
            tell(e.getPlayer());
        }
    }

    // --- Player interaction ----------------------------------------------

    /** The flag guarding use of a held item, or null when none does. */
    static Flag itemFlag(Material hand) {
        // A null hand means an empty hand, which no flag guards.
        if (hand == null) return null;
        // Fireworks are matched by name before the lookup in Blocks, so they map to the fireworks
        // flag whatever that lookup would say.
        if (hand.name().equals("FIREWORK_ROCKET")) return Flag.FIREWORKS;
        return Blocks.item(hand);
    }

    /**
     * Each of the three checks below sets a DENY result on either the clicked block or the held
     * item instead of cancelling the whole event, so one side can be stopped while the other still
     * happens; told limits the player to one notice.
     */
    void interact(PlayerInteractEvent e) {
        Player p = e.getPlayer();
        Block b = e.getClickedBlock();
        Action action = e.getAction();

        // Physical actions come from stepping on blocks; only the block use is judged, and the
        // item checks are skipped by returning.
        if (action == Action.PHYSICAL) {
            // Trampling, pressure plates, tripwire: a denial cancels the block use.
            if (b != null && e.useInteractedBlock() != Event.Result.DENY) {
                Blocks.Use use = Blocks.use(b.getType());
                // Only trample, button and redstone use kinds are gated for a physical action; any
                // other kind leaves flag null and nothing is denied.
                Flag flag = use == Blocks.Use.TRAMPLE ? Flag.CROP_TRAMPLE
                        : use == Blocks.Use.BUTTON ? Flag.INTERACT_BUTTONS
                        : use == Blocks.Use.REDSTONE ? Flag.INTERACT_REDSTONE
                        : null;
                if (flag != null && denied(p, flag, b)) {
                    e.setUseInteractedBlock(Event.Result.DENY);
                }
            }
            return;
        }

        ItemStack item = e.getItem();
        Material hand = (item == null) ? null : item.getType();
        // Set once a denial has notified the player, so the item-flag check further down does not
        // notify again.
        boolean told = false;

        // Item-use list rule, asked at the clicked block or else at the player.
        if (hand != null && action != Action.LEFT_CLICK_AIR
                && action != Action.LEFT_CLICK_BLOCK
                && e.useItemInHand() != Event.Result.DENY) {
            // Clicking air has no block, so the item-use list is asked at the player's own block
            // position instead.
            Location at = b != null ? b.getLocation() : p.getLocation();
            // Only an explicit true denies here; false or null leave the item to the later flag
            // check, unlike build, where false allows outright.
            if (Boolean.TRUE.equals(guard.list(p, ListRule.ITEM_USE, hand.name(), at.getWorld(),
                    at.getBlockX(), at.getBlockY(), at.getBlockZ()))) {
                e.setUseItemInHand(Event.Result.DENY);
                tell(p);
                told = true;
            }
        }

        // Right-clicking a usable block: its use flag at the clicked block.
        // Signs take the build flag, and only for items that edit them.
        if (action == Action.RIGHT_CLICK_BLOCK && b != null
                && e.useInteractedBlock() != Event.Result.DENY) {
            Blocks.Use use = Blocks.use(b.getType());
            Flag flag = use == Blocks.Use.SIGN
                    ? (Blocks.signItem(hand) ? Flag.BUILD : null)
                    : Blocks.flag(use);
            // Using a sign without an editing item leaves flag null, so plain clicks on a sign go
            // through.
            if (flag != null && denied(p, flag, b)) {
                e.setUseInteractedBlock(Event.Result.DENY);
                // When a sign edit is refused, the held item is denied as well, so neither the
                // sign nor the item takes effect.
                if (flag == Flag.BUILD && use == Blocks.Use.SIGN) {
                    e.setUseItemInHand(Event.Result.DENY);
                }
                tell(p);
                told = true;
            }
        }

        // Items gated by their own flag: checked at the clicked face and the
        // clicked block, or at the player when clicking air.
        Flag itemFlag = (action == Action.RIGHT_CLICK_BLOCK
                || action == Action.RIGHT_CLICK_AIR) ? itemFlag(hand) : null;
        // Skipped when the list rule or an earlier result has already denied the item, which also
        // avoids a second notice.
        if (itemFlag != null && e.useItemInHand() != Event.Result.DENY) {
            // The target is the neighbour on the clicked face, or the clicked block itself when
            // there is no face. Clicking the top of the block at (0, 64, 0) gives a target at (0,
            // 65, 0), and a denial at either block stops the item; clicking air is judged where
            // the player stands.
            Block target = (b == null) ? null
                    : b.getRelative(e.getBlockFace() == null ? BlockFace.SELF : e.getBlockFace());
            boolean deny = target != null
                    ? denied(p, itemFlag, target) || denied(p, itemFlag, b)
                    : denied(p, itemFlag, p);
            if (deny) {
                e.setUseItemInHand(Event.Result.DENY);
                if (!told) tell(p);
            }
        }
    }

    /**
     * One flag is picked from the held item and the entity kind, in that order; entities that
     * match no branch are not gated here.
     */
    void interactEntity(PlayerInteractEntityEvent e) {
        Entity target = e.getRightClicked();
        Player p = e.getPlayer();
        Flag flag = null;

        // Name tags go first, for any living entity other than a player.
        ItemStack hand = null;
        // The inventory lookup sits in a try so that a failing lookup leaves hand null; the
        // name-tag branch is then skipped, but frames, stands and villagers are still judged.
        try {
            hand = (e.getHand() == null || p.getInventory() == null)
                    ? null : p.getInventory().getItem(e.getHand());
        } catch (RuntimeException ignored) { }
        // Armor stands are living entities, so naming one is judged by the name-tag flag rather
        // than armor-stand-use; naming a villager likewise takes name-tag, not trading.
        if (hand != null && name(hand.getType()).equals("NAME_TAG")
                && target instanceof LivingEntity
                && !(target instanceof Player)) {
            flag = Flag.NAME_TAG;
        } else if (target instanceof ItemFrame frame) {
            // A filled frame rotates its item; an empty one takes an item.
            flag = (frame.getItem() != null && !Blocks.air(frame.getItem().getType()))
                    ? Flag.FRAME_ROTATE : Flag.FRAMES_STANDS;
        } else if (target instanceof ArmorStand) {
            flag = Flag.ARMOR_STAND_USE;
        } else if (target instanceof AbstractVillager) {
            flag = Flag.VILLAGER_TRADING;
        }
        if (flag != null && denied(p, flag, target)) {
            e.setCancelled(true);
            tell(p);
        }
    }

    void standUse(PlayerArmorStandManipulateEvent e) {
        if (denied(e.getPlayer(), Flag.ARMOR_STAND_USE, e.getRightClicked())) {
            e.setCancelled(true);
            tell(e.getPlayer());
        }
    }

    void shear(PlayerShearEntityEvent e) {
        if (denied(e.getPlayer(), Flag.SHEARING, e.getEntity())) {
            e.setCancelled(true);
            tell(e.getPlayer());
        }
    }

    void leash(PlayerLeashEntityEvent e) {
        // Leashing and unleashing share one flag, so a region that denies it both keeps new leads
        // off and keeps existing leads on.
        if (denied(e.getPlayer(), Flag.LEASH, e.getEntity())) {
            e.setCancelled(true);
            tell(e.getPlayer());
        }
    }

    void unleash(PlayerUnleashEntityEvent e) {
        if (denied(e.getPlayer(), Flag.LEASH, e.getEntity())) {
            e.setCancelled(true);
            tell(e.getPlayer());
        }
    }

    void lectern(PlayerTakeLecternBookEvent e) {
        // A missing lectern gives a null location, which the location gate allows.
        Location at = e.getLectern() == null ? null : e.getLectern().getLocation();
        if (denied(e.getPlayer(), Flag.LECTERN_TAKE, at)) {
            e.setCancelled(true);
            tell(e.getPlayer());
        }
    }

    // --- Throwables, fishing, combat -------------------------------------

    void launch(ProjectileLaunchEvent e) {
        Projectile thrown = e.getEntity();
        if (thrown == null) return;
        // Only player-thrown items named in THROWN are gated; an arrow, for instance, is not in
        // the set and passes.
        if (thrown.getShooter() instanceof Player p
                && THROWN.contains(type(thrown))) {
            // Judged where the player stands, not where the projectile would land.
            if (denied(p, Flag.THROW_ITEMS, p)) {
                e.setCancelled(true);
                tell(p);
            }
        }
    }

    void fish(PlayerFishEvent e) {
        Player p = e.getPlayer();
        // Casting is denied when either the player's position or the hook's is denied, and a null
        // hook lets that second check allow. Pulling an entity is judged at that entity, and every
        // other state, such as landing a fish, passes.
        boolean deny = switch (name(e.getState())) {
            case "FISHING" -> denied(p, Flag.FISHING, p)
                    || denied(p, Flag.FISHING, e.getHook());
            case "CAUGHT_ENTITY" -> e.getCaught() != null
                    && denied(p, Flag.FISHING, e.getCaught());
            default -> false;
        };
        if (deny) {
            e.setCancelled(true);
            tell(p);
        }
    }

    /** The flag guarding player damage to a victim, if any. */
    static Flag hurtFlag(Entity victim) {
        // Order matters: villagers also satisfy passive, so they are tested first; golems are
        // recognised by type name.
        if (victim instanceof AbstractVillager) return Flag.HURT_VILLAGERS;
        if (passive(victim)) return Flag.ANIMALS_HURT;
        if (GOLEMS.contains(type(victim))) return Flag.HURT_GOLEMS;
        if (victim instanceof Enemy) return Flag.HURT_MONSTERS;
        // Any other victim gets null, and a player's hit on it is not gated.
        return null;
    }

    void damage(EntityDamageEvent e) {
        Entity victim = e.getEntity();
        Entity damager = e instanceof EntityDamageByEntityEvent by
                ? by.getDamager() : null;
        Player attacker = playerOf(damager);

        // A player hit by another player returns untouched. A player's own arrow or TNT counts as
        // self damage and is judged by DAMAGE at the victim, with no actor and no notice.
        if (victim instanceof Player) {
            // Damage by another player is not gated here.
            if (attacker != null && attacker != victim) return;
            // Self and environmental damage to a player.
            if (denied(null, Flag.DAMAGE, victim)) e.setCancelled(true);
            return;
        }

        // Item frames and armor stands: a player's hit, a blast, or another entity.
        if (victim instanceof ItemFrame || victim instanceof ArmorStand) {
            // The cause-name test covers both block and entity explosion causes. A player behind
            // the blast still wins, and with no player, no blast and no damaging entity (fire,
            // say) the flag is null and the hit passes.
            Flag flag = attacker != null ? Flag.FRAMES_STANDS
                    : name(e.getCause()).contains("EXPLOSION") ? Flag.EXPLOSIONS_BLOCKS
                    : damager != null ? Flag.ENTITY_GRIEF : null;
            if (flag != null && denied(attacker, flag, victim)) {
                e.setCancelled(true);
                tell(attacker);
            }
            return;
        }

        if (attacker == null) return; // mobs, environment: not a player's act
        Flag flag = hurtFlag(victim);
        if (flag != null && denied(attacker, flag, victim)) {
            e.setCancelled(true);
            tell(attacker);
        }
    }

    void vehicleDamage(VehicleDamageEvent e) {
        // Damage from mobs, the environment or a null attacker is not gated, since playerOf
        // returns null for all of them.
        Player p = playerOf(e.getAttacker());
        if (p != null && denied(p, Flag.VEHICLES_BREAK, e.getVehicle())) {
            e.setCancelled(true);
            tell(p);
        }
    }

    void vehicleDestroy(VehicleDestroyEvent e) {
        Player p = playerOf(e.getAttacker());
        if (p != null && denied(p, Flag.VEHICLES_BREAK, e.getVehicle())) {
            e.setCancelled(true);
            tell(p);
        }
    }

    /** The spawn flag an entity and reason value indicate, if any. */
    static Flag spawnFlag(Entity entity, String type, String reason) {
        // PATROL is tested before the entity type, so any patrol member maps to the patrol flag.
        // Phantoms and traders get their own flags only for natural spawns; for other reasons they
        // go on to the checks below.
        if (reason.equals("PATROL")) return Flag.PATROL_SPAWN;
        if (type.equals("PHANTOM") && reason.equals("NATURAL")) return Flag.PHANTOM_SPAWN;
        if ((type.equals("WANDERING_TRADER") || type.equals("TRADER_LLAMA"))
                && reason.equals("NATURAL")) return Flag.TRADER_SPAWN;
        // Any remaining monster maps to monster-spawn whatever its reason, a spawner included,
        // while animals are gated only for natural and chunk-generation spawns, so bred animals
        // pass.
        if (entity instanceof Enemy) return Flag.MONSTER_SPAWN;
        if (entity instanceof Animals && NATURAL.contains(reason)) return Flag.ANIMAL_SPAWN;
        return null;
    }

    void spawn(CreatureSpawnEvent e) {
        String reason = name(e.getSpawnReason());
        // Commands, custom spawns and spawn eggs skip every rule here, the list rules included.
        if (OWN_SPAWNS.contains(reason)) return;
        Location l = e.getLocation();
        if (l == null || l.getWorld() == null) return;
        Entity entity = e.getEntity();
        String type = type(entity);

        // The list rules answer before the flags; without an answer the
        // flag decides.
        Boolean byType = guard.list(null, ListRule.SPAWN_TYPES, type,
                l.getWorld(), l.getBlockX(), l.getBlockY(), l.getBlockZ());
        // A type answer settles the spawn: true cancels, and false allows without asking the
        // reason list or the flags.
        if (byType != null) {
            if (byType) e.setCancelled(true);
            return;
        }
        Boolean byReason = guard.list(null, ListRule.SPAWN_REASONS, reason,
                l.getWorld(), l.getBlockX(), l.getBlockY(), l.getBlockZ());
        if (byReason != null) {
            if (byReason) e.setCancelled(true);
            return;
        }

        Flag flag = spawnFlag(entity, type, reason);
        if (flag != null && denied(null, flag, l)) e.setCancelled(true);
    }

    void raid(RaidTriggerEvent e) {
        // A raid without a location gives null, which the location gate allows, so the player
        // check alone can still cancel.
        Location at = e.getRaid() == null ? null : e.getRaid().getLocation();
        // Denied at either the raid's location or the triggering player.
        if (denied(null, Flag.RAIDS, at) || denied(null, Flag.RAIDS, e.getPlayer())) {
            e.setCancelled(true);
        }
    }

    /** The grief flag an entity changing a block maps to. */
    static Flag griefFlag(EntityChangeBlockEvent e, Entity entity) {
        // Door breaking is a subtype of the block-change event, so any entity breaking a door maps
        // to the zombie-doors flag, whatever its type.
        if (e instanceof EntityBreakDoorEvent) return Flag.ZOMBIE_DOORS;
        // Unlisted types, and a null entity by way of the empty type name, fall to entity-grief.
        return switch (type(entity)) {
            case "ENDERMAN" -> Flag.ENDERMAN_PICKUP;
            case "WITHER" -> Flag.WITHER_BLOCKS;
            case "RAVAGER" -> Flag.RAVAGER_BLOCKS;
            case "SILVERFISH" -> Flag.SILVERFISH_BLOCKS;
            case "SHEEP" -> Flag.SHEEP_EAT_GRASS;
            case "VILLAGER" -> Flag.VILLAGER_FARMING;
            default -> Flag.ENTITY_GRIEF;
        };
    }

    void entityChange(EntityChangeBlockEvent e) {
        Entity entity = e.getEntity();
        Block b = e.getBlock();

        // A player's change is judged as trampling when the block's use kind is trample and as
        // building otherwise, and the player is told.
        if (entity instanceof Player p) {
            Flag flag = Blocks.use(b.getType()) == Blocks.Use.TRAMPLE
                    ? Flag.CROP_TRAMPLE : Flag.BUILD;
            if (denied(p, flag, b)) {
                e.setCancelled(true);
                tell(p);
            }
            return;
        }
        // A falling block landing: the arrival gate.
        if (entity instanceof FallingBlock fb) {
            landing(e, fb, b);
            return;
        }
        // A non-player on a trample-kind block is judged as trampling too, so a mob on crops is
        // checked by the crop flag rather than its grief flag.
        Flag flag = Blocks.use(b.getType()) == Blocks.Use.TRAMPLE
                ? Flag.CROP_TRAMPLE : griefFlag(e, entity);
        if (denied(null, flag, b)) {
            e.setCancelled(true);
        }
    }

    /** The arrival crossing: a falling block that started outside a region
     *  denying falling blocks in may not land inside it. */
    private void landing(EntityChangeBlockEvent e, FallingBlock falling, Block b) {
        // Only a landing that places a block is judged.
        Material to = e.getTo();
        // Landings that turn the block to air are not judged, nor is any landing when fromString
        // gave a null key.
        if (to == null || Blocks.air(to) || FALL_FROM == null) return;
        // Unreadable persistent data means nothing to enforce.
        int[] from;
        try {
            from = falling.getPersistentDataContainer()
                    .get(FALL_FROM, PersistentDataType.INTEGER_ARRAY);
        } catch (RuntimeException unreadable) {
            return;
        }
        // A fall with no record, because fallStart skipped it or its write failed, lands freely; a
        // malformed array is treated the same.
        if (from == null || from.length != 3) return;
        // The guard receives the recorded start and the landing block, both taken in the landing
        // block's world.
        if (guard.crosses(Flag.FALLING_BLOCKS_IN, b.getWorld(),
                from[0], from[1], from[2], b.getX(), b.getY(), b.getZ())) {
            e.setCancelled(true);
        }
    }

    /** Record a falling block's start position for the arrival check. No-op
     *  while the guard is inactive or outside indexed worlds. */
    void fallStart(EntitySpawnEvent e) {
        // While the guard is inactive no start position is written, so a block that begins falling
        // then is not judged when it lands.
        if (!(e.getEntity() instanceof FallingBlock falling)
                || FALL_FROM == null || !guard.active()) return;
        Location l = e.getLocation();
        if (l == null || l.getWorld() == null
                || !guard.index().hasWorld(l.getWorld().getName())) return;
        // A failing write leaves the fall unrecorded.
        try {
            // Stored as the spawn location's block coordinates in x, y, z order, the layout
            // landing reads back.
            falling.getPersistentDataContainer().set(FALL_FROM,
                    PersistentDataType.INTEGER_ARRAY,
                    new int[] {l.getBlockX(), l.getBlockY(), l.getBlockZ()});
        } catch (RuntimeException ignored) { }
    }

    void entityInteract(EntityInteractEvent e) {
        if (e.getEntity() instanceof Player) return; // handled by interact
        Block b = e.getBlock();
        // Only trample-kind blocks are gated for non-player entities; other block presses pass.
        if (b != null && Blocks.use(b.getType()) == Blocks.Use.TRAMPLE
                && denied(null, Flag.CROP_TRAMPLE, b)) {
            e.setCancelled(true);
        }
    }

    // --- Explosions and fire ---------------------------------------------

    /** The explosion flag an entity source names, if not the generic one. */
    static Flag explosionFlag(Entity source) {
        // A null source has the empty type name and is not a Fireball, so it takes the generic
        // explosions-blocks flag.
        return switch (type(source)) {
            case "TNT", "TNT_MINECART" -> Flag.TNT;
            case "CREEPER" -> Flag.CREEPER_BLOCKS;
            case "WITHER", "WITHER_SKULL" -> Flag.WITHER_BLOCKS;
            case "ENDER_DRAGON" -> Flag.DRAGON_BLOCKS;
            // A fireball maps to the ghast flag only when a Ghast shot it; any other fireball
            // takes the generic flag.
            default -> source instanceof Fireball ball
                    && ball.getShooter() instanceof Ghast
                    ? Flag.GHAST_BLOCKS : Flag.EXPLOSIONS_BLOCKS;
        };
    }

    /** Strip denied blocks from an explosion's destruction list. A flag under
     *  the entity-grief parent also answers to explosions-blocks. */
    private void filter(List<Block> blocks, Flag own) {
        // With the guard inactive the list is left whole.
        if (!guard.active()) return;
        // If a source flag such as creeper-blocks has entity-grief as its parent, a block stays
        // standing when either that flag or explosions-blocks denies at it.
        boolean both = own.parent() == Flag.ENTITY_GRIEF;
        // Removing from the event's own list keeps those blocks standing while the explosion and
        // its other effects still happen.
        blocks.removeIf(b -> denied(null, own, b)
                || (both && denied(null, Flag.EXPLOSIONS_BLOCKS, b)));
    }

    void entityExplode(EntityExplodeEvent e) {
        filter(e.blockList(), explosionFlag(e.getEntity()));
    }

    void blockExplode(BlockExplodeEvent e) {
        filter(e.blockList(), Flag.EXPLOSIONS_BLOCKS);
    }

    void tntPrime(TNTPrimeEvent e) {
        // Only a priming player counts as the actor; dispensers, fire or other entities give null
        // and no notice.
        Player p = e.getPrimingEntity() instanceof Player player ? player : null;
        if (denied(p, Flag.TNT, e.getBlock())) {
            // The bypass is asked only after a denial, with p passed as is, null included; when
            // the guard reports a bypass the TNT is primed anyway.
            if (!guard.bypasses(p)) {
                e.setCancelled(true);
                tell(p);
            }
        }
    }

    void ignite(BlockIgniteEvent e) {
        Player p = e.getPlayer();
        String cause = name(e.getCause());
        // Lava and lightning each get their own flag; every other cause, flint and steel or
        // spreading fire among them, takes the general fire flag.
        Flag flag = cause.equals("LAVA") ? Flag.LAVA_FIRE
                : cause.equals("LIGHTNING") ? Flag.LIGHTNING_FIRE : Flag.FIRE;
        if (denied(p, flag, e.getBlock())) {
            // As with TNT, a reported bypass lets the ignition stand despite the denial.
            if (!guard.bypasses(p)) {
                e.setCancelled(true);
                tell(p);
            }
        }
    }

    void burn(BlockBurnEvent e) {
        // Burning has no actor, so it is cancelled silently by the fire flag alone.
        if (denied(null, Flag.FIRE, e.getBlock())) e.setCancelled(true);
    }

    /** The growth-family flag a newly spread block maps to, if any. */
    static Flag spreadFlag(Material next) {
        if (next == null) return null;
        return switch (next.name()) {
            // Spreading fire shares the general fire flag with ignition and burning.
            case "FIRE", "SOUL_FIRE" -> Flag.FIRE;
            case "GRASS_BLOCK" -> Flag.GRASS_SPREAD;
            case "MYCELIUM" -> Flag.MYCELIUM_SPREAD;
            case "VINE", "CAVE_VINES", "WEEPING_VINES", "TWISTING_VINES",
                    "GLOW_LICHEN" -> Flag.VINE_SPREAD;
            case "SCULK", "SCULK_VEIN", "SCULK_SENSOR",
                    "SCULK_SHRIEKER" -> Flag.SCULK_SPREAD;
            case "BROWN_MUSHROOM", "RED_MUSHROOM" -> Flag.MUSHROOM_SPREAD;
            case "KELP", "BAMBOO", "CHORUS_FLOWER",
                    "CHORUS_PLANT" -> Flag.CROP_GROWTH;
            default -> null;
        };
    }

    void spread(BlockSpreadEvent e) {
        BlockState next = e.getNewState();
        // Judged at the block that changes, not at the block the spread came from; materials that
        // spreadFlag does not list pass.
        Flag flag = next == null ? null : spreadFlag(next.getType());
        if (flag != null && denied(null, flag, e.getBlock())) {
            e.setCancelled(true);
        }
    }

    void form(BlockFormEvent e) {
        if (e instanceof BlockSpreadEvent) return; // handled by spread
        BlockState next = e.getNewState();
        // A null new state gives an empty name, which matches neither branch below.
        String n = next == null ? "" : name(next.getType());
        Block b = e.getBlock();

        // Blocks made by an entity never reach the ice and snow flags below: a player is gated
        // only for frosted ice, a snow golem only for its trail, and any other entity passes.
        if (e instanceof EntityBlockFormEvent by) {
            Entity who = by.getEntity();
            if (who instanceof Player p) {
                if (n.equals("FROSTED_ICE") && denied(p, Flag.FROST_WALKER, b)) {
                    e.setCancelled(true);
                }
            } else if (type(who).equals("SNOW_GOLEM")
                    && denied(null, Flag.SNOW_GOLEM_TRAIL, b)) {
                e.setCancelled(true);
            }
            return;
        }
        // Only natural ice and snow forming are gated; other forms pass.
        Flag flag = n.equals("ICE") ? Flag.ICE_FORM
                : n.equals("SNOW") ? Flag.SNOW_FORM : null;
        if (flag != null && denied(null, flag, b)) e.setCancelled(true);
    }

    /** The fade flag a block's material maps to; null is never cancelled. */
    static Flag fadeFlag(Material type) {
        if (type == null) return null;
        String n = type.name();
        return switch (n) {
            case "ICE" -> Flag.ICE_MELT;
            case "SNOW" -> Flag.SNOW_MELT;
            // Fire burning out and frost-walker ice melting are left ungated.
            case "FIRE", "SOUL_FIRE", "FROSTED_ICE" -> null;
            // "TUBE_CORAL_BLOCK" contains CORAL and is not dead, so it maps to coral-death;
            // "DEAD_TUBE_CORAL" falls to block-fade along with every unlisted material.
            default -> n.contains("CORAL") && !n.startsWith("DEAD_")
                    ? Flag.CORAL_DEATH : Flag.BLOCK_FADE;
        };
    }

    void fade(BlockFadeEvent e) {
        Block b = e.getBlock();
        Flag flag = b == null ? null : fadeFlag(b.getType());
        if (flag != null && denied(null, flag, b)) e.setCancelled(true);
    }

    void grow(BlockGrowEvent e) {
        if (e instanceof BlockFormEvent) return; // BlockFormEvent subclasses it; handled by form
        if (denied(null, Flag.CROP_GROWTH, e.getBlock())) e.setCancelled(true);
    }

    void structure(StructureGrowEvent e) {
        Location at = e.getLocation();
        // An inactive guard, or a location without a world, leaves the growth untouched.
        if (at == null || at.getWorld() == null || !guard.active()) return;
        // Each placed block is checked as a crossing from the growth's origin, so a tree rooted
        // outside a region loses only the blocks that would land inside a region denying growth
        // in; the rest still grows.
        World w = at.getWorld();
        // Drop the blocks a growth would place across a region boundary.
        e.getBlocks().removeIf(s -> guard.crosses(Flag.GROWTH_IN, w,
                at.getBlockX(), at.getBlockY(), at.getBlockZ(),
                s.getX(), s.getY(), s.getZ()));
    }

    void sponge(SpongeAbsorbEvent e) {
        Block s = e.getBlock();
        // The sponge's own position starts every crossing, and each drained block is the end.
        if (s == null || !guard.active()) return;
        // A sponge at a boundary must not drain water across it.
        e.getBlocks().removeIf(x -> guard.crosses(Flag.SPONGES_IN, s.getWorld(),
                s.getX(), s.getY(), s.getZ(), x.getX(), x.getY(), x.getZ()));
    }

    void lightning(LightningStrikeEvent e) {
        // A deliberately fired strike stays.
        String cause = name(e.getCause());
        // Command and custom strikes return first, so only other strikes are judged at their
        // location.
        if (cause.equals("COMMAND") || cause.equals("CUSTOM")) return;
        if (e.getLightning() != null
                && denied(null, Flag.LIGHTNING, e.getLightning().getLocation())) {
            e.setCancelled(true);
        }
    }

    void flow(BlockFromToEvent e) {
        Block from = e.getBlock();
        Block to = e.getToBlock();
        if (from == null || to == null) return;
        // A dragon egg teleporting is checked at both ends.
        if (name(from.getType()).equals("DRAGON_EGG")) {
            // Denied at either the egg's position or its destination.
            if (denied(null, Flag.DRAGON_EGG, from) || denied(null, Flag.DRAGON_EGG, to)) {
                e.setCancelled(true);
            }
            return;
        }
        // Fluids: only flow crossing into a region is judged.
        if (guard.crosses(Flag.FLUID_INFLOW, to.getWorld(),
                from.getX(), from.getY(), from.getZ(),
                to.getX(), to.getY(), to.getZ())) {
            e.setCancelled(true);
        }
    }

    // --- Pistons ---------------------------------------------------------

    private static int[][] positions(List<Block> blocks) {
        // Keeps the event's order, so row i holds the coordinates of blocks.get(i); an empty list
        // gives an empty array.
        int[][] out = new int[blocks.size()][];
        for (int i = 0; i < out.length; i++) {
            Block b = blocks.get(i);
            out[i] = new int[] {b.getX(), b.getY(), b.getZ()};
        }
        return out;
    }

    void pistonExtend(BlockPistonExtendEvent e) {
        Block base = e.getBlock();
        BlockFace d = e.getDirection();
        // The direction becomes a one-block step: extending east passes (1, 0, 0), and the guard
        // decides from the base, the moved blocks and that step.
        if (guard.piston(base.getWorld(), base.getX(), base.getY(), base.getZ(),
                positions(e.getBlocks()), d.getModX(), d.getModY(), d.getModZ())) {
            e.setCancelled(true);
        }
    }

    void pistonRetract(BlockPistonRetractEvent e) {
        // The moved blocks are judged in both the event's direction and its opposite.
        Block base = e.getBlock();
        BlockFace d = e.getDirection();
        // Built once and shared by both guard calls.
        int[][] moved = positions(e.getBlocks());
        World w = base.getWorld();
        int x = base.getX(), y = base.getY(), z = base.getZ();
        // A retract whose direction step is (0, 1, 0) is also tested with (0, -1, 0), and either
        // denial cancels.
        if (guard.piston(w, x, y, z, moved, d.getModX(), d.getModY(), d.getModZ())
                || guard.piston(w, x, y, z, moved, -d.getModX(), -d.getModY(), -d.getModZ())) {
            e.setCancelled(true);
        }
    }

    void dispense(BlockDispenseEvent e) {
        Block b = e.getBlock();
        BlockData data = b.getBlockData();
        // Blocks whose data has no facing are not judged.
        if (!(data instanceof Directional directional)) return;
        // A dispenser at (5, 64, 5) facing north is judged as crossing into (5, 64, 4).
        BlockFace f = directional.getFacing();
        // Judged by crossing from the dispenser into the block it faces.
        if (guard.crosses(Flag.DISPENSE_IN, b.getWorld(),
                b.getX(), b.getY(), b.getZ(),
                b.getX() + f.getModX(), b.getY() + f.getModY(),
                b.getZ() + f.getModZ())) {
            e.setCancelled(true);
        }
    }

    void hopper(InventoryMoveItemEvent e) {
        // A source without a location, or one without a world, is not judged.
        Location from = e.getSource().getLocation();
        if (from == null || from.getWorld() == null) return;
        Location to = e.getDestination().getLocation();
        // A missing or cross-world destination counts as nowhere.
        boolean nowhere = to == null || to.getWorld() == null
                || !to.getWorld().equals(from.getWorld());
        // Only items leaving a region are judged.
        if (guard.leaves(Flag.HOPPER_OUT, from.getWorld(),
                from.getBlockX(), from.getBlockY(), from.getBlockZ(),
                nowhere ? Rules.NOWHERE : to.getBlockX(),
                nowhere ? 0 : to.getBlockY(),
                nowhere ? 0 : to.getBlockZ())) {
            e.setCancelled(true);
        }
    }

    // --- Portals, hunger, leaves -----------------------------------------

    void portal(PortalCreateEvent e) {
        Player p = e.getEntity() instanceof Player player ? player : null;
        // The first portal block that is denied without a bypass cancels the whole portal and ends
        // the scan, so the player is told once.
        for (BlockState s : e.getBlocks()) {
            if (guard.denied(p, Flag.PORTALS_CREATE, s.getWorld(),
                    s.getX(), s.getY(), s.getZ()) && !guard.bypasses(p)) {
                e.setCancelled(true);
                tell(p);
                return;
            }
        }
    }

    void portalUse(PlayerPortalEvent e) {
        Player p = e.getPlayer();
        // Denied at the origin or the destination; a null end allows that side.
        if (denied(p, Flag.PORTAL_USE, e.getFrom()) || denied(p, Flag.PORTAL_USE, e.getTo())) {
            e.setCancelled(true);
            tell(p);
        }
    }

    void entityPortal(EntityPortalEvent e) {
        if (e.getEntity() instanceof Player) return; // handled by portalUse
        if (denied(null, Flag.PORTAL_USE, e.getFrom()) || denied(null, Flag.PORTAL_USE, e.getTo())) {
            e.setCancelled(true);
        }
    }

    void hunger(FoodLevelChangeEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        // Only a drop in food level is blocked: 20 to 19 is cancelled in a denying region, while
        // eating from 15 to 18 passes.
        if (e.getFoodLevel() < p.getFoodLevel() && denied(null, Flag.HUNGER, p)) {
            e.setCancelled(true);
        }
    }

    void leafDecay(LeavesDecayEvent e) {
        if (denied(null, Flag.LEAF_DECAY, e.getBlock())) e.setCancelled(true);
    }

    // --- Items and movement ----------------------------------------------

    void drop(PlayerDropItemEvent e) {
        // Judged where the dropping player stands.
        if (denied(e.getPlayer(), Flag.ITEM_DROP, e.getPlayer())) {
            e.setCancelled(true);
            tell(e.getPlayer());
        }
    }

    void pickup(EntityPickupItemEvent e) {
        // Player pickups are cancelled without a notice; both checks use the item entity's
        // position, and mobs are judged with no actor.
        if (e.getEntity() instanceof Player p) {
            if (denied(p, Flag.ITEM_PICKUP, e.getItem())) e.setCancelled(true);
        } else if (denied(null, Flag.MOB_PICKUP, e.getItem())) {
            e.setCancelled(true);
        }
    }

    void glide(EntityToggleGlideEvent e) {
        // Only starting to glide is gated; stopping a glide is never cancelled.
        if (e.isGliding() && e.getEntity() instanceof Player p &&
                denied(p, Flag.ELYTRA, p)) {
            e.setCancelled(true);
            tell(p);
        }
    }

    void teleport(PlayerTeleportEvent e) {
        if (!name(e.getCause()).equals("ENDER_PEARL")) return;
        Player p = e.getPlayer();
        // A denial at either the landing point or the throw point stops the pearl; a null end
        // allows that side.
        if (denied(p, Flag.PEARLS, e.getTo()) || denied(p, Flag.PEARLS, e.getFrom())) {
            e.setCancelled(true);
            tell(p);
        }
    }
}
