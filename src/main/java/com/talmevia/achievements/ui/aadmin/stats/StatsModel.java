package com.talmevia.achievements.ui.aadmin.stats;

import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.service.ServerRecords;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Pure, UI-free model of the Stats tab: the rankings derived from
 * {@link ServerRecords}, the "dead" achievement detection, and the paging
 * maths.
 *
 * <p>Dead = defined in the config yet impossible to unlock.
 */
final class StatsModel {

    /**
     * The declaration order sets the chip slots: StatsView puts values()[i] into #StP<i>.
     * Reordering the constants moves the chips.
     */
    enum View { RARE, NEVER, COMMON, FIRSTS, DEAD, TOP, RECENT, PENDING }

    /**
     * One page size is shared by pages, clampPage, page and the rank offset in StatsView, so
     * changing it shifts all of them together.
     */
    static final int PER_PAGE = 11;

    /** Trigger types that can fire. */
    static final Set<String> FIRING = Set.of(
            "blocks_mined", "blocks_placed", "blocks_chopped",
            "blocks_dug", "blocks_broken", "blocks_harvested",
            "flowers_picked", "items_collected", "items_crafted",
            "kills", "player_kills", "damage_dealt", "damage_taken",
            "pvp_damage_dealt", "pve_damage_dealt", "chat_messages",
            "playtime_minutes", "distance_walked", "zones_discovered",
            "full_armor_set", "equip_item",
            "npc_interact", "dialog_complete",
            "weekend_login",
            "rpg_level", "rpg_xp", "skill_level", "endless_level",
            "endless_xp", "endless_class", "endless_race",
            "endless_skill_level", "leveling_level", "leveling_xp",
            "auto_on_prerequisites", "manual");

    /** Dungeon trigger types, matched by prefix. */
    private static final List<String> DUNGEON_PREFIXES = List.of(
            "dungeon_complete_", "dungeon_rarity_", "dungeon_no_death",
            "dungeon_boss_");

    private StatsModel() {
    }

    /** Which optional mods are loaded - "dead" depends on this. */
    record Mods(boolean rpg, boolean mmo, boolean endless, boolean leveling) {
    }

    /** One achievement in the achievement-centric rankings. */
    record Rate(String id, int count, int permille) {
    }

    /** A dead achievement - id, trigger type and the {@code aadmin.stats.dead.*} reason. */
    record Dead(String id, String type, String reason) {
    }

    /** Achievements scored against the server records (denominator = players). */
    static List<Rate> rates(Collection<AchievementDefinition> active,
            Map<String, Integer> counts, int totalPlayers) {
        List<Rate> out = new ArrayList<>();
        for (AchievementDefinition d : active) {
            // An active achievement with no entry in counts scores 0, so it lands in never()
            // rather than being dropped.
            int n = counts.getOrDefault(d.getId(), 0);
            out.add(new Rate(d.getId(), n, ServerRecords.permille(n, totalPlayers)));
        }
        return out;
    }

    /** Unlocked at least once, rarest first. */
    static List<Rate> rare(List<Rate> rates) {
        List<Rate> out = new ArrayList<>();
        for (Rate r : rates) {
            if (r.count() > 0) {
                out.add(r);
            }
        }
        // Ties on count are broken by id, so the order is stable from one render to the next.
        out.sort(Comparator.comparingInt(Rate::count).thenComparing(Rate::id));
        return out;
    }

    /** Unlocked by nobody. */
    static List<Rate> never(List<Rate> rates) {
        List<Rate> out = new ArrayList<>();
        for (Rate r : rates) {
            if (r.count() == 0) {
                out.add(r);
            }
        }
        return out;
    }

    /** Unlocked at least once, most first. */
    static List<Rate> common(List<Rate> rates) {
        List<Rate> out = new ArrayList<>();
        for (Rate r : rates) {
            if (r.count() > 0) {
                out.add(r);
            }
        }
        out.sort(Comparator.comparingInt(Rate::count).reversed().thenComparing(Rate::id));
        return out;
    }

    /** First unlocks, newest first. Entries of achievements that are not loaded are dropped. */
    static List<Map.Entry<String, ServerRecords.FirstUnlock>> firsts(
            Map<String, ServerRecords.FirstUnlock> firsts, java.util.function.Predicate<String> loaded) {
        List<Map.Entry<String, ServerRecords.FirstUnlock>> out = new ArrayList<>();
        for (Map.Entry<String, ServerRecords.FirstUnlock> e : firsts.entrySet()) {
            ServerRecords.FirstUnlock f = e.getValue();
            // Null entries and entries with a non-positive timestamp are dropped here, so the
            // comparator below never reads a null value.
            if (f != null && f.at > 0L && loaded.test(e.getKey())) {
                out.add(e);
            }
        }
        // List.sort is stable, so entries with equal timestamps keep the map's iteration order.
        out.sort(Comparator.comparingLong(
                (java.util.Map.Entry<String, ServerRecords.FirstUnlock> e2)
                        -> e2.getValue().at).reversed());
        return out;
    }

