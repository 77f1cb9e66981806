package com.talmevia.achievements.admin;

import java.util.Set;

/**
 * Maps settings paths to the tabs of the settings area.
 */
public final class SettingsTabs {
    /** Tabs that hold settings fields. */
    private static final Set<String> TABS = Set.of("display", "notify", "tracking", "points", "general");

    private SettingsTabs() {}

    /** The tab a settings path lies in — derived from the top-level segment of the path. */
    public static String tabOf(String path) {
        if (path == null || path.isEmpty()) return "general";
        // Cut at the first '.' or '[': "tracking.x" gives "tracking", "categoryIcons[2]" gives
        // "categoryIcons".
        String top = path.split("[.\\[]", 2)[0];
        // showRarity/showServerFirst live in the points tab — distinguished on the exact path.
        if (path.equals("display.showRarity") || path.equals("display.showServerFirst")) return "points";
        return switch (top) {
            case "display", "groupPrefixes" -> "display";
            case "notifications" -> "notify";
            case "tracking", "admin" -> "tracking";
            case "points", "item", "trackerHud" -> "points";
            // "categories" and "list" are not in TABS, so isSettingsTab returns false for both.
            case "categoryOrder", "categoryIcons" -> "categories";
            case "disabledAchievements" -> "list";
            default -> "general";
        };
    }

    public static boolean isSettingsTab(String tab) {
        return tab != null && TABS.contains(tab);
    }
}
