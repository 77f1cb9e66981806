package com.talmevia.achievements.integration;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.kyuubisoft.core.api.CoreAPI;

import java.util.logging.Logger;

/**
 * Soft-dependency integration for RPGLeveling plugin.
 *
 * <p>Uses the official RPGLevelingAPI with event listeners:
 * <ul>
 *   <li>LevelUpListener - fired when player levels up</li>
 *   <li>ExperienceGainedListener - fired when player gains XP</li>
 * </ul>
 */
public class RPGLevelingIntegration {

    /**
     * Same logger name as NameplatesIntegration, so both classes write to one logger.
     */
    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");

    private boolean available = false;
    private boolean initialized = false;
    private boolean listenersRegistered = false;

    // Cached reflection classes for official API
    private Class<?> apiClass;
    private Class<?> levelUpEventClass;
    private Class<?> xpGainedEventClass;
    private Class<?> playerLevelInfoClass;
    private Class<?> levelUpListenerClass;
    private Class<?> xpListenerClass;

    // Cached reflection methods - API lookup
    private java.lang.reflect.Method isAvailableMethod;
    private java.lang.reflect.Method getApiMethod;
    private java.lang.reflect.Method registerLevelUpListenerMethod;
    private java.lang.reflect.Method registerXpListenerMethod;
    private java.lang.reflect.Method getPlayerLevelInfoByUuidMethod;

    // Cached reflection methods - Event getters
    private java.lang.reflect.Method levelUpGetPlayerMethod;
    private java.lang.reflect.Method levelUpGetOldLevelMethod;
    private java.lang.reflect.Method levelUpGetNewLevelMethod;
    private java.lang.reflect.Method xpGetPlayerMethod;
    private java.lang.reflect.Method xpGetAmountMethod;

    // Cached reflection methods - PlayerLevelInfo getters
    private java.lang.reflect.Method infoGetLevelMethod;
    private java.lang.reflect.Method infoGetExperienceMethod;

    // Cached reflection methods - Direct API calls (RPGLeveling 0.2.2+)
    private java.lang.reflect.Method getPlayerLevelMethod;
    private java.lang.reflect.Method getPlayerXPMethod;
    private java.lang.reflect.Method getPlayerLevelInfoWithStoreMethod;

    // API instance (singleton)
    private Object apiInstance;

    // Callbacks - typed for event data
    private java.util.function.Consumer<LevelUpEvent> levelUpCallback;
    private java.util.function.Consumer<XPGainedEvent> xpGainedCallback;

    // Dynamic proxy objects for listener registration
    private Object levelUpListenerProxy;
    private Object xpListenerProxy;

