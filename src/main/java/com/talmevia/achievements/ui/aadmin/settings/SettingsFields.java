/*
 * Holds the settings editor's fixed schema: a static initializer fills an insertion-ordered map
 * from tab id to its sections, and each section holds its fields. Every field is built through
 * small factory helpers or the Field constructor, and both normalize null arguments. The lookup
 * methods walk the whole tab, section and field structure in order and return the first match.
 * Paths under the group-prefix root are resolved to the display tab and its prefixes section
 * before that walk, because those entries have no Field.
 */
package com.talmevia.achievements.ui.aadmin.settings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static schema of the settings editor: the tabs, sections and fields that the panel and
 * detail view render from.
 */
public final class SettingsFields {

    /**
     * These ids are the keys of TABS, so tabs() returns them in insertion order: display, notify,
     * tracking, points, general.
     */
    public static final String DISPLAY = "display";
    public static final String NOTIFY = "notify";
    public static final String TRACKING = "tracking";
    public static final String POINTS = "points";
    public static final String GENERAL = "general";
    /**
     * Shared length limit for the free-form format text fields; the RPG level format uses its own
     * limit of 40.
     */
    static final int FORMAT_MAX = 120;

    public enum Type { TOGGLE, NUMBER, TEXT, COLOR, CHOICE, ITEM }

    /** When an edit takes effect. */
    public enum Effect { NOW, NEXT_JOIN }

    /** Left/right column of the detail layout. */
    public enum Column { A, B }

    /** One editable setting. CHOICE fields with more than 3 options edit via the dropdown. */
    public record Field(String path, Type type, int min, int max,
                        List<String> choices, Effect effect, int maxLength) {
        /**
         * Null choices become an empty list and a given list is copied, so later changes to the
         * caller's list do not reach the schema. A null effect defaults to NOW.
         */
        public Field {
            choices = choices == null ? List.of() : List.copyOf(choices);
            effect = effect == null ? Effect.NOW : effect;
        }
        /** Translation key of the field label. */
        public String labelKey() { return "aadmin.set." + path; }

        /** Translation key of the short explanation line. */
        public String hintKey() { return "aadmin.set." + path + ".hint"; }

        /**
         * Every CHOICE field declared below has exactly three options, for example nametag, chat
         * and both, so this returns false for all of them.
         */
        public boolean dropdown() { return type == Type.CHOICE && choices.size() > 3; }
    }

    /** Titled group of fields. {@link #special} sections are manager panels (prefixes,
     *  language, backups) whose content is not made of plain fields. */
    public record Section(String id, Column column, List<Field> fields, boolean special) {
        /**
         * Special sections pass an empty list, and null is also turned into an empty, immutable
         * list.
         */
        public Section {
            fields = fields == null ? List.of() : List.copyOf(fields);
        }
        public String titleKey() { return "aadmin.set.sec." + id; }
    }

    /**
     * Filled only in the static block below; LinkedHashMap keeps tab order and List.of keeps
     * section order, and the render and search order follow from them.
     */
    private static final Map<String, List<Section>> TABS = new LinkedHashMap<>();

    static {
        // The prefixes section has no fields; the path lookups below map prefix paths onto it by
        // the PrefixModel root.
        TABS.put(DISPLAY, List.of(
                new Section("title", Column.A, List.of(
                        choice("display.displayMode", "nametag", "chat", "both"),
                        choice("display.titlePosition", "prefix", "above", "below"),
                        color("display.titleColor"),
                        text("display.nametagFormat", FORMAT_MAX),
                        text("display.chatFormat", FORMAT_MAX)), false),
                new Section("rpg", Column.A, List.of(
                        toggle("display.showRpgLevel"),
                        text("display.rpgLevelFormat", 40),
                        color("display.rpgLevelColor"),
                        choice("display.rpgLevelPosition", "before_name", "after_name", "after_title")), false),
                new Section("prefixes", Column.B, List.of(), true)));

        // The pending reward hint is built with the constructor because every helper fixes
        // Effect.NOW, and this toggle applies at NEXT_JOIN.
        TABS.put(NOTIFY, List.of(
                new Section("notify", Column.A, List.of(
                        toggle("notifications.enabled"),
                        choice("notifications.displayMode", "chat", "banner", "both"),
                        number("notifications.displayDurationMs", 1000, 60000),
                        toggle("notifications.showRewardsInBanner"),
                        new Field("notifications.pendingRewardHint", Type.TOGGLE, 0, 0, null, Effect.NEXT_JOIN, 0)), false),
                new Section("broadcast", Column.B, List.of(
                        toggle("notifications.broadcastToChat"),
                        text("notifications.broadcastFormat", FORMAT_MAX)), false)));

        // Tracking toggles sit in column A; save interval and revoke options share column B.
        TABS.put(TRACKING, List.of(
                new Section("tracking", Column.A, List.of(
                        toggle("tracking.enableExploration"),
                        toggle("tracking.enableCombat"),
                        toggle("tracking.enableProgression"),
                        toggle("tracking.enableSocial"),
                        toggle("tracking.ignoreCreativeMode")), false),
                new Section("save", Column.B, List.of(number("tracking.saveIntervalSeconds", 30, 3600)), false),
                new Section("revoke", Column.B, List.of(
                        toggle("admin.cascadeRevoke"),
                        toggle("admin.cascadeRevokeWarning")), false)));

        // The item fields that apply at NEXT_JOIN are also built directly: hotbarSlot is limited
        // to 0..8, giveDelaySeconds to 0..60 and itemId to 80 characters.
        TABS.put(POINTS, List.of(
                new Section("points", Column.A, List.of(
                        number("points.easy", 0, 100000),
                        number("points.normal", 0, 100000),
                        number("points.hard", 0, 100000),
                        number("points.epic", 0, 100000),
                        number("points.legendary", 0, 100000)), false),
                new Section("book", Column.A, List.of(
                        toggle("display.showRarity"),
                        toggle("display.showServerFirst")), false),
                new Section("item", Column.B, List.of(
                        toggle("item.enabled"),
                        new Field("item.itemId", Type.ITEM, 0, 0, null, Effect.NEXT_JOIN, 80),
                        new Field("item.giveOnFirstJoin", Type.TOGGLE, 0, 0, null, Effect.NEXT_JOIN, 0),
                        new Field("item.giveOnEveryJoin", Type.TOGGLE, 0, 0, null, Effect.NEXT_JOIN, 0),
                        new Field("item.hotbarSlot", Type.NUMBER, 0, 8, null, Effect.NEXT_JOIN, 0),
                        new Field("item.giveDelaySeconds", Type.NUMBER, 0, 60, null, Effect.NEXT_JOIN, 0)), false),
                new Section("hud", Column.B, List.of(
                        toggle("trackerHud.enabled")), false)));

        // Language and backups are special manager sections, so they add nothing to
        // fields("general").
        TABS.put(GENERAL, List.of(
                new Section("load", Column.A, List.of(
                        toggle("loadDefaultAchievements"),
                        toggle("loadMmoAchievements"),
                        toggle("loadRpgLevelingAchievements")), false),
                new Section("language", Column.A, List.of(), true),
                new Section("backups", Column.A, List.of(), true),
                new Section("export", Column.B, List.of(
                        toggle("export.enabled"),
                        number("export.intervalSeconds", 30, 86400),
                        toggle("export.exportGlobalStats"),
                        toggle("export.exportLeaderboards"),
                        toggle("export.exportRecentUnlocks"),
                        number("export.leaderboardSize", 1, 1000),
                        number("export.recentUnlocksSize", 1, 500),
                        toggle("export.includePlayerTotals")), false)));
    }

