package com.talmevia.achievements.integration;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Integration with EndlessLeveling plugin via Java API.
 * Provides player level data and skill levels via EndlessLevelingAPI singleton.
 */
public class EndlessLevelingIntegration {
    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");

    // Skill types available in SkillAttributeType enum
    public static final String[] SKILL_TYPES = {
            "STRENGTH", "DEFENSE", "LIFE_FORCE", "STAMINA", "FLOW",
            "HASTE", "PRECISION", "FEROCITY", "SORCERY", "DISCIPLINE"
    };

    private boolean available = false;
    private boolean initialized = false;

    // Cached reflection references
    private Class<?> apiClass;
    private Class<?> skillAttributeTypeClass;
    private Method getApiMethod;
    private Method getPlayerLevelMethod;
    private Method getPlayerXpMethod;
    private Method getSkillAttributeLevelMethod;
    private Method getRaceIdMethod;
    private Method getPrimaryClassIdMethod;
    private Method getSecondaryClassIdMethod;
    private Method getLevelCapMethod;

    // Cache for SkillAttributeType enum values
    private final java.util.Map<String, Object> skillTypeEnumValues = new java.util.concurrent.ConcurrentHashMap<>();

    // API instance (singleton)
    private Object apiInstance;

    // Cache for player levels
    private final java.util.Map<java.util.UUID, Integer> levelCache = new java.util.concurrent.ConcurrentHashMap<>();

    // Cache for skill levels per player
    private final java.util.Map<java.util.UUID, java.util.Map<String, Integer>> skillCache = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Initializes the EndlessLeveling integration.
     * @return true if EndlessLeveling is available, false otherwise
     */
    public boolean initialize() {
        if (com.kyuubisoft.core.api.CoreAPI.isDebug()) {
            LOGGER.info("EndlessLevelingIntegration.initialize() called, initialized=" + initialized);
        }
        // Set on every outcome below, so initialization runs at most once and a failed attempt is
        // never retried.
        if (initialized) {
            if (com.kyuubisoft.core.api.CoreAPI.isDebug()) {
                LOGGER.info("Already initialized, returning available=" + available);
            }
            return available;
        }

        try {
            if (com.kyuubisoft.core.api.CoreAPI.isDebug()) {
                LOGGER.info("Attempting to load EndlessLevelingAPI class...");
            }
            // Try to load the EndlessLevelingAPI class
            apiClass = Class.forName("com.airijko.endlessleveling.api.EndlessLevelingAPI");
            if (com.kyuubisoft.core.api.CoreAPI.isDebug()) {
                LOGGER.info("EndlessLevelingAPI class loaded successfully");
            }

            // Get the singleton instance via static get() method
            getApiMethod = apiClass.getMethod("get");
            // get() is static, so it is invoked with a null receiver.
            apiInstance = getApiMethod.invoke(null);

            // A null singleton leaves the integration unavailable for the rest of this object's
            // life.
            if (apiInstance == null) {
                LOGGER.warning("EndlessLevelingAPI.get() returned null");
                initialized = true;
                available = false;
                return false;
            }

            // Load SkillAttributeType enum
            skillAttributeTypeClass = Class.forName("com.airijko.endlessleveling.api.SkillAttributeType");

            // Get methods
            getPlayerLevelMethod = apiClass.getMethod("getPlayerLevel", UUID.class);
            getPlayerXpMethod = apiClass.getMethod("getPlayerXp", UUID.class);
            getSkillAttributeLevelMethod = apiClass.getMethod("getSkillAttributeLevel", UUID.class, skillAttributeTypeClass);
            getRaceIdMethod = apiClass.getMethod("getRaceId", UUID.class);
            getPrimaryClassIdMethod = apiClass.getMethod("getPrimaryClassId", UUID.class);
            getSecondaryClassIdMethod = apiClass.getMethod("getSecondaryClassId", UUID.class);
            getLevelCapMethod = apiClass.getMethod("getLevelCap");

            // Cache SkillAttributeType enum values
            for (String skillType : SKILL_TYPES) {
                // Each constant is resolved on its own, so one missing name only logs a warning.
                // getSkillLevel then returns 0 for that name, and the rest stay usable.
                try {
                    Object enumVal = Enum.valueOf((Class<Enum>) skillAttributeTypeClass, skillType);
                    skillTypeEnumValues.put(skillType, enumVal);
                } catch (Exception e) {
                    LOGGER.warning("SkillAttributeType." + skillType + " not found: " + e.getMessage());
                }
            }

            // Reached only after every method resolved, so the query methods can assume every
            // Method field is set.
            available = true;
            initialized = true;
            if (com.kyuubisoft.core.api.CoreAPI.isDebug()) {
                LOGGER.info("EndlessLeveling API integration enabled! (" + skillTypeEnumValues.size() + " skill types cached)");
            }
            return true;

        } catch (ClassNotFoundException e) {
            if (com.kyuubisoft.core.api.CoreAPI.isDebug()) {
                LOGGER.info("EndlessLeveling API not found (ClassNotFoundException: " + e.getMessage() + ") - level achievements disabled");
            }
            initialized = true;
            available = false;
            return false;
        } catch (NoSuchMethodException e) {
            LOGGER.warning("EndlessLeveling API method not found: " + e.getMessage());
            initialized = true;
            available = false;
            return false;
        } catch (Exception e) {
            LOGGER.warning("Failed to initialize EndlessLeveling integration: " + e.getClass().getName() + ": " + e.getMessage());
            initialized = true;
            available = false;
            return false;
        }
    }

