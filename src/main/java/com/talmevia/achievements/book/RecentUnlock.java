package com.talmevia.achievements.book;

/** A recently unlocked achievement as shown on the overview. */
public record RecentUnlock(String achievementId, long atMillis, int points, String titleId, String titleColor) {}
