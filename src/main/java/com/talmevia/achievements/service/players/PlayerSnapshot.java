package com.talmevia.achievements.service.players;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Everything the editor uses to show one player — online or not. */
public record PlayerSnapshot(
        UUID uuid,
        String name,
        boolean online,
        long lastSeenMillis,
        Set<String> unlocked,
        Map<String, Long> unlockedAt,
        Map<String, Integer> progress,
        Map<String, Long> baselines,
        Map<String, Long> totals,
        int points,
        String activeTitle,
        Set<String> tracked,
        List<Pending> pending,
        List<History> history,
        List<PlayerOp> queued,
        String world
) {

    /** A pending reward, flattened for the view. */
    public record Pending(
            String uid, String type, String what, int amount,
            String executor, String sourceAchievement,
            long earnedAt, int collected, boolean opened
    ) { }

    /** An entry from the reward history — an already collected reward. */
    public record History(String sourceAchievement, String type, String what, int amount, long at) { }

    public boolean has(String achievementId) {
        // A null id is never unlocked.
        return achievementId != null && unlocked.contains(achievementId);
    }

    /** Finds a pending reward by its uid, or {@code null}. */
    public Pending pendingByUid(String uid) {
        if (uid == null) return null;
        // Linear scan. When uids repeat, the first match wins.
        for (Pending pendingItem : pending) if (uid.equals(pendingItem.uid())) return pendingItem;
        return null;
    }
}
