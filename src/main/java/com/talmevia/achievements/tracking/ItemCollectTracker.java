/*
 * Raises "items_collected" progress to the largest amount of a target item the player has held at
 * once, scanning the combined inventory with the hotbar first on each inventory change. Amounts
 * only ever raise the stored progress; a smaller count leaves it as it was. Once the current
 * amount reaches the trigger's count, the service is asked to unlock. All progress lives in the
 * PlayerAchievementData supplied by the service, so the tracker keeps no state of its own between
 * calls.
 */
package com.talmevia.achievements.tracking;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.kyuubisoft.core.util.PlayerInventoryAccess;
import com.talmevia.achievements.api.AchievementAPI;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.hud.AchievementHudService;
import com.talmevia.achievements.service.AchievementService;

import java.util.List;
import java.util.logging.Logger;

/**
 * "items_collected": progress is the most of the target item the player has held at once; the
 * achievement unlocks when that reaches the count. Stateless.
 */
public class ItemCollectTracker {

    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");

    private final AchievementService service;
    private final AchievementConfig config;

    public ItemCollectTracker(AchievementService service, AchievementConfig config) {
        this.service = service;
        this.config = config;
    }

    /** Called on the world thread after the player's inventory changed. */
    public void onInventoryChanged(Player player) {
        // A blocked player is skipped before any config or inventory lookup.
        if (service.isTrackingBlocked(player)) return;
        try {
            List<AchievementDefinition> defs = config.getAchievementsByTrigger("items_collected");
            if (defs.isEmpty()) return;
            PlayerAchievementData data = service.getPlayerData(player);
            ItemContainer items = PlayerInventoryAccess.of(player).getCombinedHotbarFirst();
            // Missing data or a missing container ends the call quietly; nothing has changed yet,
            // so no HUD refresh is needed.
            if (data == null || items == null) return;
            boolean hudChanged = false;
            for (AchievementDefinition def : defs) {
                // Unlocked achievements are skipped, so their progress stops moving.
                if (data.hasUnlocked(def.getId())) continue;
                // A one-element array lets the lambda add to the total. Matching stacks in every
                // slot are summed, so stacks of 40 and 24 give 64.
                int[] held = {0};
                items.forEach((slot, stack) -> {
                    if (stack != null && !stack.isEmpty() && def.getTrigger().matchesTarget(stack.getItemId())) {
                        held[0] += stack.getQuantity();
                    }
                });
                // With 64 stored and 10 now held, progress stays at 64 and no notice is sent. The
                // unlock check below still uses the 10 held now, not the stored maximum.
                if (held[0] > data.getProgress(def.getId())) {
                    data.setProgress(def.getId(), held[0]);
                    if (AchievementAPI.isAvailable()) AchievementAPI.getInstance().notifyProgress(player, def.getId());
                    // The flag collects across the loop so the HUD refreshes once, and only if a
                    // changed achievement is tracked.
                    hudChanged |= data.isTracked(def.getId());
                }
                // Retried on every change, so an unlock held back by prerequisites follows later.
                if (held[0] >= def.getTrigger().getCount()) service.tryUnlock(player, def, data);
            }
            if (hudChanged) AchievementHudService.refresh(player.getUuid());
        } catch (Exception e) {
            // Errors are logged at FINE with their message only, so a failure never reaches the
            // inventory-change caller.
            LOGGER.fine("Item collect tracking error: " + e.getMessage());
        }
    }
}
