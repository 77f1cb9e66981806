package com.talmevia.achievements.book;

/**
 * One collected reward in the player's collection ledger, with the achievement
 * that granted it ({@code sourceAchievementId}).
 */
public record HistoryView(String sourceAchievementId, RewardView reward, long collectedAtMillis) {}
