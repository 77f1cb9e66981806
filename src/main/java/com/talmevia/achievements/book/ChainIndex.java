package com.talmevia.achievements.book;

import com.talmevia.achievements.config.AchievementDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Groups tier achievements into a progression chain keyed by the first stage's
 * id. A chain is linked by a single-entry {@code requires} field or, when there
 * is no {@code requires}, by the numeric id suffix convention
 * ({@code base_N} follows {@code base_(N-1)}). Linked achievements must share
 * category and trigger type. Achievements that do not link to a predecessor
 * stay as their own chain.
 */
public final class ChainIndex {

    /**
     * Insertion order follows definition order, and keys() exposes that order.
     */
    private final Map<String, List<AchievementDefinition>> chainsByKey = new LinkedHashMap<>();
    private final Map<String, String> keyByAchievement = new HashMap<>();

    private ChainIndex() {}

    /** Builds the index over the given definitions. */
    public static ChainIndex build(List<AchievementDefinition> definitions) {
        ChainIndex index = new ChainIndex();
        Map<String, AchievementDefinition> byId = new LinkedHashMap<>();
        for (AchievementDefinition def : definitions) {
            if (def != null && def.getId() != null) {
                // The first definition with a given id wins. Null definitions and null ids are
                // skipped.
                byId.putIfAbsent(def.getId(), def);
            }
        }

        // Invert the link: predecessor -> every achievement that follows it.
        Map<String, List<AchievementDefinition>> followers = new HashMap<>();
        for (AchievementDefinition def : byId.values()) {
            String prev = predecessorOf(def, byId);
            if (prev != null) {
                followers.computeIfAbsent(prev, k -> new ArrayList<>()).add(def);
            }
        }
        // Link each follower to at most one predecessor. Several followers of
        // one predecessor are tie-broken by the numeric-suffix convention.
        Map<String, String> next = new HashMap<>();
        Set<String> hasPrevious = new HashSet<>();
        for (Map.Entry<String, List<AchievementDefinition>> e : followers.entrySet()) {
            // When pickFollower returns null, the predecessor gets no link and each candidate
            // heads its own chain. Because followers is a HashMap, the order decides which
            // predecessor keeps a contested follower.
            AchievementDefinition chosen = pickFollower(e.getKey(), e.getValue());
            if (chosen != null && !hasPrevious.contains(chosen.getId())) {
                next.put(e.getKey(), chosen.getId());
                hasPrevious.add(chosen.getId());
            }
        }

        // Walk each head that starts a chain (no predecessor of its own). The
        // visited guard stops the walk when a link leads back to a stage already seen.
        for (AchievementDefinition def : byId.values()) {
            if (hasPrevious.contains(def.getId())) {
                continue;
            }
            List<AchievementDefinition> stages = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            // seen.add returns false on a revisit, which ends the walk.
            for (String current = def.getId(); current != null && seen.add(current); current = next.get(current)) {
                AchievementDefinition stage = byId.get(current);
                if (stage == null) {
                    break;
                }
                stages.add(stage);
            }
            index.add(def.getId(), stages);
        }

        // Anything not yet placed (cycles) becomes its own chain.
        for (AchievementDefinition def : byId.values()) {
            if (!index.keyByAchievement.containsKey(def.getId())) {
                index.add(def.getId(), List.of(def));
            }
        }
        return index;
    }

    private void add(String key, List<AchievementDefinition> stages) {
        // Stored chains are immutable, so stages() and chainOf() hand out lists that callers
        // cannot modify.
        List<AchievementDefinition> copy = List.copyOf(stages);
        chainsByKey.put(key, copy);
        for (AchievementDefinition stage : copy) {
            keyByAchievement.put(stage.getId(), key);
        }
    }

    /**
     * The id this achievement progresses from, or null when it does not chain.
     * An explicit single-entry {@code requires} is used; without any
     * {@code requires} the numeric id suffix continues the tier sequence.
     */
    static String predecessorOf(AchievementDefinition def, Map<String, AchievementDefinition> byId) {
        List<String> requires = def.getRequiresList();
        // Two or more requires never chain. A single require that is missing or of a different
        // kind also gives null, because the suffix fallback only runs when requires is empty.
        if (requires.size() == 1) {
            AchievementDefinition req = byId.get(requires.get(0));
            if (req != null && sameKind(req, def)) {
                return req.getId();
            }
        }
        if (requires.isEmpty()) {
            String prevId = previousNumberedId(def.getId());
            AchievementDefinition prev = prevId != null ? byId.get(prevId) : null;
            if (prev != null && sameKind(prev, def)) {
                return prev.getId();
            }
        }
        return null;
    }

    /** The single follower to link, tie-broken by the numeric-suffix convention. */
    private static AchievementDefinition pickFollower(String predecessorId,
                                                      List<AchievementDefinition> candidates) {
        if (candidates.size() == 1) {
            return candidates.get(0);
        }
        for (AchievementDefinition c : candidates) {
            if (predecessorId.equals(previousNumberedId(c.getId()))) {
                return c;
            }
        }
        return null;
    }

    /** Same category and same trigger type — the minimal guard against cross-track chaining. */
    private static boolean sameKind(AchievementDefinition a, AchievementDefinition b) {
        return Objects.equals(a.getCategory(), b.getCategory())
                && a.getTrigger() != null && b.getTrigger() != null
                && Objects.equals(a.getTrigger().getType(), b.getTrigger().getType());
    }

    /** {@code base_3} -> {@code base_2}; {@code base_2} -> {@code base_1}; else null. */
    static String previousNumberedId(String id) {
        if (id == null) {
            return null;
        }
        int underscore = id.lastIndexOf('_');
        // No underscore, a leading underscore, or a trailing underscore means there is no suffix.
        if (underscore <= 0 || underscore == id.length() - 1) {
            return null;
        }
        String suffix = id.substring(underscore + 1);
        // Only single-digit suffixes from 2 to 9 step down. "mine_3" becomes "mine_2", while
        // "mine_1" and "mine_10" give null, so suffix chains end at _9.
        if (suffix.length() > 1 || !Character.isDigit(suffix.charAt(0))) {
            return null;
        }
        int n = suffix.charAt(0) - '0';
        if (n <= 1) {
            return null;
        }
        return id.substring(0, underscore) + "_" + (n - 1);
    }

    /** The chain key (head achievement id) an achievement belongs to, or null. */
    public String keyOf(String achievementId) {
        return keyByAchievement.get(achievementId);
    }

    /** The ordered stages of the chain for a key, first stage first. */
    public List<AchievementDefinition> stages(String key) {
        return chainsByKey.getOrDefault(key, List.of());
    }

    /** The ordered stages of the chain an achievement belongs to, or empty. */
    public List<AchievementDefinition> chainOf(String achievementId) {
        String key = keyOf(achievementId);
        return key != null ? stages(key) : List.of();
    }

    /** All chain keys, insertion-ordered. */
    public Collection<String> keys() {
        return Collections.unmodifiableSet(chainsByKey.keySet());
    }

    /**
     * The stage immediately above {@code achievementId} in its chain, or null when
     * it is the top (or outside any chain).
     */
    public AchievementDefinition nextStage(String achievementId) {
        List<AchievementDefinition> chain = chainOf(achievementId);
        // The loop stops before the last element, so the top stage falls through to null.
        for (int i = 0; i < chain.size() - 1; i++) {
            if (chain.get(i).getId().equals(achievementId)) {
                return chain.get(i + 1);
            }
        }
        return null;
    }
}
