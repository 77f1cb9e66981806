package com.talmevia.achievements.book;

import java.util.List;

/** Everything the entry detail page renders. */
public record EntryView(String key,
                        String achievementId,
                        String category,
                        String iconItem,
                        String difficulty,
                        EntryState state,
                        List<StageView> stages,
                        int stageIndex,
                        long have,
                        long need,
                        long unlockedAtMillis,
                        List<PrereqView> prereqs,
                        boolean autoFromPrereqs,
                        List<RewardView> rewards,
                        int points,
                        String titleId,
                        String titleColor,
                        String hintKey,
                        boolean tracked,
                        RarityView rarity) {}
