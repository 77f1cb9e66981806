package com.talmevia.achievements.book;

import java.util.List;

/**
 * One reward ledger entry shown on the Rewards page. {@code collectedSoFar} is
 * the number of claims already taken; {@code lootbagContents} goes with
 * {@code lootbagOpened}.
 */
public record PendingView(String rewardUid,
                          String sourceAchievementId,
                          long earnedAtMillis,
                          RewardView reward,
                          int collectedSoFar,
                          boolean lootbagOpened,
                          List<RewardView> lootbagContents) {}
