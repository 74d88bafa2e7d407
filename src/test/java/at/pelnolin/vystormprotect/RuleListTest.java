// Checks how value rules (Rule) and list items (ListRule) are normalised before they are stored,
// and which inputs are refused (null).
package at.pelnolin.vystormprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * normalise returns the form a value is stored in, an empty string for a cleared rule, or null
 * when the input is refused.
 */
class RuleListTest {

    @Test
    void blankOffAndNoneClearAnyRule() {
        // null, blank text and OFF or None in any letter case all clear the rule; HEAL_EVERY
        // stands for every rule here.
        for (String clear : new String[] {null, "  ", "OFF", "None"})
            assertEquals("", Rule.HEAL_EVERY.normalise(clear));
    }

    @Test
    void textIsTrimmedAndCappedAt160() {
        assertEquals("Welcome!", Rule.GREETING.normalise("  Welcome!  "));
        // 160 characters pass unchanged, and 161 are refused with null instead of being cut down.
        assertEquals("x".repeat(160), Rule.FAREWELL.normalise("x".repeat(160)));
        assertNull(Rule.FAREWELL.normalise("x".repeat(161)));
    }

    @Test
    void numbersAreWholeAndInsideInclusiveBounds() {
        // HEAL_AMOUNT takes -20 to 20 with both ends included; one past either end is refused.
        assertEquals("-20", Rule.HEAL_AMOUNT.normalise("-20"));
        assertEquals("20", Rule.HEAL_AMOUNT.normalise("20"));
        assertNull(Rule.HEAL_AMOUNT.normalise("-21"));
        assertNull(Rule.HEAL_AMOUNT.normalise("21"));
        // A decimal point is refused for a whole-number rule even when the fraction is zero.
        assertNull(Rule.HEAL_EVERY.normalise("5.0"));
    }

    @Test
    void decimalsTakeACommaAndAreRoundedToTwoPlaces() {
        // A comma is read as the decimal point; 0.123 is cut to 0.12, 1 comes back as 1.0, and
        // values above 1.0 or below zero are refused, as is text that is no number.
        assertEquals("0.25", Rule.WALK_SPEED.normalise("0,25"));
        assertEquals("0.12", Rule.WALK_SPEED.normalise("0.123"));
        assertEquals("1.0", Rule.WALK_SPEED.normalise("1"));
        assertNull(Rule.WALK_SPEED.normalise("1.01"));
        assertNull(Rule.WALK_SPEED.normalise("-0.1"));
        assertNull(Rule.WALK_SPEED.normalise("fast"));
    }

    @Test
    void decimalRefusesNotANumber() {
        // "NaN" parses as a double and fails neither bound check
        assertNull(Rule.WALK_SPEED.normalise("NaN"));
    }

    @Test
    void choicesAreLowercasedAndMustBeListed() {
        // The choice is trimmed and lowercased before it is matched, so " Rain " becomes rain;
        // snow is not among the WEATHER_LOCK choices.
        assertEquals("rain", Rule.WEATHER_LOCK.normalise(" Rain "));
        assertNull(Rule.WEATHER_LOCK.normalise("snow"));
    }

    @Test
    void locationsNeedFourOrSixValidParts() {
        // A world name and x, y, z get a yaw and pitch of 0 0 added, and 1.234 is cut to 1.23.
        // Five parts, y 5000, x 30000001, a non-ASCII world name, or an x of x or NaN are each
        // refused.
        assertEquals("world 1.23 64 -5 0 0", Rule.RESPAWN.normalise("world 1.234 64 -5"));
        assertEquals("world_nether 0.5 70 0.5 90 -12.5", Rule.ENTRY_TARGET.normalise("world_nether 0.5 70 0.5 90 -12.5"));
        assertNull(Rule.RESPAWN.normalise("world 1 2 3 4"));
        assertNull(Rule.RESPAWN.normalise("world 1 5000 3"));
        assertNull(Rule.RESPAWN.normalise("world 30000001 64 0"));
        assertNull(Rule.RESPAWN.normalise("wörld 1 2 3"));
        assertNull(Rule.RESPAWN.normalise("world x 2 3"));
        assertNull(Rule.RESPAWN.normalise("world NaN 2 3"));
    }

    @Test
    void materialEntityAndReasonItemsLoseTheNamespaceAndAreUppercased() {
        // Trimmed, the minecraft: prefix dropped and the name uppercased; a space inside, any
        // other namespace or an empty name is refused.
        assertEquals("STONE", ListRule.BLOCK_PLACE.normalise("  minecraft:Stone "));
        assertNull(ListRule.BLOCK_PLACE.normalise("stone block"));
        assertNull(ListRule.BLOCK_PLACE.normalise("mod:stone"));
        assertNull(ListRule.BLOCK_PLACE.normalise("minecraft:"));
        assertNull(ListRule.ITEM_USE.normalise(" "));
    }

    @Test
    void effectsAreLowercaseWithALevelFrom1To99() {
        // Effects drop the prefix, are lowercased and get :1 when no level is given; levels 1 and
        // 99 pass, 0 and 100 do not.
        assertEquals("speed:1", ListRule.EFFECTS.normalise("minecraft:SPEED"));
        assertEquals("haste:99", ListRule.EFFECTS.normalise("haste:99"));
        assertNull(ListRule.EFFECTS.normalise("speed:0"));
        assertNull(ListRule.EFFECTS.normalise("speed:100"));
    }

    @Test
    void commandsKeepOnlyTheBareFirstWord() {
        // The leading slash and the prefix before the colon are removed and the rest lowercased,
        // keeping only the first word.
        assertEquals("home", ListRule.COMMANDS_BLOCKED.normalise("/Essentials:Home bed"));
        assertEquals("say", ListRule.command("/say hi:there"));  // a "prefix" with a space is no namespace
        // A lone slash or a prefix with nothing after it leaves no command name, so null.
        assertNull(ListRule.command("/"));
        assertNull(ListRule.command("/warp:"));
    }

    @Test
    void listValueTrimsDropsDuplicatesAndCapsAt64() {
        // Items are trimmed, empty and null ones dropped, later copies of an item skipped, and the
        // first order kept: " A", "A", "", null, "B" give A, B.
        assertEquals(List.of("A", "B"), new ListRule.Value(false, Arrays.asList(" A", "A", "", null, "B")).items());
        List<String> many = new ArrayList<>();
        for (int i = 0; i < 70; i++) many.add("I" + i);
        ListRule.Value full = new ListRule.Value(true, many);
        // From 70 items the list keeps MAX_ITEMS; with on a full list returns the same items, so
        // EXTRA is not added.
        assertEquals(ListRule.MAX_ITEMS, full.items().size());
        assertEquals(full.items(), full.with("EXTRA").items());
    }
}
