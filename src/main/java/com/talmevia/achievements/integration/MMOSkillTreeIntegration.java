package com.talmevia.achievements.integration;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.kyuubisoft.core.api.CoreAPI;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Optional integration with MMO Skill Tree mod for Skill-Level achievements and XP rewards.
 * Uses reflection to avoid compile-time dependency on the MMOSkillTree API.
 *
 * Provides access to:
 * - Skill levels (individual and total)
 * - Skill milestone achievements
 * - XP rewards for achievements
 */
public class MMOSkillTreeIntegration {
    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");

    private boolean available = false;
    private boolean initialized = false;

    // Reflected API classes
    private Class<?> apiClass;
    private Class<?> skillTypeClass;
    private Object[] skillTypeValues;

    // Cached methods for performance
    private Method getLevelMethod;
    private Method getTotalLevelMethod;
    private Method getAllLevelsMethod;
    private Method addXpMethod;
    private Method getSkillTypesMethod;

    /**
     * Initialize the MMO Skill Tree integration.
     * Runs only once; later calls return the result of the first attempt.
     */
    public boolean initialize() {
        if (CoreAPI.isDebug()) {
            LOGGER.info("MMOSkillTreeIntegration.initialize() called, initialized=" + initialized);
        }

        // If already initialized (either success or failure), return current state
        if (initialized) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("Already initialized, returning available=" + available);
            }
            return available;
        }

        // Fields are filled step by step. If a later step throws, the earlier ones stay set, but
        // available stays false and every public method checks isAvailable() first.
        try {
            // Step 1: Load API class
            if (CoreAPI.isDebug()) {
                LOGGER.info("Attempting to load MMOSkillTreeAPI class...");
            }
            apiClass = Class.forName("com.ziggfreed.mmoskilltree.api.MMOSkillTreeAPI");
            if (CoreAPI.isDebug()) {
                LOGGER.info("MMOSkillTreeAPI class loaded successfully");
            }

            // Step 2: Load SkillType class
            if (CoreAPI.isDebug()) {
                LOGGER.info("Attempting to load SkillType class...");
            }
            skillTypeClass = Class.forName("com.ziggfreed.mmoskilltree.data.SkillType");
            if (CoreAPI.isDebug()) {
                LOGGER.info("SkillType class loaded successfully");
            }

            // Step 3: Cache methods (one at a time for debugging)
            if (CoreAPI.isDebug()) {
                LOGGER.info("Caching getLevel method...");
            }
            // getMethod needs the exact parameter types, so a signature change in the skill API
            // ends up in the NoSuchMethodException branch. Every invoke passes a null receiver, so
            // these calls only work as static methods.
            getLevelMethod = apiClass.getMethod("getLevel", Store.class, Ref.class, skillTypeClass);
            if (CoreAPI.isDebug()) {
                LOGGER.info("getLevel method cached");
            }

            if (CoreAPI.isDebug()) {
                LOGGER.info("Caching getTotalLevel method...");
            }
            getTotalLevelMethod = apiClass.getMethod("getTotalLevel", Store.class, Ref.class);
            if (CoreAPI.isDebug()) {
                LOGGER.info("getTotalLevel method cached");
            }

            if (CoreAPI.isDebug()) {
                LOGGER.info("Caching getAllLevels method...");
            }
            getAllLevelsMethod = apiClass.getMethod("getAllLevels", Store.class, Ref.class);
            if (CoreAPI.isDebug()) {
                LOGGER.info("getAllLevels method cached");
            }

            if (CoreAPI.isDebug()) {
                LOGGER.info("Caching addXp method...");
            }
            addXpMethod = apiClass.getMethod("addXp", Store.class, Ref.class, skillTypeClass, long.class);
            if (CoreAPI.isDebug()) {
                LOGGER.info("addXp method cached");
            }

            if (CoreAPI.isDebug()) {
                LOGGER.info("Caching getSkillTypes method...");
            }
            getSkillTypesMethod = apiClass.getMethod("getSkillTypes");
            if (CoreAPI.isDebug()) {
                LOGGER.info("getSkillTypes method cached");
            }

            // Step 4: Invoke getSkillTypes() to populate skill type values
            if (CoreAPI.isDebug()) {
                LOGGER.info("Invoking getSkillTypes()...");
            }
            // The skill list is read once here and cached. addXpToAll and name lookups never see
            // skills added later.
            skillTypeValues = (Object[]) getSkillTypesMethod.invoke(null);
            if (CoreAPI.isDebug()) {
                LOGGER.info("Got " + skillTypeValues.length + " skill types");
            }

            available = true;
            initialized = true;

            LOGGER.info("MMO Skill Tree integration enabled - " + skillTypeValues.length + " skills detected");
            if (CoreAPI.isDebug()) {
                LOGGER.info("  Skill-Level achievements and XP rewards are now available!");
            }
            return true;

        } catch (ClassNotFoundException e) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("MMO Skill Tree not found (ClassNotFoundException: " + e.getMessage() + ") - skill achievements disabled");
            }
            // Any failure is final. Unlike LuckPermsIntegration, initialize() returns this cached
            // false on every later call and never retries.
            initialized = true;
            available = false;
            return false;

        } catch (NoSuchMethodException e) {
            LOGGER.warning("MMO Skill Tree API method not found: " + e.getMessage());
            e.printStackTrace();
            initialized = true;
            available = false;
            return false;

        } catch (Exception e) {
            LOGGER.warning("Failed to initialize MMO Skill Tree integration: " + e.getClass().getName() + ": " + e.getMessage());
            e.printStackTrace();
            initialized = true;
            available = false;
            return false;
        }
    }

    /**
     * Check if MMO Skill Tree is available. Tries to initialize if not done yet.
     */
    public boolean isAvailable() {
        // Runs initialize() at most once, because initialize() always sets initialized before it
        // returns.
        if (!initialized) {
            initialize();
        }
        return available;
    }

    // ============================================================
    // Skill Level Access
    // ============================================================

    /**
     * Get the level of a specific skill for a player.
     *
     * @param store The entity store
     * @param entityRef The player's entity reference
     * @param skillName The skill name, matched case-insensitively against the SkillType names
     * @return The skill level, or 0 if not available
     */
    public int getSkillLevel(Store<EntityStore> store, Ref<EntityStore> entityRef, String skillName) {
        if (!isAvailable()) {
            return 0;
        }

        try {
            // Convert skill name to SkillType enum
            Object skillType = getSkillTypeByName(skillName);
            if (skillType == null) {
                LOGGER.fine("Unknown skill type: " + skillName);
                return 0;
            }

            // invoke returns a boxed value that the (int) cast unboxes. A null result or a wrong
            // type throws, is caught, and yields 0.
            return (int) getLevelMethod.invoke(null, store, entityRef, skillType);
        } catch (Exception e) {
            LOGGER.fine("Failed to get skill level: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Get the total level across all skills for a player.
     *
     * @param store The entity store
     * @param entityRef The player's entity reference
     * @return The total level, or 0 if not available
     */
    public int getTotalLevel(Store<EntityStore> store, Ref<EntityStore> entityRef) {
        if (!isAvailable()) {
            return 0;
        }

        try {
            return (int) getTotalLevelMethod.invoke(null, store, entityRef);
        } catch (Exception e) {
            LOGGER.fine("Failed to get total level: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Get all skill levels for a player.
     *
     * @param store The entity store
     * @param entityRef The player's entity reference
     * @return Map of skill name to level, or empty map if not available
     */
    @SuppressWarnings("unchecked")
    public Map<String, Integer> getAllLevels(Store<EntityStore> store, Ref<EntityStore> entityRef) {
        Map<String, Integer> result = new HashMap<>();

        if (!isAvailable()) {
            return result;
        }

        try {
            Map<?, Integer> rawMap = (Map<?, Integer>) getAllLevelsMethod.invoke(null, store, entityRef);

            // Convert SkillType keys to strings
            for (Map.Entry<?, Integer> entry : rawMap.entrySet()) {
                // Keys become their toString() form, the same form that getSkillTypeByName
                // compares against.
                String skillName = entry.getKey().toString();
                result.put(skillName, entry.getValue());
            }
        } catch (Exception e) {
            LOGGER.fine("Failed to get all levels: " + e.getMessage());
        }

        return result;
    }

    // ============================================================
    // XP Rewards
    // ============================================================

    /**
     * Add XP to a specific skill for a player.
     *
     * @param store The entity store
     * @param entityRef The player's entity reference
     * @param skillName The skill name, matched case-insensitively against the SkillType names
     * @param amount The amount of XP to add
     * @return true if XP was successfully added
     */
    public boolean addXp(Store<EntityStore> store, Ref<EntityStore> entityRef, String skillName, long amount) {
        if (!isAvailable()) {
            return false;
        }

        try {
            Object skillType = getSkillTypeByName(skillName);
            if (skillType == null) {
                LOGGER.warning("Unknown skill type for XP reward: " + skillName);
                return false;
            }

            // The long amount is boxed to match the long.class parameter. A null or non-boolean
            // result throws and yields false.
            boolean success = (boolean) addXpMethod.invoke(null, store, entityRef, skillType, amount);
            if (success) {
                LOGGER.fine("Added " + amount + " XP to " + skillName);
            }
            return success;
        } catch (Exception e) {
            LOGGER.warning("Failed to add MMO XP: " + e.getMessage());
            return false;
        }
    }

    /**
     * Add the same amount of XP to every skill for a player.
     *
     * @param store The entity store
     * @param entityRef The player's entity reference
     * @param amount The amount of XP added to each skill
     * @return true if no error occurred while adding the XP
     */
    public boolean addXpToAll(Store<EntityStore> store, Ref<EntityStore> entityRef, long amount) {
        if (!isAvailable()) {
            return false;
        }

        try {
            // Add the same amount to each skill (not split)
            for (Object skillType : skillTypeValues) {
                // The per-skill result is ignored, so true only means that no call threw. If one
                // throws midway, the skills before it have already received the XP.
                addXpMethod.invoke(null, store, entityRef, skillType, amount);
            }
            LOGGER.fine("Added " + amount + " XP to all " + skillTypeValues.length + " skills");
            return true;
        } catch (Exception e) {
            LOGGER.warning("Failed to add MMO XP to all skills: " + e.getMessage());
            return false;
        }
    }

    // ============================================================
    // Helpers
    // ============================================================

    /**
     * Get the list of available skill names.
     */
    public String[] getSkillNames() {
        if (!isAvailable() || skillTypeValues == null) {
            return new String[0];
        }

        // A new array is built on every call, so callers may modify it.
        String[] names = new String[skillTypeValues.length];
        for (int i = 0; i < skillTypeValues.length; i++) {
            names[i] = skillTypeValues[i].toString();
        }
        return names;
    }

    /**
     * Get the SkillType value by name.
     */
    private Object getSkillTypeByName(String name) {
        if (skillTypeValues == null) {
            return null;
        }

        // Compare the upper-cased name against each SkillType's string form
        String upperName = name.toUpperCase();
        for (Object skillType : skillTypeValues) {
            // "mining" matches a value whose toString() is "MINING". A null name throws here, and
            // the callers catch it and return 0 or false.
            if (skillType.toString().equals(upperName)) {
                return skillType;
            }
        }

        return null;
    }

    /**
     * Get standard milestone levels for skill achievements.
     */
    public static int[] getMilestoneLevels() {
        // A fresh array is returned on each call, so a caller changing it cannot affect other
        // callers.
        return new int[]{10, 25, 50, 75, 100};
    }

    /**
     * Get standard milestone levels for total level achievements.
     */
    public static int[] getTotalLevelMilestones() {
        return new int[]{100, 500, 1000, 1500, 2000, 2300};
    }
}
