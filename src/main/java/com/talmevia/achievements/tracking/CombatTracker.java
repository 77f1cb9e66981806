package com.talmevia.achievements.tracking;

import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.service.AchievementService;

import java.util.logging.Logger;

/**
 * Tracks combat events (kills) for achievements.
 * Provides manual tracking methods that can be called from interaction handlers.
 */
public class CombatTracker {

    private static final Logger LOGGER = Logger.getLogger("Acme Achievements");
    private final AchievementService service;

    public CombatTracker(AchievementService service) {
        this.service = service;
    }

    public void registerEvents(EventRegistry eventRegistry) {
        LOGGER.info("Combat tracking initialized (manual mode)");
    }

    /**
     * Manually track a kill event.
     */
    public void trackKill(Player killer, String victimType, boolean isPlayerKill) {
        try {
            if (killer == null) return;

            PlayerAchievementData data = service.getPlayerData(killer);
            if (data == null) return;

            if (isPlayerKill) {
                // The counter is bumped before the triggers below, so the total passed to
                // "player_kills" includes this kill.
                data.getStats().playerKills++;
            } else {
                data.getStats().addMobKill(victimType);
            }
            data.markDirty();

            // Every kill fires "kills" with the raw victim type; the "any_player"/"any_mob" targets match it.
            service.processTrigger(killer, "kills", victimType, 1);
            if (isPlayerKill) {
                service.processTrigger(killer, "player_kills", "any", 1);
                service.processTriggerTotal(killer, "player_kills", data.getStats().playerKills);
            } else {
                // The "kills" total counts mobs only. Player kills report their own total under
                // "player_kills".
                service.processTriggerTotal(killer, "kills", data.getStats().getTotalMobKills());
            }

        } catch (Exception e) {
            LOGGER.fine("Combat tracking error: " + e.getMessage());
        }
    }

    /**
     * Track a mob kill by type.
     */
    public void trackMobKill(Player killer, String mobType) {
        trackKill(killer, mobType, false);
    }

    /**
     * Track a player kill.
     */
    public void trackPlayerKill(Player killer) {
        // The victim type is fixed as "player", so the per-type "kills" trigger sees "player" for
        // every player kill.
        trackKill(killer, "player", true);
    }
}
