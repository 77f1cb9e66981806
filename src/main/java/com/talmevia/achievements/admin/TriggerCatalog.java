package com.talmevia.achievements.admin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The known trigger types, grouped for the picker. Types published by a mod are
 * flagged with that mod so the picker can tell whether it is loaded.
 */
public final class TriggerCatalog {

    /**
     * Static catalog only; never instantiated.
     */
    private TriggerCatalog() {}

    /** What a trigger type's value refers to, which decides the target field's editor. */
    public enum TargetKind {
        NONE, BLOCK, MOB, DAMAGE_CAUSE, ITEM, ARMOR_SET, NPC, DIALOG, SKILL_LEVEL,
        LEVEL, CLASS, RACE
    }

    /** How risky a trigger type is to use. */
    public enum Risk { NONE, MEDIUM, HIGH }

    public record TriggerType(
            String id,
            String group,
            TargetKind targetKind,
            String mod,            // the mod that publishes it, or null for the base game
            Risk risk,
            boolean totalCapable,  // carries a 'total' field to accumulate against
            boolean fires,          // something fires it today, so progress can move
            boolean dynamic        // generated names (dungeons) rather than a fixed list
    ) {
        public String nameKey() {
            // Dynamic ids share a key: "dungeon_boss_ogre" gives "aadmin.trigger.dungeon_boss_x".
            // Listed entries are never dynamic and keep their own id.
            return "aadmin.trigger." + keyId();
        }
        public String descKey() {
            return "aadmin.trigger." + keyId() + ".desc";
        }
        public String groupKey() {
            return "aadmin.trigger.group." + group;
        }
        public String targetKey() {
            // Locale.ROOT keeps the lowercase stable across default locales: DAMAGE_CAUSE gives
            // "aadmin.trigger.target.damage_cause".
            return "aadmin.trigger.target." + targetKind.name().toLowerCase(Locale.ROOT);
        }
        public String riskKey() {
            // Null for risk NONE; callers must handle a missing key.
            return risk == Risk.NONE ? null : "aadmin.trigger.risk." + keyId();
        }
        public boolean hasTarget() {
            return targetKind != TargetKind.NONE;
        }
        /** Whether the required total may be left empty. */
        public boolean countless() {
            // These two ids may be saved with no total.
            return id.equals("manual") || id.equals("auto_on_prerequisites");
        }
        /** Whether the publishing mod is loaded, per a resolved lookup. Base game always is. */
        public boolean available(ContentLookup lookup) {
            // With a null lookup, a modded type counts as unavailable.
            return mod == null || (lookup != null && lookup.modAvailable(mod));
        }

        /** Dynamic types other than the "any" ones share one language key per prefix. */
        private String keyId() {
            if (!dynamic) return id;
            for (String p : DYNAMIC_PREFIXES) {
                // "dungeon_rarity_any" keeps its own key, unlike other names in that family.
                if (id.startsWith(p) && !id.equals(p + "any")) return p + "x";
            }
            return id;
        }
    }

    /** Generated trigger-name families. */
    public static final List<String> DYNAMIC_PREFIXES = List.of(
            "dungeon_complete_", "dungeon_rarity_", "dungeon_boss_");

    /** Alternative ids accepted for a standard id. */
    public static final Map<String, String> ALIASES = Map.of("playtime", "playtime_minutes");

    /**
     * Insertion order decides the order of all(), groups() and inGroup(). Filled only by the
     * static block.
     */
    private static final Map<String, TriggerType> TYPES = new LinkedHashMap<>();

