// Acts out the protection jobs (P1-P27) on the stand-in server: an op, a stranger (Steve) and a builder
// member (Alex) stand in the spawn area (spawn preset, radius 16 around 0 0); each line's events and what
// the players were told are checked.
package at.pelnolin.vystormprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostPlayer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProtectJobsTest extends ServerTest {
    /**
     * The actionbar line Steve gets when the protection refuses him. Most tests pass it as an
     * expected line after a denied action, and p27 counts how often it appears.
     */
    static final String PROTECTED = "Steve actionbar: This area is protected.";

    @BeforeEach
    void setUp() {
        // The area must exist before Alex can be added to it, so the member command comes last.
        // Every test then starts with Steve as a stranger, Alex as a builder member and Admin as
        // an op.
        start("join Admin op", "join Steve", "join Alex", "/protect spawn 16", "/protect member spawn add Alex builder");
    }

    /**
     * Gives the live player object, so tests can check position, flight, food, walk speed and
     * effects directly rather than through the printed output.
     */
    HostPlayer player(String name) {
        return server.server().player(name);
    }

    @Test
    void p1to3BuildingBucketsHangingsAndSigns() {
        // Spawn covers 16 blocks around 0 0, so 2 65 2 lies inside. The stranger's bucket is
        // refused, while the builder member's same action passes.
        run(in("bucket Steve empty 2 65 2 WATER_BUCKET"), PROTECTED, "BucketEmptyEvent: cancelled");
        run(in("bucket Alex empty 2 65 2 WATER_BUCKET"), "BucketEmptyEvent: allowed");
        // With bucket-fill allowed, filling a water bucket passes. Filling a milk bucket at the
        // cow's spot is still cancelled.
        run("/protect flag spawn bucket-fill allow", "put COW cow1 3 65 3");
        run(in("bucket Steve fill 3 65 3 WATER_BUCKET"), "BucketFillEvent: allowed");
        run(in("bucket Steve fill 3 65 3 MILK_BUCKET"), "BucketFillEvent: cancelled");
        run(in("hang Steve ITEM_FRAME 2 65 2 NORTH"), "HangingPlaceEvent: cancelled");
        run(in("hang Alex ITEM_FRAME 2 65 2 NORTH frame1"), "HangingPlaceEvent: allowed");
        run(in("unhang frame1 Steve"), "HangingBreakByEntityEvent: cancelled");
        // A hanging entity is kept whether a player or an explosion breaks it, so both break
        // events are covered.
        run(in("unhang frame1 EXPLOSION"), "HangingBreakEvent: cancelled");
        run(in("sign Steve 2 65 2 Hi"), "SignChangeEvent: cancelled");
        run(in("sign Alex 2 65 2 Hi"), "SignChangeEvent: allowed");
        run("block 7 65 7 OAK_SIGN");
        // Using a dye on a sign denies both the block and the item. A stick is left at DEFAULT,
        // meaning the protection does not decide.
        run(in("use Steve 7 65 7 BLACK_DYE"), "block use DENY, item use DENY");
        run(in("use Steve 7 65 7 STICK"), "block use DEFAULT, item use DEFAULT");
        run(in("break Steve 2 64 2"), "BlockBreakEvent: cancelled");
        run(in("break Alex 3 64 3"), "BlockBreakEvent: allowed");
        // At x 40 the spot is outside the 16 radius, so placing there is not touched.
        run(in("place Steve 40 65 0 STONE"), "BlockPlaceEvent: allowed");
        // Allow mode turns the block-break list into the only breakable blocks. Stone at 4 64 4
        // may break, while dirt at 5 64 5 stays protected.
        run("/protect lists spawn block-break mode allow", "/protect lists spawn block-break add stone",
                "block 4 64 4 STONE", "block 5 64 5 DIRT");
        run(in("break Steve 4 64 4"), "BlockBreakEvent: allowed");
        run(in("break Steve 5 64 5"), "BlockBreakEvent: cancelled");
        // Build is allowed, but tnt on the block-place list is still refused, so the list is
        // checked even when build allows.
        run("/protect flag spawn build allow", "/protect lists spawn block-place add tnt");
        run(in("place Steve 6 65 6 TNT"), "BlockPlaceEvent: cancelled");
        run(in("place Steve 6 65 6 STONE"), "BlockPlaceEvent: allowed");
    }

    @Test
    void p4UsingBlocks() {
        run("block 8 65 8 CHEST", "block 9 65 9 OAK_DOOR", "block 10 65 1 LEVER", "block 10 64 3 FARMLAND",
                "block 10 65 5 ANVIL", "block 10 65 7 ENDER_CHEST", "block 40 65 1 CHEST");
        run(in("use Steve 8 65 8"), PROTECTED, "block use DENY");
        run(in("use Alex 8 65 8"), "block use DEFAULT");
        // Doors stay usable by strangers, while the lever, trampling farmland and the anvil are
        // denied. The ender chest and the chest outside the area are left at DEFAULT.
        run(in("use Steve 9 65 9"), "block use DEFAULT");
        run(in("use Steve 10 65 1"), "block use DENY");
        run(in("step Steve 10 64 3"), "block use DENY");
        run(in("use Steve 10 65 5"), "block use DENY");
        run(in("use Steve 10 65 7"), "block use DEFAULT");
        run(in("use Steve 40 65 1"), "block use DEFAULT");
        // The anvil flag opens only anvils; the chest at 8 65 8 stays denied.
        run("/protect flag spawn anvil allow");
        run(in("use Steve 10 65 5"), "block use DEFAULT");
        run(in("use Steve 8 65 8"), "block use DENY");
    }

    @Test
    void p5UsingHeldItems() {
        run(in("use-item Steve FLINT_AND_STEEL"), PROTECTED, "item use DENY");
        run(in("use Steve 2 64 2 FIRE_CHARGE UP"), "item use DENY");
        run(in("use Steve 2 64 2 BONE_MEAL UP"), "item use DENY");
        run(in("use Steve 2 64 2 COW_SPAWN_EGG UP"), "item use DENY");
        // Firework rockets, the member's flint and steel, and use outside the area are all left at
        // DEFAULT.
        run(in("use-item Steve FIREWORK_ROCKET"), "item use DEFAULT");
        run(in("use Alex 2 64 2 FLINT_AND_STEEL UP"), "item use DEFAULT");
        run(in("use Steve 40 64 0 FLINT_AND_STEEL UP"), "item use DEFAULT");
        // A listed item is denied even for the builder member Alex, who also gets the notice.
        run("/protect lists spawn item-use add ender_pearl");
        run(in("use-item Alex ENDER_PEARL"), "Alex actionbar: This area is protected.", "item use DENY");
        run(in("use-item Alex SNOWBALL"), "item use DEFAULT");
    }

    @Test
    void p6EntityInteraction() {
        run("put COW cow1 3 65 3", "put VILLAGER vil1 4 65 4", "put ITEM_FRAME frame1 5 65 5 DIAMOND",
                "put ARMOR_STAND stand1 6 65 6", "put SHEEP sheep1 7 65 7", "block 8 65 8 LECTERN");
        run(in("interact Steve cow1 NAME_TAG"), PROTECTED, "cancelled");
        run(in("interact Alex cow1 NAME_TAG"), "allowed");
        // Villager trading is allowed until its flag is set to deny.
        run(in("interact Steve vil1 AIR"), "allowed");
        run("/protect flag spawn villager-trading deny");
        run(in("interact Steve vil1 AIR"), "cancelled");
        run(in("interact Steve frame1"), "cancelled");
        run(in("stand Steve stand1"), "cancelled");
        run(in("shear Steve sheep1"), "cancelled");
        // Shearing, leashing and lectern use are refused for the stranger but pass for the member.
        run(in("shear Alex sheep1"), "allowed");
        run(in("leash Steve cow1"), "cancelled");
        run(in("unleash Steve cow1"), "cancelled");
        run(in("lectern Steve 8 65 8"), "cancelled");
        run(in("lectern Alex 8 65 8"), "allowed");
    }

    @Test
    void p7DropPickUpThrowFish() {
        run("put ZOMBIE z1 2 65 2");
        // Before the arena preset, drops, pickups, throws and fishing by a stranger in spawn all
        // pass. A zombie picking up an item is cancelled.
        run(in("drop Steve DIAMOND d1"), "PlayerDropItemEvent: allowed");
        run(in("pickup Steve d1"), "EntityPickupItemEvent: allowed");
        run(in("drop Alex GOLD_INGOT g1"), "allowed");
        run(in("pickup z1 g1"), "EntityPickupItemEvent: cancelled");
        run(in("throw Steve SNOWBALL"), "ProjectileLaunchEvent: allowed");
        run(in("fish Steve"), "PlayerFishEvent: allowed");
        // The arena preset plus the two deny flags make drops, snowball throws and fishing refused
        // for the stranger. Arrows and the member's drops still pass.
        run("/protect preset spawn arena", "/protect flag spawn throw-items deny", "/protect flag spawn fishing deny");
        run(in("drop Steve DIAMOND"), PROTECTED, "PlayerDropItemEvent: cancelled");
        run(in("drop Alex DIAMOND"), "PlayerDropItemEvent: allowed");
        run(in("throw Steve SNOWBALL"), "ProjectileLaunchEvent: cancelled");
        run(in("throw Steve ARROW"), "ProjectileLaunchEvent: allowed");
        run(in("fish Steve"), "PlayerFishEvent: cancelled");
        // Steve now stands at 40, outside. His cast with the hook at 3 65 3 is cancelled, but with
        // the hook at 41 65 0 it passes, so the hook's spot decides.
        run("tp Steve 40 65 0");
        run(in("fish Steve FISHING 3 65 3"), "PlayerFishEvent: cancelled");
        run(in("fish Steve FISHING 41 65 0"), "PlayerFishEvent: allowed");
    }

    @Test
    void p8p9HurtingEntitiesVehiclesAndPvp() {
        run("put COW cow1 3 65 3", "put IRON_GOLEM golem1 2 65 3", "put ZOMBIE z1 2 65 2", "put BOAT boat1 4 65 2",
                "put ARMOR_STAND stand1 6 65 6", "put CREEPER c1 5 65 5");
        run(in("hit Steve cow1"), PROTECTED, "cancelled");
        run(in("hit Alex cow1"), "allowed");
        // Passive and golem mobs, armor stands and boats are kept. A hostile zombie may be hit,
        // and a creeper hitting the stand is cancelled too.
        run(in("hit Steve golem1"), "cancelled");
        run(in("hit Steve z1"), "allowed");
        run(in("hit Steve stand1"), "cancelled");
        run(in("hit c1 stand1"), "cancelled");
        run(in("hit-vehicle Steve boat1"), "VehicleDamageEvent: cancelled");
        run(in("break-vehicle Alex boat1"), "VehicleDestroyEvent: allowed");
        // With damage denied, mob-on-player and player-on-player hits are cancelled. Steve at 40
        // still cannot hurt Alex, though hurting himself passes.
        run("/protect flag spawn damage deny");
        run(in("hit z1 Steve"), "cancelled");
        run(in("hit Steve Alex"), "cancelled");
        run("tp Steve 40 65 0");
        run(in("hit Steve Alex"), "cancelled");
        run(in("hit Steve Steve"), "allowed");
        // The arena preset turns on pvp in both directions.
        run("/protect preset spawn arena");
        run(in("hit Steve Alex"), "allowed");
        run(in("hit Alex Steve"), "allowed");
    }

    @Test
    void p10InvincibleFallGraceKeepAndHunger() {
        run(in("damage Steve LAVA"), "allowed");
        run("/protect flag spawn invincible allow");
        // Invincible cancels lava damage. Setting it to inherit drops that, after which
        // fall-damage deny alone cancels the fall.
        run(in("damage Steve LAVA"), "cancelled");
        run("/protect flag spawn invincible inherit", "/protect flag spawn fall-damage deny");
        run(in("damage Steve FALL"), "cancelled");
        run(in("/protect flag spawn keepinv allow"), "Unknown flag keepinv.");
        run("/protect flag spawn keep-inventory allow", "/protect flag spawn keep-xp allow");
        // With both keep flags on, Alex keeps 7 levels and the gold ingot, so there are no drops
        // and exp is 0.
        run(in("die Alex 7 GOLD_INGOT"), "keep-inventory true, keep-level true, drops [], exp 0");
        run("/protect flag spawn hunger deny");
        run(in("hunger Steve 5"), "cancelled");
        // Flight is granted inside spawn. Walking out to 40 removes it after two ticks.
        run("/protect flag spawn flight allow", "tick", "fly Steve up", "walk Steve 40 65 0", "tick 2");
        assertFalse(player("Steve").getAllowFlight());
        // After flight is taken away, exactly the next fall is cancelled and the one after is
        // allowed. A death outside then drops the diamond and 5 exp normally.
        run(in("damage Steve FALL"), "cancelled");
        run(in("damage Steve FALL"), "allowed");
        run(in("die Steve 5 DIAMOND"), "keep-inventory false, keep-level false, drops [DIAMOND], exp 5");
    }

    @Test
    void p11p12SpawningRaidsAndMobGrief() {
        // Natural zombie spawns are refused inside but not at x 40. Egg spawns and cows pass,
        // while phantoms, patrols and wandering traders are refused.
        run(in("spawn ZOMBIE 3 65 3 NATURAL"), "cancelled");
        run(in("spawn ZOMBIE 40 65 3 NATURAL"), "allowed");
        run(in("spawn ZOMBIE 3 65 3 SPAWNER_EGG"), "allowed");
        run(in("spawn COW 3 65 3 NATURAL"), "allowed");
        run(in("spawn PHANTOM 3 65 3 NATURAL"), "cancelled");
        run(in("spawn PILLAGER 3 65 3 PATROL"), "cancelled");
        run(in("spawn WANDERING_TRADER 3 65 3 NATURAL"), "cancelled");
        // In allow mode with zombie listed, only zombies spawn naturally; the skeleton is
        // cancelled.
        run("/protect lists spawn spawn-types mode allow", "/protect lists spawn spawn-types add zombie");
        run(in("spawn ZOMBIE 3 65 3 NATURAL"), "allowed");
        run(in("spawn SKELETON 3 65 3 NATURAL"), "cancelled");
        run(in("raid Steve"), "cancelled");
        run("tp Steve 40 65 0");
        // Steve is outside at 40 and the raid is placed at 60 65 0, so it passes where the raid
        // inside spawn did not.
        run(in("raid Steve 60 65 0"), "allowed");
        run("put ZOMBIE zd 2 65 2", "block 2 65 2 OAK_DOOR", "put ENDERMAN e1 3 65 3", "put SHEEP sh1 3 65 3",
                "block 4 64 4 FARMLAND", "put SNOW_GOLEM sg 5 65 5");
        // Mob grief is refused inside: door breaking, enderman and sheep block changes, trampling
        // and snow golem trails. The enderman at 40 is unaffected.
        run(in("break-door zd 2 65 2"), "cancelled");
        run(in("change e1 3 64 3 AIR"), "cancelled");
        run(in("change e1 40 64 0 AIR"), "allowed");
        run(in("change sh1 3 64 3 DIRT"), "cancelled");
        run(in("trample zd 4 64 4"), "cancelled");
        run(in("form 5 65 5 SNOW sg"), "cancelled");
        run("/protect flag spawn enderman-pickup allow");
        run(in("change e1 3 64 3 AIR"), "allowed");
    }

    @Test
    void p13p14ExplosionsFireAndLightning() {
        run("put CREEPER c1 15 65 0", "put TNT t1 15 65 0", "block 2 64 2 TNT", "block 30 64 2 TNT");
        // The creeper stands inside, so 14 64 0 is removed from the blast list. The blocks at 17
        // and 20 lie outside the 16 radius and stay, giving 2 of 3.
        run(in("explode c1 14 64 0 17 64 0 20 64 0"), "blocks left to break: 2 of 3: 17 64 0, 20 64 0");
        run(in("explode t1 14 64 0 18 64 0"), "blocks left to break: 1 of 2: 18 64 0");
        // A block explosion at 0 64 0 keeps 1 64 0 and leaves only 20 64 0 to break.
        run(in("explode-block 0 64 0 1 64 0 20 64 0"), "blocks left to break: 1 of 2: 20 64 0");
        run("/protect flag spawn creeper-blocks allow", "put CREEPER c2 15 65 0");
        run(in("explode c2 13 64 0"), "blocks left to break: 0 of 1");
        // Priming TNT inside is refused both with Steve and with no player, marked by the dash.
        // The TNT at 30 64 2 is outside and passes.
        run(in("prime Steve 2 64 2"), PROTECTED, "TNTPrimeEvent: cancelled");
        run(in("prime - 2 64 2"), "TNTPrimeEvent: cancelled");
        run(in("prime Steve 30 64 2"), "TNTPrimeEvent: allowed");
        run(in("ignite 2 65 2 LAVA"), "cancelled");
        run(in("ignite 2 65 2 FLINT_AND_STEEL Steve"), "cancelled");
        run(in("ignite 40 65 2 FLINT_AND_STEEL Steve"), "allowed");
        run(in("burn 2 64 2"), "cancelled");
        run(in("spread 2 65 2 FIRE"), "cancelled");
        // Lightning inside is cancelled unless its cause is a command.
        run(in("lightning 2 65 2"), "cancelled");
        run(in("lightning 2 65 2 COMMAND"), "allowed");
        // Once Admin turns on bypass, Admin's own ignition inside passes.
        run("Admin /protect bypass");
        run(in("ignite 3 65 3 FLINT_AND_STEEL Admin"), "allowed");
    }

    @Test
    void p15p16NaturalChangesAndBorderCrossing() {
        // Grass and vine spread, crop growth and ice forming are refused inside; grass at x 40 is
        // not.
        run(in("spread 2 64 2 GRASS_BLOCK"), "cancelled");
        run(in("spread 2 65 2 VINE"), "cancelled");
        run(in("spread 40 64 2 GRASS_BLOCK"), "allowed");
        run(in("grow 2 65 2 WHEAT"), "cancelled");
        run(in("form 2 65 2 ICE"), "cancelled");
        run(in("form 2 65 2 FROSTED_ICE Steve"), "cancelled");
        run("block 3 65 3 ICE", "block 3 67 3 BRAIN_CORAL_BLOCK", "block 3 68 3 FIRE", "block 3 69 3 OAK_LEAVES");
        // Ice melting and coral dying are kept. Fire burning out and leaf decay still pass.
        run(in("fade 3 65 3"), "cancelled");
        run(in("fade 3 67 3"), "cancelled");
        run(in("fade 3 68 3"), "allowed");
        run(in("decay 3 69 3"), "allowed");
        run("block 17 65 0 WATER", "block 5 65 5 DRAGON_EGG", "block 18 65 0 PISTON");
        // Water flowing from 17, outside, into 16, inside, is cancelled. Flowing outward or within
        // the area passes.
        run(in("flow 17 65 0 16 65 0"), "cancelled");
        run(in("flow 16 65 0 17 65 0"), "allowed");
        run(in("flow 15 65 0 14 65 0"), "allowed");
        // The dragon egg at 5 65 5 is refused a move out to 40 65 5.
        run(in("flow 5 65 5 40 65 5"), "cancelled");
        // The piston at 18 pushing west moves the block at 17 to 16, inside, and is cancelled.
        // Pushing east moves it to 20 and passes.
        run(in("piston extend 18 65 0 WEST 17 65 0"), "cancelled");
        run(in("piston extend 18 65 0 EAST 19 65 0"), "allowed");
        run("block 17 65 0 DISPENSER WEST", "block 20 65 0 DISPENSER WEST", "block 2 65 2 HOPPER", "block 30 65 0 HOPPER");
        // Both dispensers face west. The one at 17 outputs into 16, inside, and is cancelled,
        // while the one at 20 outputs at 19 and passes.
        run(in("dispense 17 65 0"), "cancelled");
        run(in("dispense 20 65 0"), "allowed");
        // A hopper inside may move items only to a spot inside. Moving to 30 65 0, or with a dash
        // as target, is cancelled.
        run(in("hopper 2 65 2 30 65 0"), "cancelled");
        run(in("hopper 2 65 2 3 65 3"), "allowed");
        run(in("hopper 2 65 2 -"), "cancelled");
        // The tree at 20 grows 20 66 0 outside and 15 66 0 inside. Only the outside block stays,
        // giving 1 of 2.
        run(in("tree 20 65 0 20 66 0 15 66 0"), "blocks left to grow: 1 of 2: 20 66 0");
        run("block 18 64 0 SPONGE", "block 15 64 0 WATER", "block 19 64 0 WATER");
        // The sponge at 18 may drain water at 19, outside, but not at 15, inside.
        run(in("sponge 18 64 0 15 64 0 19 64 0"), "blocks left to drain: 1 of 2: 19 64 0");
        run("block 20 70 0 SAND", "fall 20 70 0 f1", "block 5 70 0 SAND", "fall 5 70 0 f2");
        // Sand from x 20 landing at 15, inside, is cancelled. Sand that started inside and lands
        // inside passes.
        run(in("land f1 15 65 0"), "cancelled");
        run(in("land f2 5 65 0"), "allowed");
    }

    @Test
    void p17p18PortalsAndMovement() {
        run("world nether");
        // Creating a portal is refused inside and allowed at x 40.
        run(in("portal-create Steve 1 65 1"), PROTECTED, "cancelled");
        run(in("portal-create Steve 40 65 1"), "allowed");
        run("/protect flag spawn portal-use deny", "put ZOMBIE z1 3 65 3");
        // With portal-use denied, the stranger and the zombie are refused. The member passes.
        run(in("portal Steve 0 65 0 nether"), "PlayerPortalEvent: cancelled");
        run(in("portal Alex 0 65 0 nether"), "PlayerPortalEvent: allowed");
        run(in("portal z1 0 65 0 nether"), "EntityPortalEvent: cancelled");
        run("tp Alex 2 65 2 world", "tick", "/protect flag spawn elytra deny", "/protect flag spawn pearls deny",
                "/protect flag spawn chorus-fruit deny");
        // Elytra, pearl and chorus-fruit denies hit only the stranger. A command teleport out to
        // 40 still passes.
        run(in("glide Steve"), "cancelled");
        run(in("glide Alex"), "allowed");
        run(in("tp Steve 40 65 5 ENDER_PEARL"), "cancelled");
        run(in("tp Steve 5 65 5 CHORUS_FRUIT"), "Steve actionbar: You cannot do that here.", "cancelled");
        run(in("tp Steve 40 65 5 COMMAND"), "allowed");
        // With entry denied, a command teleport in is refused. Alex, a member, may move in and
        // out.
        run("tick", "/protect flag spawn entry deny");
        run(in("tp Steve 5 65 5 COMMAND"), "Steve actionbar: You may not enter spawn.", "cancelled");
        run(in("tp Alex 40 65 5"), "allowed");
        run("tp Alex 5 65 5", "walk Steve 14 65 0", "tick");
        // Steve walked to 14 and the tick after shows the notice. He ends past 16, while Alex
        // stays at 5.
        run(in("tick"), "Steve actionbar: You may not enter spawn.");
        assertTrue(player("Steve").getLocation().getX() > 16);
        assertEquals(5, player("Alex").getLocation().getX());
        // Exit deny pushes Steve back inside once he walks out to 20, leaving him below 16.
        run("/protect flag spawn entry inherit", "/protect flag spawn exit deny", "walk Steve 10 65 0", "tick",
                "walk Steve 20 65 0", "tick");
        run(in("tick"), "Steve actionbar: You may not leave spawn.");
        assertTrue(player("Steve").getLocation().getX() < 16);
        // entry and exit both denied: pushed out once, not pulled back in
        run("/protect flag spawn entry deny", "walk Steve 20 65 0", "tick");
        // With entry and exit both denied, Steve is pushed out once. Six more ticks show no
        // notice, so he is not pulled back in.
        run(in("walk Steve 14 65 0", "tick", "tick"), "Steve actionbar: You may not enter spawn.");
        assertFalse(run("tick 6").contains("You may not"));
        assertTrue(player("Steve").getLocation().getX() > 16);
        run("/protect flag spawn entry inherit", "tp Steve 5 65 5", "tick");
        run("/protect flag spawn exit inherit", "/protect flag spawn mount deny", "/protect flag spawn riptide deny",
                "put BOAT boat1 3 65 3");
        // Mounting and placing vehicles are refused for the stranger only.
        run(in("mount Steve boat1"), "You cannot do that here.", "cancelled");
        run(in("mount Alex boat1"), "allowed");
        run(in("place-vehicle Steve MINECART 4 65 1"), "cancelled");
        run(in("place-vehicle Alex MINECART 4 65 1"), "allowed");
        // The riptide toward 30 is refused, and two ticks later Steve is still inside.
        run(in("riptide Steve 30 65 0"), "Steve actionbar: You cannot do that here.");
        run("tick", "tick");
        assertTrue(player("Steve").getLocation().getX() < 16);
    }

    @Test
    void p19PluginFlagsAnsweredPerSpot() throws Exception {
        run("offer Shops trade player Trading", "offer Shops weather area Weather", "Admin /protect", "row Admin areas spawn",
                "tab Admin page flags");
        // Flags that other plugins offer are set through the menu, first for everyone. After
        // switching the subject, they are set for members.
        run(in("select Admin pflag.shops.trade deny"), "Trading = deny");
        run(in("select Admin pflag.shops.weather allow"), "Weather = allow");
        run("select Admin subject members", "select Admin pflag.shops.trade allow");
        // The yml must show both subjects under spawn with the exact indenting, so layout changes
        // break this check.
        assertTrue(file("plugin-flags.yml").contains(
                "  spawn:\n    everyone:\n      shops.trade: deny\n      shops.weather: allow\n    members:\n      shops.trade: allow"));
        // Steve gets the everyone value and Alex the members value. A spot outside the area, or a
        // player in bypass, gets no opinion.
        run(in("ask shops.trade Steve 3 65 3"), "flag shops.trade for Steve at 3 65 3: deny");
        run(in("ask shops.trade Alex 3 65 3"), ": allow");
        run(in("ask shops.trade Steve 40 65 3"), ": no opinion");
        run(in("ask shops.weather Alex 3 65 3"), ": allow");
        run("Admin /protect bypass");
        run(in("ask shops.trade Admin 3 65 3"), ": no opinion");
    }

    @Test
    void p20p21p22MessagesAreaEffectsAndFlightCheck() {
        // a player who joins inside an area enters it then, once
        String joined = run("fly Steve on", "quit Steve", "/protect value spawn greeting Hello there", "join Steve",
                "/protect flag spawn pvp allow");
        // The enter notice must appear exactly once after Steve rejoins inside, and the greeting
        // comes between join and the next command.
        assertEquals(1, joined.split("Steve actionbar: You enter spawn.", -1).length - 1, joined);
        assertTrue(part(joined, "join Steve", "/protect flag spawn pvp allow").contains("Steve chat: Hello there"), joined);
        // Forty-one ticks on, the check reports that Steve can fly with no area granting it.
        run(in("tick 41"), "Steve can fly in survival mode, but no area here grants flight");
        run("fly Steve off", "/protect value spawn farewell Bye now", "/protect value spawn message-where title");
        // message-where accepts title but refuses banner.
        run(in("/protect value spawn message-where banner"), "message-where does not accept that");
        run("walk Steve 40 65 0");
        run(in("tick"), "Steve actionbar: You leave spawn.", "Steve title: Bye now");
        run("walk Steve 10 65 0");
        run(in("tick"), "Steve actionbar: You enter spawn.", "Steve title: Hello there");
        run("walk Alex 40 65 0", "tick", "walk Alex 10 65 0");
        // Alex as a member gets the welcome text instead of the enter notice.
        run(in("tick"), "Alex actionbar: Welcome to spawn.");
        run("/protect value spawn entry-target world 100 65 100", "walk Steve 40 65 0", "tick", "walk Steve 10 65 0", "tick");
        // The entry target moves Steve to x 100 on entering.
        run(in("tick"), "Steve actionbar: spawn sent you on.");
        assertEquals(100, player("Steve").getLocation().getX());
        // a target in an area that denies entry is refused like any other teleport
        run("tp Admin 200 65 200", "Admin /protect create far 5", "/protect flag far entry deny",
                "/protect value spawn entry-target world 200 65 200", "walk Alex 40 65 0", "tick", "walk Alex 10 65 0", "tick");
        // A target inside an area that denies entry is refused, so Alex stays at 10 with no
        // sent-you-on notice.
        assertFalse(run(in("tick"), "Alex actionbar: You may not enter far.").contains("sent you on"));
        assertEquals(10, player("Alex").getLocation().getX());
        run("/protect value spawn entry-target", "/protect value spawn walk-speed 0.5", "/protect value spawn game-mode adventure",
                "/protect value spawn time-lock 6000", "/protect value spawn weather-lock rain", "/protect lists spawn effects add speed:2",
                "/protect flag spawn flight allow", "/protect value spawn feed-amount 3", "hunger Steve 10", "walk Steve 10 65 0", "tick 2");
        String inside = "adventure, flight true, walk 0.5, time 6000, weather DOWNFALL";
        // Inside, all area values apply at once. The feed amount raises Steve's food above 10
        // within 40 ticks.
        run(in("state Steve"), inside, "effects [SPEED:infinitex1]");
        run("tick 40");
        assertTrue(player("Steve").getFoodLevel() > 10);
        run("walk Steve 40 65 0", "tick 2");
        // Leaving, and also quitting inside, restore walk 0.2, survival, world time and weather,
        // and no effects.
        run(in("state Steve"), "survival, flight false, walk 0.2, time world, weather world", "effects []");
        run("walk Steve 10 65 0", "tick 2", "quit Steve");
        run(in("state Steve"), "survival, flight false, walk 0.2, time world, weather world", "effects []");
        run("join Steve", "tick");
        // Rejoining inside puts the area state back.
        run(in("state Steve"), inside);
        // Stopping the server must also undo the area's walk speed and effects.
        server.stop();
        assertEquals(0.2f, player("Steve").getWalkSpeed());
        assertTrue(player("Steve").getActivePotionEffects().isEmpty());
    }

    @Test
    void p23p24ChatCommandsAndRespawn() {
        run("/protect flag spawn chat-send deny");
        // Cancelled chat shows its notice only on the next tick.
        run(in("say Steve hello"), "AsyncPlayerChatEvent: cancelled");
        run(in("tick"), "Steve actionbar: You cannot chat here.");
        run(in("say Alex hi"), "Steve chat: <Alex> hi");
        run("/protect flag spawn chat-receive deny", "tp Steve 40 65 0");
        // Chat-receive deny keeps Admin from getting the line. Steve, at 40 outside, still
        // receives it.
        String out = run(in("say Alex again"), "Alex chat: <Alex> again", "Steve chat: <Alex> again");
        assertFalse(out.contains("Admin chat:"), out);
        run("/protect lists spawn commands-blocked add home");
        // The blocked command hits Alex inside, but not Steve, who is outside at 40. /protect
        // still passes for Alex.
        run(in("Alex /home"), "Alex actionbar: The command /home is blocked here.", "PlayerCommandPreprocessEvent: cancelled");
        run(in("Steve /home"), "PlayerCommandPreprocessEvent: allowed");
        run(in("Alex /protect list"), "PlayerCommandPreprocessEvent: allowed");
        // Once commands-allowed has an entry, unlisted commands such as /warp are blocked and
        // /spawn passes.
        run("/protect lists spawn commands-allowed add spawn");
        run(in("Alex /warp"), "The command /warp is blocked here.");
        run(in("Alex /spawn"), "PlayerCommandPreprocessEvent: allowed");
        run("/protect value spawn respawn-location world 5 70 5");
        run(in("/protect value spawn respawn-location nowhere"), "respawn-location does not accept that");
        run("die Alex");
        // A death inside uses the area's respawn location. Steve, who died outside, and Alex with
        // a bed both get world 0 65 0.
        run(in("respawn Alex"), "respawns at world 5 70 5");
        run("die Steve");
        run(in("respawn Steve"), "respawns at world 0 65 0");
        run("die Alex");
        run(in("respawn Alex bed"), "respawns at world 0 65 0");
    }

    @Test
    void p25p26EditGuardAndYielding() {
        // The stranger gets a partial answer, while the member, and any player at 100 64 100, get
        // allow.
        run(in("guards 3 64 3 Steve"), "VystormProtect: partial, 672 of 4096 blocks allowed");
        run(in("guards 3 64 3 Alex"), "VystormProtect: allow");
        run(in("guards 3 64 3"), "VystormProtect: partial, 672 of 4096 blocks allowed");
        run(in("guards 100 64 100 Steve"), "VystormProtect: allow");
        // After syncing an estate over 2..6 and a town over 8..12, Steve may break inside the
        // estate but not inside the town. His partial count rises from 672 to 1072.
        run("sync Estates estate plot1 2 2 6 6", "sync Towns town t1 8 8 12 12", "put CREEPER c1 4 65 4");
        run(in("break Steve 3 64 3"), "BlockBreakEvent: allowed");
        run(in("break Steve 9 64 9"), "BlockBreakEvent: cancelled");
        run(in("guards 3 64 3 Steve"), "VystormProtect: partial, 1072 of 4096 blocks allowed");
        // The creeper at 4 65 4 stands in the estate, so the block inside it is broken.
        run(in("explode c1 4 64 4"), "blocks left to break: 0 of 1");
        // Syncing the estate with no plots removes it, and spawn protects 4 64 4 again.
        run("sync Estates estate");
        run(in("break Steve 4 64 4"), "BlockBreakEvent: cancelled");
    }

    @Test
    void p27DenyNoticeAtMostOnceASecond() throws Exception {
        run("block 8 65 8 CHEST");
        // Two uses in one second give a single notice.
        String twice = server.run("use Steve 8 65 8", "use Steve 8 65 8");
        assertEquals(1, twice.split(PROTECTED, -1).length - 1, twice);
        // The notice window lasts about a second, so the sleep lets the next notice through. After
        // deny-message is set to false, the use is still denied but silent.
        Thread.sleep(1100);
        run(in("use Steve 8 65 8"), PROTECTED);
        run("setting VystormProtect deny-message false");
        Thread.sleep(1100);
        assertFalse(run(in("use Steve 8 65 8"), "block use DENY").contains(PROTECTED));
    }
}
