package com.talmevia.achievements.tracking;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.integration.MMOSkillTreeIntegration;
import com.talmevia.achievements.service.AchievementService;
import com.kyuubisoft.core.api.CoreAPI;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Tracks MMO Skill Tree skill levels for achievements.
 * 
 * <p>On player join, fetches all skill levels and stores them.
 * Checks for level increases and triggers achievements.</p>
 * 
 * <p>Supports both individual skill level achievements (e.g., reach Mining Level 50)
 * and total level achievements (e.g., reach Total Level 100).</p>
 */
public class SkillLevelTracker {

    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");

    private final AchievementService service;
    private final MMOSkillTreeIntegration mmoIntegration;
    private final AchievementPlugin plugin;

    // Track last known skill levels per player for change detection
    // UUID -> (SkillName -> Level)
    private final Map<UUID, Map<String, Integer>> cachedLevels = new ConcurrentHashMap<>();
    
    // Track last known total level per player
    private final Map<UUID, Integer> cachedTotalLevels = new ConcurrentHashMap<>();

    public SkillLevelTracker(AchievementService service, MMOSkillTreeIntegration integration, AchievementPlugin plugin) {
        this.service = service;
        this.mmoIntegration = integration;
        this.plugin = plugin;
    }

    /**
     * Check if MMO Skill Tree integration is active.
     * 
     * @return true if MMO Skill Tree plugin is available
     */
    public boolean isActive() {
        return mmoIntegration != null && mmoIntegration.isAvailable();
    }

    /**
     * Initialize tracking for a player on join.
     * Fetches current skill levels and performs catch-up for achievements.
     * 
     * @param player the player to initialize
     */
    public void initPlayer(Player player) {
        if (!isActive()) {
            return;
        }

        UUID playerId = player.getUuid();
        World world = player.getWorld();
        // With no world, nothing is cached and no catch-up runs for this join.
        if (world == null) {
            LOGGER.fine("Cannot init SkillLevelTracker - player has no world");
            return;
        }

        // The store reads run later inside world.execute, not before initPlayer returns. A
        // checkPlayer that runs first finds no cache, seeds it, and fires nothing.
        world.execute(() -> {
            try {
                Store<EntityStore> store = world.getEntityStore().getStore();
                Ref<EntityStore> ref = player.getReference();

                // Get all skill levels
                Map<String, Integer> levels = mmoIntegration.getAllLevels(store, ref);
                int totalLevel = mmoIntegration.getTotalLevel(store, ref);

                // Store cached values
                cachedLevels.put(playerId, new ConcurrentHashMap<>(levels));
                cachedTotalLevels.put(playerId, totalLevel);

                // Perform catch-up for achievements
                catchUpAchievements(player, levels, totalLevel);

                LOGGER.fine("SkillLevelTracker initialized for " + player.getPlayerRef().getUsername() + 
                        " (Total Level: " + totalLevel + ")");
            } catch (Exception e) {
                LOGGER.warning("Failed to init SkillLevelTracker for " + player.getPlayerRef().getUsername() + ": " + e.getMessage());
            }
        });
    }

    /**
     * Remove player data on disconnect.
     * 
     * @param playerId the disconnecting player's UUID
     */
    public void removePlayer(UUID playerId) {
        cachedLevels.remove(playerId);
        cachedTotalLevels.remove(playerId);
    }

    /**
     * Check all online players for skill level changes.
     */
    public void checkAllPlayers() {
        if (!isActive()) {
            return;
        }

        // Each check only queues work on the player's world thread. Comparisons therefore finish
        // after this loop returns.
        for (Map.Entry<UUID, Player> entry : plugin.getOnlinePlayers().entrySet()) {
            Player player = entry.getValue();
            checkPlayer(player);
        }
    }

