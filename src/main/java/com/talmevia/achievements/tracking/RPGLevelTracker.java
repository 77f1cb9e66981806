package com.talmevia.achievements.tracking;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.integration.RPGLevelingIntegration;
import com.talmevia.achievements.service.AchievementService;
import com.kyuubisoft.core.api.CoreAPI;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Tracks RPG Level and XP events from RPGLeveling plugin.
 * 
 * <p>Uses event-driven registration with RPGLeveling's LevelUpEvent and XPGainedEvent.</p>
 */
public class RPGLevelTracker {

    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");

    private final AchievementService service;
    private final RPGLevelingIntegration rpgIntegration;
    private final AchievementPlugin plugin;

    // XP tracking: UUID -> cumulative XP
    private final Map<UUID, Double> cumulativeXp = new ConcurrentHashMap<>();

    public RPGLevelTracker(AchievementService service, RPGLevelingIntegration integration, AchievementPlugin plugin) {
        this.service = service;
        this.rpgIntegration = integration;
        this.plugin = plugin;
    }

    /**
     * Check if RPG Leveling integration is active.
     * 
     * @return true if RPGLeveling plugin is installed and loaded
     */
    public boolean isActive() {
        return rpgIntegration != null && rpgIntegration.isAvailable();
    }

    /**
     * Register event listeners with RPGLeveling API.
     */
    public void registerListeners() {
        if (!isActive()) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("RPGLevelTracker: Cannot register listeners - RPGLeveling not available");
            }
            return;
        }

        // This guard stops a second call from attaching the callbacks again. Attaching them twice
        // would make each level-up and XP event fire its triggers twice.
        if (rpgIntegration.areListenersRegistered()) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("RPGLevelTracker: Listeners already registered");
            }
            return;
        }

        if (CoreAPI.isDebug()) {
            LOGGER.info("RPGLevelTracker: Registering event listeners with RPGLevelingAPI...");
        }

        rpgIntegration.registerListeners(this::onLevelUp, this::onXpGained);

        if (CoreAPI.isDebug()) {
            LOGGER.info("RPGLevelTracker: Event listeners registered successfully!");
        }
    }

    /**
     * Initialize RPG Level tracking for a player on join.
     * 
     * @param player the player joining
     */
    public void initPlayer(Player player) {
        if (!isActive()) {
            LOGGER.fine("RPGLevelTracker.initPlayer skipped - not active");
            return;
        }

        UUID playerId = player.getUuid();
        LOGGER.fine("RPGLevelTracker.initPlayer called for " + player.getPlayerRef().getUsername());

        try {
            // The experience read here becomes the baseline that onXpGained adds to. Without this
            // put, later gains would count from 0.
            RPGLevelingIntegration.LevelInfo info = rpgIntegration.getLevelInfo(playerId);
            LOGGER.fine("Got level info for " + player.getPlayerRef().getUsername() +
                    ": Level=" + info.level + ", XP=" + (int) info.experience);

            // Update sync cache
            if (info.level > 0) {
                // Only positive levels are written to the sync cache. A level of 0 leaves any
                // earlier cached value in place.
                rpgIntegration.updateCache(playerId, info.level);
            }

            // Store initial cumulative XP
            cumulativeXp.put(playerId, info.experience);

            // Perform catch-up for existing levels
            catchUpAchievements(player, info.level, info.experience);

            LOGGER.fine("RPGLevelTracker initialized for " + player.getPlayerRef().getUsername());
        } catch (Exception e) {
            LOGGER.warning("Failed to init RPGLevelTracker for " + player.getPlayerRef().getUsername() + ": "
                    + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Remove player data on disconnect.
     * 
     * @param playerId the disconnecting player's UUID
     */
    public void removePlayer(UUID playerId) {
        // Once this entry is removed, any XP event that arrives before the next initPlayer starts
        // the running total from 0 again.
        cumulativeXp.remove(playerId);
    }

    /**
     * Callback for LevelUpEvent from RPGLeveling API.
     */
    private void onLevelUp(RPGLevelingIntegration.LevelUpEvent event) {
        PlayerRef playerRef = event.playerRef;
        int oldLevel = event.oldLevel;
        int newLevel = event.newLevel;

        LOGGER.fine("[RPGLevelTracker] LevelUp: " + playerRef.getUsername() + " from " + oldLevel + " to " + newLevel);

        // Get the actual Player from PlayerRef
        Player player = plugin.getOnlinePlayers().get(playerRef.getUuid());
        // A level-up for a player missing from the online map is dropped. The join catch-up
        // re-triggers every level from 1 upward, so dropped levels are picked up on the next join.
        if (player == null) {
            LOGGER.warning("[RPGLevelTracker] Cannot find Player for " + playerRef.getUsername());
            return;
        }

        // Check each level from oldLevel+1 to newLevel
        for (int lvl = oldLevel + 1; lvl <= newLevel; lvl++) {
            // Every level crossed is triggered, not just the final one. For example, 3 to 6
            // triggers 4, 5 and 6. When newLevel is not above oldLevel, nothing fires.
            triggerLevelAchievement(player, lvl);
        }
    }

    /**
     * Callback for XPGainedEvent from RPGLeveling API.
     */
    private void onXpGained(RPGLevelingIntegration.XPGainedEvent event) {
        PlayerRef playerRef = event.playerRef;
        double xpGained = event.xpAmount;
        UUID playerId = playerRef.getUuid();

        // Update cumulative XP
        double oldTotal = cumulativeXp.getOrDefault(playerId, 0.0);
        // If initPlayer has not run, or removePlayer already ran, the total starts from 0 and
        // covers only XP gained since then.
        double newTotal = oldTotal + xpGained;
        cumulativeXp.put(playerId, newTotal);

        LOGGER.fine("[RPGLevelTracker] XP gained: " + playerRef.getUsername() +
                " +" + (int) xpGained + " (total: " + (int) newTotal + ")");

        // Get the actual Player from PlayerRef
        Player player = plugin.getOnlinePlayers().get(playerId);
        // The XP is already added to the total even if the player cannot be found. Only the
        // trigger is skipped, and the next gain or join reports the full total.
        if (player == null) {
            LOGGER.fine("[RPGLevelTracker] Cannot find Player for " + playerRef.getUsername() + " - skipping XP trigger");
            return;
        }

        // Trigger cumulative XP achievements
        service.processTriggerTotal(player, "rpg_xp", (int) newTotal);
    }

    /**
     * Process a level-up event for achievements.
     */
    private void triggerLevelAchievement(Player player, int level) {
        // The target is the plain decimal level, for example "5". This is the same form the
        // catch-up loop uses.
        String target = String.valueOf(level);

        // Trigger level trigger in achievement system
        service.processTrigger(player, "rpg_level", target, 1);

        LOGGER.fine(player.getPlayerRef().getUsername() + " reached RPG Level " + level + "!");
    }

    /**
     * Catch up on missed achievements for existing players.
     */
    private void catchUpAchievements(Player player, int level, double xp) {
        LOGGER.fine("Catch-up: checking level 1 to " + level + " for " + player.getPlayerRef().getUsername());

        // Level achievements - check all levels up to current
        for (int lvl = 1; lvl <= level; lvl++) {
            // A level of 0 or less skips this loop, but the XP trigger still runs.
            String target = String.valueOf(lvl);
            service.processTrigger(player, "rpg_level", target, 1);
        }

        // XP achievements - use total XP count
        service.processTriggerTotal(player, "rpg_xp", (int) xp);

        LOGGER.fine("Catch-up complete for " + player.getPlayerRef().getUsername());
    }
}
