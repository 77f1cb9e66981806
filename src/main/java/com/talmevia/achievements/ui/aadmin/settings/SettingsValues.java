package com.talmevia.achievements.ui.aadmin.settings;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.talmevia.achievements.config.AchievementConfig;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * JSON read/write access to the {@link AchievementConfig.ConfigData} draft by dot-path, plus the
 * defaults baseline used for resets.
 */
public final class SettingsValues {

    private static final Pattern COLOR = Pattern.compile("#[0-9a-fA-F]{6}");
    private static final Pattern GROUP = Pattern.compile("[a-z0-9_-]{1,32}");
    private static final Gson GSON = new Gson();
    private static volatile JsonObject defaults;

    private SettingsValues() {}

    // ---------------------------------------------------------------- tree access

    /** The element at {@code path}, or {@code null} when any segment is missing. */
    public static JsonElement get(JsonObject root, String path) {
        // Example: "a.b" reads root.a.b; a non-object along the way or a JSON null yields null.
        if (root == null || path == null || path.isEmpty()) return null;
        JsonElement cur = root;
        for (String part : path.split("\\.")) {
            if (cur == null || !cur.isJsonObject()) return null;
            cur = cur.getAsJsonObject().get(part);
        }
        return cur == null || cur.isJsonNull() ? null : cur;
    }

    public static boolean bool(JsonObject root, String path, boolean def) {
        JsonElement e = get(root, path);
        try {
            // A missing or non-primitive value, or one that cannot be read, falls back to def.
            return e == null || !e.isJsonPrimitive() ? def : e.getAsBoolean();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    public static String string(JsonObject root, String path, String def) {
        JsonElement e = get(root, path);
        try {
            return e == null || !e.isJsonPrimitive() ? def : e.getAsString();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    public static Integer integer(JsonObject root, String path) {
        JsonElement e = get(root, path);
        if (e == null || !e.isJsonPrimitive()) return null;
        try {
            return e.getAsInt();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** Whether {@code path} holds the same value in both documents. */
    public static boolean same(JsonObject a, JsonObject b, String path) {
        // Compares JSON values; a path missing from both documents counts as the same.
        return Objects.equals(get(a, path), get(b, path));
    }

    // ---------------------------------------------------------------- validation (pure)

    /**
     * Parse a typed value as an integer after dropping dots and spaces. Returns {@code null} when
     * nothing is left, more than 9 characters are left, or the rest is not a number.
     */
    public static Integer parseNumber(String text) {
        if (text == null) return null;
        // Dots and spaces are thousands separators: " 1.000 " parses as 1000.
        String t = text.trim().replace(".", "").replace(" ", "");
        // Nine characters reach at most 999999999, below Integer.MAX_VALUE (2147483647).
        if (t.isEmpty() || t.length() > 9) return null; // also cannot overflow into a wrong int
        try {
            return Integer.parseInt(t);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean isColor(String text) {
        return text != null && COLOR.matcher(text.trim()).matches();
    }

    public static boolean isGroupName(String name) {
        return name != null && GROUP.matcher(name).matches();
    }

    /** The {@code aadmin.set.err.*} key of why {@code text} is not valid for {@code f}, or null. */
    public static String check(SettingsFields.Field f, String text) {
        String t = text == null ? "" : text.trim();
        return switch (f.type()) {
            case NUMBER -> {
                Integer n = parseNumber(t);
                // The range check includes both min and max.
                yield n == null ? "aadmin.set.err.number"
                        : (n < f.min() || n > f.max()) ? "aadmin.set.err.range" : null;
            }
            case COLOR -> isColor(t) ? null : "aadmin.set.err.color";
            case ITEM -> {
                // An item id may not be empty, while plain text may be.
                if (t.isEmpty()) yield "aadmin.set.err.empty";
                // A maxLength of 0 or less means no limit. The check measures trimmed text.
                yield (f.maxLength() > 0 && t.length() > f.maxLength()) ? "aadmin.set.err.length" : null;
            }
            case TEXT -> (f.maxLength() > 0 && t.length() > f.maxLength()) ? "aadmin.set.err.length" : null;
            default -> null;
        };
    }

    /** The JSON element to store for a field whose typed text {@linkplain #check passed}. */
    public static JsonElement toJson(SettingsFields.Field f, String text) {
        String t = text == null ? "" : text.trim();
        return switch (f.type()) {
            // Only called after check passed, so parseNumber returns a number here.
            case NUMBER -> new JsonPrimitive(parseNumber(t));
            // Text is stored untrimmed, with typed "\n" sequences turned back into line breaks.
            case TEXT -> new JsonPrimitive(unescape(text == null ? "" : text));
            default -> new JsonPrimitive(t);
        };
    }

    /** Stored text -> what a single-line field shows (line breaks as literal {@code \n}). */
    public static String escape(String stored) {
        // Carriage returns are dropped, so "a\r\nb" shows as "a\nb" with a literal backslash-n.
        return stored == null ? "" : stored.replace("\r", "").replace("\n", "\\n");
    }

    /** Typed text -> the value to store (literal {@code \n} as line breaks). */
    public static String unescape(String typed) {
        return typed == null ? "" : typed.replace("\\n", "\n");
    }

    // ---------------------------------------------------------------- defaults + display

    /** A fresh copy of the default configuration tree. */
    public static JsonObject defaults() {
        JsonObject d = defaults;
        if (d == null) {
            // Built once from a fresh ConfigData; the copy below keeps callers from altering this
            // baseline.
            d = GSON.toJsonTree(new AchievementConfig.ConfigData()).getAsJsonObject();
            defaults = d;
        }
        return d.deepCopy();
    }

    /** How a value reads in an input field. */
    public static String display(JsonElement e) {
        if (e == null || e.isJsonNull()) return "";
        if (e.isJsonPrimitive()) return escape(e.getAsString());
        // Objects and arrays show as their JSON text.
        return e.toString();
    }
}
