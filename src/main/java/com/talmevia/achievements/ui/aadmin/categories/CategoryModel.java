package com.talmevia.achievements.ui.aadmin.categories;

import java.util.List;

/**
 * Pure logic for the Categories tab: paging and selection.
 */
public final class CategoryModel {

    /** Category rows per page. */
    public static final int PAGE_SIZE = 10;

    private CategoryModel() {}

    /** Always at least one page, so the counter never reads "page 1 / 0". */
    public static int pages(int size) {
        // Ceiling division with a floor of one: 0 → 1, 10 → 1, 11 → 2.
        return Math.max(1, (size + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /** A page number clamped into the pages that exist — shrinking must not strand the page. */
    public static int clampPage(int page, int size) {
        // Out-of-range pages snap to the nearest one that exists: -1 → 0, and 5 with 11 items → 1.
        return Math.max(0, Math.min(page, pages(size) - 1));
    }

    /** The rows of one page, in order. */
    public static <T> List<T> page(List<T> list, int page) {
        int from = clampPage(page, list.size()) * PAGE_SIZE;
        int to = Math.min(list.size(), from + PAGE_SIZE);
        // from can only reach to when the list is empty. The result is a subList view of the given
        // list, not a copy.
        return from >= to ? List.of() : list.subList(from, to);
    }

    /** Which page a category sits on, so a selection can carry the page it is shown on. */
    public static int pageOfIndex(int i) {
        // A negative index, as from a failed indexOf, maps to page 0. Index 10 maps to page 1.
        return i < 0 ? 0 : i / PAGE_SIZE;
    }

    /**
     * The category to show. Prefers the wanted one if it still exists, then the first that
     * exists, then null when there are no categories.
     */
    public static String pick(List<String> ids, String wanted) {
        if (ids == null || ids.isEmpty()) return null;
        // A null or vanished wanted id falls back to the first category.
        return wanted != null && ids.contains(wanted) ? wanted : ids.get(0);
    }
}
