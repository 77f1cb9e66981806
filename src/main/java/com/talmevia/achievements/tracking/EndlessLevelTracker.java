/*
 * Keeps the last snapshot read from the leveling integration for each online player and turns the
 * differences between snapshots into achievement triggers. Reads happen in pollAllPlayers on the
 * scheduler thread, while fire runs on the player's thread, so the map is concurrent. removePlayer
 * drops a player's snapshot, and that player's next poll, unless initPlayer runs first, only seeds
 * the state again.
 */
package com.talmevia.achievements.tracking;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.integration.EndlessLevelingIntegration;
import com.talmevia.achievements.service.AchievementService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Tracks EndlessLeveling level, XP, skill levels, classes and race by polling.
 *
 * <p>Join catches up on everything reached; each poll diffs against the last seen state and
 * fires every level crossed. The first poll before the join catch-up only seeds the state.</p>
 */
public class EndlessLevelTracker {

    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");

    private final AchievementService service;
    private final EndlessLevelingIntegration integration;
    private final AchievementPlugin plugin;

    /** What the tracker last saw of a player. */
    private record State(int level, long xp, Map<String, Integer> skills,
                         String primaryClass, String secondaryClass, String race) {}

    private final Map<UUID, State> states = new ConcurrentHashMap<>();

    public EndlessLevelTracker(AchievementService service, EndlessLevelingIntegration integration, AchievementPlugin plugin) {
        this.service = service;
        this.integration = integration;
        this.plugin = plugin;
    }

    public boolean isActive() {
        return integration != null && integration.isAvailable();
    }

    /** Join catch-up, on the player's world thread. */
    public void initPlayer(Player player) {
        if (!isActive()) return;
        try {
            State now = read(player.getUuid());
            states.put(player.getUuid(), now);
            // The empty baseline makes everything reached fire. At level 3 it sends endless_level
            // "1", "2" and "3". Its xp of -1 differs from any real value, so the xp total is
            // always sent, and its null classes and race let the current ones fire.
            fire(player, new State(0, -1, Map.of(), null, null, null), now);
        } catch (Exception e) {
            LOGGER.warning("Failed to init EndlessLevelTracker for " + player.getPlayerRef().getUsername() + ": " + e.getMessage());
        }
    }

    public void removePlayer(UUID playerId) {
        states.remove(playerId);
    }

    /** Runs on the scheduler thread; triggers go to each player's world thread. */
    public void pollAllPlayers() {
        if (!isActive()) return;
        for (UUID playerId : plugin.getOnlinePlayers().keySet()) {
            try {
                State now = read(playerId);
                // put returns the previous snapshot; when there was none, this poll only seeds the
                // state.
                State before = states.put(playerId, now);
                // Record equality compares the skill maps by content, so an unchanged player
                // causes no hop to the player's thread.
                if (before != null && !before.equals(now)) {
                    plugin.runOnPlayerThread(playerId, p -> fire(p, before, now));
                }
            } catch (Exception e) {
                LOGGER.fine("EndlessLeveling poll failed for " + playerId + ": " + e.getMessage());
            }
        }
    }

    private State read(UUID playerId) {
        EndlessLevelingIntegration.LevelInfo info = integration.getLevelInfo(playerId);
        // Reading also refreshes the integration's level and skill caches as a side effect.
        integration.updateCache(playerId, info.level);
        Map<String, Integer> skills = new HashMap<>();
        for (String skill : EndlessLevelingIntegration.SKILL_TYPES) {
            skills.put(skill, integration.getSkillLevel(playerId, skill));
        }
        integration.updateSkillCache(playerId, skills);
        return new State(info.level, (long) info.xp, skills, integration.getPrimaryClassId(playerId),
                integration.getSecondaryClassId(playerId), integration.getRaceId(playerId));
    }

    private void fire(Player player, State before, State now) {
        // Fires once for each level crossed; a level that stayed the same or dropped makes the
        // loop empty.
        for (int lvl = before.level() + 1; lvl <= now.level(); lvl++) {
            service.processTrigger(player, "endless_level", String.valueOf(lvl), 1);
        }
        if (now.xp() != before.xp()) {
            // Clamped to Integer.MAX_VALUE before the narrowing cast, so large xp cannot wrap
            // negative.
            service.processTriggerTotal(player, "endless_xp", (int) Math.min(Integer.MAX_VALUE, now.xp()));
        }
        for (Map.Entry<String, Integer> e : now.skills().entrySet()) {
            // Example: a skill S rising from 2 to 4 fires "S:3" and "S:4"; a skill missing from
            // the old snapshot starts from 0.
            for (int lvl = before.skills().getOrDefault(e.getKey(), 0) + 1; lvl <= e.getValue(); lvl++) {
                service.processTrigger(player, "endless_skill_level", e.getKey() + ":" + lvl, 1);
            }
        }
        // Fires only for a new non-null class; clearing a class fires nothing.
        if (now.primaryClass() != null && !Objects.equals(now.primaryClass(), before.primaryClass())) {
            service.processTrigger(player, "endless_class", now.primaryClass(), 1);
        }
        if (now.secondaryClass() != null && !Objects.equals(now.secondaryClass(), before.secondaryClass())) {
            service.processTrigger(player, "endless_class", now.secondaryClass(), 1);
        }
        // Like the classes, the race fires only when it changes to a non-null value.
        if (now.race() != null && !Objects.equals(now.race(), before.race())) {
            service.processTrigger(player, "endless_race", now.race(), 1);
        }
    }
}
