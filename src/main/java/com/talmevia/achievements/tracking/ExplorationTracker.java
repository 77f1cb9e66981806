package com.talmevia.achievements.tracking;

import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.service.AchievementService;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Tracks player movement for discovery achievements.
 * Provides periodic position checking capability.
 */
public class ExplorationTracker {

    private static final Logger LOGGER = Logger.getLogger("Acme Achievements");
    private static final int CHUNK_SIZE = 16; // Track by chunks instead of exact location

    private final AchievementService service;
    // Per-player set of visited chunks (format: "world_x_z")
    private final Map<UUID, Set<String>> visitedChunks = new ConcurrentHashMap<>();

    public ExplorationTracker(AchievementService service) {
        this.service = service;
    }

    public void registerEvents(EventRegistry eventRegistry) {
        LOGGER.info("Exploration tracking registered (chunk-based)");
    }

    /**
     * Initialize player tracking when they join
     */
    public void initPlayer(UUID playerId) {
        visitedChunks.computeIfAbsent(playerId, k -> ConcurrentHashMap.newKeySet());
    }

    /**
     * Remove player tracking when they leave
     */
    public void removePlayer(UUID playerId) {
        // After a rejoin the set starts empty, so earlier chunks pass the add check again.
        visitedChunks.remove(playerId);
    }

    /**
     * Check player position and trigger discovery if in new chunk.
     * Call this periodically with player position data.
     */
    public void checkZone(Player player, double x, double z, String worldName) {
        try {
            UUID playerId = player.getUuid();

            // Calculate chunk coordinates
            int chunkX = (int) Math.floor(x / CHUNK_SIZE);
            int chunkZ = (int) Math.floor(z / CHUNK_SIZE);
            String chunkKey = worldName + "_" + chunkX + "_" + chunkZ;

            // Check if already visited
            Set<String> playerChunks = visitedChunks.computeIfAbsent(playerId, k -> ConcurrentHashMap.newKeySet());

            // add() returns false when the key is present. On this concurrent set, that means two
            // calls for the same chunk count it once.
            if (!playerChunks.add(chunkKey)) {
                // Already visited this chunk
                return;
            }

            // New chunk discovered!
            PlayerAchievementData data = service.getPlayerData(player);
            // The chunk is already marked visited at this point. If data is null, the mark is
            // undone so a later check can count it.
            if (data != null) {
                data.getStats().addZoneDiscovered(chunkKey);
                data.markDirty();
                // Only the running total is reported. No trigger fires for the individual chunk.
                service.processTriggerTotal(player, "zones_discovered", data.getStats().getTotalZonesDiscovered());
            } else {
                playerChunks.remove(chunkKey);
            }

        } catch (Exception e) {
            LOGGER.fine("Zone discovery tracking error: " + e.getMessage());
        }
    }
}
