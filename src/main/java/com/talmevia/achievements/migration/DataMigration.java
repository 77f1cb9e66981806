package com.talmevia.achievements.migration;

import com.talmevia.achievements.data.PlayerAchievementData;
import com.kyuubisoft.core.api.CoreAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Handles data migrations for player achievement data.
 * Call {@link #migrate(PlayerAchievementData)} when loading player data
 * to ensure outdated data is updated to the current version.
 *
 * The migration to data version 1 fixes trigger-related issues:
 * - Revokes achievements that were earned with incorrect trigger settings
 *
 * Add new migrations here as needed - just increment CURRENT_VERSION
 * and add a migrateToVX method.
 */
public class DataMigration {

    private static final Logger LOGGER = Logger.getLogger("Acme Achievements");

    /**
     * Current data version. Increment this when adding new migrations.
     */
    public static final int CURRENT_VERSION = 1;

    /**
     * Migrates player data to the current version if needed.
     *
     * @param data The player achievement data to migrate
     * @return true if migration was performed, false if no migration needed
     */
    public static boolean migrate(PlayerAchievementData data) {
        // Data at or above CURRENT_VERSION is left untouched, including a higher version written
        // by a newer build.
        int oldVersion = data.getDataVersion();

        if (oldVersion >= CURRENT_VERSION) {
            return false;
        }

        if (CoreAPI.isDebug()) {
            LOGGER.info("Migrating player " + data.getUsername() + " from v" + oldVersion + " to v" + CURRENT_VERSION);
        }

        boolean migrated = false;

        // Run each migration in order
        if (oldVersion < 1) {
            migrated |= migrateToV1(data);
        }

        // Update version
        data.setDataVersion(CURRENT_VERSION);

        if (migrated && CoreAPI.isDebug()) {
            LOGGER.info("Migration complete for " + data.getUsername());
        }

        return migrated;
    }

    /**
     * Migration to data version 1:
     * - Revokes achievements that were earned with a wrong trigger
     */
    private static boolean migrateToV1(PlayerAchievementData data) {
        boolean changed = false;

        // Collect achievements to revoke first, then revoke them
        List<String> toRevoke = new ArrayList<>();

        // "getting_wood" unlocked while the lumberjack progress is still zero
        // means it was earned with the wrong trigger
        if (data.hasUnlocked("getting_wood")) {
            int woodProgress = data.getProgress("lumberjack_1");
            // Only an exact zero counts. Any recorded lumberjack progress keeps the achievement.
            if (woodProgress == 0) {
                toRevoke.add("getting_wood");
                if (CoreAPI.isDebug()) {
                    LOGGER.info("  - Revoking 'getting_wood' (earned with wrong trigger)");
                }
            }
        }

        // Revoke marked achievements
        for (String id : toRevoke) {
            data.revoke(id);
            changed = true;
        }

        return changed;
    }

    /**
     * Gets a description of what each data version includes.
     */
    public static Map<Integer, String> getMigrationDescriptions() {
        // LinkedHashMap keeps the versions in the order they are added when listed.
        Map<Integer, String> descriptions = new LinkedHashMap<>();
        descriptions.put(1, "v1.1 trigger fixes: Revokes 'getting_wood' if earned incorrectly");
        return descriptions;
    }
}
