package com.talmevia.achievements.admin;

import java.util.List;

/**
 * Optional lookups for content that other mods know about, such as item and lootbag ids.
 * {@link #NONE} is the fallback when no integration is available.
 */
public interface ContentLookup {

    String MOD_MMO = "mmo";
    String MOD_RPG = "rpg";
    String MOD_ENDLESS = "endless";
    String MOD_LEVELING = "leveling";
    String MOD_DUNGEONS = "dungeons";
    String MOD_QUESTS = "quests";
    String MOD_GUILDS = "guilds";

    /** Three-valued: null = this integration could not answer (do not warn), true/false = known. */
    Boolean itemExists(String itemId);

    boolean lootbagExists(String lootbagId);

    List<String> lootbagIds();

    List<String> skillNames();

    /** true = that mod is available. */
    boolean modAvailable(String mod);

    ContentLookup NONE = new ContentLookup() {
        @Override
        public Boolean itemExists(String itemId) { return null; }
        // Unlike itemExists, NONE answers true here, so without an integration every lootbag id
        // counts as existing.
        @Override
        public boolean lootbagExists(String lootbagId) { return true; }
        @Override
        public List<String> lootbagIds() { return List.of(); }
        @Override
        public List<String> skillNames() { return List.of(); }
        @Override
        public boolean modAvailable(String mod) { return false; }
    };
}
