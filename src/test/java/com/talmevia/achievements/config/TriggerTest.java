/*
 * Tests Trigger.matchesTarget on a blocks_mined trigger built by m. Null, empty or "any" targets
 * match anything, and any_mob and any_player split mobs from players. Star patterns anchor their
 * first and last pieces, and plain targets match exactly (case-sensitive) or as an
 * underscore-bounded prefix. A comma-separated target matches any listed entry.
 */
package com.talmevia.achievements.config;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TriggerTest {

    private static boolean m(String target, String actual) {
        return new Trigger("blocks_mined", target, 1).matchesTarget(actual);
    }

    @Test
    void anyAndBuiltInWildcards() {
        assertTrue(m(null, null));
        assertTrue(m("any", "Ore_Iron"));
        assertTrue(m("", "Ore_Iron"));
        // A specific target never matches a null actual value.
        assertFalse(m("Ore_Iron", null));
        assertTrue(m("any_mob", "Trork_Warrior"));
        assertFalse(m("any_mob", "player"));
        assertTrue(m("any_player", "player"));
    }

    @Test
    void starPatternsAnchorFirstAndLastSegment() {
        assertTrue(m("Wild_*", "Wild_Chicken"));
        // The piece before the star must sit at the very start, so Tame_Wild_Chicken fails.
        assertFalse(m("Wild_*", "Tame_Wild_Chicken"));
        assertTrue(m("Furniture_*_Table", "Furniture_Oak_Table"));
        assertFalse(m("Furniture_*_Table", "Furniture_Oak_Chair"));
        assertTrue(m("*Ore_*", "Rock_Ore_Iron"));
        // Pieces may not overlap: "ab" and "bc" would need four characters, and abc has three.
        assertFalse(m("ab*bc", "abc"));
    }

    @Test
    void exactPrefixAndLists() {
        assertTrue(m("Ore_Iron", "Ore_Iron"));
        assertFalse(m("Ore_Iron", "ore_iron"));
        assertTrue(m("Tool_Pickaxe", "Tool_Pickaxe_Iron"));
        // A prefix matches only at an underscore boundary, as Tool_Pickaxe_Iron does or as the
        // trailing underscore of Tool_ provides.
        assertFalse(m("Tool_Pickaxe", "Tool_PickaxeIron"));
        assertTrue(m("Tool_", "Tool_Axe"));
        assertTrue(m("Ore_Iron, Ore_Gold", "Ore_Gold"));
        assertFalse(m("Ore_Iron, Ore_Gold", "Ore_Copper"));
    }
}
