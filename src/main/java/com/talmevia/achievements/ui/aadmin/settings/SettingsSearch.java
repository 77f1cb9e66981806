package com.talmevia.achievements.ui.aadmin.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/** Settings search over the field schema. */
public final class SettingsSearch {

    /** One matching field or special section; {@code sub} is the translated tab name. */
    public record Hit(String tab, String path, String label, String sub) {}

    private SettingsSearch() {}

    /**
     * Matches the query against field labels and paths plus special section titles.
     * Returns the hits in schema order.
     */
    public static List<Hit> find(String query, Function<String, String> t) {
        List<Hit> out = new ArrayList<>();
        // A blank query returns no hits rather than every field.
        if (query == null || query.isBlank()) return out;
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (String tab : SettingsFields.tabs()) {
            String tabName = t.apply("aadmin.set.tab." + tab);
            for (SettingsFields.Field f : SettingsFields.fields(tab)) {
                String label = t.apply(f.labelKey());
                // Both the translated label and the raw path are searched, so "display.chat"
                // matches even when the label reads differently.
                String hay = (label + " " + f.path()).toLowerCase(Locale.ROOT);
                if (hay.contains(q)) out.add(new Hit(tab, f.path(), label, tabName));
            }
            // Special sections have no fields, so only their translated title is matched. The
            // hit's path is the section id, not a settings path.
            for (SettingsFields.Section s : SettingsFields.sections(tab)) {
                if (!s.special()) continue;
                String label = t.apply(s.titleKey());
                if (label.toLowerCase(Locale.ROOT).contains(q))
                    out.add(new Hit(tab, s.id(), label, tabName));
            }
        }
        return out;
    }

    /** Readable label of a settings path: field label or prefix entry ("change (group)").
     *  Null when the path is not known. */
    public static String label(String path, Function<String, String> t) {
        SettingsFields.Field f = SettingsFields.byPath(path);
        if (f != null) return t.apply(f.labelKey());
        // The trailing dot keeps the bare "groupPrefixes" path out of this branch.
        if (path != null && path.startsWith(PrefixModel.PATH + ".")) {
            String[] p = path.split("\\.");
            // "groupPrefixes.vip.color" becomes the pfx.change.color label plus " (vip)". Segments
            // after the third are ignored.
            if (p.length >= 3) return t.apply("aadmin.set.pfx.change." + p[2]) + " (" + p[1] + ")";
            // "groupPrefixes.vip" becomes the group label followed by " vip".
            if (p.length == 2) return t.apply("aadmin.set.pfx.group") + " " + p[1];
        }
        return null;
    }
}
