package com.talmevia.achievements.admin;

import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.data.PlayerStats;
import com.talmevia.achievements.service.AchievementService;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Counts how many of the given players would unlock an achievement with this definition. Only
 * prerequisite triggers and total-count triggers without a specific target can be counted.
 */
public final class ImpactPreview {

    /** {@code applicable=false}: the count cannot be determined for this definition. */
    public record Result(boolean applicable, int wouldUnlock, int checked, boolean hasRewards) {
        public static final Result NONE = new Result(false, 0, 0, false);
    }

    private ImpactPreview() {
    }

    /**
     * Players who already unlocked the achievement are never counted. checked is the size of the
     * whole collection, null entries included.
     */
    public static Result count(AchievementDefinition def, Collection<PlayerAchievementData> players,
                               Map<String, AchievementDefinition> defsById, long nowMillis) {
        if (def == null || def.getTrigger() == null) {
            return Result.NONE;
        }
        boolean rewards = !def.getRewards().isEmpty();
        // Aliases resolve to their canonical type; a type without an alias is used as it is.
        String type = TriggerCatalog.ALIASES.getOrDefault(def.getTrigger().getType(), def.getTrigger().getType());
        Collection<PlayerAchievementData> list = players != null ? players : List.of();

        if ("auto_on_prerequisites".equals(type)) {
            List<String> req = def.getRequiresList();
            int n = 0;
            for (PlayerAchievementData p : list) {
                if (p != null && !p.hasUnlocked(def.getId())) {
                    boolean all = true;
                    // A player counts when every defined prerequisite is unlocked. With no
                    // prerequisites, every player still locked counts.
                    for (String r : req) {
                        // Prerequisites that are not defined are ignored.
                        if (!p.hasUnlocked(r) && defsById != null && defsById.containsKey(r)) {
                            all = false;
                            break;
                        }
                    }
                    if (all) {
                        n++;
                    }
                }
            }
            return new Result(true, n, list.size(), rewards);
        }

        TriggerCatalog.TriggerType t = TriggerCatalog.get(type);
        // Other types, or totals for a specific target, are not applicable, but checked still
        // reports the player count.
        if (t == null || !t.totalCapable() || !def.getTrigger().isAnyTarget()) {
            return new Result(false, 0, list.size(), rewards);
        }

        // Unlocked once total minus revoke baseline is at least count.
        int count = Math.max(1, def.getTrigger().getCount());
        int n = 0;
        for (PlayerAchievementData p : list) {
            if (p == null || p.hasUnlocked(def.getId())) {
                continue;
            }
            long total = statTotal(p.getStats(), type, nowMillis);
            // One negative total makes the whole preview not applicable, even if earlier players
            // were already counted.
            if (total < 0) {
                return new Result(false, 0, list.size(), rewards);
            }
            long baseline = p.getRevokeBaseline(def.getId());
            // A baseline of -1 skips the player; other negative baselines count as 0. Example:
            // total 12, baseline 5, count 7 unlocks; count 8 does not.
            if (baseline == -1) {
                continue;
            }
            if (total - Math.max(0, baseline) >= count) {
                n++;
            }
        }
        return new Result(true, n, list.size(), rewards);
    }

    /** The stat total for a trigger type; 0 without stats. */
    static long statTotal(PlayerStats s, String type, long nowMillis) {
        return s == null ? 0 : AchievementService.statTotal(s, type, nowMillis);
    }
}
