package com.talmevia.achievements.book;

import java.util.List;

/**
 * The overview page: totals, title counts, category tiles, and the
 * almost-done and recent-unlock rows.
 */
public record OverviewView(int unlocked,
                           int total,
                           int points,
                           int titlesUnlocked,
                           int titlesTotal,
                           String activeTitleId,
                           List<CategoryView> categories,
                           List<EntryView> almostDone,
                           List<RecentUnlock> recent,
                           EntryView nextTitle,
                           EntryView rarestUnlocked) {}
