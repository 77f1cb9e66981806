package com.talmevia.achievements.integration;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Integration with LevelingCore plugin via Java API.
 * Provides player level data and event listeners.
 */
public class LevelingCoreIntegration {
    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");

    private boolean available = false;
    private boolean initialized = false;
    private boolean listenersRegistered = false;

    // Cached reflection references
    private Object levelService;
    private Method getLevelMethod;
    private Method getXpMethod;
    private Method addXpMethod;
    private Method removeXpMethod;
    private Method registerLevelUpMethod;
    private Method registerXpGainMethod;

    // Event callbacks
    private java.util.function.BiConsumer<UUID, Integer> levelUpCallback;
    private java.util.function.BiConsumer<UUID, Long> xpGainCallback;

    // Cache for player levels (synced with LevelingCore data)
    private final java.util.Map<UUID, Integer> levelCache = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Initializes the LevelingCore integration.
     * @return true if LevelingCore is available, false otherwise
     */
    public boolean initialize() {
        // Initialization is one-shot. Any failure below still sets initialized, so it is never
        // retried.
        if (initialized) {
            return available;
        }

        try {
            Class<?> apiClass = Class.forName("com.azuredoom.levelingcore.LevelingCoreApi");
            Method getService = apiClass.getMethod("getLevelServiceIfPresent");
            // Static method, invoked with a null receiver. The result is handled as an Optional
            // through reflection. A null result throws at isPresent and is caught by the general
            // handler.
            Object optional = getService.invoke(null);

            // Check if Optional.isPresent()
            Method isPresent = optional.getClass().getMethod("isPresent");
            boolean present = (boolean) isPresent.invoke(optional);

            // Leaves available false permanently.
            if (!present) {
                if (com.kyuubisoft.core.api.CoreAPI.isDebug()) {
                    LOGGER.info("LevelingCore: LevelService not present");
                }
                initialized = true;
                return false;
            }

            // Get the LevelService
            Method getMethod = optional.getClass().getMethod("get");
            levelService = getMethod.invoke(optional);

            // Cache methods
            Class<?> svcClass = levelService.getClass();
            getLevelMethod = svcClass.getMethod("getLevel", UUID.class);
            getXpMethod = svcClass.getMethod("getXp", UUID.class);
            addXpMethod = svcClass.getMethod("addXp", UUID.class, long.class);
            removeXpMethod = svcClass.getMethod("removeXp", UUID.class, long.class);
            registerLevelUpMethod = svcClass.getMethod("registerLevelUpListener", java.util.function.BiConsumer.class);
            registerXpGainMethod = svcClass.getMethod("registerXpGainListener", java.util.function.BiConsumer.class);

            available = true;
            initialized = true;
            LOGGER.info("LevelingCore integration initialized!");
            return true;

        } catch (ClassNotFoundException e) {
            if (com.kyuubisoft.core.api.CoreAPI.isDebug()) {
                LOGGER.info("LevelingCore not found (class not found) - integration disabled");
            }
            initialized = true;
            return false;
        } catch (Exception e) {
            LOGGER.warning("Failed to initialize LevelingCore integration: " + e.getMessage());
            initialized = true;
            return false;
        }
    }

    /**
     * Registers event listeners with LevelingCore.
     * @param onLevelUp Callback when a player levels up (playerUuid, newLevel)
     * @param onXpGain Callback when a player gains XP (playerUuid, amount)
     */
    public void registerListeners(
            java.util.function.BiConsumer<UUID, Integer> onLevelUp,
            java.util.function.BiConsumer<UUID, Long> onXpGain) {
        // Does not trigger lazy initialization, so initialize() or isAvailable() must have run
        // first or this is a no-op. Listeners are registered at most once.
        if (!available || listenersRegistered) {
            return;
        }

        this.levelUpCallback = onLevelUp;
        this.xpGainCallback = onXpGain;

        try {
            // Register level-up listener
            if (onLevelUp != null) {
                // Wrap callback to sync level cache
                java.util.function.BiConsumer<UUID, Integer> wrappedLevelUp = (uuid, newLevel) -> {
                    // The old level comes from the cache (0 if absent) and is used only for the
                    // debug log.
                    int oldLevel = levelCache.getOrDefault(uuid, 0);
                    // The cache is updated before the callback runs, so the callback sees the new
                    // level through getCachedLevel.
                    levelCache.put(uuid, newLevel);
                    if (com.kyuubisoft.core.api.CoreAPI.isDebug()) {
                        LOGGER.info("[LevelingCore] LevelUp: " + uuid + " " + oldLevel + " -> " + newLevel);
                    }
                    onLevelUp.accept(uuid, newLevel);
                };
                registerLevelUpMethod.invoke(levelService, wrappedLevelUp);
            }

            // Register XP-gain listener
            if (onXpGain != null) {
                // Passed unwrapped; XP events do not touch levelCache.
                registerXpGainMethod.invoke(levelService, onXpGain);
            }

            // Stays false if registration throws, so a later call tries again.
            listenersRegistered = true;
            if (com.kyuubisoft.core.api.CoreAPI.isDebug()) {
                LOGGER.info("LevelingCore event listeners registered");
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to register LevelingCore listeners: " + e.getMessage());
        }
    }

    /**
     * Checks if LevelingCore is available.
     */
    public boolean isAvailable() {
        if (!initialized) {
            initialize();
        }
        return available;
    }

    /**
     * Gets a player's level from LevelingCore.
     * @param playerUuid The player's UUID
     * @return The player's level, or 0 if not found/available
     */
    public int getLevel(UUID playerUuid) {
        if (!isAvailable()) {
            return 0;
        }

        try {
            // Failures are swallowed without logging and read as level 0.
            return (int) getLevelMethod.invoke(levelService, playerUuid);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Gets a player's XP from LevelingCore.
     * @param playerUuid The player's UUID
     * @return The player's XP, or 0 if not found/available
     */
    public long getXp(UUID playerUuid) {
        if (!isAvailable()) {
            return 0;
        }

        try {
            return (long) getXpMethod.invoke(levelService, playerUuid);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Gets a player's level from the local cache.
     * This is faster than calling getLevel() but may be slightly stale.
     * Use getLevel() for the most accurate value.
     *
     * @param playerUuid The player's UUID
     * @return The player's level, or 0 if not found
     */
    public int getCachedLevel(UUID playerUuid) {
        // A cache hit is returned without checking availability.
        Integer cached = levelCache.get(playerUuid);
        if (cached != null) {
            return cached;
        }
        // If not in cache, fetch and cache
        int level = getLevel(playerUuid);
        // A level of 0 is not cached, so it is fetched again on the next call.
        if (level > 0) {
            levelCache.put(playerUuid, level);
        }
        return level;
    }

    /**
     * Removes a player from the cache.
     */
    public void removeFromCache(UUID playerUuid) {
        // The next getCachedLevel call refetches from LevelingCore.
        levelCache.remove(playerUuid);
    }
}
