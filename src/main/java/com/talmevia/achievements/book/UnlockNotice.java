package com.talmevia.achievements.book;

import java.util.List;

/**
 * What a player sees when an achievement completes: points, the title, the
 * earned reward lines, and whether the rewards are still pending.
 */
public record UnlockNotice(String achievementId,
                           int points,
                           String titleId,
                           String titleColor,
                           List<RewardView> rewards,
                           boolean rewardsPending) {}
