package com.talmevia.achievements.tracking;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.kyuubisoft.core.api.CoreAPI;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.integration.LevelingCoreIntegration;
import com.talmevia.achievements.service.AchievementService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Tracks LevelingCore levels and XP from its level-up and XP events.
 *
 * <p>Level-up events carry only the new level, so the last level seen per player is kept to fire
 * every level crossed.</p>
 */
public class LevelingCoreTracker {

    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");

    private final AchievementService service;
    private final LevelingCoreIntegration integration;
    private final AchievementPlugin plugin;

    private final Map<UUID, Integer> lastLevel = new ConcurrentHashMap<>();

    public LevelingCoreTracker(AchievementService service, LevelingCoreIntegration integration, AchievementPlugin plugin) {
        this.service = service;
        this.integration = integration;
        this.plugin = plugin;
    }

    public boolean isActive() {
        return integration != null && integration.isAvailable();
    }

    public void registerListeners() {
        if (!isActive()) return;
        integration.registerListeners(this::onLevelUp, this::onXpGained);
        if (CoreAPI.isDebug()) {
            LOGGER.info("LevelingCoreTracker: event listeners registered");
        }
    }

    /** Join catch-up: every level up to the current one, plus the XP total. */
    public void initPlayer(Player player) {
        if (!isActive()) return;
        UUID playerId = player.getUuid();
        int level = integration.getLevel(playerId);
        lastLevel.put(playerId, level);
        fireLevels(player, 1, level);
        fireXp(player);
    }

    public void removePlayer(UUID playerId) {
        lastLevel.remove(playerId);
    }

    private void onLevelUp(UUID playerId, Integer newLevel) {
        Integer old = lastLevel.put(playerId, newLevel);
        // Before the join catch-up only the new level is known to be reached.
        int from = old != null ? old + 1 : newLevel;
        plugin.runOnPlayerThread(playerId, p -> fireLevels(p, from, newLevel));
    }

    private void onXpGained(UUID playerId, Long amount) {
        plugin.runOnPlayerThread(playerId, this::fireXp);
    }

    private void fireLevels(Player player, int from, int to) {
        for (int lvl = Math.max(1, from); lvl <= to; lvl++) {
            service.processTrigger(player, "leveling_level", String.valueOf(lvl), 1);
        }
    }

    private void fireXp(Player player) {
        long xp = integration.getXp(player.getUuid());
        service.processTriggerTotal(player, "leveling_xp", (int) Math.min(Integer.MAX_VALUE, xp));
    }
}
