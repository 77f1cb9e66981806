package com.talmevia.achievements.admin;

/**
 * Where a finding points: the tab, the object id and the field.
 */
public record JumpTarget(String tab, String objectId, String field) {

    public static final String TAB_LIST = "list";
    public static final String TAB_EDITOR = "editor";
    public static final String TAB_CHECK = "check";
    public static final String TAB_CATEGORIES = "categories";
    public static final String TAB_TITLES = "titles";
    public static final String TAB_DISPLAY = "display";
    public static final String TAB_NOTIFY = "notify";
    public static final String TAB_TRACKING = "tracking";
    public static final String TAB_POINTS = "points";
    public static final String TAB_GENERAL = "general";

    public static JumpTarget achievement(String id, String field) {
        return new JumpTarget(TAB_EDITOR, id, field);
    }

    public static JumpTarget category(String id, String field) {
        return new JumpTarget(TAB_CATEGORIES, id, field);
    }

    public static JumpTarget title(String titleId, String field) {
        return new JumpTarget(TAB_TITLES, titleId, field);
    }

    public static JumpTarget settings(String path) {
        // Settings targets carry no object id; the tab is derived from the path.
        return new JumpTarget(SettingsTabs.tabOf(path), null, path);
    }

    /**
     * The section of the editor form this field belongs to, or null outside the editor.
     */
    public String section() {
        // Only editor targets with a field have a section.
        if (!TAB_EDITOR.equals(tab) || field == null) {
            return null;
        }
        if (field.equals("name") || field.equals("description")) {
            return "texts";
        }
        // Prefix match, so any field starting with trigger maps to the trigger section.
        if (field.startsWith("trigger")) {
            return "trigger";
        }
        // Exact matches only, unlike the prefix checks around it.
        if (field.equals("requires") || field.equals("showRequires")) {
            return "requires";
        }
        // Checked before "reward" so that title fields land in the title section.
        if (field.startsWith("title")) {
            return "title";
        }
        if (field.startsWith("reward")) {
            return "rewards";
        }
        // Any other editor field falls back to basics.
        return "basics";
    }

    /**
     * The list index baked into an "area:index" field, or -1.
     */
    public int index() {
        if (field == null) {
            return -1;
        }
        // Example: rewards:2 gives 2, while rewards or rewards:x gives -1. Only the second part is
        // read, so a:1:2 gives 1.
        String[] parts = field.split(":");
        if (parts.length < 2) {
            return -1;
        }
        try {
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