    /**
     * Level cache, filled from level-up events and from API lookups.
     */
    private final java.util.Map<java.util.UUID, Integer> levelCache = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Initializes the RPGLeveling API integration via reflection.
     * This method is safe to call even if RPGLeveling is not installed.
     *
     * <p>Uses official API: <code>org.zuxaw.plugin.api.RPGLevelingAPI</code>
     *
     * @return true if API successfully hooked, false otherwise
     */
    public boolean initialize() {
        if (CoreAPI.isDebug()) {
            LOGGER.info("RPGLevelingIntegration.initialize() called, initialized=" + initialized);
        }

        // Every exit path below except "not available yet" sets initialized, so the lookups run
        // again only while the API reports that it is not ready.
        if (initialized) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("Already initialized, returning available=" + available);
            }
            return available;
        }

        try {
            // Try to access RPGLeveling API via reflection
            if (CoreAPI.isDebug()) {
                LOGGER.info("Attempting to load RPGLevelingAPI class...");
            }
            // Single-argument Class.forName uses this class's defining loader, so the API classes
            // must be visible from it.
            apiClass = Class.forName("org.zuxaw.plugin.api.RPGLevelingAPI");
            if (CoreAPI.isDebug()) {
                LOGGER.info("RPGLevelingAPI class loaded successfully");
            }

            // Cache: isAvailableMethod
            isAvailableMethod = apiClass.getMethod("isAvailable");
            // Checked before get(), so an API that is present but not ready stops here without
            // touching the instance.
            boolean apiAvailable = (boolean) isAvailableMethod.invoke(null);

            if (!apiAvailable) {
                if (CoreAPI.isDebug()) {
                    LOGGER.info("RPGLevelingAPI.isAvailable() returned false - plugin not loaded yet?");
                }
                // Left uninitialized, so a later isAvailable() call asks again once
                // RPGLeveling finishes loading.
                initialized = false;
                available = false;
                return false;
            }

            // Cache: getApiMethod and get API instance
            getApiMethod = apiClass.getMethod("get");
            apiInstance = getApiMethod.invoke(null);

            if (apiInstance == null) {
                LOGGER.warning("RPGLevelingAPI.get() returned null");
                initialized = true;
                available = false;
                return false;
            }

            // Load event and listener classes
            if (CoreAPI.isDebug()) {
                LOGGER.info("Loading event and listener classes...");
            }
            levelUpEventClass = Class.forName("org.zuxaw.plugin.api.LevelUpEvent");
            xpGainedEventClass = Class.forName("org.zuxaw.plugin.api.ExperienceGainedEvent");
            // Binary name of the nested PlayerLevelInfo class, hence the '$'.
            playerLevelInfoClass = Class.forName("org.zuxaw.plugin.api.RPGLevelingAPI$PlayerLevelInfo");
            levelUpListenerClass = Class.forName("org.zuxaw.plugin.api.LevelUpListener");
            xpListenerClass = Class.forName("org.zuxaw.plugin.api.ExperienceGainedListener");

            // Cache: API methods
            if (CoreAPI.isDebug()) {
                LOGGER.info("Caching listener methods...");
            }
            registerLevelUpListenerMethod = apiClass.getMethod("registerLevelUpListener", levelUpListenerClass);
            registerXpListenerMethod = apiClass.getMethod("registerExperienceGainedListener", xpListenerClass);
            // Two overloads share the name getPlayerLevelInfo; getMethod tells them apart by
            // parameter types, here UUID.
            getPlayerLevelInfoByUuidMethod = apiClass.getMethod("getPlayerLevelInfo", java.util.UUID.class);

            // Cache: LevelUpEvent getters
            levelUpGetPlayerMethod = levelUpEventClass.getMethod("getPlayer");
            levelUpGetOldLevelMethod = levelUpEventClass.getMethod("getOldLevel");
            levelUpGetNewLevelMethod = levelUpEventClass.getMethod("getNewLevel");

            // Cache: ExperienceGainedEvent getters
            xpGetPlayerMethod = xpGainedEventClass.getMethod("getPlayer");
            xpGetAmountMethod = xpGainedEventClass.getMethod("getXpAmount");

            // Cache: PlayerLevelInfo getters
            infoGetLevelMethod = playerLevelInfoClass.getMethod("getLevel");
            infoGetExperienceMethod = playerLevelInfoClass.getMethod("getExperience");

            // Cache direct level/XP methods (RPGLeveling 0.2.2+)
            getPlayerLevelMethod = apiClass.getMethod("getPlayerLevel", java.util.UUID.class);
            getPlayerXPMethod = apiClass.getMethod("getPlayerXP", java.util.UUID.class);
            if (CoreAPI.isDebug()) {
                LOGGER.info("Using direct getPlayerLevel/getPlayerXP API methods (0.2.2+)");
            }

            // Cache: getPlayerLevelInfo with PlayerRef + Store
            Class<?> storeClass = Class.forName("com.hypixel.hytale.component.Store");
            // The (PlayerRef, Store) overload must exist as well, or initialization fails.
            getPlayerLevelInfoWithStoreMethod = apiClass.getMethod("getPlayerLevelInfo", PlayerRef.class, storeClass);
            if (CoreAPI.isDebug()) {
                LOGGER.info("Using getPlayerLevelInfo(PlayerRef, Store) for accurate level data");
            }

            // Set only after every lookup succeeded, so apiInstance and all cached Method fields
            // are non-null whenever available is true.
            available = true;
            initialized = true;
            if (CoreAPI.isDebug()) {
                LOGGER.info("RPGLeveling API integration enabled!");
            }
            if (CoreAPI.isDebug()) {
                LOGGER.info("  Using official RPGLevelingAPI with event listeners");
            }
            return true;

        } catch (ClassNotFoundException e) {
            // RPGLeveling not installed - silently disable level achievements
            if (CoreAPI.isDebug()) {
                LOGGER.info("RPGLeveling API not found (ClassNotFoundException: " + e.getMessage() + ") - level achievements disabled");
            }
            initialized = true;
            available = false;
            return false;
        } catch (NoSuchMethodException e) {
            // API changed - warn but don't crash
            LOGGER.warning("RPGLeveling API method not found: " + e.getMessage());
            // A missing class stays silent outside debug mode, but a missing method is logged with
            // a stack trace.
            e.printStackTrace();
            initialized = true;
            available = false;
            return false;
        } catch (Exception e) {
            // Unexpected error - warn and disable
            LOGGER.warning("Failed to initialize RPGLeveling integration: " + e.getClass().getName() + ": " + e.getMessage());
            e.printStackTrace();
            initialized = true;
            available = false;
            return false;
        }
    }

    /**
     * Registers event listeners with the RPGLeveling API.
     * Must be called after initialize() returns true.
     *
     * @param onLevelUp Callback for level-up events
     * @param onXpGained Callback for XP gained events
     */
    public void registerListeners(
            java.util.function.Consumer<LevelUpEvent> onLevelUp,
            java.util.function.Consumer<XPGainedEvent> onXpGained) {

        // Also returns when initialize() has not run, since available starts false. A second call
        // after success does nothing.
        if (!available || listenersRegistered) {
            return;
        }

        // Callbacks are stored before registration. A null callback skips its listener, and the
        // handlers check for null as well.
        this.levelUpCallback = onLevelUp;
        this.xpGainedCallback = onXpGained;

        try {
            // Register LevelUp listener with dynamic proxy
            if (onLevelUp != null) {
                java.lang.reflect.InvocationHandler levelUpHandler = (proxy, method, args) -> {
                    // Only onLevelUp with exactly one argument is forwarded; any other method
                    // invoked on the proxy returns null.
                    if ("onLevelUp".equals(method.getName()) && args != null && args.length == 1) {
                        handleLevelUpEvent(args[0]);
                    }
                    return null;
                };

                // The proxy uses the listener interface's own class loader, so the interface is
                // visible to it.
                levelUpListenerProxy = java.lang.reflect.Proxy.newProxyInstance(
                        levelUpListenerClass.getClassLoader(),
                        new Class<?>[] { levelUpListenerClass },
                        levelUpHandler
                );

                registerLevelUpListenerMethod.invoke(apiInstance, levelUpListenerProxy);
                if (CoreAPI.isDebug()) {
                    LOGGER.info("Registered LevelUp listener with RPGLevelingAPI (dynamic proxy)");
                }
            }

            // Register ExperienceGained listener with dynamic proxy
            if (onXpGained != null) {
                java.lang.reflect.InvocationHandler xpHandler = (proxy, method, args) -> {
                    if ("onExperienceGained".equals(method.getName()) && args != null && args.length == 1) {
                        handleXpGainedEvent(args[0]);
                    }
                    return null;
                };

                xpListenerProxy = java.lang.reflect.Proxy.newProxyInstance(
                        xpListenerClass.getClassLoader(),
                        new Class<?>[] { xpListenerClass },
                        xpHandler
                );

                registerXpListenerMethod.invoke(apiInstance, xpListenerProxy);
                if (CoreAPI.isDebug()) {
                    LOGGER.info("Registered ExperienceGained listener with RPGLevelingAPI (dynamic proxy)");
                }
            }

            // Set only after both registrations. If the second one throws, the first listener
            // stays registered while this flag remains false.
            listenersRegistered = true;

        } catch (Exception e) {
            LOGGER.warning("Failed to register RPGLeveling listeners: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Handles a LevelUpEvent from RPGLeveling.
     * Updates the level cache with the new level value.
     */
    private void handleLevelUpEvent(Object event) {
        if (levelUpCallback == null) return;
        try {
            PlayerRef playerRef = (PlayerRef) levelUpGetPlayerMethod.invoke(event);
            // The cast unboxes an Integer; any other return type throws ClassCastException, which
            // is caught below.
            int oldLevel = (int) levelUpGetOldLevelMethod.invoke(event);
            // Unlike updateCache, the event's newLevel is cached without a positive check;
            // getCachedLevel() then treats non-positive entries as misses.
            int newLevel = (int) levelUpGetNewLevelMethod.invoke(event);

            if (CoreAPI.isDebug()) {
                LOGGER.info("[RPGLeveling] LevelUp event: " + playerRef.getUsername() + " leveled up from " + oldLevel + " to " + newLevel);
            }

            // Update level cache with value from event
            levelCache.put(playerRef.getUuid(), newLevel);
            LOGGER.fine("[RPGIntegration] Level cache updated: " + playerRef.getUsername() + " = " + newLevel);

            // The callback runs after the cache write, so it already sees newLevel through
            // getCachedLevel(). Exceptions it throws are caught below and do not reach
            // RPGLeveling.
            this.levelUpCallback.accept(new LevelUpEvent(playerRef, oldLevel, newLevel));
        } catch (Exception e) {
            LOGGER.warning("Error handling LevelUpEvent: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Handles an ExperienceGainedEvent from RPGLeveling.
     */
    private void handleXpGainedEvent(Object event) {
        if (xpGainedCallback == null) return;
        try {
            PlayerRef playerRef = (PlayerRef) xpGetPlayerMethod.invoke(event);
            // getXpAmount must return a double; any other boxed type throws ClassCastException.
            double xpAmount = (Double) xpGetAmountMethod.invoke(event);

            LOGGER.fine("[RPGLeveling] XP gained event: " + playerRef.getUsername() + " gained " + xpAmount + " XP");

            this.xpGainedCallback.accept(new XPGainedEvent(playerRef, xpAmount));
        } catch (Exception e) {
            LOGGER.warning("Error handling ExperienceGainedEvent: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Checks if the RPGLeveling API is available.
     *
     * @return true if RPGLeveling is installed and hooked
     */
    public boolean isAvailable() {
        // Queries trigger initialize() until it has completed; later calls return the stored result.
        if (!initialized) {
            initialize();
        }
        return available;
    }

    /**
     * Checks if event listeners are registered.
     *
     * @return true if listeners are registered with RPGLeveling API
     */
    public boolean areListenersRegistered() {
        return listenersRegistered;
    }

    /**
     * Removes a player from the level cache.
     *
     * @param playerUuid Player UUID to remove
     */
    public void removeFromCache(java.util.UUID playerUuid) {
        // ConcurrentHashMap rejects null keys, so a null UUID throws NullPointerException here and
        // in every cache write.
        levelCache.remove(playerUuid);
    }

    /**
     * Updates the level cache from an external source.
     * Levels of 0 or below are ignored.
     *
     * @param playerUuid Player UUID
     * @param level Level from external source
     */
    public void updateCache(java.util.UUID playerUuid, int level) {
        // Non-positive levels never enter the cache through this path.
        if (level > 0) {
            levelCache.put(playerUuid, level);
            if (CoreAPI.isDebug()) {
                LOGGER.info("[RPGIntegration] Level cache manually updated: " + playerUuid + " = " + level);
            }
        }
    }

    /**
     * Gets the player's level information.
     *
     * <p>Official API: <code>RPGLevelingAPI.getPlayerLevelInfo(UUID)</code>
     *
     * @param playerUuid Player UUID
     * @return LevelInfo with level and xp, or empty if not available
     */
    public LevelInfo getLevelInfo(java.util.UUID playerUuid) {
        if (!isAvailable()) {
            // The same value is returned for null info and on failure, so a real level 0 cannot be
            // told apart from "unavailable".
            return new LevelInfo(0, 0.0);
        }

        try {
            Object info = getPlayerLevelInfoByUuidMethod.invoke(apiInstance, playerUuid);

            if (info == null) {
                LOGGER.fine("[RPGIntegration] getPlayerLevelInfo returned null for UUID " + playerUuid);
                return new LevelInfo(0, 0.0);
            }

            int level = (int) infoGetLevelMethod.invoke(info);
            double xp = (double) infoGetExperienceMethod.invoke(info);
            return new LevelInfo(level, xp);

        } catch (Exception e) {
            LOGGER.warning("Failed to get level info by UUID: " + e.getMessage());
            return new LevelInfo(0, 0.0);
        }
    }

    /**
     * Gets the cached level value, falling back to the API's getPlayerLevel(UUID)
     * on a cache miss. Positive API results are cached.
     *
     * @param playerUuid Player UUID
     * @return Cached or looked-up level, or 0 if not available
     */
    public int getCachedLevel(java.util.UUID playerUuid) {
        if (!isAvailable()) {
            return 0;
        }

        // First try cache
        Integer cachedLevel = levelCache.get(playerUuid);
        // A non-positive entry, which a level-up event can store, counts as a miss.
        if (cachedLevel != null && cachedLevel > 0) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("[RPGIntegration] getCachedLevel(" + playerUuid + ") = " + cachedLevel + " (from cache)");
            }
            return cachedLevel;
        }

        // Cache miss - use direct API method
        int level = 0;
        try {
            // Non-positive results are not cached, so the next call asks the API again.
            level = (int) getPlayerLevelMethod.invoke(apiInstance, playerUuid);
            if (CoreAPI.isDebug()) {
                LOGGER.info("[RPGIntegration] getCachedLevel(" + playerUuid + ") = " + level + " (from API fallback)");
            }
            if (level > 0) {
                levelCache.put(playerUuid, level);
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to get player level: " + e.getMessage());
            e.printStackTrace();
            return 0;
        }

        // Clamps negative API results, e.g. -1 becomes 0.
        return level > 0 ? level : 0;
    }

    /**
     * Legacy method - wrapper for getCachedLevel().
     *
     * @param playerUuid Player UUID
     * @return Level as returned by getCachedLevel()
     * @deprecated Use getCachedLevel() instead
     */
    @Deprecated
    public int getLevel(java.util.UUID playerUuid) {
        return getCachedLevel(playerUuid);
    }

    /**
     * Gets the player's level using PlayerRef + Store.
     *
     * <p>Uses RPGLevelingAPI.getPlayerLevelInfo(PlayerRef, Store).
     *
     * @param playerRef PlayerRef from the player
     * @param store Entity store
     * @return Current level, or 0 if not available
     */
    public int getLevel(PlayerRef playerRef, Store<EntityStore> store) {
        if (!isAvailable()) {
            return 0;
        }

        int level;
        try {
            // Results of this lookup also fill the UUID cache read by getCachedLevel().
            Object info = getPlayerLevelInfoWithStoreMethod.invoke(apiInstance, playerRef, store);
            if (info == null) {
                if (CoreAPI.isDebug()) {
                    LOGGER.info("[RPGIntegration] getPlayerLevelInfo(PlayerRef, Store) returned null for " + playerRef.getUsername());
                }
                return 0;
            }
            level = (int) infoGetLevelMethod.invoke(info);
            if (CoreAPI.isDebug()) {
                LOGGER.info("[RPGIntegration] getPlayerLevel(" + playerRef.getUsername() + ", Store) = " + level);
            }
            // Cache the result for future use
            if (level > 0) {
                levelCache.put(playerRef.getUuid(), level);
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to get player level with Store: " + e.getMessage());
            e.printStackTrace();
            return 0;
        }

        return level > 0 ? level : 0;
    }

    /**
     * Gets the player's current XP.
     *
     * <p>Uses RPGLevelingAPI.getPlayerXP(UUID) for direct retrieval.
     *
     * @param playerUuid Player UUID
     * @return Current XP amount, or 0 if not available
     */
    public double getExperience(java.util.UUID playerUuid) {
        if (!isAvailable()) {
            return 0.0;
        }

        try {
            // XP is never cached; each call goes to the API.
            double xp = (double) getPlayerXPMethod.invoke(apiInstance, playerUuid);
            LOGGER.fine("[RPGIntegration] getPlayerXP(" + playerUuid + ") = " + xp);
            return xp;
        } catch (Exception e) {
            LOGGER.warning("Failed to get player XP: " + e.getMessage());
            return 0.0;
        }
    }

    /**
     * Event data for level-up.
     */
    public static class LevelUpEvent {
        public final PlayerRef playerRef;
        public final int oldLevel;
        public final int newLevel;

        public LevelUpEvent(PlayerRef playerRef, int oldLevel, int newLevel) {
            this.playerRef = playerRef;
            this.oldLevel = oldLevel;
            this.newLevel = newLevel;
        }

        public int getLevelsGained() {
            // Example: oldLevel 4 and newLevel 7 give 3. The result is negative if newLevel is
            // below oldLevel.
            return newLevel - oldLevel;
        }
    }

    /**
     * Event data for XP gained.
     */
    public static class XPGainedEvent {
        public final PlayerRef playerRef;
        public final double xpAmount;

        public XPGainedEvent(PlayerRef playerRef, double xpAmount) {
            this.playerRef = playerRef;
            this.xpAmount = xpAmount;
        }
    }

    /**
     * Player level information.
     */
    public static class LevelInfo {
        public final int level;
        public final double experience;

        public LevelInfo(int level, double experience) {
            this.level = level;
            this.experience = experience;
        }
    }
}
