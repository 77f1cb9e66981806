/*
 * Counts chat messages and books playtime minutes into player stats for achievement triggers. The
 * chat handler reads the sender's UUID and hands the rest to runOnPlayerThread, where the config,
 * block and data checks run before the increment. saveAllSessions checkpoints each listed player's
 * session and fires the playtime trigger on that player's thread. getLivePlaytimeMinutes reads the
 * current figure.
 */
package com.talmevia.achievements.tracking;

import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.service.AchievementService;

import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

public class SocialTracker {

    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");
    private final AchievementService service;

    public SocialTracker(AchievementService service) {
        this.service = service;
    }

    /**
     * Chat message tracking. The stat update runs on the player's own thread
     * (via {@link AchievementPlugin#runOnPlayerThread}).
     */
    public void onPlayerChat(PlayerChatEvent event) {
        try {
            PlayerRef senderRef = event.getSender();
            // Cancelled chat messages are never counted.
            if (senderRef == null || event.isCancelled()) return;
            UUID playerId = senderRef.getUuid();
            AchievementPlugin plugin = AchievementPlugin.getInstance();
            if (plugin == null) return;
            plugin.runOnPlayerThread(playerId, player -> {
                if (!plugin.getAchievementConfig().getTrackingConfig().enableSocial) return;
                if (service.isTrackingBlocked(player)) return;
                PlayerAchievementData data = service.getPlayerData(playerId);
                if (data == null) return;
                data.getStats().addChatMessage();
                data.markDirty();
                // Passes the running total after the increment, so a player's tenth message sends
                // 10.
                service.processTriggerTotal(player, "chat_messages", data.getStats().chatMessages);
            });
        } catch (Exception e) {
            LOGGER.fine("Chat tracking error: " + e.getMessage());
        }
    }

    // ================== PLAYTIME TRACKING ==================

    /**
     * Book the accumulated playtime of all online players with checkpoint
     * semantics (checkpointPlaytime).
     *
     * <p>sessionStartTime stays set: the player keeps playing. Players whose
     * booked playtime did not change are skipped.</p>
     */
    public void saveAllSessions(Set<UUID> onlinePlayerIds) {
        AchievementPlugin plugin = AchievementPlugin.getInstance();
        long now = System.currentTimeMillis();
        int saved = 0;
        for (UUID playerId : onlinePlayerIds) {
            // The try sits inside the loop, so one player's failure does not stop the others from
            // being booked.
            try {
                PlayerAchievementData data = service.getPlayerData(playerId);
                if (data == null) continue;
                if (data.getStats().sessionStartTime <= 0) continue; // no checkpoint baseline yet

                long before = data.getStats().playtimeMinutes;
                // Comparing the booked minutes before and after the checkpoint shows whether
                // anything was added; for example, 120 becoming 125 marks the data and triggers
                // with 125, while 120 staying 120 skips the player.
                long total = data.getStats().checkpointPlaytime(now);
                if (total == before) continue; // nothing new to book

                data.markDirty();
                saved++;

                // With no plugin instance or social tracking off, the minutes are still booked and
                // marked dirty, but no playtime trigger fires.
                if (plugin != null && plugin.getAchievementConfig().getTrackingConfig().enableSocial) {
                    plugin.runOnPlayerThread(playerId, player ->
                            service.processTriggerTotal(player, "playtime_minutes", (int) total));
                }
                LOGGER.fine("Session checkpoint for " + playerId + ": total " + total + " min");
            } catch (Exception e) {
                LOGGER.fine("Session save error for " + playerId + ": " + e.getMessage());
            }
        }
        if (saved > 0) LOGGER.fine("Booked " + saved + " playtime sessions (checkpoint)");
    }

    /**
     * Live playtime — booked minutes plus the time of the current session
     * since the last checkpoint.
     */
    public long getLivePlaytimeMinutes(UUID playerId) {
        PlayerAchievementData data = service.getPlayerData(playerId);
        // Players without loaded data report zero minutes.
        if (data == null) return 0;
        return data.getStats().livePlaytimeMinutes(System.currentTimeMillis());
    }
}
