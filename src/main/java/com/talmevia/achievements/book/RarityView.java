package com.talmevia.achievements.book;

/**
 * Rarity strip. {@code percentTenths} is a percent in tenths
 * (385 = 38.5%).
 */
public record RarityView(int percentTenths,
                         int unlockedPlayers,
                         int totalPlayers,
                         String firstPlayerName,
                         long firstAtMillis) {}
