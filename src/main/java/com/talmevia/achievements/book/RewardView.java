package com.talmevia.achievements.book;

/** One reward line. */
public record RewardView(String type, String itemId, int amount, String lootbagId, String skill) {}