    /**
     * Checks if EndlessLeveling is available.
     */
    public boolean isAvailable() {
        // Queries initialize lazily on first use.
        if (!initialized) {
            initialize();
        }
        return available;
    }

    /**
     * Gets a player's level from the EndlessLeveling API.
     * Uses local cache if available, otherwise queries API.
     * @param playerUuid The player's UUID
     * @return The player's level, or 0 if not found/available
     */
    public int getCachedLevel(UUID playerUuid) {
        if (!isAvailable()) {
            return 0;
        }

        // Check cache first
        Integer cached = levelCache.get(playerUuid);
        // Only positive values count as a hit. A player at level 0 queries the API on every call.
        if (cached != null && cached > 0) {
            return cached;
        }

        // Query API
        try {
            // A null result fails unboxing, and the catch below turns it into 0.
            int level = (Integer) getPlayerLevelMethod.invoke(apiInstance, playerUuid);
            if (level > 0) {
                levelCache.put(playerUuid, level);
            }
            // Negative levels are reported as 0 and never cached, e.g. -1 returns 0.
            return level > 0 ? level : 0;
        } catch (Exception e) {
            LOGGER.warning("Failed to get EndlessLeveling player level: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Gets a player's XP from the EndlessLeveling API.
     * @param playerUuid The player's UUID
     * @return The player's XP, or 0.0 if not found/available
     */
    public double getXp(UUID playerUuid) {
        if (!isAvailable()) {
            return 0.0;
        }

        try {
            // The reflective result must be a boxed Double. Any other type throws
            // ClassCastException and ends in the catch with 0.0.
            return (double) getPlayerXpMethod.invoke(apiInstance, playerUuid);
        } catch (Exception e) {
            LOGGER.warning("Failed to get EndlessLeveling player XP: " + e.getMessage());
            return 0.0;
        }
    }

    /**
     * Gets a player's skill level from the EndlessLeveling API.
     * @param playerUuid The player's UUID
     * @param skillType The skill type (e.g., "STRENGTH", "DEFENSE")
     * @return The skill level, or 0 if not found/available
     */
    public int getSkillLevel(UUID playerUuid, String skillType) {
        if (!isAvailable()) {
            return 0;
        }

        // Get enum value from cache
        Object enumVal = skillTypeEnumValues.get(skillType);
        if (enumVal == null) {
            LOGGER.fine("Unknown SkillAttributeType: " + skillType);
            return 0;
        }

        try {
            return (int) getSkillAttributeLevelMethod.invoke(apiInstance, playerUuid, enumVal);
        } catch (Exception e) {
            LOGGER.warning("Failed to get skill level " + skillType + ": " + e.getMessage());
            return 0;
        }
    }

    /**
     * Gets a player's race ID.
     * @param playerUuid The player's UUID
     * @return The race ID, or null if not available
     */
    public String getRaceId(UUID playerUuid) {
        if (!isAvailable()) {
            return null;
        }

        try {
            // A null returned by the API passes straight through, the same as the unavailable
            // case.
            return (String) getRaceIdMethod.invoke(apiInstance, playerUuid);
        } catch (Exception e) {
            LOGGER.warning("Failed to get race ID: " + e.getMessage());
            return null;
        }
    }

    /**
     * Gets a player's primary class ID.
     * @param playerUuid The player's UUID
     * @return The primary class ID, or null if not available
     */
    public String getPrimaryClassId(UUID playerUuid) {
        if (!isAvailable()) {
            return null;
        }

        try {
            return (String) getPrimaryClassIdMethod.invoke(apiInstance, playerUuid);
        } catch (Exception e) {
            LOGGER.warning("Failed to get primary class ID: " + e.getMessage());
            return null;
        }
    }

    /**
     * Gets a player's secondary class ID.
     * @param playerUuid The player's UUID
     * @return The secondary class ID, or null if not available
     */
    public String getSecondaryClassId(UUID playerUuid) {
        if (!isAvailable()) {
            return null;
        }

        try {
            return (String) getSecondaryClassIdMethod.invoke(apiInstance, playerUuid);
        } catch (Exception e) {
            LOGGER.warning("Failed to get secondary class ID: " + e.getMessage());
            return null;
        }
    }

    /**
     * Gets the level cap from the EndlessLeveling API.
     * @return The level cap, or 0 if not available
     */
    public int getLevelCap() {
        if (!isAvailable()) {
            return 0;
        }

        try {
            return (int) getLevelCapMethod.invoke(apiInstance);
        } catch (Exception e) {
            LOGGER.warning("Failed to get level cap: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Gets a player's level and XP from the EndlessLeveling API.
     * @param playerUuid The player's UUID
     * @return LevelInfo with level and XP, or defaults if not available
     */
    public LevelInfo getLevelInfo(UUID playerUuid) {
        if (!isAvailable()) {
            return new LevelInfo(0, 0.0);
        }

        try {
            // Reads the API directly. It neither reads nor updates levelCache and does not clamp
            // negative levels, unlike getCachedLevel.
            int level = (int) getPlayerLevelMethod.invoke(apiInstance, playerUuid);
            double xp = (double) getPlayerXpMethod.invoke(apiInstance, playerUuid);
            return new LevelInfo(level, xp);
        } catch (Exception e) {
            LOGGER.warning("Failed to get EndlessLeveling level info: " + e.getMessage());
            return new LevelInfo(0, 0.0);
        }
    }

    /**
     * Updates the level cache for a player.
     * @param playerUuid The player's UUID
     * @param level The new level
     */
    public void updateCache(UUID playerUuid, int level) {
        // Non-positive levels are ignored, so this cannot clear a stale entry. Use removeFromCache
        // for that.
        if (level > 0) {
            levelCache.put(playerUuid, level);
        }
    }

    /**
     * Removes a player from the cache.
     */
    public void removeFromCache(UUID playerUuid) {
        // Clears both level and skill entries for the player.
        levelCache.remove(playerUuid);
        skillCache.remove(playerUuid);
    }

    /**
     * Gets all skill levels for a player from cache.
     * @param playerUuid The player's UUID
     * @return Map of skill name to level, or null if not cached
     */
    public java.util.Map<String, Integer> getCachedSkillLevels(UUID playerUuid) {
        // Returns the stored map itself, not a copy, or null if updateSkillCache was never called
        // for this player.
        return skillCache.get(playerUuid);
    }

    /**
     * Updates the skill cache for a player.
     */
    public void updateSkillCache(UUID playerUuid, java.util.Map<String, Integer> skillLevels) {
        // Copies the input, so later changes to the caller's map do not reach the cache. A null
        // map, or null keys or values, throw NullPointerException.
        skillCache.put(playerUuid, new java.util.concurrent.ConcurrentHashMap<>(skillLevels));
    }

    /**
     * Holds level and XP information.
     */
    public static class LevelInfo {
        public final int level;
        public final double xp;

        public LevelInfo(int level, double xp) {
            this.level = level;
            this.xp = xp;
        }
    }

    /**
     * Event data class for level-up events from EndlessLeveling.
     */
    public static class LevelUpEvent {
        public final UUID playerUuid;
        public final int oldLevel;
        public final int newLevel;

        public LevelUpEvent(UUID playerUuid, int oldLevel, int newLevel) {
            this.playerUuid = playerUuid;
            this.oldLevel = oldLevel;
            this.newLevel = newLevel;
        }
    }

    /**
     * Event data class for skill level-up events from EndlessLeveling.
     */
    public static class SkillLevelUpEvent {
        public final UUID playerUuid;
        public final String skillType;
        public final int oldLevel;
        public final int newLevel;

        public SkillLevelUpEvent(UUID playerUuid, String skillType, int oldLevel, int newLevel) {
            this.playerUuid = playerUuid;
            this.skillType = skillType;
            this.oldLevel = oldLevel;
            this.newLevel = newLevel;
        }
    }
}
