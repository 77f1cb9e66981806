package com.talmevia.achievements.ui.aadmin;

import java.util.Map;

/**
 * The shell's tab factory: maps a tab id to its class name and builds the
 * tab reflectively.
 */
public final class AdminTabs {

    private AdminTabs() {
    }

    /** Id of the achievement list tab. */
    public static final String LIST = "list";

    /** Id of the achievement editor tab. */
    public static final String EDITOR = "editor";

    /** Id of the check tab. */
    public static final String CHECK = "check";

    /**
     * The trailing dot is required: class names are built as PKG + "list.ListTab".
     */
    private static final String PKG = "com.talmevia.achievements.ui.aadmin.";

    /** Every tab id and the class that implements it. */
    static final Map<String, String> CLASSES = Map.ofEntries(
            Map.entry(LIST, PKG + "list.ListTab"),
            Map.entry(EDITOR, PKG + "editor.EditorTab"),
            Map.entry(CHECK, PKG + "editor.CheckTab"),
            Map.entry("categories", PKG + "categories.CategoriesTab"),
            Map.entry("titles", PKG + "titles.TitlesTab"),
            Map.entry("players", PKG + "players.PlayersTab"),
            Map.entry("stats", PKG + "stats.StatsTab"),
            Map.entry("display", PKG + "settings.DisplayTab"),
            Map.entry("notify", PKG + "settings.NotifyTab"),
            Map.entry("tracking", PKG + "settings.TrackingTab"),
            Map.entry("points", PKG + "settings.PointsTab"),
            Map.entry("general", PKG + "settings.GeneralTab"));

    /** Builds a new tab for an id, or null when there is none. */
    public static AdminTab create(String id) throws ReflectiveOperationException {
        // CLASSES comes from Map.ofEntries, whose get(null) throws NullPointerException instead of
        // returning null.
        String name = CLASSES.get(id);
        if (name == null) return null;
        // Uses this class's loader so the plugin's tab classes resolve. initialize = true runs
        // their static initializers here.
        Class<?> type = Class.forName(name, true, AdminTabs.class.getClassLoader());
        // Checked before instantiation, so a wrong class fails without its constructor running.
        if (!AdminTab.class.isAssignableFrom(type)) {
            throw new ClassCastException(name + " is no AdminTab");
        }
        // Each tab class needs a public no-arg constructor. The tabs live in subpackages, so a
        // non-public one fails with IllegalAccessException.
        return (AdminTab) type.getDeclaredConstructor().newInstance();
    }
}
