package com.talmevia.achievements.book;

/** One catalog title and its state for the Titles page. */
public record TitleView(String titleId,
                        String color,
                        String sourceAchievementId,
                        boolean unlocked,
                        boolean hidden,
                        boolean special,
                        long have,
                        long need,
                        boolean active) {}
