/*
 * Holds the references found for one achievement, together with its player counts, and offers
 * per-type counts and an editability check.
 */
package com.talmevia.achievements.admin;

import java.util.List;
import java.util.Objects;

public record References(String id, List<Ref> refs, PlayerCounts players) {
    public enum Type { REQUIRES, TITLE_SHARED, QUEST_PREREQUISITE, QUEST_REWARD, QUEST_TITLE,
        CHAPTER_REWARD, CORE_DIALOG, DISABLED_LIST }

    public record Ref(Type type, String ownerId, String detail, JumpTarget target, boolean editable) {
        /**
         * type may not be null; the other fields may be.
         */
        public Ref { Objects.requireNonNull(type, "type"); }
    }

    /** Player counts ready for display. */
    public record PlayerCounts(
            int owners, int ownersOnline, int progressOnline, int activeTitleOnline, int knownPlayers, boolean exact
    ) {}

    /**
     * A null list becomes empty, and the list is copied unmodifiable.
     */
    public References { refs = refs == null ? List.of() : List.copyOf(refs); }

    public int count(Type type) {
        int n = 0;
        for (Ref r : refs) if (r.type() == type) n++;
        return n;
    }

    /** True when every reference is editable. */
    public boolean onlyEditable() {
        // An empty list counts as only editable.
        for (Ref r : refs) if (!r.editable()) return false;
        return true;
    }

    public boolean isEmpty() { return refs.isEmpty(); }
}
