package com.talmevia.achievements.ui.aadmin.editor.model;

import java.util.Collection;
import java.util.Locale;

/**
 * Rules for achievement ids: lowercase letters, digits and underscores, at most
 * {@link #MAX_LENGTH} characters.
 */
public final class IdRules {

    /** Longest allowed id. */
    public static final int MAX_LENGTH = 64;

    private IdRules() {
    }

    /** A valid id is non-empty and made of lowercase letters, digits and underscores only. */
    public static boolean valid(String id) {
        // The length is checked before the regex. "+" rejects the empty string, and matches()
        // requires the whole string to match.
        return id != null && id.length() <= MAX_LENGTH && id.matches("[a-z0-9_]+");
    }

    /**
     * Turn text into id form: lowercase, umlauts folded, spaces and dashes become underscores, other
     * characters dropped, runs of underscores collapsed.
     */
    public static String sanitize(String text) {
        if (text == null) return "";
        String low = text.trim().toLowerCase(Locale.ROOT)
                .replace('ä', 'a').replace('ö', 'o').replace('ü', 'u').replace("ß", "ss");
        StringBuilder out = new StringBuilder();
        // The 64-character cap applies before runs are collapsed, so the result can be shorter. It
        // can be empty, or start or end with "_".
        for (int i = 0; i < low.length() && out.length() < MAX_LENGTH; i++) {
            char ch = low.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '_') {
                out.append(ch);
            } else if (ch == ' ' || ch == '-') {
                out.append('_');
            }
        }
        // "Grüße -Welt" becomes "grusse__welt", then "grusse_welt".
        return out.toString().replaceAll("_+", "_");
    }

    /** True if the id is contained in {@code ids}. */
    public static boolean taken(String id, Collection<String> ids) {
        return id != null && ids != null && ids.contains(id);
    }

    /** Sanitize {@code base} and make it unique against {@code ids} by appending _2, _3, … */
    public static String free(String base, Collection<String> ids) {
        String b = sanitize(base);
        // This fallback is used when nothing usable survives sanitizing, e.g. "!!!".
        if (b.isEmpty()) b = "achievement";
        if (!taken(b, ids)) return b;
        // Suffixes _2 through _9999 are tried; after that a nanoTime suffix is used.
        for (int n = 2; n < 10_000; n++) {
            String c = withSuffix(b, n);
            if (!taken(c, ids)) return c;
        }
        return withSuffix(b, System.nanoTime());
    }

    /** Append "_" and {@code n} to {@code b}, shortening {@code b} so the result fits MAX_LENGTH. */
    private static String withSuffix(String b, long n) {
        String suffix = "_" + n;
        return b.substring(0, Math.min(b.length(), MAX_LENGTH - suffix.length())) + suffix;
    }
}
