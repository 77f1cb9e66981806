/*
 * Records crafted items in a player's achievement stats and fires the matching achievement
 * triggers. Callers invoke trackItemCrafted directly, because registerEvents only logs and
 * subscribes to nothing. Each call passes through guards for nulls, the progression flag, a
 * blocked player and missing data. It then updates the stats and fires an item-specific trigger,
 * followed by a running-total trigger.
 */
package com.talmevia.achievements.tracking;

import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.service.AchievementService;

import java.util.logging.Logger;

public class ProgressionTracker {

    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");
    private final AchievementService service;

    public ProgressionTracker(AchievementService service) {
        this.service = service;
    }

    public void registerEvents(EventRegistry eventRegistry) {
        LOGGER.info("Progression tracking initialized (manual mode)");
    }

    /**
     * Manually called when a player crafts an item.
     */
    public void trackItemCrafted(Player player, String itemId, int count) {
        try {
            if (player == null || itemId == null) return;

            AchievementPlugin plugin = AchievementPlugin.getInstance();
            // When the plugin instance or its config is absent, the progression flag is never
            // consulted, so tracking goes ahead.
            if (plugin != null && plugin.getAchievementConfig() != null) {
                if (!plugin.getAchievementConfig().getTrackingConfig().enableProgression) return;
            }

            if (service.isTrackingBlocked(player)) return;

            PlayerAchievementData data = service.getPlayerData(player);
            if (data == null) return;

            // Record each crafted item individually
            for (int i = 0; i < count; i++) {
                // Adds one unit per crafted item, so a count of 3 makes three calls; a count of
                // zero or less adds nothing, though both triggers below still fire.
                data.getStats().addItemCrafted(itemId);
            }
            data.markDirty();

            // Item-specific items_crafted achievements
            service.processTrigger(player, "items_crafted", itemId, count);

            // Tiered "X total items crafted" achievements
            service.processTriggerTotal(player, "items_crafted", data.getStats().getTotalItemsCrafted());

        } catch (Exception e) {
            // Failures are logged only at FINE, which the default logging level hides.
            LOGGER.fine("Craft tracking error: " + e.getMessage());
        }
    }
}
