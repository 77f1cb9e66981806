package com.talmevia.achievements.admin;

import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.config.Trigger;

import java.util.Locale;

/**
 * Templates for new achievements: a filled-in starting definition instead of
 * a blank one. The {@code aadmin.tpl.*} keys hold the label and the
 * description of each template.
 */
public final class AchTemplates {

    public enum Template {
        /** Progression: mine blocks. */
        MINING_CHAIN,
        /** Combat: kill mobs. */
        MONSTER_HUNT,
        /** Minutes played. */
        PLAYTIME,
        /** Collect items. */
        COLLECT,
        /** Hidden achievement with a manual trigger. */
        SECRET_MANUAL,
        /** Blank achievement with a manual trigger. */
        EMPTY;

        /** Lower-case id of the template. */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Lang key of the template label. */
        public String nameKey() {
            return "aadmin.tpl." + id();
        }

        /** Lang key of the template description. */
        public String descKey() {
            return "aadmin.tpl." + id() + ".desc";
        }

        public static Template byId(String id) {
            for (Template t : values()) {
                if (t.id().equals(id)) {
                    return t;
                }
            }
            return null;
        }
    }

    private AchTemplates() {
    }

    /**
     * A new definition with the given id, filled from the template
     * (category, icon item, trigger, difficulty); a null template means
     * {@link Template#EMPTY}.
     */
    public static AchievementDefinition build(Template t, String id) {
        AchievementDefinition d = new AchievementDefinition();
        d.setId(id);
        d.setDifficulty("normal");
        d.setHidden(false);
        d.setShowRequires(true);
        switch (t == null ? Template.EMPTY : t) {
            case MINING_CHAIN -> fill(d, "progression", "Tool_Pickaxe_Iron",
                    new Trigger("blocks_mined", "any", 100), "easy");
            case MONSTER_HUNT -> fill(d, "combat", "Weapon_Sword_Iron",
                    new Trigger("kills", "any_mob", 50), "normal");
            case PLAYTIME -> fill(d, "social", "Food_Bread",
                    new Trigger("playtime_minutes", null, 600), "normal");
            case COLLECT -> fill(d, "husbandry", "Ingredient_Bolt_Wool",
                    new Trigger("items_collected", null, 64), "normal");
            case SECRET_MANUAL -> {
                fill(d, "secret", "Ingredient_Crystal_Purple",
                        new Trigger("manual", null, 0), "normal");
                d.setHidden(true);
                d.setShowRequires(false);
            }
            case EMPTY -> fill(d, "progression", null,
                    new Trigger("manual", null, 0), "normal");
        }
        return d;
    }

    private static void fill(AchievementDefinition d, String category, String icon,
                             Trigger trigger, String difficulty) {
        d.setCategory(category);
        d.setIconItem(icon);
        d.setTrigger(trigger);
        d.setDifficulty(difficulty);
    }
}
