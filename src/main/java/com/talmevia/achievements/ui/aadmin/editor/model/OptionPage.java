package com.talmevia.achievements.ui.aadmin.editor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Splits a list of clickable options into pages when it holds more than fit.
 *
 * <p>Options are de-duplicated ignoring case. A selected option is pinned at the front of every page,
 * so it stays visible whichever page is shown.
 */
public final class OptionPage {

    /** One page of options, the (clamped) page index and the page count. */
    public record Page(List<String> items, int page, int pages) {
        public boolean paged() {
            return pages > 1;
        }
    }

    private OptionPage() {
    }

    /** {@code slots} = how many options fit on a page (at least two). */
    public static Page of(List<String> all, String selected, int slots, int page) {
        List<String> options = distinct(all);
        // A minimum of two slots leaves at least one slot for other options when one is pinned.
        int n = Math.max(2, slots);
        // When everything fits there is a single page and nothing is pinned or reordered.
        if (options.size() <= n) return new Page(options, 0, 1);

        // Pin the selected option so it shows on every page.
        String pinned = null;
        List<String> rest = new ArrayList<>();
        for (String o : options) {
            if (pinned == null && selected != null && o.equalsIgnoreCase(selected)) {
                pinned = o;
            } else rest.add(o);
        }

        // Example: 10 options, 4 slots, one selected gives 9 others at 3 per page, so 3 pages.
        int per = pinned != null ? n - 1 : n;
        // This is ceiling division, with at least one page even when only the pinned option
        // exists.
        int pages = Math.max(1, (rest.size() + per - 1) / per);
        // Out-of-range page requests are clamped to the first or last page.
        int p = Math.max(0, Math.min(page, pages - 1));
        List<String> items = new ArrayList<>();
        if (pinned != null) items.add(pinned);
        items.addAll(rest.subList(p * per, Math.min(rest.size(), p * per + per)));
        return new Page(items, p, pages);
    }

    /** Pages by packed width: each page holds as many options as fit in {@code maxRows} rows. */
    public static Page packed(List<String> all, String selected, ToIntFunction<String> width,
                              int rowWidth, int maxRows, int perRow, int page) {
        List<String> options = distinct(all);
        if (fits(options, width, rowWidth, maxRows, perRow)) return new Page(options, 0, 1);

        // The selected value sits on every page.
        String pinned = null;
        List<String> rest = new ArrayList<>();
        for (String o : options) {
            if (pinned == null && selected != null && o.equalsIgnoreCase(selected)) {
                pinned = o;
            } else rest.add(o);
        }

        // Greedy fill: each page takes options until the next one no longer fits.
        List<List<String>> pages = new ArrayList<>();
        int i = 0;
        while (i < rest.size()) {
            List<String> items = new ArrayList<>();
            if (pinned != null) items.add(pinned);
            int start = i;
            while (i < rest.size()) {
                items.add(rest.get(i));
                // The i > start check lets every page take at least one option, even one that
                // overflows alone, so the loop always advances.
                if (i > start && !fits(items, width, rowWidth, maxRows, perRow)) {
                    items.removeLast();
                    break;
                }
                i++;
            }
            pages.add(items);
        }
        int p = Math.max(0, Math.min(page, pages.size() - 1));
        return new Page(pages.get(p), p, pages.size());
    }

    private static boolean fits(List<String> items, ToIntFunction<String> width,
                                int rowWidth, int maxRows, int perRow) {
        List<Integer> widths = new ArrayList<>(items.size());
        for (String o : items) widths.add(width.applyAsInt(o));
        // A maxRows below 1 is treated as 1.
        return Pack.rows(widths, rowWidth, perRow).size() <= Math.max(1, maxRows);
    }

    private static List<String> distinct(List<String> all) {
        List<String> options = new ArrayList<>();
        if (all != null) for (String o : all) {
            // Null and blank options are dropped, and the first spelling among case-insensitive
            // duplicates is kept.
            if (o != null && !o.isBlank() && options.stream().noneMatch(x -> x.equalsIgnoreCase(o))) {
                options.add(o);
            }
        }
        return options;
    }
}
