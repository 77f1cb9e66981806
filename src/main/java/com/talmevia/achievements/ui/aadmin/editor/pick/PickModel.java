package com.talmevia.achievements.ui.aadmin.editor.pick;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Pure catalogue logic for the picker: **filter** (tab + free-text search), clamped **paging** over a
 *  {@code cols × rows} grid, and **pick state transitions** (toggle a multi-select). [Entry] is the
 *  picker-internal cell shape: id · display name · sub-line · tab-key · optional icon. */
public final class PickModel {

    /** A catalogue row. [id] is stored on pick; [name], [id] and [sub] are searched. [tab] is the tab
     *  key (empty = shown on every tab); [icon] is an item-id for the texture (null for non-item
     *  entries). [chip] is an optional quick-marker (empty means none); [chipTone] colours it
     *  (defaults to "muted"). [initial] is an optional letter-tile initial; [disabled] marks the cell
     *  unpickable. */
    public record Entry(String id, String name, String sub, String tab, String icon,
                        String initial, String chip, String chipTone, boolean disabled) {
        public Entry {
            id = id == null ? "" : id;
            // Uses the id already defaulted on the line above, so a null id gives an empty name,
            // not null.
            name = name == null || name.isBlank() ? id : name;
            sub = sub == null ? "" : sub;
            tab = tab == null ? "" : tab;
            chip = chip == null ? "" : chip;
            chipTone = chipTone == null ? "muted" : chipTone;
        }

        /** Minimal entry (no icon/chip/initial). */
        public static Entry of(String id, String name, String sub) {
            return new Entry(id, name, sub, "", null, null, "", "muted", false);
        }
    }

    /** Maximum number of grid rows per page. */
    public static final int ROWS = 6;
    /** Uniform cell stride in px. Vertical page capacity = {@code height / ROW_HEIGHT} rows. */
    public static final int ROW_HEIGHT = 57;

    private PickModel() {}

    /** Filter by tab and case-insensitive free-text ({@code query}) over name/id/sub, in input order. A
     *  non-blank query matches across all tabs; an empty one scopes to [tab] unless [tab] is null or
     *  empty. Entries with an empty tab key pass every tab. */
    public static List<Entry> filter(List<Entry> all, String query, String tab) {
        List<Entry> out = new ArrayList<>();
        if (all == null) return out;
        String q = norm(query);
        // A non-blank query ignores the tab, so search spans every tab.
        boolean anyTab = tab == null || tab.isEmpty() || !q.isEmpty();
        for (Entry e : all) {
            // Entries with an empty tab key pass any tab.
            if (!anyTab && !e.tab().isEmpty() && !e.tab().equals(tab)) continue;
            if (!q.isEmpty()
                    && !norm(e.name()).contains(q) && !norm(e.id()).contains(q) && !norm(e.sub()).contains(q)) continue;
            out.add(e);
        }
        return out;
    }

    /** Lower-cased, trimmed, {@code underscore}→space form for search matching. */
    static String norm(String s) {
        if (s == null) return "";
        // Both sides go through this, so the query "Iron_Ore " matches the name "iron ore".
        return s.trim().toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
    }

    /** Rows that fit a viewport of [height] px, clamped to 1..{@code ROWS}. */
    public static int rowsFor(int height) {
        // Example: 300 px gives 5 rows, 50 px gives 0 clamped to 1, and 1000 px gives 17 clamped
        // to 6.
        return Math.max(1, Math.min(ROWS, height / ROW_HEIGHT));
    }

    /** Entries per page at the full {@code cols × ROWS} grid. */
    public static int perPage(int cols) {
        return perPage(cols, ROWS);
    }

    /** Entries per page at a given column count and row budget (both clamped to at least 1). */
    public static int perPage(int cols, int rowsPerPage) {
        return Math.max(1, cols) * Math.max(1, rowsPerPage);
    }

    /** Page count (≥1) for {@code count} entries at full-grid {@code cols}x{@link #ROWS}. */
    public static int pages(int count, int cols) {
        return pages(count, cols, ROWS);
    }

    /** Page count (≥1) for {@code count} entries at {@code cols} columns x [rowsPerPage] rows. */
    public static int pages(int count, int cols, int rowsPerPage) {
        int per = perPage(cols, rowsPerPage);
        // Example: 13 entries at 2 columns × 6 rows means 12 per page, so (13 + 11) / 12 = 2
        // pages. Zero entries still count as 1 page.
        return count <= 0 ? 1 : (count + per - 1) / per;
    }

    /** Clamp {@code page} into {@code [0, pages-1]} for {@code count} entries at full-grid {@code cols}. */
    public static int clampPage(int page, int count, int cols) {
        return clampPage(page, count, cols, ROWS);
    }

    /** Clamp {@code page} into range at {@code cols} columns x [rowsPerPage] rows. */
    public static int clampPage(int page, int count, int cols, int rowsPerPage) {
        // Example: page -3 becomes 0, and page 9 with 2 pages becomes 1.
        return Math.max(0, Math.min(page, pages(count, cols, rowsPerPage) - 1));
    }

    /** Slice the {@code page} of {@code list} at full-grid {@code cols}x{@link #ROWS}. */
    public static List<Entry> slice(List<Entry> list, int page, int cols) {
        return slice(list, page, cols, ROWS);
    }

    /** Slice the {@code page} of {@code list} at {@code cols} columns x [rowsPerPage] rows. */
    public static List<Entry> slice(List<Entry> list, int page, int cols, int rowsPerPage) {
        if (list == null || list.isEmpty()) return List.of();
        int per = perPage(cols, rowsPerPage);
        int p = clampPage(page, list.size(), cols, rowsPerPage);
        int from = p * per;
        int to = Math.min(list.size(), from + per);
        // The result is a subList view backed by list, not a copy.
        return list.subList(from, to);
    }

    /** True when [id] is a pickable (non-disabled) entry in [all]. */
    public static boolean pickable(List<Entry> all, String id) {
        if (all == null || id == null) return false;
        // The first entry with a matching id decides. Later duplicates are ignored.
        for (Entry e : all) if (e.id().equals(id)) return !e.disabled();
        return false;
    }

    /** Index of [id] within [all], or -1. */
    public static int indexOf(List<Entry> all, String id) {
        if (all == null || id == null) return -1;
        for (int i = 0; i < all.size(); i++) if (all.get(i).id().equals(id)) return i;
        return -1;
    }

    /** Toggle [id] in a multi-select set: present → removed, absent → appended (insertion order kept).
     *  Returns a new list (never mutates [selection]). */
    public static List<String> toggle(List<String> selection, String id) {
        List<String> out = new ArrayList<>(selection == null ? List.of() : selection);
        // A null or blank id returns an unchanged copy.
        if (id == null || id.isBlank()) return out;
        // remove(Object) drops only the first occurrence. An absent id is appended at the end.
        if (!out.remove(id)) out.add(id);
        return out;
    }
}