    static {
        // ---- Blocks ----
        add("blocks_mined", "mining", TargetKind.BLOCK, null, Risk.NONE, true, true);
        add("blocks_broken", "mining", TargetKind.BLOCK, null, Risk.NONE, true, true);
        add("blocks_chopped", "mining", TargetKind.BLOCK, null, Risk.NONE, true, true);
        add("blocks_dug", "mining", TargetKind.BLOCK, null, Risk.NONE, true, true);
        add("blocks_placed", "mining", TargetKind.BLOCK, null, Risk.HIGH, true, true);
        add("blocks_harvested", "mining", TargetKind.BLOCK, null, Risk.NONE, false, true);
        add("flowers_picked", "mining", TargetKind.BLOCK, null, Risk.NONE, false, true);
        // ---- Combat ----
        add("kills", "combat", TargetKind.MOB, null, Risk.NONE, true, true);
        add("player_kills", "combat", TargetKind.NONE, null, Risk.HIGH, true, true);
        add("damage_dealt", "combat", TargetKind.MOB, null, Risk.NONE, true, true);
        add("pvp_damage_dealt", "combat", TargetKind.NONE, null, Risk.MEDIUM, true, true);
        add("pve_damage_dealt", "combat", TargetKind.NONE, null, Risk.NONE, true, true);
        add("damage_taken", "combat", TargetKind.DAMAGE_CAUSE, null, Risk.MEDIUM, true, true);
        // ---- Items ----
        add("items_collected", "items", TargetKind.ITEM, null, Risk.NONE, false, true);
        add("items_crafted", "items", TargetKind.ITEM, null, Risk.MEDIUM, true, true);
        add("equip_item", "items", TargetKind.ITEM, null, Risk.NONE, false, true);
        add("full_armor_set", "items", TargetKind.ARMOR_SET, null, Risk.NONE, false, true);
        // ---- World & player state ----
        add("zones_discovered", "world", TargetKind.NONE, null, Risk.NONE, true, true);
        add("distance_walked", "world", TargetKind.NONE, null, Risk.NONE, true, true);
        add("playtime_minutes", "world", TargetKind.NONE, null, Risk.NONE, true, true);
        add("weekend_login", "world", TargetKind.NONE, null, Risk.NONE, false, true);
        // ---- Social & story ----
        add("chat_messages", "social", TargetKind.NONE, null, Risk.HIGH, true, true);
        add("npc_interact", "social", TargetKind.NPC, null, Risk.MEDIUM, false, true);
        add("dialog_complete", "social", TargetKind.DIALOG, null, Risk.MEDIUM, false, true);
        add("dialog_choice", "social", TargetKind.DIALOG, null, Risk.NONE, false, false);
        // ---- Module levels ----
        add("skill_level", "levels", TargetKind.SKILL_LEVEL, "mmo", Risk.NONE, false, true);
        add("rpg_level", "levels", TargetKind.LEVEL, "rpg", Risk.NONE, false, true);
        add("rpg_xp", "levels", TargetKind.NONE, "rpg", Risk.NONE, true, true);
        add("leveling_level", "levels", TargetKind.LEVEL, "leveling", Risk.NONE, false, true);
        add("leveling_xp", "levels", TargetKind.NONE, "leveling", Risk.NONE, true, true);
        add("endless_level", "levels", TargetKind.LEVEL, "endless", Risk.NONE, false, true);
        add("endless_xp", "levels", TargetKind.NONE, "endless", Risk.NONE, true, true);
        add("endless_skill_level", "levels", TargetKind.SKILL_LEVEL, "endless", Risk.NONE, false, true);
        add("endless_class", "levels", TargetKind.CLASS, "endless", Risk.NONE, false, true);
        add("endless_race", "levels", TargetKind.RACE, "endless", Risk.NONE, false, true);
        // ---- Dungeons ----
        add("dungeon_complete_any", "dungeons", TargetKind.NONE, "dungeons", Risk.NONE, false, true);
        add("dungeon_no_death", "dungeons", TargetKind.NONE, "dungeons", Risk.NONE, false, true);
        add("dungeon_boss_any", "dungeons", TargetKind.NONE, "dungeons", Risk.NONE, false, true);
        // ---- Guilds ----
        add("guild_join", "guilds", TargetKind.NONE, "guilds", Risk.NONE, false, true);
        add("guild_create", "guilds", TargetKind.NONE, "guilds", Risk.NONE, false, true);
        add("guild_level", "guilds", TargetKind.LEVEL, "guilds", Risk.NONE, false, true);
        add("guild_lock", "guilds", TargetKind.NONE, "guilds", Risk.MEDIUM, false, true);
        add("guild_donate", "guilds", TargetKind.ITEM, "guilds", Risk.NONE, false, true);
        // ---- Special ----
        add("manual", "special", TargetKind.NONE, null, Risk.NONE, false, true);
        add("auto_on_prerequisites", "special", TargetKind.NONE, null, Risk.NONE, false, true);
    }

    private static void add(String id, String group, TargetKind kind, String mod,
                            Risk risk, boolean total, boolean fires) {
        // Entries added here are never dynamic; adding an id twice replaces the first.
        TYPES.put(id, new TriggerType(id, group, kind, mod, risk, total, fires, false));
    }

    public static List<TriggerType> all() {
        return List.copyOf(TYPES.values());
    }

    public static List<String> groups() {
        List<String> out = new ArrayList<>();
        // Groups in first-appearance order: mining, combat, items, world, social, levels,
        // dungeons, guilds, special.
        for (TriggerType t : TYPES.values()) if (!out.contains(t.group())) out.add(t.group());
        return out;
    }

    public static List<TriggerType> inGroup(String group) {
        List<TriggerType> out = new ArrayList<>();
        for (TriggerType t : TYPES.values()) if (t.group().equals(group)) out.add(t);
        return out;
    }

    /**
     * The type an id denotes, or null for anything this build cannot recognize.
     * The dynamic families answer from their prefix even when the exact name is not
     * listed.
     */
    public static TriggerType get(String type) {
        if (type == null) return null;
        // Aliases resolve first: "playtime" returns the playtime_minutes entry, whose id is
        // "playtime_minutes".
        String t = ALIASES.getOrDefault(type, type);
        TriggerType fixed = TYPES.get(t);
        if (fixed != null) return fixed;
        for (String p : DYNAMIC_PREFIXES) {
            // Any non-empty suffix of lowercase letters, digits and underscores counts.
            if (t.startsWith(p) && t.length() > p.length()
                    && t.substring(p.length()).matches("[a-z0-9_]+")) {
                // A new instance per call, not stored in TYPES; records compare by fields, so
                // equal ids compare equal. "dungeon_boss_" alone or "dungeon_boss_Ogre" returns
                // null.
                return new TriggerType(t, "dungeons", TargetKind.NONE, "dungeons",
                        Risk.NONE, false, true, true);
            }
        }
        return null;
    }

    /** Group of an id, or {@code "other"} for anything unrecognized. */
    public static String groupOf(String type) {
        TriggerType t = get(type);
        return t != null ? t.group() : "other";
    }

    /** Language key of a group id. */
    public static String groupKey(String group) {
        return "aadmin.trigger.group." + group;
    }

    public static boolean isKnown(String type) {
        return get(type) != null;
    }

    /** Whether a value names a trigger type, an alias or a dynamic trigger. */
    public static boolean isTriggerName(String id) {
        return id != null && (TYPES.containsKey(id) || ALIASES.containsKey(id) || get(id) != null);
    }
}
