package com.talmevia.achievements.ui.aadmin.editor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Greedy row packing for chip flow layouts: item indices are grouped into rows by width, plus
 * helpers to estimate and fit text widths.
 */
public final class Pack {

    private Pack() {
    }

    /** Group item indices into rows of at most {@code rowWidth}. */
    public static List<List<Integer>> rows(List<Integer> widths, int rowWidth) {
        return rows(widths, rowWidth, Integer.MAX_VALUE);
    }

    /** Group item indices into rows of at most {@code rowWidth} and at most {@code perRow} items. */
    public static List<List<Integer>> rows(List<Integer> widths, int rowWidth, int perRow) {
        // A perRow below 1 is treated as 1.
        int per = Math.max(1, perRow);
        List<List<Integer>> rows = new ArrayList<>();
        List<Integer> row = new ArrayList<>();
        int used = 0;
        for (int i = 0; i < widths.size(); i++) {
            int w = Math.max(0, widths.get(i));
            // An item wider than rowWidth still gets a row of its own. Example: widths 50, 60, 40
            // with rowWidth 100 give [0], [1, 2].
            if (!row.isEmpty() && (used + w > rowWidth || row.size() >= per)) {
                rows.add(row);
                row = new ArrayList<>();
                used = 0;
            }
            row.add(i);
            used += w;
        }
        // The last row is always added, so empty input yields one empty row and the result is
        // never empty.
        rows.add(row);
        return rows;
    }

    /** Rough text width in pixels, from per-character width factors scaled by the font size. */
    public static int textWidth(String text, double fontPx) {
        if (text == null || text.isEmpty()) return 0;
        double w = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == ' ' || ch == '.' || ch == ',' || ch == 'i' || ch == 'l' || ch == 'j' || ch == '|') {
                w += 0.30;
            } else if (ch == 'm' || ch == 'w' || ch == 'M' || ch == 'W') {
                w += 0.85;
            } else if (Character.isUpperCase(ch) || Character.isDigit(ch)) {
                w += 0.62;
            } else {
                w += 0.54;
            }
        }
        // Example: "Hi" at 10px is 0.62 + 0.30 = 0.92, which becomes ceil(9.2) = 10.
        return (int) Math.ceil(w * fontPx);
    }

    /** Estimated width of an all-caps label with the given letter spacing. */
    public static int capsWidth(String text, int fontPx, float letterSpacing) {
        if (text == null) return 0;
        // Example: 10px with spacing 1 gives 8.4 per character, so "ABC" rounds to 25.
        float perChar = fontPx * 0.74f + letterSpacing;
        return Math.round(text.length() * perChar);
    }

    /** Truncate with a trailing ellipsis until it measures within maxWidth. */
    public static String fit(String text, int maxWidth, ToIntFunction<String> measure) {
        if (text == null || text.isEmpty()) return "";
        if (measure.applyAsInt(text) <= maxWidth) return text;
        for (int n = text.length() - 1; n > 0; n--) {
            // This never cuts between a surrogate pair, which would leave a lone high surrogate
            // before the ellipsis.
            if (Character.isHighSurrogate(text.charAt(n - 1))) continue;
            // Trailing spaces are stripped so the ellipsis does not follow a blank.
            String cut = text.substring(0, n).stripTrailing() + "…";
            if (measure.applyAsInt(cut) <= maxWidth) return cut;
        }
        // If no prefix fits, the result is a lone ellipsis, or "" if even that is too wide.
        return measure.applyAsInt("…") <= maxWidth ? "…" : "";
    }

    /** How many cells to show when a trailing "+N" indicator costs moreWidth beyond the last cell. */
    public static int cells(int count, int max, int cellWidth, int room, int moreWidth) {
        int n = Math.max(0, Math.min(count, max));
        // When every cell fits, no "+N" room is reserved. Example: count 7, max 5, cellWidth 20,
        // room 100, moreWidth 30 gives (100 - 30) / 20 = 3.
        if (n == count && n * cellWidth <= room) return n;
        return Math.max(0, Math.min(n, (room - moreWidth) / Math.max(1, cellWidth)));
    }

    /**
     * How many of the leading widths to drop so that at least {@code keep} of {@code room} is left.
     */
    public static int dropFor(int room, int keep, int... widths) {
        int sum = 0;
        for (int w : widths) sum += Math.max(0, w);
        int n = 0;
        while (n < widths.length && room - sum < keep) sum -= Math.max(0, widths[n++]);
        return n;
    }

    /** Key made of each row's item count, e.g. "3,2,". */
    public static String signature(List<List<Integer>> rows) {
        StringBuilder sb = new StringBuilder();
        // Layouts with the same row counts share a signature, regardless of which items are in
        // each row.
        for (List<Integer> r : rows) sb.append(r.size()).append(',');
        return sb.toString();
    }
}
