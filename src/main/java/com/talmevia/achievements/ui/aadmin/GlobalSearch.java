package com.talmevia.achievements.ui.aadmin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Global search: one query over all areas of the workspace, grouped by kind.
 *
 * <p>Pure logic over candidate hits: this class filters and groups them.
 * Kinds come in a fixed order, and each group is capped by its kind's limit.
 */
public final class GlobalSearch {

    /** Searches only start once there is something to narrow on. */
    public static final int MIN_CHARS = 2;

    /** The areas the search covers, in display order. */
    public enum Kind {
        ACHIEVEMENT(5),
        CATEGORY(3),
        TITLE(3),
        PLAYER(3),
        SETTING(3);

        final int limit;

        Kind(int limit) {
            this.limit = limit;
        }

        /** Max hits shown for this group. */
        public int limit() {
            return limit;
        }
    }

    /** One search hit: what to show and what it refers to. */
    public record Hit(Kind kind, String id, String name, String sub, String icon) {
    }

    /** Hits of one kind, already in display order. */
    public record Group(Kind kind, List<Hit> hits) {
    }

    private GlobalSearch() {
    }

    /** Whether the query is long enough to search on (trimmed, {@link #MIN_CHARS}). */
    public static boolean active(String query) {
        // Example: " a " trims to one char and stays inactive.
        return query != null && query.trim().length() >= MIN_CHARS;
    }

    /**
     * Groups the candidates that match the query: case-insensitive substring
     * over display name and id. Per kind in display order, capped by the
     * kind's limit; empty kinds are skipped.
     */
    public static List<Group> search(String query, List<Hit> candidates) {
        List<Group> out = new ArrayList<>();
        if (!active(query) || candidates == null) return out;
        // Locale.ROOT keeps case folding the same on every server locale.
        String q = query.trim().toLowerCase(Locale.ROOT);
        // Groups follow the enum's declaration order, so reordering Kind reorders the results.
        for (Kind k : Kind.values()) {
            List<Hit> hits = new ArrayList<>();
            for (Hit h : candidates) {
                if (h.kind() != k) continue;
                // Name and id are joined by a space, with null parts treated as empty. Example:
                // name "Dragon" and id "slayer" give "dragon slayer", which also matches "n s".
                String hay = ((h.name() == null ? "" : h.name()) + " "
                        + (h.id() == null ? "" : h.id())).toLowerCase(Locale.ROOT);
                if (!hay.contains(q)) continue;
                hits.add(h);
                // The first matches in candidate order fill the group, and later ones are dropped.
                if (hits.size() >= k.limit) break;
            }
            // Each group's list is an immutable copy.
            if (!hits.isEmpty()) out.add(new Group(k, List.copyOf(hits)));
        }
        return out;
    }

    /** All hits of all groups, in display order. */
    public static List<Hit> flatten(List<Group> groups) {
        List<Hit> out = new ArrayList<>();
        for (Group g : groups) out.addAll(g.hits());
        return out;
    }
}