    private SettingsFields() {}

    /**
     * Each helper sets Effect.NOW and leaves unused numeric parts at 0, such as min and max for
     * toggles and text.
     */
    private static Field toggle(String path) {
        return new Field(path, Type.TOGGLE, 0, 0, null, Effect.NOW, 0);
    }
    /**
     * Only NUMBER fields carry a min and max range; for example, the export interval allows 30 to
     * 86400.
     */
    private static Field number(String path, int min, int max) {
        return new Field(path, Type.NUMBER, min, max, null, Effect.NOW, 0);
    }
    private static Field text(String path, int maxLength) {
        return new Field(path, Type.TEXT, 0, 0, null, Effect.NOW, maxLength);
    }
    private static Field color(String path) {
        return new Field(path, Type.COLOR, 0, 0, null, Effect.NOW, 9);
    }
    /**
     * The varargs values become the choice list in the order given.
     */
    private static Field choice(String path, String... values) {
        return new Field(path, Type.CHOICE, 0, 0, List.of(values), Effect.NOW, 0);
    }

    /** Sections of one tab, in render order. */
    public static List<Section> sections(String tab) {
        // An unknown or null-keyed tab yields an empty list rather than null, so callers can loop
        // without checks.
        return TABS.getOrDefault(tab, List.of());
    }

    public static List<String> tabs() {
        // Returns an immutable snapshot of the tab ids in insertion order.
        return List.copyOf(TABS.keySet());
    }

    /** Flat field list of a tab, in section order. */
    public static List<Field> fields(String tab) {
        // For display this yields the five title fields and then the four rpg fields, nine in all;
        // the special prefixes section adds none.
        List<Field> out = new ArrayList<>();
        for (Section s : sections(tab)) out.addAll(s.fields());
        return out;
    }

    /** Field definition by path, or null (special-section paths are not fields). */
    public static Field byPath(String path) {
        // The search is linear over every tab, and the first field whose path matches wins; null
        // gives null instead of an exception from equals.
        if (path == null) return null;
        for (List<Section> secs : TABS.values())
            for (Section s : secs)
                for (Field f : s.fields())
                    if (f.path().equals(path)) return f;
        return null;
    }

    /** Tab id a settings path belongs to, or null for unknown paths. Prefix paths
     *  map onto the display tab even though they are not fields. */
    public static String tabOf(String path) {
        if (path == null) return null;
        // This is checked before the field scan, so a path such as groupPrefixes.vip.color
        // resolves to the display tab even though byPath returns null for it.
        if (path.startsWith(PrefixModel.PATH)) return DISPLAY;
        for (var e : TABS.entrySet())
            for (Section s : e.getValue())
                for (Field f : s.fields())
                    if (f.path().equals(path)) return e.getKey();
        return null;
    }

    /** Section id a settings path belongs to, or null. */
    public static String sectionOf(String path) {
        if (path == null) return null;
        // Prefix paths map to "prefixes", the id of the special section on the display tab; other
        // paths get the id of the section whose field matches exactly.
        if (path.startsWith(PrefixModel.PATH)) return "prefixes";
        for (List<Section> secs : TABS.values())
            for (Section s : secs)
                for (Field f : s.fields())
                    if (f.path().equals(path)) return s.id();
        return null;
    }
}
