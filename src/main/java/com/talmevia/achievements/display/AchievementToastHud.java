/*
 * Shows a HUD toast for one unlocked achievement under a fixed key and layer. build appends the
 * toast layout, then adds three labels to #Info: the localized achievement name, the title, and
 * the item or lootbag rewards. It then places an item icon in #IconContainer. Missing values fall
 * back to defaults: "-" in gray for the title or rewards, gold for a title with no colour, and
 * Ore_Gold for the icon.
 */
package com.talmevia.achievements.display;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.config.Reward;
import com.talmevia.achievements.service.AchievementService;

import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * HUD toast notification for achievement unlocks.
 */
public class AchievementToastHud extends CustomUIHud {

    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");

    /** Unique key for this HUD */
    public static final String HUD_KEY = "ks.achievements.toast";

    /** Z-order for HUD layering */
    public static final int Z_ORDER = 50;

    private final AchievementService service;
    private final Player player;
    private final AchievementDefinition achievement;

    /**
     * Uses the default layer Z_ORDER (50).
     */
    public AchievementToastHud(PlayerRef playerRef, Player player, AchievementService service, AchievementDefinition achievement) {
        this(playerRef, player, service, achievement, Z_ORDER);
    }

    public AchievementToastHud(PlayerRef playerRef, Player player, AchievementService service, AchievementDefinition achievement, int zOrder) {
        // HUD_KEY is the same for every toast, so a player has one toast slot under this key.
        super(playerRef, HUD_KEY, zOrder);
        this.player = player;
        this.service = service;
        this.achievement = achievement;
    }

    @Override
    protected void build(@Nonnull UICommandBuilder ui) {
        ui.append("Hud/Achievements/AchievementToast.ui");

        String achievementName = service.getLocalizedName(player, achievement.getId());

        // Add styled Name label (larger font)
        ui.appendInline(
                "#Info",
                "Label #Name { Style: LabelStyle(FontSize: 14); Anchor: (Height: 22); }"
        );
        // The selector points at the label appended just above, so each appendInline must come
        // before its set.
        ui.set("#Info #Name.TextSpans", Message.raw(achievementName).color("#FFFFFF"));

        // Add styled Title label (title color, gold by default)
        String titleLabel = service.getLocalized(player, "achievements.ui.title");
        String titleName;
        String titleColor;
        // Both the title and its id must be present. For example, a title with a null or empty
        // colour is shown in "#FFD700".
        if (achievement.getTitle() != null && achievement.getTitle().getId() != null) {
            titleName = service.getLocalizedTitle(player, achievement.getTitle().getId());
            titleColor = achievement.getTitle().getColor();
            if (titleColor == null || titleColor.isEmpty()) titleColor = "#FFD700"; // Gold
        } else {
            titleName = "-";
            titleColor = "#888888";
        }
        ui.appendInline(
                "#Info",
                "Label #Title { Style: LabelStyle(FontSize: 11); Anchor: (Height: 18); }"
        );
        // Build rich text: gray label + title-colored value
        ui.set("#Info #Title.TextSpans", Message.join(
                Message.raw(titleLabel + ": ").color("#AAAAAA"),
                Message.raw(titleName).color(titleColor)
        ));

        // Add styled Rewards label (green color for item rewards)
        String rewardLabel = service.getLocalized(player, "achievements.ui.reward");
        String rewardText = buildItemRewardText();
        // When no reward produces text, "-" is shown, and the check below then picks gray instead
        // of green.
        if (rewardText.isEmpty()) rewardText = "-";
        String rewardColor = rewardText.equals("-") ? "#888888" : "#AAFFAA";
        ui.appendInline(
                "#Info",
                "Label #Rewards { Style: LabelStyle(FontSize: 11); Anchor: (Height: 18); }"
        );
        // Build rich text: gray label + green value
        ui.set("#Info #Rewards.TextSpans", Message.join(
                Message.raw(rewardLabel + ": ").color("#AAAAAA"),
                Message.raw(rewardText).color(rewardColor)
        ));

        // Set icon item dynamically
        String iconItem = achievement.getIconItem();
        // A null or empty icon id falls back to Ore_Gold.
        if (iconItem == null || iconItem.isEmpty()) {
            iconItem = "Ore_Gold";
        }
        ui.appendInline(
                "#IconContainer",
                "ItemIcon #Icon { Anchor: (Width: 48, Height: 48); }"
        );
        ui.set("#IconContainer #Icon.ItemId", iconItem);
    }

    /**
     * Builds the reward text from item and lootbag rewards.
     */
    private String buildItemRewardText() {
        // Null rewards give an empty string, which build turns into "-".
        if (achievement.getRewards() == null) {
            return "";
        }

        StringBuilder rewardText = new StringBuilder();
        // Only "item" rewards with an item id and "lootbag" rewards add text, and all other types
        // are skipped. For example, an item Iron_Bar with amount 3 followed by a lootbag gives
        // "Iron Bar x3, Lootbag".
        for (Reward reward : achievement.getRewards()) {
            if ("item".equals(reward.getType()) && reward.getItemId() != null) {
                if (rewardText.length() > 0) {
                    rewardText.append(", ");
                }
                String itemName = reward.getItemId().replace("_", " ");
                rewardText.append(itemName);
                // An amount of 1 or less adds no " x" suffix.
                if (reward.getAmount() > 1) {
                    rewardText.append(" x").append(reward.getAmount());
                }
            } else if ("lootbag".equals(reward.getType())) {
                if (rewardText.length() > 0) {
                    rewardText.append(", ");
                }
                rewardText.append("Lootbag");
            }
        }
        return rewardText.toString();
    }

}
