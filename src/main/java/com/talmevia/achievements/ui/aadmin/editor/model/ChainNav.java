/*
 * Finds where an achievement sits in its chain. A ChainIndex is built from all definitions and
 * returns the chain holding the id. The id's place in that chain gives a 1-based stage, the total
 * and the neighbouring ids.
 */
package com.talmevia.achievements.ui.aadmin.editor.model;

import com.talmevia.achievements.book.ChainIndex;
import com.talmevia.achievements.config.AchievementDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a stage sits in its chain: stage number, total, neighbouring ids and all stage ids.
 */
public final class ChainNav {

    public record Position(int stage, int total, String prev, String next, List<String> stages) {
        public boolean isChain() {
            return total > 1;
        }

        public boolean isLast() {
            return next == null;
        }
    }

    private ChainNav() {
    }

    public static Position of(List<AchievementDefinition> defs, String id) {
        // Null input gives a single stage with no stage ids.
        if (defs == null || id == null) return new Position(1, 1, null, null, List.of());
        ChainIndex ix = ChainIndex.build(defs);
        List<AchievementDefinition> chain = ix.chainOf(id);
        List<String> ids = new ArrayList<>();
        for (AchievementDefinition d : chain) ids.add(d.getId());
        int at = ids.indexOf(id);
        // An id missing from its chain is treated as a chain of one holding just that id.
        if (at < 0) return new Position(1, 1, null, null, List.of(id));
        String prev = at > 0 ? ids.get(at - 1) : null;
        String next = at + 1 < ids.size() ? ids.get(at + 1) : null;
        // For chain [a, b, c] and id b: at is 1, giving stage 2 of 3, prev a, next c.
        return new Position(at + 1, ids.size(), prev, next, List.copyOf(ids));
    }
}