    /**
     * Check a single player for skill level changes.
     * 
     * @param player the player to check
     */
    public void checkPlayer(Player player) {
        if (!isActive()) {
            return;
        }

        UUID playerId = player.getUuid();
        World world = player.getWorld();
        if (world == null) {
            return;
        }

        world.execute(() -> {
            try {
                Store<EntityStore> store = world.getEntityStore().getStore();
                Ref<EntityStore> ref = player.getReference();

                // Get current skill levels
                Map<String, Integer> currentLevels = mmoIntegration.getAllLevels(store, ref);
                int currentTotalLevel = mmoIntegration.getTotalLevel(store, ref);

                // The cache is overwritten with current values even when a level drops. If that
                // level rises again, it re-crosses the same milestones and fires them again.
                Map<String, Integer> oldLevels = cachedLevels.get(playerId);
                Integer oldTotalLevel = cachedTotalLevels.get(playerId);

                // No cache yet: seed it and skip change detection
                if (oldLevels == null) {
                    // Seeding here fires no triggers. Levels reached before the cache existed are
                    // only reported by the join catch-up.
                    cachedLevels.put(playerId, new ConcurrentHashMap<>(currentLevels));
                    cachedTotalLevels.put(playerId, currentTotalLevel);
                    return;
                }

                // Check for individual skill level ups
                for (Map.Entry<String, Integer> levelEntry : currentLevels.entrySet()) {
                    String skillName = levelEntry.getKey();
                    int newLevel = levelEntry.getValue();
                    // A skill missing from the old cache counts as level 0. A newly appearing
                    // skill therefore fires every milestone up to its current level.
                    int oldLevel = oldLevels.getOrDefault(skillName, 0);

                    if (newLevel > oldLevel) {
                        onSkillLevelUp(player, skillName, oldLevel, newLevel);
                    }
                }

                // Check for total level up
                if (oldTotalLevel != null && currentTotalLevel > oldTotalLevel) {
                    onTotalLevelUp(player, oldTotalLevel, currentTotalLevel);
                }

                // Update cache
                cachedLevels.put(playerId, new ConcurrentHashMap<>(currentLevels));
                cachedTotalLevels.put(playerId, currentTotalLevel);

            } catch (Exception e) {
                // On failure the cache keeps its old values, so the next check compares against
                // them again.
                LOGGER.fine("Failed to check skill levels for " + player.getPlayerRef().getUsername() + ": " + e.getMessage());
            }
        });
    }

    /**
     * Called when an individual skill levels up.
     */
    private void onSkillLevelUp(Player player, String skillName, int oldLevel, int newLevel) {
        LOGGER.fine(player.getPlayerRef().getUsername() + " leveled up " + skillName + ": " + oldLevel + " -> " + newLevel);

        // Check all milestone levels that were crossed
        for (int milestone : MMOSkillTreeIntegration.getMilestoneLevels()) {
            // Only milestones in the range (oldLevel, newLevel] fire. For example, with milestones
            // 10, 25 and 50, going from 8 to 26 fires 10 and 25.
            if (milestone > oldLevel && milestone <= newLevel) {
                triggerSkillLevelAchievement(player, skillName, milestone);
            }
        }
    }

    /**
     * Called when total level increases.
     */
    private void onTotalLevelUp(Player player, int oldLevel, int newLevel) {
        LOGGER.fine(player.getPlayerRef().getUsername() + " total level up: " + oldLevel + " -> " + newLevel);

        // Check all total level milestones that were crossed
        for (int milestone : MMOSkillTreeIntegration.getTotalLevelMilestones()) {
            if (milestone > oldLevel && milestone <= newLevel) {
                triggerTotalLevelAchievement(player, milestone);
            }
        }
    }

    /**
     * Process a skill level achievement trigger.
     */
    private void triggerSkillLevelAchievement(Player player, String skillName, int level) {
        // The skill name is upper-cased, so "Mining" at milestone 50 becomes "MINING:50".
        String specificTarget = skillName.toUpperCase() + ":" + level;
        service.processTrigger(player, "skill_level", specificTarget, 1);
        
        if (CoreAPI.isDebug()) {
            LOGGER.info(player.getPlayerRef().getUsername() + " reached " + skillName + " Level " + level + "!");
        }
    }

    /**
     * Process a total level achievement trigger.
     */
    private void triggerTotalLevelAchievement(Player player, int totalLevel) {
        // The lowercase "total:" prefix keeps total-level targets apart from per-skill targets
        // under the same "skill_level" trigger.
        String target = "total:" + totalLevel;
        service.processTrigger(player, "skill_level", target, 1);
        
        if (CoreAPI.isDebug()) {
            LOGGER.info(player.getPlayerRef().getUsername() + " reached Total Level " + totalLevel + "!");
        }
    }

    /**
     * Catch up on missed achievements for existing players.
     */
    private void catchUpAchievements(Player player, Map<String, Integer> levels, int totalLevel) {
        // Individual skill milestones
        for (Map.Entry<String, Integer> entry : levels.entrySet()) {
            String skillName = entry.getKey();
            int level = entry.getValue();

            for (int milestone : MMOSkillTreeIntegration.getMilestoneLevels()) {
                // The catch-up uses >=, so every milestone at or below the current level fires
                // again on every join.
                if (level >= milestone) {
                    String specificTarget = skillName.toUpperCase() + ":" + milestone;
                    service.processTrigger(player, "skill_level", specificTarget, 1);
                }
            }
        }

        // Total level milestones
        for (int milestone : MMOSkillTreeIntegration.getTotalLevelMilestones()) {
            if (totalLevel >= milestone) {
                String target = "total:" + milestone;
                service.processTrigger(player, "skill_level", target, 1);
            }
        }
    }
}
