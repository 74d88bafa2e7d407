// Acts out the protection jobs (P1-P27) on the stand-in server: an op, a stranger (Steve) and a builder
// member (Alex) stand in the spawn area (spawn preset, radius 16 around 0 0); each line's events and what
// the players were told are checked.
package at.pelnolin.vystormprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Console;
import host.HostPlayer;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProtectJobsTest {
    static final String PROTECTED = "Steve actionbar: This area is protected.";

    @TempDir
    Path dir;
    Console server;

    @BeforeEach
    void start() {
        server = Console.start(dir, null);
        run("join Admin op", "join Steve", "join Alex", "/protect spawn 16", "/protect member spawn add Alex builder");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    void run(String... lines) {
        for (String l : lines) assertFalse(server.run(l).contains("\nerror: "), l);
    }

    /** Runs one line and checks that what it printed holds every piece. */
    String is(String line, String... pieces) {
        String out = server.run(line);
        for (String p : pieces) assertTrue(out.contains(p), out);
        return out;
    }

    HostPlayer player(String name) {
        return server.server().player(name);
    }

    @Test
    void p1to3BuildingBucketsHangingsAndSigns() {
        is("bucket Steve empty 2 65 2 WATER_BUCKET", PROTECTED, "BucketEmptyEvent: cancelled");
        is("bucket Alex empty 2 65 2 WATER_BUCKET", "BucketEmptyEvent: allowed");
        run("/protect flag spawn bucket-fill allow", "put COW cow1 3 65 3");
        is("bucket Steve fill 3 65 3 WATER_BUCKET", "BucketFillEvent: allowed");
        is("bucket Steve fill 3 65 3 MILK_BUCKET", "BucketFillEvent: cancelled");
        is("hang Steve ITEM_FRAME 2 65 2 NORTH", "HangingPlaceEvent: cancelled");
        is("hang Alex ITEM_FRAME 2 65 2 NORTH frame1", "HangingPlaceEvent: allowed");
        is("unhang frame1 Steve", "HangingBreakByEntityEvent: cancelled");
        is("unhang frame1 EXPLOSION", "HangingBreakEvent: cancelled");
        is("sign Steve 2 65 2 Hi", "SignChangeEvent: cancelled");
        is("sign Alex 2 65 2 Hi", "SignChangeEvent: allowed");
        run("block 7 65 7 OAK_SIGN");
        is("use Steve 7 65 7 BLACK_DYE", "block use DENY, item use DENY");
        is("use Steve 7 65 7 STICK", "block use DEFAULT, item use DEFAULT");
        is("break Steve 2 64 2", "BlockBreakEvent: cancelled");
        is("break Alex 3 64 3", "BlockBreakEvent: allowed");
        is("place Steve 40 65 0 STONE", "BlockPlaceEvent: allowed");
        is("/protect lists spawn block-break add notablock", "notablock does not fit the list block-break.");
        run("/protect lists spawn block-break mode allow", "/protect lists spawn block-break add stone",
                "block 4 64 4 STONE", "block 5 64 5 DIRT");
        is("break Steve 4 64 4", "BlockBreakEvent: allowed");
        is("break Steve 5 64 5", "BlockBreakEvent: cancelled");
        run("/protect flag spawn build allow", "/protect lists spawn block-place add tnt");
        is("place Steve 6 65 6 TNT", "BlockPlaceEvent: cancelled");
        is("place Steve 6 65 6 STONE", "BlockPlaceEvent: allowed");
    }

    @Test
    void p4UsingBlocks() {
        run("block 8 65 8 CHEST", "block 9 65 9 OAK_DOOR", "block 10 65 1 LEVER", "block 10 64 3 FARMLAND",
                "block 10 65 5 ANVIL", "block 10 65 7 ENDER_CHEST", "block 40 65 1 CHEST");
        is("use Steve 8 65 8", PROTECTED, "block use DENY");
        is("use Alex 8 65 8", "block use DEFAULT");
        is("use Steve 9 65 9", "block use DEFAULT");
        is("use Steve 10 65 1", "block use DENY");
        is("step Steve 10 64 3", "block use DENY");
        is("use Steve 10 65 5", "block use DENY");
        is("use Steve 10 65 7", "block use DEFAULT");
        is("use Steve 40 65 1", "block use DEFAULT");
        is("/protect flag spawn anvil maybe", "'maybe' is not one of deny, allow, inherit.");
        run("/protect flag spawn anvil allow");
        is("use Steve 10 65 5", "block use DEFAULT");
        is("use Steve 8 65 8", "block use DENY");
    }

    @Test
    void p5UsingHeldItems() {
        is("use-item Steve FLINT_AND_STEEL", PROTECTED, "item use DENY");
        is("use Steve 2 64 2 FIRE_CHARGE UP", "item use DENY");
        is("use Steve 2 64 2 BONE_MEAL UP", "item use DENY");
        is("use Steve 2 64 2 COW_SPAWN_EGG UP", "item use DENY");
        is("use-item Steve FIREWORK_ROCKET", "item use DEFAULT");
        is("use Alex 2 64 2 FLINT_AND_STEEL UP", "item use DEFAULT");
        is("use Steve 40 64 0 FLINT_AND_STEEL UP", "item use DEFAULT");
        is("/protect lists spawn item-use add notanitem", "notanitem does not fit the list item-use.");
        run("/protect lists spawn item-use add ender_pearl");
        is("use-item Alex ENDER_PEARL", "Alex actionbar: This area is protected.", "item use DENY");
        is("use-item Alex SNOWBALL", "item use DEFAULT");
    }

    @Test
    void p6EntityInteraction() {
        run("put COW cow1 3 65 3", "put VILLAGER vil1 4 65 4", "put ITEM_FRAME frame1 5 65 5 DIAMOND",
                "put ARMOR_STAND stand1 6 65 6", "put SHEEP sheep1 7 65 7", "block 8 65 8 LECTERN");
        is("interact Steve cow1 NAME_TAG", PROTECTED, "cancelled");
        is("interact Alex cow1 NAME_TAG", "allowed");
        is("interact Steve vil1 AIR", "allowed");
        run("/protect flag spawn villager-trading deny");
        is("interact Steve vil1 AIR", "cancelled");
        is("interact Steve frame1", "cancelled");
        is("stand Steve stand1", "cancelled");
        is("shear Steve sheep1", "cancelled");
        is("shear Alex sheep1", "allowed");
        is("leash Steve cow1", "cancelled");
        is("unleash Steve cow1", "cancelled");
        is("lectern Steve 8 65 8", "cancelled");
        is("lectern Alex 8 65 8", "allowed");
    }

    @Test
    void p7DropPickUpThrowFish() {
        run("put ZOMBIE z1 2 65 2");
        is("drop Steve DIAMOND d1", "PlayerDropItemEvent: allowed");
        is("pickup Steve d1", "EntityPickupItemEvent: allowed");
        is("drop Alex GOLD_INGOT g1", "allowed");
        is("pickup z1 g1", "EntityPickupItemEvent: cancelled");
        is("throw Steve SNOWBALL", "ProjectileLaunchEvent: allowed");
        is("fish Steve", "PlayerFishEvent: allowed");
        run("/protect preset spawn arena", "/protect flag spawn throw-items deny", "/protect flag spawn fishing deny");
        is("drop Steve DIAMOND", PROTECTED, "PlayerDropItemEvent: cancelled");
        is("drop Alex DIAMOND", "PlayerDropItemEvent: allowed");
        is("throw Steve SNOWBALL", "ProjectileLaunchEvent: cancelled");
        is("throw Steve ARROW", "ProjectileLaunchEvent: allowed");
        is("fish Steve", "PlayerFishEvent: cancelled");
        run("tp Steve 40 65 0");
        is("fish Steve FISHING 3 65 3", "PlayerFishEvent: cancelled");
        is("fish Steve FISHING 41 65 0", "PlayerFishEvent: allowed");
    }

    @Test
    void p8p9HurtingEntitiesVehiclesAndPvp() {
        run("put COW cow1 3 65 3", "put IRON_GOLEM golem1 2 65 3", "put ZOMBIE z1 2 65 2", "put BOAT boat1 4 65 2",
                "put ARMOR_STAND stand1 6 65 6", "put CREEPER c1 5 65 5");
        is("hit Steve cow1", PROTECTED, "cancelled");
        is("hit Alex cow1", "allowed");
        is("hit Steve golem1", "cancelled");
        is("hit Steve z1", "allowed");
        is("hit Steve stand1", "cancelled");
        is("hit c1 stand1", "cancelled");
        is("hit-vehicle Steve boat1", "VehicleDamageEvent: cancelled");
        is("break-vehicle Alex boat1", "VehicleDestroyEvent: allowed");
        run("/protect flag spawn damage deny");
        is("hit z1 Steve", "cancelled");
        is("hit Steve Alex", "cancelled");
        run("tp Steve 40 65 0");
        is("hit Steve Alex", "cancelled");
        is("hit Steve Steve", "allowed");
        run("/protect preset spawn arena");
        is("hit Steve Alex", "allowed");
        is("hit Alex Steve", "allowed");
    }

    @Test
    void p10InvincibleFallGraceKeepAndHunger() {
        is("damage Steve LAVA", "allowed");
        run("/protect flag spawn invincible allow");
        is("damage Steve LAVA", "cancelled");
        run("/protect flag spawn invincible inherit", "/protect flag spawn fall-damage deny");
        is("damage Steve FALL", "cancelled");
        is("/protect flag spawn keepinv allow", "Unknown flag keepinv.");
        run("/protect flag spawn keep-inventory allow", "/protect flag spawn keep-xp allow");
        is("die Alex 7 GOLD_INGOT", "keep-inventory true, keep-level true, drops [], exp 0");
        run("/protect flag spawn hunger deny");
        is("hunger Steve 5", "cancelled");
        run("/protect flag spawn flight allow", "tick", "fly Steve up", "walk Steve 40 65 0", "tick 2");
        assertFalse(player("Steve").getAllowFlight());
        is("damage Steve FALL", "cancelled");
        is("damage Steve FALL", "allowed");
        is("die Steve 5 DIAMOND", "keep-inventory false, keep-level false, drops [DIAMOND], exp 5");
    }

    @Test
    void p11p12SpawningRaidsAndMobGrief() {
        is("spawn ZOMBIE 3 65 3 NATURAL", "cancelled");
        is("spawn ZOMBIE 40 65 3 NATURAL", "allowed");
        is("spawn ZOMBIE 3 65 3 SPAWNER_EGG", "allowed");
        is("spawn COW 3 65 3 NATURAL", "allowed");
        is("spawn PHANTOM 3 65 3 NATURAL", "cancelled");
        is("spawn PILLAGER 3 65 3 PATROL", "cancelled");
        is("spawn WANDERING_TRADER 3 65 3 NATURAL", "cancelled");
        run("/protect lists spawn spawn-types mode allow", "/protect lists spawn spawn-types add zombie");
        is("spawn ZOMBIE 3 65 3 NATURAL", "allowed");
        is("spawn SKELETON 3 65 3 NATURAL", "cancelled");
        is("/protect lists spawn spawn-reasons add bogus_reason", "does not fit");
        is("raid Steve", "cancelled");
        run("tp Steve 40 65 0");
        is("raid Steve 60 65 0", "allowed");
        run("put ZOMBIE zd 2 65 2", "block 2 65 2 OAK_DOOR", "put ENDERMAN e1 3 65 3", "put SHEEP sh1 3 65 3",
                "block 4 64 4 FARMLAND", "put SNOW_GOLEM sg 5 65 5");
        is("break-door zd 2 65 2", "cancelled");
        is("change e1 3 64 3 AIR", "cancelled");
        is("change e1 40 64 0 AIR", "allowed");
        is("change sh1 3 64 3 DIRT", "cancelled");
        is("trample zd 4 64 4", "cancelled");
        is("form 5 65 5 SNOW sg", "cancelled");
        run("/protect flag spawn enderman-pickup allow");
        is("change e1 3 64 3 AIR", "allowed");
    }

    @Test
    void p13p14ExplosionsFireAndLightning() {
        run("put CREEPER c1 15 65 0", "put TNT t1 15 65 0", "block 2 64 2 TNT", "block 30 64 2 TNT");
        is("explode c1 14 64 0 17 64 0 20 64 0", "blocks left to break: 2 of 3: 17 64 0, 20 64 0");
        is("explode t1 14 64 0 18 64 0", "blocks left to break: 1 of 2: 18 64 0");
        is("explode-block 0 64 0 1 64 0 20 64 0", "blocks left to break: 1 of 2: 20 64 0");
        run("/protect flag spawn creeper-blocks allow", "put CREEPER c2 15 65 0");
        is("explode c2 13 64 0", "blocks left to break: 0 of 1");
        is("prime Steve 2 64 2", PROTECTED, "TNTPrimeEvent: cancelled");
        is("prime - 2 64 2", "TNTPrimeEvent: cancelled");
        is("prime Steve 30 64 2", "TNTPrimeEvent: allowed");
        is("ignite 2 65 2 LAVA", "cancelled");
        is("ignite 2 65 2 FLINT_AND_STEEL Steve", "cancelled");
        is("ignite 40 65 2 FLINT_AND_STEEL Steve", "allowed");
        is("burn 2 64 2", "cancelled");
        is("spread 2 65 2 FIRE", "cancelled");
        is("lightning 2 65 2", "cancelled");
        is("lightning 2 65 2 COMMAND", "allowed");
        run("Admin /protect bypass");
        is("ignite 3 65 3 FLINT_AND_STEEL Admin", "allowed");
    }

    @Test
    void p15p16NaturalChangesAndBorderCrossing() {
        is("spread 2 64 2 GRASS_BLOCK", "cancelled");
        is("spread 2 65 2 VINE", "cancelled");
        is("spread 40 64 2 GRASS_BLOCK", "allowed");
        is("grow 2 65 2 WHEAT", "cancelled");
        is("form 2 65 2 ICE", "cancelled");
        is("form 2 65 2 FROSTED_ICE Steve", "cancelled");
        run("block 3 65 3 ICE", "block 3 67 3 BRAIN_CORAL_BLOCK", "block 3 68 3 FIRE", "block 3 69 3 OAK_LEAVES");
        is("fade 3 65 3", "cancelled");
        is("fade 3 67 3", "cancelled");
        is("fade 3 68 3", "allowed");
        is("decay 3 69 3", "allowed");
        run("block 17 65 0 WATER", "block 5 65 5 DRAGON_EGG", "block 18 65 0 PISTON");
        is("flow 17 65 0 16 65 0", "cancelled");
        is("flow 16 65 0 17 65 0", "allowed");
        is("flow 15 65 0 14 65 0", "allowed");
        is("flow 5 65 5 40 65 5", "cancelled");
        is("piston extend 18 65 0 WEST 17 65 0", "cancelled");
        is("piston extend 18 65 0 EAST 19 65 0", "allowed");
        run("block 17 65 0 DISPENSER WEST", "block 20 65 0 DISPENSER WEST", "block 2 65 2 HOPPER", "block 30 65 0 HOPPER");
        is("dispense 17 65 0", "cancelled");
        is("dispense 20 65 0", "allowed");
        is("hopper 2 65 2 30 65 0", "cancelled");
        is("hopper 2 65 2 3 65 3", "allowed");
        is("hopper 2 65 2 -", "cancelled");
        is("tree 20 65 0 20 66 0 15 66 0", "blocks left to grow: 1 of 2: 20 66 0");
        run("block 18 64 0 SPONGE", "block 15 64 0 WATER", "block 19 64 0 WATER");
        is("sponge 18 64 0 15 64 0 19 64 0", "blocks left to drain: 1 of 2: 19 64 0");
        run("block 20 70 0 SAND", "fall 20 70 0 f1", "block 5 70 0 SAND", "fall 5 70 0 f2");
        is("land f1 15 65 0", "cancelled");
        is("land f2 5 65 0", "allowed");
    }

    @Test
    void p17p18PortalsAndMovement() {
        run("world nether");
        is("portal-create Steve 1 65 1", PROTECTED, "cancelled");
        is("portal-create Steve 40 65 1", "allowed");
        run("/protect flag spawn portal-use deny", "put ZOMBIE z1 3 65 3");
        is("portal Steve 0 65 0 nether", "PlayerPortalEvent: cancelled");
        is("portal Alex 0 65 0 nether", "PlayerPortalEvent: allowed");
        is("portal z1 0 65 0 nether", "EntityPortalEvent: cancelled");
        run("tp Alex 2 65 2 world", "tick", "/protect flag spawn elytra deny", "/protect flag spawn pearls deny",
                "/protect flag spawn chorus-fruit deny");
        is("glide Steve", "cancelled");
        is("glide Alex", "allowed");
        is("tp Steve 40 65 5 ENDER_PEARL", "cancelled");
        is("tp Steve 5 65 5 CHORUS_FRUIT", "Steve actionbar: You cannot do that here.", "cancelled");
        is("tp Steve 40 65 5 COMMAND", "allowed");
        run("tick", "/protect flag spawn entry deny");
        is("tp Steve 5 65 5 COMMAND", "Steve actionbar: You may not enter spawn.", "cancelled");
        is("tp Alex 40 65 5", "allowed");
        run("tp Alex 5 65 5", "walk Steve 14 65 0", "tick");
        is("tick", "Steve actionbar: You may not enter spawn.");
        assertTrue(player("Steve").getLocation().getX() > 16);
        assertEquals(5, player("Alex").getLocation().getX());
        run("/protect flag spawn entry inherit", "/protect flag spawn exit deny", "walk Steve 10 65 0", "tick",
                "walk Steve 20 65 0", "tick");
        is("tick", "Steve actionbar: You may not leave spawn.");
        assertTrue(player("Steve").getLocation().getX() < 16);
        run("/protect flag spawn exit inherit", "/protect flag spawn mount deny", "/protect flag spawn riptide deny",
                "put BOAT boat1 3 65 3");
        is("mount Steve boat1", "You cannot do that here.", "cancelled");
        is("mount Alex boat1", "allowed");
        is("place-vehicle Steve MINECART 4 65 1", "cancelled");
        is("place-vehicle Alex MINECART 4 65 1", "allowed");
        is("riptide Steve 30 65 0", "Steve actionbar: You cannot do that here.");
        run("tick", "tick");
        assertTrue(player("Steve").getLocation().getX() < 16);
    }

    @Test
    void p19PluginFlagsAnsweredPerSpot() throws Exception {
        run("offer Shops trade player Trading", "offer Shops weather area Weather", "Admin /protect", "row Admin areas spawn",
                "tab Admin page flags");
        is("select Admin pflag.shops.trade deny", "Trading = deny");
        is("select Admin pflag.shops.weather allow", "Weather = allow");
        run("select Admin subject members", "select Admin pflag.shops.trade allow");
        assertTrue(Files.readString(dir.resolve("plugins/VystormProtect/plugin-flags.yml")).contains(
                "  spawn:\n    everyone:\n      shops.trade: deny\n      shops.weather: allow\n    members:\n      shops.trade: allow"));
        is("ask shops.trade Steve 3 65 3", "flag shops.trade for Steve at 3 65 3: deny");
        is("ask shops.trade Alex 3 65 3", ": allow");
        is("ask shops.trade Steve 40 65 3", ": no opinion");
        is("ask shops.weather Alex 3 65 3", ": allow");
        run("Admin /protect bypass");
        is("ask shops.trade Admin 3 65 3", ": no opinion");
    }

    @Test
    void p20p21p22MessagesAreaEffectsAndFlightCheck() {
        run("fly Steve on", "quit Steve", "join Steve");
        is("tick 41", "Steve can fly in survival mode, but no area here grants flight");
        run("fly Steve off", "/protect value spawn greeting Hello there", "/protect value spawn farewell Bye now",
                "/protect value spawn message-where title");
        is("/protect value spawn message-where banner", "message-where does not accept that");
        run("walk Steve 40 65 0");
        is("tick", "Steve actionbar: You leave spawn.", "Steve title: Bye now");
        run("walk Steve 10 65 0");
        is("tick", "Steve actionbar: You enter spawn.", "Steve title: Hello there");
        run("walk Alex 40 65 0", "tick", "walk Alex 10 65 0");
        is("tick", "Alex actionbar: Welcome to spawn.");
        run("/protect value spawn entry-target world 100 65 100", "walk Steve 40 65 0", "tick", "walk Steve 10 65 0", "tick");
        is("tick", "Steve actionbar: spawn sent you on.");
        assertEquals(100, player("Steve").getLocation().getX());
        run("/protect value spawn entry-target", "/protect value spawn walk-speed 0.5", "/protect value spawn game-mode adventure",
                "/protect value spawn time-lock 6000", "/protect value spawn weather-lock rain", "/protect lists spawn effects add speed:2",
                "/protect flag spawn flight allow", "/protect value spawn feed-amount 3", "hunger Steve 10", "walk Steve 10 65 0", "tick 2");
        String inside = "adventure, flight true, walk 0.5, time 6000, weather DOWNFALL";
        is("state Steve", inside, "effects [SPEED:infinitex1]");
        run("tick 40");
        assertTrue(player("Steve").getFoodLevel() > 10);
        run("walk Steve 40 65 0", "tick 2");
        is("state Steve", "survival, flight false, walk 0.2, time world, weather world", "effects []");
        run("walk Steve 10 65 0", "tick 2", "quit Steve");
        is("state Steve", "survival, flight false, walk 0.2, time world, weather world", "effects []");
        run("join Steve", "tick");
        is("state Steve", inside);
        server.stop();
        assertEquals(0.2f, player("Steve").getWalkSpeed());
        assertTrue(player("Steve").getActivePotionEffects().isEmpty());
    }

    @Test
    void p23p24ChatCommandsAndRespawn() {
        run("/protect flag spawn chat-send deny");
        is("say Steve hello", "AsyncPlayerChatEvent: cancelled");
        is("tick", "Steve actionbar: You cannot chat here.");
        is("say Alex hi", "Steve chat: <Alex> hi");
        run("/protect flag spawn chat-receive deny", "tp Steve 40 65 0");
        String out = is("say Alex again", "Alex chat: <Alex> again", "Steve chat: <Alex> again");
        assertFalse(out.contains("Admin chat:"), out);
        run("/protect lists spawn commands-blocked add home");
        is("Alex /home", "Alex actionbar: The command /home is blocked here.", "PlayerCommandPreprocessEvent: cancelled");
        is("Steve /home", "PlayerCommandPreprocessEvent: allowed");
        is("Alex /protect list", "PlayerCommandPreprocessEvent: allowed");
        run("/protect lists spawn commands-allowed add spawn");
        is("Alex /warp", "The command /warp is blocked here.");
        is("Alex /spawn", "PlayerCommandPreprocessEvent: allowed");
        run("/protect value spawn respawn-location world 5 70 5");
        is("/protect value spawn respawn-location nowhere", "respawn-location does not accept that");
        run("die Alex");
        is("respawn Alex", "respawns at world 5 70 5");
        run("die Steve");
        is("respawn Steve", "respawns at world 0 65 0");
        run("die Alex");
        is("respawn Alex bed", "respawns at world 0 65 0");
    }

    @Test
    void p25p26EditGuardAndYielding() {
        is("guards 3 64 3 Steve", "VystormProtect: partial, 672 of 4096 blocks allowed");
        is("guards 3 64 3 Alex", "VystormProtect: allow");
        is("guards 3 64 3", "VystormProtect: partial, 672 of 4096 blocks allowed");
        is("guards 100 64 100 Steve", "VystormProtect: allow");
        run("sync Estates estate plot1 2 2 6 6", "sync Towns town t1 8 8 12 12", "put CREEPER c1 4 65 4");
        is("break Steve 3 64 3", "BlockBreakEvent: allowed");
        is("break Steve 9 64 9", "BlockBreakEvent: cancelled");
        is("guards 3 64 3 Steve", "VystormProtect: partial, 1072 of 4096 blocks allowed");
        is("explode c1 4 64 4", "blocks left to break: 0 of 1");
        run("sync Estates estate");
        is("break Steve 4 64 4", "BlockBreakEvent: cancelled");
    }

    @Test
    void p27DenyNoticeAtMostOnceASecond() throws Exception {
        run("block 8 65 8 CHEST");
        String twice = server.run("use Steve 8 65 8", "use Steve 8 65 8");
        assertEquals(1, twice.split(PROTECTED, -1).length - 1, twice);
        Thread.sleep(1100);
        is("use Steve 8 65 8", PROTECTED);
        run("setting VystormProtect deny-message false");
        Thread.sleep(1100);
        assertFalse(is("use Steve 8 65 8", "block use DENY").contains(PROTECTED));
    }
}