    /**
     * The {@code aadmin.stats.dead.} reason for one trigger type, null = it is
     * reachable. Trigger types that never fire are reported as
     * {@code unknown_type}.
     */
    static String deadReason(String type, boolean categoryActive, Mods mods) {
        // The category check comes first. An inactive category reports mod_missing whatever the
        // type, even a blank one.
        if (!categoryActive) {
            return "mod_missing";
        }
        if (type == null || type.isBlank()) {
            return "unknown_type";
        }
        // "dialog_choice" is not in FIRING, so it has to be caught before the membership test, or
        // it would report unknown_type.
        if ("dialog_choice".equals(type)) {
            return "never";
        }
        // "manual" is in FIRING, so without this branch it would count as reachable.
        if ("manual".equals(type)) {
            return "manual";
        }
        // Dungeon types skip the FIRING set and the mod checks. Any suffix after a prefix counts
        // as reachable.
        for (String p : DUNGEON_PREFIXES) {
            if (type.startsWith(p) || type.equals(p)) {
                return null;
            }
        }
        // Membership is tested before the mod checks. An unlisted type such as "rpg_foo" reports
        // unknown_type, not mod_missing.
        if (!FIRING.contains(type)) {
            return "unknown_type";
        }
        if (type.startsWith("rpg_") && !mods.rpg()) {
            return "mod_missing";
        }
        // Only the exact "skill_level" needs the mmo mod. "endless_skill_level" falls under the
        // endless_ prefix.
        if (type.equals("skill_level") && !mods.mmo()) {
            return "mod_missing";
        }
        if (type.startsWith("endless_") && !mods.endless()) {
            return "mod_missing";
        }
        if (type.startsWith("leveling_") && !mods.leveling()) {
            return "mod_missing";
        }
        return null;
    }

    /**
     * Every dead achievement. Disabled ones are skipped. Manual ones are
     * listed after the rest.
     */
    static List<Dead> dead(Collection<AchievementDefinition> defs,
            java.util.function.Predicate<String> categoryActive,
            java.util.function.Predicate<String> disabled, Mods mods) {
        List<Dead> out = new ArrayList<>();
        List<Dead> manual = new ArrayList<>();
        for (AchievementDefinition d : defs) {
            if (disabled.test(d.getId())) {
                continue;
            }
            // A definition without a trigger passes a null type, which reports unknown_type unless
            // its category is inactive.
            String type = d.getTrigger() != null ? d.getTrigger().getType() : null;
            String reason = deadReason(type, categoryActive.test(d.getCategory()), mods);
            if (reason == null) {
                continue;
            }
            Dead row = new Dead(d.getId(), type, reason);
            // Manual rows are collected apart and appended at the end. Each group keeps the order
            // of defs.
            if ("manual".equals(reason)) {
                manual.add(row);
            } else {
                out.add(row);
            }
        }
        out.addAll(manual);
        return out;
    }

    /** Rate-bar width in pixels for a permille inside {@code max} px. */
    static int bar(int permille, int max) {
        // Example: permille 250 with max 178 gives 44.5, which rounds to 45. The clamp keeps any
        // out-of-range permille inside 0..max.
        return Math.max(0, Math.min(max, Math.round(permille * max / 1000f)));
    }

    /** Permille -> "D,D %" (or "D.D %") - integer maths, one decimal place. */
    static String percent(int permille, boolean decimalComma) {
        // Examples: 1234 gives "123,4 %" or "123.4 %", and 5 gives "0.5 %".
        return (permille / 10) + (decimalComma ? "," : ".") + (permille % 10) + " %";
    }

    /** Number of pages for {@code size} rows. */
    static int pages(int size) {
        // Ceiling division with a floor of one page. 0 rows give 1 page, 11 rows give 1, and 12
        // rows give 2.
        return Math.max(1, (size + PER_PAGE - 1) / PER_PAGE);
    }

    /** Clamps a page index into the valid range. */
    static int clampPage(int page, int size) {
        // The result always lies in 0..pages-1, so a negative index becomes 0.
        return Math.max(0, Math.min(page, pages(size) - 1));
    }

    /** The rows of one page. */
    static <T> List<T> page(List<T> all, int page) {
        int p = clampPage(page, all.size());
        int from = p * PER_PAGE;
        // The page is a copy, so later changes to the source list do not reach it.
        return from >= all.size() ? List.of() : List.copyOf(
                all.subList(from, Math.min(all.size(), from + PER_PAGE)));
    }
}
