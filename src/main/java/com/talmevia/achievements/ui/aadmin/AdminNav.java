package com.talmevia.achievements.ui.aadmin;

import java.util.List;

/** The left rail's sections, in display order, and which ones count as tabs. */
public final class AdminNav {

    /**
     * Same id as AdminTabs.LIST.
     */
    public static final String LIST = "list";
    public static final String LOOTBAGS = "lootbags";

    public enum Kind {
        TAB,
        LOOTBAG_PAGE
    }

    /** One rail entry: {@code tab} is null for non-tab entries. */
    public record Item(String id, String tab, String selector, String labelKey, Kind kind,
                       boolean isNew) {
    }

    /**
     * List order is rail order. Every non-null tab must be a key in AdminTabs.CLASSES, or
     * AdminTabs.create returns null for it.
     */
    public static final List<Item> ITEMS = List.of(
            new Item("list", "list", "#AaNavList", "aadmin.nav.list", Kind.TAB, false),
            new Item("categories", "categories", "#AaNavCategories", "aadmin.nav.categories", Kind.TAB, true),
            new Item("titles", "titles", "#AaNavTitles", "aadmin.nav.titles", Kind.TAB, true),
            new Item("lootbags", null, "#AaNavLootbags", "aadmin.nav.lootbags", Kind.LOOTBAG_PAGE, false),
            new Item("players", "players", "#AaNavPlayers", "aadmin.nav.players", Kind.TAB, true),
            new Item("stats", "stats", "#AaNavStats", "aadmin.nav.stats", Kind.TAB, true),
            new Item("display", "display", "#AaNavDisplay", "aadmin.nav.display", Kind.TAB, false),
            new Item("notify", "notify", "#AaNavNotify", "aadmin.nav.notify", Kind.TAB, false),
            new Item("tracking", "tracking", "#AaNavTracking", "aadmin.nav.tracking", Kind.TAB, false),
            new Item("points", "points", "#AaNavPoints", "aadmin.nav.points", Kind.TAB, false),
            new Item("general", "general", "#AaNavGeneral", "aadmin.nav.general", Kind.TAB, false));

    /** Group header selectors with their label keys, in display order. */
    public static final List<String[]> GROUPS = List.of(
            new String[]{"#AaNavGrpContent", "aadmin.nav.group.content"},
            new String[]{"#AaNavGrpPlayers", "aadmin.nav.group.players"},
            new String[]{"#AaNavGrpSettings", "aadmin.nav.group.settings"});

    private AdminNav() {
    }

    /** The item for a section id, or null when unknown. */
    public static Item byId(String id) {
        for (Item item : ITEMS) {
            // A null id matches nothing and yields null.
            if (item.id().equals(id)) return item;
        }
        return null;
    }

    /** Whether a section id names a mounted tab. */
    public static boolean isTab(String id) {
        if (id == null) return false;
        // Editor and check have no rail entry, yet they still count as tabs.
        if (LIST.equals(id) || AdminTabs.EDITOR.equals(id) || AdminTabs.CHECK.equals(id)) return true;
        for (Item item : ITEMS) {
            // Compares against tab(), not id(). The lootbags entry has a null tab and kind
            // LOOTBAG_PAGE, so it is never a tab.
            if (item.kind() == Kind.TAB && id.equals(item.tab())) return true;
        }
        return false;
    }
}
