/*
 * Looks up an achievement's icon item, category and difficulty in the plugin's achievement config.
 * A missing plugin, config, id or definition, or any runtime exception during the lookup, yields
 * Info.NONE, so callers get nulls and never an exception.
 */
package com.talmevia.achievements.ui.book;

import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.config.AchievementDefinition;

/**
 * Static achievement definition lookups (icon, category, difficulty).
 */
public final class Defs {

    /** Icon item id, category id and difficulty id for one achievement. */
    public record Info(String icon, String category, String difficulty) {
        static final Info NONE = new Info(null, null, null);
    }

    private Defs() {
    }

    public static Info of(String achievementId) {
        AchievementPlugin plugin = AchievementPlugin.getInstance();
        if (plugin == null || achievementId == null || plugin.getAchievementConfig() == null) {
            return Info.NONE;
        }
        try {
            AchievementDefinition def = plugin.getAchievementConfig().getAchievement(achievementId);
            return def == null ? Info.NONE : new Info(def.getIconItem(), def.getCategory(), def.getDifficulty());
        } catch (RuntimeException e) {
            return Info.NONE;
        }
    }
}
