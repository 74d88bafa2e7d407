// Checks flag trees (an unset child follows its parent through Flag.table, a set child keeps its
// state) and what the spawn, safe, market and arena presets give an area for representative flags.
package at.pelnolin.vystormprotect;

import static at.pelnolin.vystormprotect.FlagState.ALLOW;
import static at.pelnolin.vystormprotect.FlagState.DENY;
import static at.pelnolin.vystormprotect.FlagState.INHERIT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Presets are checked through real areas, so the results pass through each area's flag table.
 */
class FlagTest {

    /**
     * Builds a circle area named a of radius 10 at 0, 0, with the kind and flags that Presets
     * gives for the name.
     */
    static Area preset(String name) {
        return Area.create("a", "world", Shape.CIRCLE, 0, 0, 10, Presets.kindOf(name), Presets.of(name));
    }

    /**
     * Checks each flag in turn, with the flag's key as the failure message.
     */
    static void states(Area a, FlagState want, Flag... flags) {
        for (Flag f : flags) assertEquals(want, a.state(f), f.key);
    }

    @Test
    void unsetChildFollowsItsParentDownTheTree() {
        // WORKSTATIONS is stored as INHERIT, so it takes DENY from INTERACT_CONTAINERS, and ANVIL
        // below it takes DENY in turn. INTERACT_DOORS has no set ancestor on this map and stays
        // INHERIT.
        FlagState[] t = Flag.table(Map.of(Flag.INTERACT_CONTAINERS, DENY, Flag.WORKSTATIONS, INHERIT));
        assertEquals(DENY, t[Flag.WORKSTATIONS.ordinal()]);
        assertEquals(DENY, t[Flag.ANVIL.ordinal()]);          // grandchild
        assertEquals(DENY, t[Flag.LECTERN_TAKE.ordinal()]);
        assertEquals(INHERIT, t[Flag.INTERACT_DOORS.ordinal()]);
        assertEquals(INHERIT, t[Flag.TNT.ordinal()]);        // unset master, unset child
    }

    @Test
    void setChildKeepsItsStateAndPassesItToItsOwnChildren() {
        // WORKSTATIONS keeps its own ALLOW and passes it to FURNACES, while the explicit ANVIL
        // DENY holds. RESPAWN_ANCHOR still comes out DENY.
        FlagState[] t = Flag.table(Map.of(Flag.INTERACT_CONTAINERS, DENY, Flag.WORKSTATIONS, ALLOW, Flag.ANVIL, DENY));
        assertEquals(ALLOW, t[Flag.WORKSTATIONS.ordinal()]);
        assertEquals(DENY, t[Flag.ANVIL.ordinal()]);
        assertEquals(ALLOW, t[Flag.FURNACES.ordinal()]);
        assertEquals(DENY, t[Flag.RESPAWN_ANCHOR.ordinal()]);
    }

    @Test
    void spawnPreset() {
        Area a = preset("spawn");
        assertEquals("spawn", a.kind());
        states(a, DENY, Flag.BUILD, Flag.PVP, Flag.INTERACT_CONTAINERS, Flag.WORKSTATIONS, Flag.CREEPER_BLOCKS,
                Flag.TNT, Flag.FLIGHT, Flag.ICE_FORM, Flag.FROST_WALKER, Flag.INVINCIBLE);
        states(a, ALLOW, Flag.INTERACT_DOORS, Flag.DAMAGE, Flag.ENTRY, Flag.CHAT_SEND, Flag.ENDER_CHEST,
                Flag.HURT_MONSTERS, Flag.ANIMAL_SPAWN, Flag.PORTAL_USE);
    }

    @Test
    void safePresetLeavesEveryPlayerFlagOpen() {
        Area a = preset("safe");
        assertEquals("safe", a.kind());
        // The safe preset sets no flag marked player, so each one stays INHERIT.
        for (Flag f : Flag.values()) if (f.player) states(a, INHERIT, f);
        states(a, DENY, Flag.PVP, Flag.MONSTER_SPAWN, Flag.CREEPER_BLOCKS, Flag.TNT, Flag.FIRE,
                Flag.FLUID_INFLOW, Flag.ICE_FORM, Flag.KEEP_INVENTORY);
        states(a, ALLOW, Flag.DAMAGE, Flag.ENTRY_MESSAGES, Flag.CHAT_RECEIVE, Flag.ANIMAL_SPAWN);
    }

    @Test
    void marketAndArenaChangeTheSpawnLoadout() {
        // the container children follow the opened master because spawn stores them as inherit
        assertEquals(INHERIT, Presets.of("spawn").get(Flag.WORKSTATIONS));
        // market opens the container master, and ANVIL and LECTERN_TAKE follow it, while build
        // stays denied.
        Area market = preset("market");
        states(market, ALLOW, Flag.INTERACT_CONTAINERS, Flag.ANVIL, Flag.LECTERN_TAKE);
        states(market, DENY, Flag.BUILD);
        Area arena = preset("arena");
        states(arena, ALLOW, Flag.PVP, Flag.ITEM_PICKUP);
        states(arena, DENY, Flag.ITEM_DROP, Flag.BUILD);
        // An unknown preset name gives null.
        assertNull(Presets.of("castle"));
    }
}
