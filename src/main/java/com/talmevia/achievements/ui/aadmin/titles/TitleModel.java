package com.talmevia.achievements.ui.aadmin.titles;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure data behind the Titles tab: one row per title, with filtering, search and paging.
 */
public final class TitleModel {

    public static final int PAGE_SIZE = 8;

    public enum Filter {
        ALL, SHARED, MISSING;

        /**
         * Matching ignores case, and an unknown or null name falls back to ALL, so a stray action
         * value never leaves the tab with no filter.
         */
        public static Filter parse(String name) {
            for (Filter f : values()) {
                if (f.name().equalsIgnoreCase(name)) return f;
            }
            return ALL;
        }
    }

    /**
     * One title. {@code owners} is the sum of unlock counts across every achievement granting
     * it, or -1 when the records are not available. {@code active} is how many players wear it.
     */
    public record Row(String titleId, String text, String color, List<String> achievements,
                      int owners, int active, boolean edited) {

        /**
         * A null list becomes empty and any other list is copied, so a row never changes after it
         * is built.
         */
        public Row { achievements = achievements == null ? List.of() : List.copyOf(achievements); }

        public boolean shared() { return achievements.size() > 1; }

        public boolean missingText() { return text == null || text.isBlank(); }
    }

    private TitleModel() {}

    public static List<Row> filter(List<Row> rows, Filter filter, String query) {
        // The query is trimmed and lower-cased in Locale.ROOT, so a blank query matches every row.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Row> out = new ArrayList<>();
        for (Row r : rows) {
            if (filter == Filter.SHARED && !r.shared()) continue;
            if (filter == Filter.MISSING && !r.missingText()) continue;
            if (!q.isEmpty()) {
                // Id and text are searched as one string joined by a space, so a missing text
                // still lets the row match by id.
                String hay = (r.titleId() + " " + (r.text() == null ? "" : r.text()))
                        .toLowerCase(Locale.ROOT);
                if (!hay.contains(q)) continue;
            }
            out.add(r);
        }
        return out;
    }

    /**
     * Rounds up and never goes below 1: 17 rows give (17 + 7) / 8 = 3 pages, and 0 rows still give
     * 1 page.
     */
    public static int pages(int size) { return Math.max(1, (size + PAGE_SIZE - 1) / PAGE_SIZE); }

    public static int clampPage(int page, int size) {
        // Result is in [0, pages - 1], so a page gone negative from "prev" or past the end from
        // "next" snaps back.
        return Math.max(0, Math.min(page, pages(size) - 1));
    }

    public static List<Row> page(List<Row> rows, int page) {
        int from = clampPage(page, rows.size()) * PAGE_SIZE;
        int to = Math.min(rows.size(), from + PAGE_SIZE);
        return from >= to ? List.of() : rows.subList(from, to);
    }

    public static int indexOf(List<Row> rows, String titleId) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).titleId().equals(titleId)) return i;
        }
        return -1;
    }

    /** Sum of the counts, or -1 as soon as any count is missing or negative. */
    public static int sum(List<Integer> counts) {
        int s = 0;
        for (Integer n : counts) {
            if (n == null || n < 0) return -1;
            s += n;
        }
        return s;
    }
}
