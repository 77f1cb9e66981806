package com.talmevia.achievements.ui.aadmin.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Pure data logic for the group-prefix manager — no UI. */
public final class PrefixModel {

    public static final String PATH = "groupPrefixes";
    /** Groups per page. */
    public static final int PAGE_SIZE = 10;
    /** Colour of newly added groups. */
    public static final String NEW_COLOR = "#AAAAAA";

    /** One `groupPrefixes.<group>` row; a null field = not set. */
    public record Prefix(String group, String prefix, String color, int priority) {}

    private PrefixModel() {}

    /** Existing rows in document order. */
    public static List<Prefix> rows(JsonObject settings) {
        List<Prefix> out = new ArrayList<>();
        JsonElement e = SettingsValues.get(settings, PATH);
        // A missing or non-object groupPrefixes value yields an empty list, not an error.
        if (e == null || !e.isJsonObject()) return out;
        for (Map.Entry<String, JsonElement> g : e.getAsJsonObject().entrySet()) {
            // Group entries that are not objects are skipped, so they never appear as rows.
            if (!g.getValue().isJsonObject()) continue;
            JsonObject o = g.getValue().getAsJsonObject();
            out.add(new Prefix(g.getKey(), str(o, "prefix"), str(o, "color"), num(o, "priority")));
        }
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsInt() : 0;
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    /** Translation key of why a group name can't be added, or null when it is valid + free. */
    public static String checkNew(String name, List<Prefix> existing) {
        String n = normalize(name);
        // The empty check runs first, so blank input reports "empty" rather than an invalid name.
        if (n.isEmpty()) return "aadmin.set.pfx.err.empty";
        if (!SettingsValues.isGroupName(n)) return "aadmin.set.pfx.err.name";
        // This is an exact match against stored keys, so it only catches duplicates whose stored
        // form is already normalized.
        for (Prefix p : existing) if (p.group().equals(n)) return "aadmin.set.pfx.err.exists";
        return null;
    }

    /** Group names are stored trimmed + lowercase. */
    public static String normalize(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /** Drafted row object for a new group: prefix defaults to the capitalized name,
     *  a non-blank LuckPerms prefix overrides it, colour as {@link #NEW_COLOR}, priority 0. */
    public static JsonObject newGroup(String name, String lpPrefix) {
        JsonObject o = new JsonObject();
        String n = normalize(name);
        // A blank LuckPerms prefix is ignored. For example, "  VIP " with prefix "" gives the key
        // "vip" and the prefix "Vip".
        String prefix = lpPrefix != null && !lpPrefix.isBlank() ? lpPrefix
                : (n.isEmpty() ? "" : n.substring(0, 1).toUpperCase(Locale.ROOT) + n.substring(1));
        o.addProperty("prefix", prefix);
        o.addProperty("color", NEW_COLOR);
        o.addProperty("priority", 0);
        return o;
    }

    /**
     * LuckPerms import: which LP prefixes create a NEW group entry.
     * Valid names only, never over an existing group.
     * Returns group -> LP prefix text (blank included),
     * insertion-ordered for stable list placement.
     */
    public static Map<String, String> toImport(Map<String, String> luckPerms, List<Prefix> existing) {
        Map<String, String> out = new LinkedHashMap<>();
        if (luckPerms == null) return out;
        for (Map.Entry<String, String> e : luckPerms.entrySet()) {
            String n = normalize(e.getKey());
            // Keys such as "Admin" and "admin " both normalize to "admin". checkNew only sees
            // existing rows, so containsKey keeps the first import and drops later ones.
            if (checkNew(n, existing) == null && !out.containsKey(n)) out.put(n, e.getValue());
        }
        return out;
    }

    /** Total pages (at least 1). */
    public static int pages(int size) {
        // This is ceiling division with a floor of 1: 0 rows give 1 page, 10 give 1, and 11 give
        // 2.
        return Math.max(1, (size + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /** Page clamped into range. */
    public static int clampPage(int page, int size) {
        // With 11 rows, page 5 clamps to 1 and page -1 clamps to 0.
        return Math.max(0, Math.min(page, pages(size) - 1));
    }

    /** The rows shown on one page. */
    public static List<Prefix> page(List<Prefix> rows, int page) {
        int from = clampPage(page, rows.size()) * PAGE_SIZE;
        int to = Math.min(rows.size(), from + PAGE_SIZE);
        // from >= to only when rows is empty. The result is a subList view backed by rows, not a
        // copy.
        return from >= to ? List.of() : rows.subList(from, to);
    }
}
