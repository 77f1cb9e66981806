package com.talmevia.achievements.service.players;

import com.talmevia.achievements.data.PendingReward;
import com.talmevia.achievements.data.PlayerAchievementData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;

/** The report the dashboard shows. Aggregated in one pass over the players with three bounded queues. */
public record StatsReport(
        /** @param at        millis when the scan was done
         *  @param scanned   players that were added to the report
         *  @param known     players the index knows
         *  @param capped    the scan stopped before all known players were read
         *  @param pendingTotal      pending rewards across the server
         *  @param playersWithPending  players holding at least one
         *  @param consolePending    of which are commands not run by the player */
        long at,
        int scanned,
        int known,
        boolean capped,
        int pendingTotal,
        int playersWithPending,
        int consolePending,
        List<TopRow> topPoints,
        List<RecentRow> recent,
        List<PendingRow> pending
) {

    /** How many rows each list keeps. */
    public static final int LIST_SIZE = 100;

    /** @param unlocked how many achievements the player has unlocked */
    public record TopRow(UUID uuid, String name, int points, int unlocked) { }

    /** @param at unlock millis */
    public record RecentRow(String achievementId, UUID uuid, String name, long at) { }

    /** @param commands how many of those rewards are commands not run by the player */
    public record PendingRow(UUID uuid, String name, int count, int commands) { }

    /**
     * Each add call produces a row per list, so adding the same player twice lists them twice and
     * counts them twice in the totals.
     */
    static final class Builder {
        /** One bounded queue per list; once a queue holds more than {@link #LIST_SIZE} rows its smallest is dropped. */
        private final PriorityQueue<TopRow> top = new PriorityQueue<>(Comparator.comparingInt(TopRow::points));
        private final PriorityQueue<RecentRow> recent = new PriorityQueue<>(Comparator.comparingLong(RecentRow::at));
        private final PriorityQueue<PendingRow> pending = new PriorityQueue<>(Comparator.comparingInt(PendingRow::count));
        private int scanned;
        private int pendingTotal;
        private int playersWithPending;
        private int consolePending;

        void add(UUID uuid, String name, PlayerAchievementData data) {
            if (data == null || uuid == null) return;
            // Counted even when the player contributes no rows.
            scanned++;
            // Name falls back to the stored username, then to the UUID text, so the name tie-break
            // in build never sees null.
            String displayName = name != null ? name : data.getUsername() != null ? data.getUsername() : uuid.toString();

            // Every player is offered, including those with zero points. The heap keeps the top
            // 100 by points.
            offer(top, new TopRow(uuid, displayName, data.getAchievementPoints(), data.getUnlockedCount()));

            for (Map.Entry<String, Long> entry : data.getUnlockTimestamps().entrySet()) {
                // A null timestamp becomes 0, which the check below excludes.
                long at = entry.getValue() != null ? entry.getValue() : 0L;
                // Unlocked today, not ever: a revoked achievement keeps its date and leaves the list.
                if (at > 0L && data.hasUnlocked(entry.getKey())) {
                    offer(recent, new RecentRow(entry.getKey(), uuid, displayName, at));
                }
            }

            List<PendingReward> rewards = data.getPendingRewards();
            if (!rewards.isEmpty()) {
                int commands = 0;
                for (PendingReward reward : rewards) {
                    // Any executor other than "player" (case-insensitive) counts as console,
                    // including a null executor.
                    if (reward.isCommand() && !"player".equalsIgnoreCase(reward.getExecutor())) commands++;
                }
                pendingTotal += rewards.size();
                playersWithPending++;
                consolePending += commands;
                offer(pending, new PendingRow(uuid, displayName, rewards.size(), commands));
            }
        }

        StatsReport build(long at, int known, boolean capped) {
            // Copying a heap gives heap order, not sorted order, so every list is sorted here.
            // Which of several equal rows survived the cap is not defined.
            List<TopRow> topRows = new ArrayList<>(top);
            topRows.sort(Comparator.comparingInt(TopRow::points).reversed()
                    .thenComparing(TopRow::name, String.CASE_INSENSITIVE_ORDER));
            List<RecentRow> recentRows = new ArrayList<>(recent);
            // Recent rows have no tie-break, so entries with the same millis come out in any
            // order.
            recentRows.sort(Comparator.comparingLong(RecentRow::at).reversed());
            List<PendingRow> pendingRows = new ArrayList<>(pending);
            pendingRows.sort(Comparator.comparingInt(PendingRow::count).reversed()
                    .thenComparing(PendingRow::name, String.CASE_INSENSITIVE_ORDER));
            return new StatsReport(at, scanned, known, capped, pendingTotal, playersWithPending, consolePending,
                    List.copyOf(topRows), List.copyOf(recentRows), List.copyOf(pendingRows));
        }

        private static <T> void offer(PriorityQueue<T> queue, T row) {
            queue.add(row);
            if (queue.size() > LIST_SIZE) queue.poll(); // the comparator takes out the smallest
        }
    }
}
