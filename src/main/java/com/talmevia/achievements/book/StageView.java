package com.talmevia.achievements.book;

/** One tier of a progression chain, as shown on the entry detail page. */
public record StageView(String achievementId,
                        long need,
                        String difficulty,
                        String titleId,
                        String titleColor,
                        boolean unlocked) {}
