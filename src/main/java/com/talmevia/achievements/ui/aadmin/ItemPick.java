package com.talmevia.achievements.ui.aadmin;

import java.util.List;
import java.util.Set;

/**
 * Request and result types for the admin shell's embedded Core item picker.
 */
public final class ItemPick {

    /** What a finished session hands back. */
    public enum Kind {
        /** Single pick: the clicked item. */
        PICKED,
        /** Multi pick: submit with the selection. */
        CONFIRMED,
        /** Clear action. */
        CLEARED,
        /** The extra action. */
        EXTRA,
        /** Closed without a result. */
        CLOSED
    }

    /**
     * What to open the picker with. {@code already} is copied defensively.
     *
     * @param multi single pick vs. multiselect
     * @param already only for {@code multi}: the pre-selected ids
     * @param clearLabel null: no clear action
     * @param extraLabel null: no extra action
     */
    public record Request(String title, String subtitle, boolean multi, Set<String> already,
                          String current, String clearLabel, String extraLabel) {

        public Request {
            // Null becomes an empty set. Set.copyOf rejects null elements and returns an
            // unmodifiable set.
            already = already == null ? Set.of() : Set.copyOf(already);
        }

        /** Opens in single-pick mode. {@code current} is the pre-marked item id, or null. */
        public static Request single(String title, String subtitle, String current) {
            // Single mode never carries pre-selected ids.
            return new Request(title, subtitle, false, Set.of(), current, null, null);
        }

        /** Opens in multiselect mode. */
        public static Request multi(String title, String subtitle, Set<String> already) {
            return new Request(title, subtitle, true, already, null, null, null);
        }

        /** This request plus a clear action. */
        public Request withClear(String clearLabel) {
            // Keeps every other field, including any extra action already set.
            return new Request(title, subtitle, multi, already, current, clearLabel, extraLabel);
        }

        /** This request plus an extra action. */
        public Request withExtra(String extraLabel) {
            // Keeps every other field, including any clear action already set.
            return new Request(title, subtitle, multi, already, current, clearLabel, extraLabel);
        }
    }

    /**
     * The outcome of a picker session.
     *
     * @param ids picked item id (single) or the selection (multi)
     */
    public record Result(Kind kind, List<String> ids) {

        public Result {
            // Null becomes an empty list. List.copyOf rejects null elements and returns an
            // unmodifiable list.
            ids = ids == null ? List.of() : List.copyOf(ids);
        }

        /** The first id, or null. */
        public String id() {
            // For a single pick this is the chosen item. It is null for results with no ids, such
            // as CLOSED.
            return ids.isEmpty() ? null : ids.get(0);
        }
    }

    private ItemPick() {
    }
}
