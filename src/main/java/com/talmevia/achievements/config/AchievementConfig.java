package com.talmevia.achievements.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.kyuubisoft.core.api.CoreAPI;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Configuration manager for achievements.
 *
 * Loads from files in configs/ and custom/ subdirectories:
 * - config.json and README.md in main folder (root level)
 * - configs/achievements.json - DEFAULT achievement definitions (auto-managed)
 * - configs/mmo_achievements.json - MMO ExtendedMMOSkillTree Addon achievements (auto-managed)
 * - configs/rpg_leveling_achievements.json - RPG Leveling achievements (auto-managed)
 * - custom/custom_achievements.json - YOUR custom core achievements (optional)
 * - custom/custom_mmo_achievements.json - YOUR custom MMO achievements (optional)
 * - custom/custom_rpg_leveling_achievements.json - YOUR custom RPG Leveling achievements (optional)
 * .
 *
 * Version Update Logic:
 * ---------------------
 * - configs/ file contains: "configVersion": N
 * - JAR expects: the CURRENT_*_VERSION constants in this class
 * - If file is lower than expected: Automatically update and warn user
 * - If file is higher or equal: Load normally (future-proof)
 * .
 *
 * This approach enables:
 * - Automatic plugin updates when achievements.json structure changes
 * - Users can still add custom achievements in custom/
 * - Clear warnings when configs are auto-updated
 * - Easy version management via constants
 * .
 */
public class AchievementConfig {

    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");
    /**
     * Gson instances are thread-safe, so one shared pretty-printing instance serves every read and
     * write.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final String CONFIGS_FOLDER = "configs";
    private static final String CUSTOM_FOLDER = "custom";

    private final Path dataFolder;
    /**
     * Set by load(); null before it, so getCustomFolder returns null and saveAchievementsFile does
     * nothing until then.
     */
    private Path configsFolder;
    private Path customFolder;
    /**
     * Immutable snapshot holding the derived structures a reload has to
     * keep consistent with one another. Swapping it in with a single volatile
     * write means a reload never exposes a half-finished state — a player can
     * be mid-list while an admin saves, but never sees achievements already
     * replaced while achievementIndex is still empty.
     */
    private record State(
            ConfigData data,
            List<AchievementDefinition> achievements,
            Map<String, AchievementDefinition> index,
            Map<String, List<AchievementDefinition>> triggers,
            Set<String> disabled) {}

    /** Working state loaded from disk: the config file. */
    private ConfigData configData;
    /** Working state: the merged (then validated-in-place) definitions. */
    private List<AchievementDefinition> achievements;
    /**
     * Working index, edited only inside the synchronized load, loadAdditionalAchievements and
     * removeAchievementsByCategory. Readers use state.index() instead.
     */
    private Map<String, AchievementDefinition> achievementIndex;
    private Map<String, List<AchievementDefinition>> triggerIndex;

    /** What readers actually see; replaced atomically at every publish. */
    private volatile State state;
    /**
     * Snapshot of categories the server's permission rules turned off. Held
     * outside the State: it is owned by whoever holds the API instance, so a
     * caller that re-validates the achievement definitions does not wipe
     * them. Replaced whole, read lock-free.
     */
    private volatile Set<String> inactiveCategories = Set.of();
    /**
     * Problems found while loading the last config from disk — unparseable
     * JSON or files that could not be read. They are reset by load and
     * republished by publish, so they stay visible when integrations publish
     * again later.
     */
    private Map<String, String> fileProblems = new LinkedHashMap<>();
    /** Immutable view handed out by {@link #getFileProblems}. */
    private volatile Map<String, String> publishedProblems = Map.of();

    /** Trigger type aliases for backwards compatibility */
    private static final Map<String, String> TRIGGER_ALIASES = Map.of(
        "playtime", "playtime_minutes"
    );

    /**
     * ========================================
     * VERSION TRACKING FOR AUTOMATIC UPDATES
     * ========================================
     * When the internal structure of configs/achievements.json changes,
     * increment this version. The plugin will then automatically:
     * 1. Detect old version in configs/
     * 2. Update configs/achievements.json to new format
     * 3. Warn the user via console log
     * <p>
     * NOTE: Only increment when structure changes in a breaking way!
     * Regular updates (new achievements via existing system) do NOT require version bump.
     * .
     */
    private static final int CURRENT_ACHIEVEMENTS_VERSION = 4;

    /**
     * Version for MMO Skill Tree achievements (mmo_achievements.json)
     */
    private static final int CURRENT_MMO_ACHIEVEMENTS_VERSION = 3;

    /**
     * Version for RPG Leveling achievements (rpg_leveling_achievements.json)
     */
    private static final int CURRENT_RPG_LEVELING_VERSION = 3;

    public AchievementConfig(Path dataFolder) {
        this.dataFolder = dataFolder;
        this.configData = new ConfigData();
        this.achievements = new ArrayList<>();
        this.achievementIndex = new HashMap<>();
        this.triggerIndex = new HashMap<>();
        // Readers can run before load(). This initial state has default settings and empty
        // collections, and its data is the same ConfigData instance as the working field.
        this.state = new State(configData, List.of(), Map.of(), Map.of(), Set.of());
    }

    /**
     * Load all configurations (synchronized to prevent concurrent loading)
     */
    public synchronized void load() {
        // The order of the steps below is the merge precedence. Config comes first because its
        // flags decide which files load. Next come the core defaults, then custom overrides by id.
        // MMO and RPG defaults follow; they only add ids not yet present, and each is followed by
        // its custom file. So a custom_achievements.json entry wins over an MMO or RPG default
        // with the same id. With no data folder nothing is read, and the constructor's empty state
        // stays published.
        if (dataFolder == null) {
            LOGGER.warning("Data folder not set, using defaults");
            return;
        }

        // Reset before any file is read, so problems from an earlier load do not linger. Readers
        // still see the old map until validateAndIndex publishes.
        fileProblems = new LinkedHashMap<>();
        configsFolder = dataFolder.resolve(CONFIGS_FOLDER);
        customFolder = dataFolder.resolve(CUSTOM_FOLDER);

        // Create folders if they don't exist
        try {
            Files.createDirectories(configsFolder);
            Files.createDirectories(customFolder);
            if (CoreAPI.isDebug()) {
                LOGGER.info("Config folders initialized: " + CONFIGS_FOLDER + "/, " + CUSTOM_FOLDER + "/");
            }
        } catch (IOException e) {
            LOGGER.severe("Failed to create config folders: " + e.getMessage());
        }

        // Load configs folder files
        loadConfigFile();

        // Only load default achievements if enabled in config
        if (configData.loadDefaultAchievements) {
            loadAchievementsFile();
        } else {
            if (CoreAPI.isDebug()) {
                LOGGER.info("Default achievements disabled (loadDefaultAchievements=false)");
            }
            // Needed on a reload: without it the list would still hold the previous validated
            // achievements and the custom files would merge into them. loadAchievementsFile
            // assigns achievements on every path, so the other branch needs no reset.
            achievements = new ArrayList<>(); // Start with empty list
        }

        // Load custom achievements (overrides defaults by ID)
        loadCustomAchievements();

        // Load MMO Skill Tree achievements (if enabled in config)
        if (configData.loadMmoAchievements) {
            loadMmoAchievements();
        } else {
            if (CoreAPI.isDebug()) {
                LOGGER.info("MMO achievements disabled (loadMmoAchievements=false)");
            }
        }
        // Runs even when loadMmoAchievements is false; custom MMO entries are then appended as new
        // achievements. The RPG custom file below behaves the same way.
        loadCustomMmoAchievements();

        // Load RPG Leveling achievements (if enabled in config)
        if (configData.loadRpgLevelingAchievements) {
            loadRpgLevelingAchievements();
        } else {
            if (CoreAPI.isDebug()) {
                LOGGER.info("RPG Leveling achievements disabled (loadRpgLevelingAchievements=false)");
            }
        }
        loadCustomRpgLevelingAchievements();

        // Extract README and templates if needed
        extractReadme();
        // Templates carry an .example suffix, so no loader ever reads them. They are created after
        // loading and only when absent, which leaves edited copies untouched.
        extractCustomAchievementsTemplate();
        extractCustomMmoTemplate();
        extractCustomRpgLevelingTemplate();

        // Validate and build indices
        validateAndIndex();
    }

    // ==================== CONFIG FILE ====================

    private void loadConfigFile() {
        Path configFile = dataFolder.resolve("config.json");

        if (Files.exists(configFile)) {
            try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
                ConfigData loaded = GSON.fromJson(reader, ConfigData.class);
                // Gson returns null for an empty file. That case is handled here rather than as a
                // parse failure, so it is not recorded in fileProblems.
                if (loaded != null) {
                    this.configData = loaded;
                    if (CoreAPI.isDebug()) {
                        LOGGER.info("Config loaded from: " + configFile);
                    }
                    // Datei um neue Optionen ergänzen und zurückschreiben, damit die Defaults
                    // direkt sichtbar und anpassbar sind (nicht nur implizit per Code).
                    addMissingKeys(configFile, loaded);
                } else {
                    LOGGER.warning("config.json was empty, using defaults");
                    this.configData = new ConfigData();
                }
            } catch (Exception e) {
                // Broken config files are kept rather than overwritten: regenerating
                // the file would destroy the admin's customizations.
                fileProblems.put("config.json", String.valueOf(e.getMessage()));
                // During a reload a broken file keeps the running settings — but a
                // failed startup load (achievements still empty) has nothing running
                // to protect.
                ConfigData running = state != null
                    && state.achievements() != null && !state.achievements().isEmpty()
                        ? state.data() : null;
                // state.achievements() is empty until the first successful validation. A broken
                // config.json at startup therefore falls back to defaults, while on a reload the
                // ConfigData object of the running state is reused. The broken file itself is left
                // on disk and its error is recorded under "config.json".
                if (running != null) {
                    LOGGER.severe("Failed to load config.json (" + e.getMessage()
                        + ") - keeping the running settings");
                    configData = running;
                } else {
                    LOGGER.severe("Failed to load config.json (" + e.getMessage()
                        + ") - using defaults until it is fixed");
                    configData = new ConfigData();
                }
            }
        } else {
            if (CoreAPI.isDebug()) {
                LOGGER.info("config.json not found, creating default...");
            }
            this.configData = new ConfigData();
            saveConfigFile();
        }
    }

    /**
     * Ergänzt die config.json um Optionen, die in der Datei fehlen (z. B. nach einem
     * Update mit neuen Einstellungen). Existierende Werte bleiben unangetastet; es
     * werden nur fehlende Schlüssel aus den Defaults nachgetragen. {@code groupPrefixes}
     * wird dabei nie zusammengemischt, damit ein bewusst gelöschter Standard-Eintrag
     * nicht wiederhergestellt wird — der Schlüssel wird nur angelegt, wenn er fehlt.
     */
    private void addMissingKeys(Path configFile, ConfigData loaded) {
        try {
            JsonObject onDisk;
            try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
                onDisk = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonObject full = GSON.toJsonTree(loaded).getAsJsonObject();
            // Gson builds ConfigData through its no-argument constructor, so options missing from
            // the file keep their field defaults in loaded. Its tree therefore holds every option,
            // and mergeMissing copies only the keys absent from the on-disk tree. Values already
            // in the file are written back from the parsed file tree, not from loaded, and keys
            // ConfigData does not know are kept. Gson leaves null fields out of toJsonTree by
            // default.
            if (mergeMissing(onDisk, full)) {
                // Written to a sibling temp file and then moved over config.json, so a write that
                // fails leaves the existing config.json in place. Any failure here is only logged
                // at fine level, and the load carries on with loaded.
                Path temp = configFile.resolveSibling("config.json.tmp");
                Files.writeString(temp, GSON.toJson(onDisk), StandardCharsets.UTF_8);
                Files.move(temp, configFile, StandardCopyOption.REPLACE_EXISTING);
                LOGGER.info("config.json: added new options with their default values");
            }
        } catch (Exception e) {
            // Best-effort: missing keys are cosmetic, never fail the load for this.
            LOGGER.fine("Could not add new options to config.json: " + e.getMessage());
        }
    }

    /**
     * Rekursiv: fehlende Schlüssel aus {@code defaults} nach {@code target} kopieren.
     * Schlüssel, die schon in {@code target} existieren, bleiben unverändert.
     */
    private static boolean mergeMissing(JsonObject target, JsonObject defaults) {
        boolean changed = false;
        // Recursion walks into nested objects, so a new option inside an existing section, such as
        // a new display field, is added without touching that section's other keys. The object
        // under "groupPrefixes" is never descended into: when the key exists its entries stay
        // exactly as on disk, so a deleted default prefix such as vip is not restored. A key the
        // file sets to JSON null counts as present and is left alone.
        for (Map.Entry<String, JsonElement> entry : defaults.entrySet()) {
            JsonElement existing = target.get(entry.getKey());
            if (existing == null) {
                target.add(entry.getKey(), entry.getValue());
                changed = true;
            } else if (existing.isJsonObject() && entry.getValue().isJsonObject()
                    && !"groupPrefixes".equals(entry.getKey())) {
                changed |= mergeMissing(existing.getAsJsonObject(), entry.getValue().getAsJsonObject());
            }
        }
        return changed;
    }

    // ==================== ACHIEVEMENTS FILE (DEFAULTS) ====================

    /**
     * Load default achievements from configs/achievements.json
     * - If file doesn't exist: extract from JAR resources
     * - If version is outdated: migrate user's custom achievements + update
     * - If file is current: load normally
     * .
     * Note: Custom achievements are stored separately in custom/custom_achievements.json
     * and will be loaded by loadCustomAchievements() method.
     * .
     * SAFETY NET: If any version below CURRENT_ACHIEVEMENTS_VERSION is detected,
     * ALL users get the new clean config - even if they modified it!
     */
    private void loadAchievementsFile() {
        Path achievementsFile = configsFolder.resolve("achievements.json");

        // Check if file exists
        if (Files.exists(achievementsFile)) {
            try (Reader reader = Files.newBufferedReader(achievementsFile, StandardCharsets.UTF_8)) {
                AchievementsWrapper wrapper = GSON.fromJson(reader, AchievementsWrapper.class);

                if (wrapper != null && wrapper.achievements != null) {
                    // A file without configVersion counts as version 1, so any unversioned file is
                    // older than CURRENT_ACHIEVEMENTS_VERSION and takes the upgrade path. A file
                    // at or above the current version loads as is.
                    int fileVersion = wrapper.configVersion != null ? wrapper.configVersion : 1; // Default to v1 if missing

                    // SAFETY NET: If version is below current, ALWAYS overwrite,
                    // even if the user previously modified the config file.
                    if (fileVersion < CURRENT_ACHIEVEMENTS_VERSION) {
                        // The steps below run in a fixed order. Custom entries are copied to
                        // custom_achievements.json first, then a backup is taken, and only then is
                        // the file deleted and re-extracted. load() reads custom_achievements.json
                        // right after this method, so migrated entries come back in the same load.
                        // A failed backup is only logged, and the update goes on.
                        LOGGER.warning("configs/achievements.json is outdated (v" + fileVersion +
                            " < v" + CURRENT_ACHIEVEMENTS_VERSION + ") - updating to new version...");

                        // Migrate custom achievements to custom_achievements.json before overwriting
                        // This prevents user data loss when updating will overwrite the config
                        migrateCustomAchievements(wrapper.achievements);

                        // Create backup before overwriting (important since we're forcing an update!)
                        Path backupFile = configsFolder.resolve("achievements.json.backup-v" + fileVersion);
                        try {
                            Files.copy(achievementsFile, backupFile, StandardCopyOption.REPLACE_EXISTING);
                            if (CoreAPI.isDebug()) {
                                LOGGER.info("Created backup: " + backupFile.getFileName());
                            }
                        } catch (Exception e) {
                            LOGGER.warning("Could not create backup: " + e.getMessage());
                        }

                        // Delete old file and extract new one
                        Files.deleteIfExists(achievementsFile);

                        // Extraction has to follow the delete, because Files.copy without
                        // REPLACE_EXISTING fails when the target exists. The method returns here
                        // only when the new file parses with a list. Otherwise it falls through
                        // and uses the definitions already read from the outdated file.
                        if (extractDefaultAchievements(achievementsFile)) {
                            // Now load extracted file (with wrapper format)
                            try (Reader newReader = Files.newBufferedReader(achievementsFile, StandardCharsets.UTF_8)) {
                                AchievementsWrapper newWrapper = GSON.fromJson(newReader, AchievementsWrapper.class);
                                if (newWrapper != null && newWrapper.achievements != null) {
                                    achievements = new ArrayList<>(newWrapper.achievements);
                                    if (CoreAPI.isDebug()) {
                                        LOGGER.info("Updated to v" + CURRENT_ACHIEVEMENTS_VERSION + " with " +
                                            achievements.size() + " achievements");
                                    }
                                    return;
                                }
                            }
                        }

                        // Fall back to old file if extraction failed
                        LOGGER.severe("Failed to update configs/achievements.json - using old version");
                    }

                    // File is current version - load normally
                    achievements = new ArrayList<>(wrapper.achievements);
                    if (CoreAPI.isDebug()) {
                        LOGGER.info("Loaded " + achievements.size() + " achievement definitions (v" + fileVersion + ")");
                    }
                } else {
                    // File was empty or invalid - start with an empty list
                    LOGGER.warning("configs/achievements.json was empty or invalid");
                    achievements = new ArrayList<>();
                }
            } catch (Exception e) {
                LOGGER.severe("Failed to load configs/achievements.json: " + e.getMessage());
                fileProblems.put(CONFIGS_FOLDER + "/achievements.json", String.valueOf(e.getMessage()));
                achievements = new ArrayList<>();
            }
        } else {
            // File doesn't exist - extract from JAR resources
            if (CoreAPI.isDebug()) {
                LOGGER.info("configs/achievements.json not found, extracting from defaults...");
            }

            if (extractDefaultAchievements(achievementsFile)) {
                // Load the extracted file
                try (Reader reader = Files.newBufferedReader(achievementsFile, StandardCharsets.UTF_8)) {
                    AchievementsWrapper wrapper = GSON.fromJson(reader, AchievementsWrapper.class);
                    if (wrapper != null && wrapper.achievements != null) {
                        achievements = new ArrayList<>(wrapper.achievements);
                        if (CoreAPI.isDebug()) {
                            LOGGER.info("Loaded " + achievements.size() + " achievement definitions from defaults");
                        }
                    } else {
                        LOGGER.warning("Extracted configs/achievements.json was empty, using fallback defaults");
                        // Reached when the extracted file has no achievements list. The built-in
                        // fallback set is used and written out so the file is no longer empty.
                        achievements = createDefaultAchievements();
                        saveAchievementsFile();
                    }
                } catch (Exception e) {
                    LOGGER.severe("Failed to load extracted configs/achievements.json: " + e.getMessage());
                    achievements = createDefaultAchievements();
                    saveAchievementsFile();
                }
            } else {
                // Extraction failed - create fallback defaults
                LOGGER.warning("Could not extract default achievements, using fallback...");
                achievements = createDefaultAchievements();
                saveAchievementsFile();
            }
        }
    }

    /**
     * Load custom achievements from custom/custom_achievements.json.
     * These are user-defined achievements that override default achievements by ID.
     *
     * Format:
     * {
     *   "achievements": [
     *     { ... custom achievement definition ... }
     *   ]
     * }
     * .
     */
    private void loadCustomAchievements() {
        // Each entry replaces the definition with the same id at its current position in the list,
        // or is appended when the id is new. All entries are marked custom. A missing or empty
        // file changes nothing, and a read or parse error is recorded in fileProblems.
        Path customFile = customFolder.resolve("custom_achievements.json");

        // File is optional - skip if it doesn't exist
        if (!Files.exists(customFile)) {
            LOGGER.fine("No custom/custom_achievements.json found - using only default achievements");
            return;
        }

        try (Reader reader = Files.newBufferedReader(customFile, StandardCharsets.UTF_8)) {
            AchievementsWrapper wrapper = GSON.fromJson(reader, AchievementsWrapper.class);

            if (wrapper == null || wrapper.achievements == null || wrapper.achievements.isEmpty()) {
                LOGGER.fine("custom/custom_achievements.json is empty");
                return;
            }

            // Find existing achievements by ID and override them
            int added = 0;
            int overridden = 0;
            // Built once before the loop, so it maps the ids of the list as it stood before this
            // file; entries this file appends are not in it.
            Map<String, Integer> existingIndex = new HashMap<>();
            for (int i = 0; i < achievements.size(); i++) {
                existingIndex.put(achievements.get(i).getId(), i);
            }

            Set<String> idsInFile = new HashSet<>();
            for (AchievementDefinition customDef : wrapper.achievements) {
                if (customDef.getId() == null || customDef.getId().isEmpty()) {
                    LOGGER.warning("Custom achievement with null/empty ID - skipping");
                    continue;
                }
                // A duplicate is still applied. For an id that overrides an existing one, each
                // copy is set at the same position and the last copy wins. For a new id every copy
                // is appended, and validateAndIndex later keeps the first. Example: two new
                // entries "x" are both appended, and only the first survives validation.
                if (!idsInFile.add(customDef.getId())) {
                    LOGGER.warning("Duplicate achievement id " + customDef.getId()
                        + " in custom/" + customFile.getFileName()
                        + " - only one entry is used; remove the other (the admin window lists it)");
                }

                // Mark as custom for identification
                customDef.setCustom(true);

                if (existingIndex.containsKey(customDef.getId())) {
                    // Override existing achievement
                    int index = existingIndex.get(customDef.getId());
                    achievements.set(index, customDef);
                    overridden++;
                    if (CoreAPI.isDebug()) {
                        LOGGER.info("Custom achievement overrides: " + customDef.getId());
                    }
                } else {
                    // Add new achievement
                    achievements.add(customDef);
                    added++;
                }
            }

            if (CoreAPI.isDebug()) {
                LOGGER.info("Loaded custom achievements: " + added + " added, " + overridden + " overridden");
            }

        } catch (Exception e) {
            LOGGER.severe("Failed to load custom_achievements.json: " + e.getMessage());
            fileProblems.put(CUSTOM_FOLDER + "/custom_achievements.json", String.valueOf(e.getMessage()));
        }
    }

    // ==================== MMO SKILL TREE ACHIEVEMENTS ====================

    /**
     * Load MMO Skill Tree Addon achievements from configs/mmo_achievements.json.
     * - If file doesn't exist: extract from JAR resources (defaults/mmo_skills_achievements.json)
     * - If version is outdated: update with warning
     * - If file is current: load normally
     * .
     * These achievements are loaded from the same 'achievements' array format.
     * All achievements from this file are added as separate achievements.
     * Only loaded if loadMmoAchievements=true in config.
     * .
     */
    private void loadMmoAchievements() {
        // Adds only ids not already present, so core defaults and core custom entries win over an
        // MMO default with the same id. A null wrapper, a null or empty list, or a file still
        // missing after extraction leaves the list unchanged.
        Path mmoFile = configsFolder.resolve("mmo_achievements.json");

        if (CoreAPI.isDebug()) {
            LOGGER.info("Looking for MMO achievements at: " + mmoFile);
        }

        // Step 1: Extract if doesn't exist
        if (!Files.exists(mmoFile)) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("configs/mmo_achievements.json not found, extracting from resources...");
            }
            extractMmoAchievements(mmoFile);
        } else {
            if (CoreAPI.isDebug()) {
                LOGGER.info("configs/mmo_achievements.json already exists");
            }
        }

        // Step 2: Load the file (regardless of whether we just extracted it or it already existed)
        if (Files.exists(mmoFile)) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("Loading configs/mmo_achievements.json...");
            }
            try (Reader reader = Files.newBufferedReader(mmoFile, StandardCharsets.UTF_8)) {
                AchievementsWrapper wrapper = GSON.fromJson(reader, AchievementsWrapper.class);

                if (wrapper == null) {
                    LOGGER.warning("configs/mmo_achievements.json parsed to null wrapper");
                    return;
                }

                // Check version for automatic updates
                int fileVersion = wrapper.configVersion != null ? wrapper.configVersion : 1;
                // Unlike the core file, no custom entries are migrated before this file is
                // replaced; the backup copy is the only record of its old contents. The version
                // check runs before the list checks, so an outdated file is replaced even when its
                // list is empty.
                if (fileVersion < CURRENT_MMO_ACHIEVEMENTS_VERSION) {
                    LOGGER.warning("configs/mmo_achievements.json is outdated (v" + fileVersion +
                        " < v" + CURRENT_MMO_ACHIEVEMENTS_VERSION + ") - updating...");

                    // Create backup
                    Path backupFile = configsFolder.resolve("mmo_achievements.json.backup-v" + fileVersion);
                    try {
                        Files.copy(mmoFile, backupFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        if (CoreAPI.isDebug()) {
                            LOGGER.info("Created backup: " + backupFile.getFileName());
                        }
                    } catch (Exception e) {
                        LOGGER.warning("Could not create backup: " + e.getMessage());
                    }

                    // Delete old and re-extract
                    try {
                        // extractMmoAchievements catches its own failures, so this block normally
                        // completes. The recursive call reads the file again from the start,
                        // version check included, and this call returns without using the old
                        // wrapper.
                        Files.deleteIfExists(mmoFile);
                        extractMmoAchievements(mmoFile);
                        // Recursive call to load the updated file
                        loadMmoAchievements();
                        return;
                    } catch (Exception e) {
                        LOGGER.severe("Failed to update configs/mmo_achievements.json: " + e.getMessage());
                    }
                }

                if (wrapper.achievements == null) {
                    LOGGER.warning("configs/mmo_achievements.json has null achievements list");
                    return;
                }

                if (wrapper.achievements.isEmpty()) {
                    LOGGER.warning("configs/mmo_achievements.json has empty achievements list");
                    return;
                }

                if (CoreAPI.isDebug()) {
                    LOGGER.info("Parsed " + wrapper.achievements.size() + " achievements from configs/mmo_achievements.json (v" + fileVersion + ")");
                }

                // Add MMO achievements (with duplicate check)
                int added = 0;
                int skipped = 0;
                for (AchievementDefinition def : wrapper.achievements) {
                    if (def.getId() == null || def.getId().isEmpty()) {
                        LOGGER.warning("MMO achievement with null/empty ID - skipping");
                        skipped++;
                        continue;
                    }

                    // Check for duplicate ID
                    boolean duplicate = false;
                    // Linear scan of the merged list for each entry. A repeated id within this
                    // file is caught as well, since the file's earlier entries are already in
                    // achievements.
                    for (AchievementDefinition existing : achievements) {
                        if (existing.getId().equals(def.getId())) {
                            duplicate = true;
                            break;
                        }
                    }

                    if (duplicate) {
                        LOGGER.fine("MMO achievement " + def.getId() + " already exists - skipping");
                        skipped++;
                        continue;
                    }

                    achievements.add(def);
                    added++;
                }

                if (CoreAPI.isDebug()) {
                    LOGGER.info("Loaded " + added + " MMO Skill Tree achievements (skipped " + skipped + " duplicates)");
                }
                if (CoreAPI.isDebug()) {
                    LOGGER.info("Total achievements after MMO load: " + achievements.size());
                }

            } catch (Exception e) {
                LOGGER.severe("Failed to load configs/mmo_achievements.json: " + e.getMessage());
                fileProblems.put(CONFIGS_FOLDER + "/mmo_achievements.json", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
        } else {
            LOGGER.warning("configs/mmo_achievements.json still does not exist after extraction attempt");
        }
    }

    /**
     * Extract MMO achievements from JAR resources to external file.
     * Uses defaults/mmo_skills_achievements.json from plugin JAR.
     * .
     * @param targetFile The target file path in configs/
     */
    private void extractMmoAchievements(Path targetFile) {
        if (CoreAPI.isDebug()) {
            LOGGER.info("Attempting to extract MMO achievements from JAR resources...");
        }
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("defaults/mmo_skills_achievements.json")) {
            if (is == null) {
                LOGGER.warning("defaults/mmo_skills_achievements.json NOT FOUND in plugin resources!");
                return;
            }

            if (CoreAPI.isDebug()) {
                LOGGER.info("Found resource, creating directories...");
            }
            // Ensure parent directory exists
            Files.createDirectories(targetFile.getParent());

            if (CoreAPI.isDebug()) {
                LOGGER.info("Copying to: " + targetFile);
            }
            // Files.copy without REPLACE_EXISTING throws when the target exists, which is why the
            // upgrade path deletes the old file first. Any exception is logged, and the caller
            // then checks whether the file exists.
            Files.copy(is, targetFile);

            if (CoreAPI.isDebug()) {
                LOGGER.info("Successfully extracted configs/mmo_achievements.json (" + Files.size(targetFile) + " bytes)");
            }
        } catch (Exception e) {
            LOGGER.severe("Failed to extract MMO achievements: " + e.getClass().getName() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Load custom MMO achievements from custom/custom_mmo_achievements.json.
     * These are user-defined MMO Skill Tree achievements that override default MMO achievements by ID.
     * .
     * IMPORTANT: This must be called AFTER loadMmoAchievements() to allow overrides.
     * .
     */
    private void loadCustomMmoAchievements() {
        // Same merge rules as loadCustomAchievements. It can override MMO defaults only when
        // loadMmoAchievements loaded them; otherwise its entries are appended as new ones.
        Path customMmoFile = customFolder.resolve("custom_mmo_achievements.json");

        // File is optional - skip if it doesn't exist
        if (!Files.exists(customMmoFile)) {
            LOGGER.fine("No custom/custom_mmo_achievements.json found - using only default MMO achievements");
            return;
        }

        try (Reader reader = Files.newBufferedReader(customMmoFile, StandardCharsets.UTF_8)) {
            AchievementsWrapper wrapper = GSON.fromJson(reader, AchievementsWrapper.class);

            if (wrapper == null || wrapper.achievements == null || wrapper.achievements.isEmpty()) {
                LOGGER.fine("custom/custom_mmo_achievements.json is empty");
                return;
            }

            // Find existing achievements by ID and override them
            int added = 0;
            int overridden = 0;
            Map<String, Integer> existingIndex = new HashMap<>();
            for (int i = 0; i < achievements.size(); i++) {
                existingIndex.put(achievements.get(i).getId(), i);
            }

            Set<String> idsInFile = new HashSet<>();
            for (AchievementDefinition customDef : wrapper.achievements) {
                if (customDef.getId() == null || customDef.getId().isEmpty()) {
                    LOGGER.warning("Custom MMO achievement with null/empty ID - skipping");
                    continue;
                }
                if (!idsInFile.add(customDef.getId())) {
                    LOGGER.warning("Duplicate achievement id " + customDef.getId()
                        + " in custom/" + customMmoFile.getFileName()
                        + " - only one entry is used; remove the other (the admin window lists it)");
                }

                // Mark as custom for identification
                customDef.setCustom(true);

                if (existingIndex.containsKey(customDef.getId())) {
                    // Override existing MMO achievement
                    int index = existingIndex.get(customDef.getId());
                    achievements.set(index, customDef);
                    overridden++;
                    if (CoreAPI.isDebug()) {
                        LOGGER.info("Custom MMO achievement overrides: " + customDef.getId());
                    }
                } else {
                    // Add new achievement
                    achievements.add(customDef);
                    added++;
                }
            }

            if (CoreAPI.isDebug()) {
                LOGGER.info("Loaded custom MMO achievements: " + added + " added, " + overridden + " overridden");
            }

        } catch (Exception e) {
            LOGGER.severe("Failed to load custom/custom_mmo_achievements.json: " + e.getMessage());
            fileProblems.put(CUSTOM_FOLDER + "/custom_mmo_achievements.json", String.valueOf(e.getMessage()));
        }
    }

    // ==================== RPG LEVELING ACHIEVEMENTS ====================

    /**
     * Load RPG Leveling achievements from configs/rpg_leveling_achievements.json.
     * - If file doesn't exist: extract from JAR resources (defaults/rpg_leveling_achievements.json)
     * - If version is outdated: update with warning
     * - If file is current: load normally
     * .
     * Only loaded if loadRpgLevelingAchievements=true in config.
     * .
     */
    private void loadRpgLevelingAchievements() {
        // Same extraction, upgrade and add-only rules as loadMmoAchievements, checked against
        // CURRENT_RPG_LEVELING_VERSION.
        Path rpgFile = configsFolder.resolve("rpg_leveling_achievements.json");

        if (CoreAPI.isDebug()) {
            LOGGER.info("Looking for RPG Leveling achievements at: " + rpgFile);
        }

        // Step 1: Extract if doesn't exist
        if (!Files.exists(rpgFile)) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("configs/rpg_leveling_achievements.json not found, extracting from resources...");
            }
            extractRpgLevelingAchievements(rpgFile);
        } else {
            if (CoreAPI.isDebug()) {
                LOGGER.info("configs/rpg_leveling_achievements.json already exists");
            }
        }

        // Step 2: Load the file
        if (Files.exists(rpgFile)) {
            if (CoreAPI.isDebug()) {
                LOGGER.info("Loading configs/rpg_leveling_achievements.json...");
            }
            try (Reader reader = Files.newBufferedReader(rpgFile, StandardCharsets.UTF_8)) {
                AchievementsWrapper wrapper = GSON.fromJson(reader, AchievementsWrapper.class);

                if (wrapper == null) {
                    LOGGER.warning("configs/rpg_leveling_achievements.json parsed to null wrapper");
                    return;
                }

                // Check version for automatic updates
                int fileVersion = wrapper.configVersion != null ? wrapper.configVersion : 1;
                if (fileVersion < CURRENT_RPG_LEVELING_VERSION) {
                    LOGGER.warning("configs/rpg_leveling_achievements.json is outdated (v" + fileVersion +
                        " < v" + CURRENT_RPG_LEVELING_VERSION + ") - updating...");

                    // Create backup
                    Path backupFile = configsFolder.resolve("rpg_leveling_achievements.json.backup-v" + fileVersion);
                    try {
                        Files.copy(rpgFile, backupFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        if (CoreAPI.isDebug()) {
                            LOGGER.info("Created backup: " + backupFile.getFileName());
                        }
                    } catch (Exception e) {
                        LOGGER.warning("Could not create backup: " + e.getMessage());
                    }

                    // Delete old and re-extract
                    try {
                        Files.deleteIfExists(rpgFile);
                        extractRpgLevelingAchievements(rpgFile);
                        loadRpgLevelingAchievements();
                        return;
                    } catch (Exception e) {
                        LOGGER.severe("Failed to update configs/rpg_leveling_achievements.json: " + e.getMessage());
                    }
                }

                if (wrapper.achievements == null) {
                    LOGGER.warning("configs/rpg_leveling_achievements.json has null achievements list");
                    return;
                }

                if (wrapper.achievements.isEmpty()) {
                    LOGGER.warning("configs/rpg_leveling_achievements.json has empty achievements list");
                    return;
                }

                if (CoreAPI.isDebug()) {
                    LOGGER.info("Parsed " + wrapper.achievements.size() + " achievements from configs/rpg_leveling_achievements.json (v" + fileVersion + ")");
                }

                // Add RPG Leveling achievements (with duplicate check)
                int added = 0;
                int skipped = 0;
                for (AchievementDefinition def : wrapper.achievements) {
                    if (def.getId() == null || def.getId().isEmpty()) {
                        LOGGER.warning("RPG Leveling achievement with null/empty ID - skipping");
                        skipped++;
                        continue;
                    }

                    // Check for duplicate ID
                    boolean duplicate = false;
                    for (AchievementDefinition existing : achievements) {
                        if (existing.getId().equals(def.getId())) {
                            duplicate = true;
                            break;
                        }
                    }

                    if (duplicate) {
                        LOGGER.fine("RPG Leveling achievement " + def.getId() + " already exists - skipping");
                        skipped++;
                        continue;
                    }

                    achievements.add(def);
                    added++;
                }

                if (CoreAPI.isDebug()) {
                    LOGGER.info("Loaded " + added + " RPG Leveling achievements (skipped " + skipped + " duplicates)");
                }
                if (CoreAPI.isDebug()) {
                    LOGGER.info("Total achievements after RPG Leveling load: " + achievements.size());
                }

            } catch (Exception e) {
                LOGGER.severe("Failed to load configs/rpg_leveling_achievements.json: " + e.getMessage());
                fileProblems.put(CONFIGS_FOLDER + "/rpg_leveling_achievements.json", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
        } else {
            LOGGER.warning("configs/rpg_leveling_achievements.json still does not exist after extraction attempt");
        }
    }

    /**
     * Extract RPG Leveling achievements from JAR resources to external file.
     * Uses defaults/rpg_leveling_achievements.json from plugin JAR.
     * .
     * @param targetFile The target file path in configs/
     */
    private void extractRpgLevelingAchievements(Path targetFile) {
        if (CoreAPI.isDebug()) {
            LOGGER.info("Attempting to extract RPG Leveling achievements from JAR resources...");
        }
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("defaults/rpg_leveling_achievements.json")) {
            if (is == null) {
                LOGGER.warning("defaults/rpg_leveling_achievements.json NOT FOUND in plugin resources!");
                return;
            }

            if (CoreAPI.isDebug()) {
                LOGGER.info("Found resource, creating directories...");
            }
            Files.createDirectories(targetFile.getParent());

            if (CoreAPI.isDebug()) {
                LOGGER.info("Copying to: " + targetFile);
            }
            Files.copy(is, targetFile);

            if (CoreAPI.isDebug()) {
                LOGGER.info("Successfully extracted configs/rpg_leveling_achievements.json (" + Files.size(targetFile) + " bytes)");
            }
        } catch (Exception e) {
            LOGGER.severe("Failed to extract RPG Leveling achievements: " + e.getClass().getName() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Load custom RPG Leveling achievements from custom/custom_rpg_leveling_achievements.json.
     * This file is for user-defined RPG Leveling achievements that go beyond the default ones.
     * .
     * IMPORTANT: This must be called AFTER loadRpgLevelingAchievements().
     * .
     */
    private void loadCustomRpgLevelingAchievements() {
        // Same merge rules as loadCustomAchievements, applied after the RPG Leveling defaults, if
        // any were loaded.
        Path customRpgFile = customFolder.resolve("custom_rpg_leveling_achievements.json");

        // File is optional - skip if it doesn't exist
        if (!Files.exists(customRpgFile)) {
            LOGGER.fine("No custom/custom_rpg_leveling_achievements.json found - using only default RPG Leveling achievements");
            return;
        }

        try (Reader reader = Files.newBufferedReader(customRpgFile, StandardCharsets.UTF_8)) {
            AchievementsWrapper wrapper = GSON.fromJson(reader, AchievementsWrapper.class);

            if (wrapper == null || wrapper.achievements == null || wrapper.achievements.isEmpty()) {
                LOGGER.fine("custom_rpg_leveling_achievements.json is empty");
                return;
            }

            // Find existing achievements by ID and override them
            int added = 0;
            int overridden = 0;
            Map<String, Integer> existingIndex = new HashMap<>();
            for (int i = 0; i < achievements.size(); i++) {
                existingIndex.put(achievements.get(i).getId(), i);
            }

            Set<String> idsInFile = new HashSet<>();
            for (AchievementDefinition customDef : wrapper.achievements) {
                if (customDef.getId() == null || customDef.getId().isEmpty()) {
                    LOGGER.warning("Custom RPG Leveling achievement with null/empty ID - skipping");
                    continue;
                }
                if (!idsInFile.add(customDef.getId())) {
                    LOGGER.warning("Duplicate achievement id " + customDef.getId()
                        + " in custom/" + customRpgFile.getFileName()
                        + " - only one entry is used; remove the other (the admin window lists it)");
                }

                // Mark as custom for identification
                customDef.setCustom(true);

                if (existingIndex.containsKey(customDef.getId())) {
                    // Override existing RPG Leveling achievement
                    int index = existingIndex.get(customDef.getId());
                    achievements.set(index, customDef);
                    overridden++;
                    if (CoreAPI.isDebug()) {
                        LOGGER.info("Custom RPG Leveling achievement overrides: " + customDef.getId());
                    }
                } else {
                    // Add new achievement
                    achievements.add(customDef);
                    added++;
                }
            }

            if (CoreAPI.isDebug()) {
                LOGGER.info("Loaded custom RPG Leveling achievements: " + added + " added, " + overridden + " overridden");
            }

        } catch (Exception e) {
            LOGGER.severe("Failed to load custom/custom_rpg_leveling_achievements.json: " + e.getMessage());
            fileProblems.put(CUSTOM_FOLDER + "/custom_rpg_leveling_achievements.json", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Extract custom RPG Leveling achievements template from JAR to custom folder.
     * Only extracts if file doesn't already exist.
     */
    private void extractCustomRpgLevelingTemplate() {
        // Copied from the JAR only when absent. The .example suffix keeps
        // loadCustomRpgLevelingAchievements from reading it.
        Path templateFile = customFolder.resolve("custom_rpg_leveling_achievements.json.example");

        if (Files.exists(templateFile)) {
            return;
        }

        try (InputStream is = getClass().getClassLoader().getResourceAsStream("defaults/custom_rpg_leveling_achievements.json.example")) {
            if (is == null) {
                LOGGER.fine("defaults/custom_rpg_leveling_achievements.json.example not found in plugin resources");
                return;
            }

            Files.createDirectories(customFolder);
            Files.copy(is, templateFile);

            if (CoreAPI.isDebug()) {
                LOGGER.info("Extracted custom/custom_rpg_leveling_achievements.json.example to: " + templateFile);
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to extract custom RPG Leveling template: " + e.getMessage());
        }
    }

    /**
     * Extract custom MMO achievements template from JAR to custom folder.
     * Only extracts if file doesn't already exist.
     */
    private void extractCustomMmoTemplate() {
        // Copied from the JAR only when absent. The .example suffix keeps
        // loadCustomMmoAchievements from reading it.
        Path templateFile = customFolder.resolve("custom_mmo_achievements.json.example");

        if (Files.exists(templateFile)) {
            return;
        }

        try (InputStream is = getClass().getClassLoader().getResourceAsStream("defaults/custom_mmo_achievements.json.example")) {
            if (is == null) {
                LOGGER.fine("defaults/custom_mmo_achievements.json.example not found in plugin resources");
                return;
            }

            Files.createDirectories(customFolder);
            Files.copy(is, templateFile);

            if (CoreAPI.isDebug()) {
                LOGGER.info("Extracted custom/custom_mmo_achievements.json.example to: " + templateFile);
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to extract custom MMO template: " + e.getMessage());
        }
    }

    /**
     * Extract custom achievements template file to custom folder.
     */
    private void extractCustomAchievementsTemplate() {
        // Written from the string below only when absent. The .example suffix keeps
        // loadCustomAchievements from reading it.
        Path templateFile = customFolder.resolve("custom_achievements.json.example");

        // Only create if it doesn't exist
        if (Files.exists(templateFile)) {
            return;
        }

        try {
            Files.createDirectories(customFolder);

            // Write template file
            String template = "{\n" +
                "  \"achievements\": [\n" +
                "    {\n" +
                "      \"id\": \"my_custom_achievement\",\n" +
                "      \"category\": \"progression\",\n" +
                "      \"iconItem\": \"Tool_Pickaxe_Iron\",\n" +
                "      \"hidden\": false,\n" +
                "      \"difficulty\": \"normal\",\n" +
                "      \"trigger\": {\n" +
                "        \"type\": \"blocks_mined\",\n" +
                "        \"target\": \"any\",\n" +
                "        \"count\": 500\n" +
                "      },\n" +
                "      \"title\": {\n" +
                "        \"id\": \"my_custom_title\",\n" +
                "        \"color\": \"#FF5500\"\n" +
                "      },\n" +
                "      \"rewards\": [\n" +
                "        {\n" +
                "          \"type\": \"item\",\n" +
                "          \"itemId\": \"Ore_Gold\",\n" +
                "          \"amount\": 5\n" +
                "        }\n" +
                "      ],\n" +
                "      \"additionalInfo\": {\n" +
                "        \"text\": \"Only available during summer event!\",\n" +
                "        \"color\": \"#FF9900\"\n" +
                "      }\n" +
                "    }\n" +
                "  ]\n" +
                "}\n";

            Files.write(templateFile, template.getBytes(StandardCharsets.UTF_8));

            if (CoreAPI.isDebug()) {
                LOGGER.info("Created custom_achievements.json.example template");
            }

        } catch (Exception e) {
            LOGGER.warning("Failed to create custom achievements template: " + e.getMessage());
        }
    }

    /**
     * Extract README.md to main plugin folder (root level).
     * This provides documentation about the configuration structure.
     */
    private void extractReadme() {
        Path readmeFile = dataFolder.resolve("README.md");

        // Only extract if it doesn't exist (preserve user edits)
        if (Files.exists(readmeFile)) {
            return;
        }

        try (InputStream is = getClass().getClassLoader().getResourceAsStream("defaults/README.md")) {
            if (is == null) {
                LOGGER.fine("defaults/README.md not found in plugin resources");
                return;
            }

            Files.createDirectories(dataFolder);
            Files.copy(is, readmeFile);

            if (CoreAPI.isDebug()) {
                LOGGER.info("Extracted README.md to: " + readmeFile);
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to extract README.md: " + e.getMessage());
        }
    }

    /**
     * Migrate user's custom achievements to new custom_achievements.json file.
     * Called when configs/achievements.json is outdated and will be overwritten.
     * Compares old achievements against JAR defaults to find truly custom ones.
     * .
     * Why reload from JAR? If an achievement ID exists in both old config AND
     * current defaults, it's NOT custom - it would be overwritten by the update!
     * Only achievements not in current defaults are truly user-created.
     * .
     * @param oldAchievements The achievements from the outdated config
     */
    private void migrateCustomAchievements(List<AchievementDefinition> oldAchievements) {
        if (oldAchievements == null || oldAchievements.isEmpty()) {
            return;
        }

        // Load current JAR defaults to know which IDs are truly core defaults
        Set<String> defaultIds = new HashSet<>();
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("defaults/achievements.json")) {
            if (is != null) {
                try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                    AchievementsWrapper defaultWrapper = GSON.fromJson(reader, AchievementsWrapper.class);
                    if (defaultWrapper != null && defaultWrapper.achievements != null) {
                        for (AchievementDefinition def : defaultWrapper.achievements) {
                            if (def.getId() != null) {
                                defaultIds.add(def.getId());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warning("Could not load JAR defaults for migration comparison: " + e.getMessage());
        }

        // Find truly custom achievements:
        // - Have custom: true explicitly set, OR
        // - Are NOT in current JAR defaults (will be lost on update)
        List<AchievementDefinition> customEntries = new ArrayList<>();
        for (AchievementDefinition def : oldAchievements) {
            if (def.getId() == null) {
                continue;
            }

            // An entry is migrated if it is flagged custom or its id is not among the JAR
            // defaults. If the JAR defaults cannot be read, defaultIds stays empty and every entry
            // of the old file is migrated.
            boolean isCustom = def.isCustom() || !defaultIds.contains(def.getId());

            if (isCustom) {
                // Ensure custom: true is set for the migrated file
                def.setCustom(true);
                customEntries.add(def);
            }
        }

        if (customEntries.isEmpty()) {
            return;
        }

        // Load existing custom_achievements.json if present, then merge
        Path customFile = customFolder.resolve("custom_achievements.json");
        List<AchievementDefinition> existingCustom = new ArrayList<>();

        if (Files.exists(customFile)) {
            try (Reader reader = Files.newBufferedReader(customFile, StandardCharsets.UTF_8)) {
                AchievementsWrapper existing = GSON.fromJson(reader, AchievementsWrapper.class);
                if (existing != null && existing.achievements != null) {
                    existingCustom.addAll(existing.achievements);
                }
            } catch (Exception e) {
                LOGGER.warning("Could not read existing custom_achievements.json for migration: " + e.getMessage());
            }
        }

        // Add custom entries that don't already exist in the file
        Set<String> existingIds = new HashSet<>();
        for (AchievementDefinition def : existingCustom) {
            if (def.getId() != null) {
                existingIds.add(def.getId());
            }
        }

        int migrated = 0;
        for (AchievementDefinition entry : customEntries) {
            // Entries already in custom_achievements.json win by id: a migrated entry with the
            // same id is dropped, not merged.
            if (!existingIds.contains(entry.getId())) {
                existingCustom.add(entry);
                migrated++;
            }
        }

        // Nothing is written when no new entry was added, so the custom file is left as it was.
        if (migrated == 0) {
            return;
        }

        // Save merged custom_achievements.json (disk write only, memory state untouched)
        try {
            Files.createDirectories(customFolder);
            AchievementsWrapper wrapper = new AchievementsWrapper();
            wrapper.achievements = existingCustom;
            // Writes the whole merged list straight to custom_achievements.json. The in-memory
            // list is not touched; load() picks these entries up when it reads the custom file.
            try (Writer writer = Files.newBufferedWriter(customFile, StandardCharsets.UTF_8)) {
                GSON.toJson(wrapper, writer);
            }
            LOGGER.info("Version upgrade: Migrated " + migrated + " custom achievement(s) to custom/" + "custom_achievements.json");
        } catch (Exception e) {
            LOGGER.severe("Failed to migrate custom achievements: " + e.getMessage());
        }
    }

    /**
     * Extract default achievements.json from JAR resources to configs folder.
     *
     * @param targetFile The target file path
     *
     * @return true if extraction successful, false otherwise
     */
    private boolean extractDefaultAchievements(Path targetFile) {
        // Returns false when the resource is missing or the copy throws, which includes a
        // targetFile that already exists. Callers use the return to decide whether to read the
        // file or fall back.
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("defaults/achievements.json")) {
            if (is == null) {
                LOGGER.warning("defaults/achievements.json not found in plugin resources");
                return false;
            }

            // Create configs folder if needed
            Files.createDirectories(targetFile.getParent());

            // Copy to target location
            Files.copy(is, targetFile);

            if (CoreAPI.isDebug()) {
                LOGGER.info("Extracted default achievements.json to: " + targetFile);
            }
            return true;
        } catch (Exception e) {
            LOGGER.severe("Failed to extract default achievements: " + e.getMessage());
            return false;
        }
    }

    // ==================== VALIDATION ====================

    private void validateAndIndex() {
        // Rebuilds achievementIndex and triggerIndex from scratch out of the merged list, in steps
        // whose order matters. Ids come first, so step 2 can look prerequisites up. Prerequisites
        // and cycles are checked before normalization, and normalization runs before the trigger
        // index so that index keys are final type names. The first definition with a given id
        // wins; later ones are logged and dropped.
        Set<String> seenIds = new HashSet<>();
        List<AchievementDefinition> validAchievements = new ArrayList<>();

        // STEP 1: Build index and check for duplicates
        achievementIndex = new HashMap<>();
        triggerIndex = new HashMap<>();

        for (AchievementDefinition def : achievements) {
            // Skip null IDs
            if (def.getId() == null || def.getId().isEmpty()) {
                LOGGER.warning("Achievement with null/empty ID found - skipping!");
                continue;
            }

            // Check for duplicates
            if (seenIds.contains(def.getId())) {
                LOGGER.warning("Duplicate achievement ID: " + def.getId() + " - skipping!");
                continue;
            }

            seenIds.add(def.getId());
            validAchievements.add(def);
            achievementIndex.put(def.getId(), def);
        }

        // Disabled achievements are excluded from the published trigger index only: the
        // prerequisite check still sees every loaded definition, so a disabled achievement
        // keeps serving as a prerequisite.
        Set<String> disabled = disabledIds(configData);

        // STEP 2: Validate prerequisites (now all valid IDs exist in index)
        List<AchievementDefinition> finalValid = new ArrayList<>();
        for (AchievementDefinition def : validAchievements) {
            List<String> requires = def.getRequiresList();
            boolean valid = true;

            // A missing prerequisite is logged and passed to markRequirementFulfilled but never
            // makes the achievement invalid; only a circular dependency sets valid to false. The
            // lookup uses achievementIndex, so a prerequisite counts as existing only if it
            // survived the id and duplicate checks. A prerequisite removed earlier in this loop
            // for a cycle is then treated as non-existent.
            for (String reqId : requires) {
                if (!achievementIndex.containsKey(reqId)) {
                    // Prerequisite doesn't exist - TREAT AS FULFILLED (forgiving behavior)
                    // This is safer than skipping the achievement
                    LOGGER.warning("Achievement " + def.getId() + " requires non-existent: " +
                        reqId + " - treating as fulfilled");
                    // Mark the non-existent prerequisite as fulfilled
                    def.markRequirementFulfilled(reqId);
                    // Don't set valid = false - allow the achievement to work!
                    continue;
                }

                // A disabled prerequisite is counted as satisfied — without this an
                // achievement gated behind a disabled one would be locked forever.
                if (disabled.contains(reqId)) {
                    def.markRequirementFulfilled(reqId);
                }
            }

            // Check for circular dependencies
            if (hasCircularDependency(def.getId(), new HashSet<>())) {
                LOGGER.severe("Circular dependency detected for: " + def.getId() + " - skipping!");
                // Removing the id here changes the checks that follow. With A requiring B and B
                // requiring A, A comes first in the list, is found circular and is removed. B's
                // walk then reaches A, finds no definition and ends, so B is kept. Only the
                // first-listed member of a cycle is dropped. A definition listed before it whose
                // prerequisites lead into the cycle is dropped too.
                achievementIndex.remove(def.getId());
                valid = false;
            }

            if (valid) {
                finalValid.add(def);
            }
        }

        // STEP 3: Set default trigger counts and aliases
        for (AchievementDefinition def : finalValid) {
            if (def.getTrigger() == null) {
                LOGGER.warning("Achievement " + def.getId() + " has no trigger - setting to manual");
                def.setTrigger(new Trigger("manual", null, 1));
            }

            String type = def.getTrigger().getType();
            if (type == null) {
                type = "manual";
                def.getTrigger().setType(type);
            }

            // Apply alias if exists (e.g., "playtime" -> "playtime_minutes")
            String alias = TRIGGER_ALIASES.get(type);
            if (alias != null) {
                type = alias;
                def.getTrigger().setType(type);
            }

            // Runs after the alias step, so the check sees the final type name. Only "manual" and
            // "auto_on_prerequisites" may keep a count of zero or below, as jack_of_all_trades
            // does with 0 in the fallback defaults.
            if (def.getTrigger().getCount() <= 0 &&
                !type.equals("manual") &&
                !type.equals("auto_on_prerequisites")) {
                LOGGER.warning("Achievement " + def.getId() + " has invalid count - setting to 1");
                def.getTrigger().setCount(1);
            }
        }

        // STEP 4: Build trigger index (only valid achievements)
        for (AchievementDefinition def : finalValid) {
            // Built from the normalized types, so a definition written with "playtime" is listed
            // only under "playtime_minutes", and getAchievementsByTrigger("playtime") finds
            // nothing.
            String type = def.getTrigger().getType();
            triggerIndex.computeIfAbsent(type, k -> new ArrayList<>()).add(def);
        }

        // Replace the full list with only valid achievements
        achievements = finalValid;
        LOGGER.info("Validated " + achievements.size() + " achievements");

        // Make the rebuilt structures visible as one unit.
        publish();
    }

    /**
     * Freeze the derived structures into a new {@link State} and publish it.
     * Called after every material change; readers only ever see a complete set.
     */
    private void publish() {
        // A missing export section keeps counting per-player totals.
        PlayerAchievementData.setIncludeTotals(configData.export == null || configData.export.includePlayerTotals);
        Set<String> disabled = disabledIds(configData);
        Map<String, List<AchievementDefinition>> triggers = new HashMap<>();
        // Disabled ids are filtered out of each trigger list here, while the working triggerIndex
        // keeps them. A disabled achievement stays in the published list and index and is only
        // left out of lookups by trigger type. Example: with "miner_2" disabled,
        // getAchievementsByTrigger("blocks_mined") returns miner_1 and miner_3, but
        // getAchievement("miner_2") still finds it.
        for (Map.Entry<String, List<AchievementDefinition>> e : triggerIndex.entrySet()) {
            List<AchievementDefinition> tracked = new ArrayList<>();
            for (AchievementDefinition def : e.getValue()) {
                if (!disabled.contains(def.getId())) tracked.add(def);
            }
            triggers.put(e.getKey(), List.copyOf(tracked));
        }
        // Each published structure is an immutable copy. Later edits to the working achievements,
        // achievementIndex or triggerIndex by loadAdditionalAchievements or
        // removeAchievementsByCategory reach readers only at the next publish. List.copyOf and
        // Map.copyOf reject null keys, values and elements. Ids and trigger types are non-null
        // here because validateAndIndex drops empty ids and fills missing types with "manual", and
        // loadAdditionalAchievements indexes only definitions that have both.
        state = new State(
            configData,
            List.copyOf(achievements),
            Map.copyOf(achievementIndex),
            Map.copyOf(triggers),
            disabled);
        // A copy, because load() swaps in a fresh fileProblems map before reading any file;
        // readers keep seeing the previous problems until this line runs. Integration publishes
        // run it again with the same map, so the problems of the last load stay visible after
        // them.
        publishedProblems = Collections.unmodifiableMap(new LinkedHashMap<>(fileProblems));
    }

    /**
     * Problems found while loading the running config: key is the file name
     * relative to the plugin data folder ("config.json",
     * "configs/achievements.json", "custom/custom_achievements.json"), value
     * the error message. Empty while everything parsed cleanly.
     */
    public Map<String, String> getFileProblems() {
        return publishedProblems;
    }

    /** Normalize the configured disabled list to a set of non-blank ids. */
    private static Set<String> disabledIds(ConfigData data) {
        if (data == null || data.disabledAchievements == null || data.disabledAchievements.isEmpty()) {
            return Set.of();
        }
        // Ids are trimmed, and blanks and nulls are dropped. Example: [" miner_1 ", "", null,
        // "miner_1"] gives {"miner_1"}. The result is immutable.
        Set<String> out = new HashSet<>();
        for (String id : data.disabledAchievements) {
            if (id != null && !id.isBlank()) out.add(id.trim());
        }
        return Set.copyOf(out);
    }

    /**
     * Depth-first walk over prerequisites. The visited set holds only the current path, because
     * the id is removed again on the way back. This keeps shared prerequisites from counting as a
     * cycle: D requiring B and C, both requiring A, reaches A twice on separate paths and returns
     * false. An id with no definition in achievementIndex ends the walk with false.
     */
    private boolean hasCircularDependency(String achievementId, Set<String> visited) {
        if (visited.contains(achievementId)) {
            return true; // Circular dependency found
        }

        AchievementDefinition def = achievementIndex.get(achievementId);
        if (def == null) {
            return false;
        }

        visited.add(achievementId);

        for (String reqId : def.getRequiresList()) {
            if (hasCircularDependency(reqId, visited)) {
                return true;
            }
        }

        visited.remove(achievementId);
        return false;
    }

    // ==================== SAVE METHODS ====================

    /**
     * Public method to save config file.
     * Useful when runtime config changes need to be persisted.
     */
    public void save() {
        saveConfigFile();
    }

    private void saveConfigFile() {
        if (dataFolder == null) return;

        try {
            Files.createDirectories(dataFolder);
            Path configFile = dataFolder.resolve("config.json");

            // Unlike addMissingKeys, this writes config.json in place without a temp file.
            try (Writer writer = Files.newBufferedWriter(configFile, StandardCharsets.UTF_8)) {
                GSON.toJson(configData, writer);
                if (CoreAPI.isDebug()) {
                    LOGGER.info("Config saved to: " + configFile);
                }
            }
        } catch (IOException e) {
            LOGGER.severe("Failed to save config.json: " + e.getMessage());
        }
    }

    private void saveAchievementsFile() {
        if (configsFolder == null) return;

        try {
            Files.createDirectories(configsFolder);
            Path achievementsFile = configsFolder.resolve("achievements.json");

            // Create wrapper for current format
            AchievementsWrapper wrapper = new AchievementsWrapper();
            // configVersion stays null and Gson omits null fields, so the written file has no
            // configVersion. On the next load it counts as version 1 and takes the upgrade path,
            // which re-extracts from the JAR when the resource is present.
            wrapper.achievements = achievements;

            try (Writer writer = Files.newBufferedWriter(achievementsFile, StandardCharsets.UTF_8)) {
                GSON.toJson(wrapper, writer);
                if (CoreAPI.isDebug()) {
                    LOGGER.info("Achievements saved to: " + CONFIGS_FOLDER + "/" + achievementsFile.getFileName());
                }
            }
        } catch (IOException e) {
            LOGGER.severe("Failed to save configs/achievements.json: " + e.getMessage());
        }
    }

    // ==================== DEFAULTS CREATION ====================

    private List<AchievementDefinition> createDefaultAchievements() {
        List<AchievementDefinition> defaults = new ArrayList<>();

        // ==================== COMBAT ====================
        defaults.add(new AchievementDefinition("first_blood", "combat",
            new Title("warrior", "#FF4444"),
            new Trigger("kills", "any_mob", 1)));

        defaults.add(new AchievementDefinition("hunter", "combat",
            new Title("hunter", "#FF6644"),
            new Trigger("kills", "any_mob", 100)));

        // ==================== PROGRESSION CHAIN ====================
        defaults.add(new AchievementDefinition("miner_1", "progression",
            new Title("apprentice_miner", "#8B4513"),
            new Trigger("blocks_mined", "any", 100)));

        AchievementDefinition miner2 = new AchievementDefinition("miner_2", "progression",
            new Title("journeyman_miner", "#A0A0A0"),
            new Trigger("blocks_mined", "any", 1000));
        miner2.setRequires("miner_1");
        miner2.setShowRequires(true);
        defaults.add(miner2);

        AchievementDefinition miner3 = new AchievementDefinition("miner_3", "progression",
            new Title("master_miner", "#FFD700"),
            new Trigger("blocks_mined", "any", 10000));
        miner3.setRequires("miner_2");
        miner3.setShowRequires(true);
        miner3.setDifficulty("epic");
        defaults.add(miner3);

        // ==================== EXPLORATION ====================
        defaults.add(new AchievementDefinition("explorer", "exploration",
            new Title("explorer", "#44FF44"),
            new Trigger("zones_discovered", null, 10)));

        defaults.add(new AchievementDefinition("wanderer", "exploration",
            new Title("wanderer", "#00FFAA"),
            new Trigger("distance_walked", null, 10000)));

        // ==================== SOCIAL ====================
        defaults.add(new AchievementDefinition("chatterbox", "social",
            new Title("chatterbox", "#44AAFF"),
            new Trigger("chat_messages", null, 1000)));

        defaults.add(new AchievementDefinition("veteran", "social",
            new Title("veteran", "#9932CC"),
            new Trigger("playtime_minutes", null, 6000))); // 100 hours

        // ==================== HIDDEN / SPECIAL ====================
        // Jack of All Trades - Complete 3 different achievements
        AchievementDefinition jack = new AchievementDefinition("jack_of_all_trades", "progression",
            new Title("jack_of_all_trades", "#9932CC"),
            new Trigger("auto_on_prerequisites", null, 0));
        jack.setRequires(Arrays.asList("miner_1", "first_blood", "explorer"));
        jack.setShowRequires(false); // Hidden until all 3 are done!
        jack.setHidden(true);
        jack.setDifficulty("epic");
        defaults.add(jack);

        return defaults;
    }

    /**
     * Load additional achievements from a specific resource file.
     * Used by integrations (like MMO Skill Tree) to load their achievements.
     *
     * @param resourcePath The resource path (e.g., "defaults/mmo_achievements.json")
     * @param description  Description for logging (e.g., "MMO Skill Tree achievements")
     *
     * @return Number of achievements successfully loaded
     */
    public synchronized int loadAdditionalAchievements(String resourcePath, String description) {
        // Works on the working structures left by validateAndIndex and skips its normalization: no
        // alias mapping, count default, prerequisite or cycle check is applied. A definition
        // without a trigger type is listed but never indexed by trigger. A later load() rebuilds
        // the list from files only, so entries added here have to be added again after it.
        // Synchronized with load and removeAchievementsByCategory, so the working maps are never
        // edited by two of them at once.
        try {
            // Load additional achievements from specified resource
            try (InputStream is = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
                if (is == null) {
                    LOGGER.warning("Resource not found: " + resourcePath);
                    return 0;
                }

                try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {

                    AchievementsWrapper wrapper = GSON.fromJson(reader, AchievementsWrapper.class);

                    if (wrapper == null || wrapper.achievements == null || wrapper.achievements.isEmpty()) {
                        LOGGER.warning(resourcePath + " was empty or invalid");
                        return 0;
                    }

                    // Add each achievement (with duplicate check)
                    int added = 0;
                    int skipped = 0;
                    for (AchievementDefinition def : wrapper.achievements) {
                        if (def.getId() == null || def.getId().isEmpty()) {
                            LOGGER.warning("Achievement with null/empty ID in " + resourcePath + " - skipping");
                            skipped++;
                            continue;
                        }

                        // Check for duplicate ID
                        if (achievementIndex.containsKey(def.getId())) {
                            LOGGER.fine("Achievement " + def.getId() + " already exists - skipping");
                            skipped++;
                            continue;
                        }

                        achievements.add(def);
                        achievementIndex.put(def.getId(), def);

                        // Add to trigger index
                        if (def.getTrigger() != null && def.getTrigger().getType() != null) {
                            String type = def.getTrigger().getType();
                            triggerIndex.computeIfAbsent(type, k -> new ArrayList<>()).add(def);
                        }

                        added++;
                    }

                    // Publishes only when something was added; with nothing added, readers keep
                    // the current state.
                    if (added > 0) {
                        LOGGER.info("Loaded " + added + " " + description + " (skipped " + skipped + " duplicates)");
                        // Freeze the grown list before returning.
                        publish();
                    }

                    return added;
                }
            }
        } catch (Exception e) {
            LOGGER.severe("Failed to load " + description + " from " + resourcePath + ": " + e.getMessage());
            return 0;
        }
    }

    /**
     * Remove all achievements from a specific category.
     * Used by integrations when their mod is disabled in config.
     *
     * @param category The category to remove (e.g., "mmo_skill")
     *
     * @return Number of achievements removed
     */
    public synchronized int removeAchievementsByCategory(String category) {
        // category must be non-null, or category.equals throws. Entries are taken out of the
        // working list and both indexes. A trigger list left empty stays in triggerIndex and is
        // published as an empty list, which getAchievementsByTrigger treats the same as a missing
        // type.
        List<AchievementDefinition> toRemove = new ArrayList<>();

        // Find all achievements in this category
        for (AchievementDefinition def : achievements) {
            if (category.equals(def.getCategory())) {
                toRemove.add(def);
            }
        }

        // Remove them from all indexes
        for (AchievementDefinition def : toRemove) {
            achievements.remove(def);
            achievementIndex.remove(def.getId());

            // Remove from trigger index
            if (def.getTrigger() != null && def.getTrigger().getType() != null) {
                List<AchievementDefinition> triggerList = triggerIndex.get(def.getTrigger().getType());
                if (triggerList != null) {
                    triggerList.remove(def);
                }
            }
        }

        if (!toRemove.isEmpty()) {
            LOGGER.info("Removed " + toRemove.size() + " achievements from category: " + category);
            // Freeze the shrunk list before returning.
            publish();
        }

        return toRemove.size();
    }

    // ==================== GETTERS ====================

    public Path getDataFolder() {
        return dataFolder;
    }

    public Path getCustomFolder() {
        return customFolder;
    }

    public List<AchievementDefinition> getAchievements() {
        // Returns the immutable list of the current state; a concurrent reload replaces the state
        // rather than changing this list.
        return state.achievements();
    }

    public AchievementDefinition getAchievement(String id) {
        return id != null ? state.index().get(id) : null;
    }

    public List<AchievementDefinition> getAchievementsByTrigger(String triggerType) {
        if (triggerType == null) return Collections.emptyList();
        // The lookup uses the exact type. Aliases are resolved only during validation, so
        // "playtime" returns an empty list. Disabled achievements are never in these lists.
        return state.triggers().getOrDefault(triggerType, Collections.emptyList());
    }

    public List<AchievementDefinition> getAchievementsByCategory(String category) {
        List<AchievementDefinition> result = new ArrayList<>();
        // category must be non-null. The result is a new mutable list built from one snapshot.
        for (AchievementDefinition def : state.achievements()) {
            if (category.equals(def.getCategory())) {
                result.add(def);
            }
        }
        return result;
    }

    /**
     * Install the set of inactive categories; null or empty means all
     * categories are active.
     */
    public void setInactiveCategories(Set<String> categories) {
        // Set.copyOf throws on a null element. The copy keeps later changes to the caller's set
        // from having any effect here.
        this.inactiveCategories = categories != null ? Set.copyOf(categories) : Set.of();
    }

    /**
     * Check if an achievement category is active (not disabled by permission rules).
     * Does NOT check per-achievement disabledAchievements list — use isDisabled() or
     * getActiveAchievements() for full active filtering.
     */
    public boolean isCategoryActive(String category) {
        // A null category counts as inactive. This set lives outside the State, so a reload does
        // not reactivate categories.
        return category != null && !inactiveCategories.contains(category);
    }

    /**
     * Get only active achievements (category not disabled AND achievement not in disabledAchievements).
     */
    public List<AchievementDefinition> getActiveAchievements() {
        // Both fields are read once, so the filter works on one consistent pair even if either is
        // replaced meanwhile. With nothing to filter, the snapshot's unmodifiable list is
        // returned; otherwise a new mutable list is returned, so callers can rely on neither
        // behaviour.
        Set<String> inactive = inactiveCategories;
        State s = state;
        if (inactive.isEmpty() && s.disabled().isEmpty()) {
            return s.achievements();
        }
        List<AchievementDefinition> result = new ArrayList<>();
        for (AchievementDefinition def : s.achievements()) {
            if (!inactive.contains(def.getCategory()) && !s.disabled().contains(def.getId())) {
                result.add(def);
            }
        }
        return result;
    }

    /**
     * Check if an achievement is disabled via the disabledAchievements config list.
     */
    public boolean isDisabled(String id) {
        // The set holds trimmed ids and the lookup is exact: a config entry " miner_1" matches
        // "miner_1", but isDisabled(" miner_1") is false.
        return id != null && state.disabled().contains(id);
    }

    /** Ids kept out of play by config (they stay visible, only tracking pauses). */
    public Set<String> getDisabledAchievements() {
        return state.disabled();
    }

    /** The configured custom category order, in display order. Empty = discovery order. */
    public List<String> getCategoryOrder() {
        ConfigData data = state.data();
        if (data.categoryOrder == null || data.categoryOrder.isEmpty()) return List.of();
        List<String> out = new ArrayList<>();
        for (String c : data.categoryOrder) {
            // Trims entries and drops blanks and later duplicates: [" combat", "combat", "",
            // "social"] gives ["combat", "social"].
            if (c != null && !c.isBlank() && !out.contains(c.trim())) out.add(c.trim());
        }
        return List.copyOf(out);
    }

    /**
     * The custom icon configured for a category, or null when none is set and the
     * client's built-in category icon should be used. Blank values count as unset.
     */
    public String getCategoryIcon(String category) {
        ConfigData data = state.data();
        if (category == null || data.categoryIcons == null) return null;
        // The lookup uses the exact category name; keys in categoryIcons are not trimmed.
        String icon = data.categoryIcons.get(category);
        return icon != null && !icon.isBlank() ? icon : null;
    }

    /**
     * Sort category names for display:
     * 1. categories listed in the custom order, in that order,
     * 2. then the client's built-in order,
     * 3. then everything else in the order given by {@code present}.
     */
    public static List<String> orderCategories(Collection<String> present,
                                               List<String> configuredOrder,
                                               List<String> builtInOrder) {
        // Example: present [a, b, c, d], configured [c, x] and built-in [b, c] give [c, b, a, d].
        // x is ignored because it is not present, and c is placed once, by the configured order.
        // Duplicates in present collapse.
        Set<String> rest = new LinkedHashSet<>(present);
        List<String> result = new ArrayList<>();
        if (configuredOrder != null) {
            for (String cat : configuredOrder) {
                if (rest.remove(cat)) result.add(cat);
            }
        }
        if (builtInOrder != null) {
            for (String cat : builtInOrder) {
                if (rest.remove(cat)) result.add(cat);
            }
        }
        result.addAll(rest);   // remaining: automatic discovery order
        return result;
    }

    /** Get current language setting */
    public String getLanguage() {
        ConfigData data = state.data();
        return data.language != null ? data.language : "en-US";
    }

    /** Set current language */
    public void setLanguage(String language) {
        ConfigData data = state.data();
        // Changes the ConfigData of the current state in place, so readers see it at once. save()
        // writes it because configData and state.data() are the same object after a publish. A
        // reload replaces it with the file's value.
        if (data != null) data.language = language;
    }

    /** Check if MMO Skill Tree achievements are enabled */
    public boolean isMmoAchievementsEnabled() {
        return state.data().loadMmoAchievements;
    }

    /** Check if RPG Leveling achievements are enabled */
    public boolean isRpgLevelingAchievementsEnabled() {
        return state.data().loadRpgLevelingAchievements;
    }

    public DisplayConfig getDisplayConfig() {
        ConfigData data = state.data();
        // A section set to null in config.json is deserialized as null. It is replaced with
        // defaults here, on first access, inside the current state's ConfigData, and later calls
        // return the same object until a reload. The getters below follow the same rule.
        if (data.display == null) data.display = new DisplayConfig();
        return data.display;
    }

    public NotificationConfig getNotificationConfig() {
        ConfigData data = state.data();
        if (data.notifications == null) data.notifications = new NotificationConfig();
        return data.notifications;
    }

    public TrackingConfig getTrackingConfig() {
        ConfigData data = state.data();
        if (data.tracking == null) data.tracking = new TrackingConfig();
        return data.tracking;
    }

    public AdminConfig getAdminConfig() {
        ConfigData data = state.data();
        if (data.admin == null) data.admin = new AdminConfig();
        return data.admin;
    }

    public ExportConfig getExportConfig() {
        ConfigData data = state.data();
        if (data.export == null) data.export = new ExportConfig();
        return data.export;
    }

    public ItemConfig getItemConfig() {
        ConfigData data = state.data();
        if (data.item == null) data.item = new ItemConfig();
        return data.item;
    }

    public PointsConfig getPointsConfig() {
        ConfigData data = state.data();
        if (data.points == null) data.points = new PointsConfig();
        return data.points;
    }

    /** Points an achievement of the given difficulty is worth. Unknown values fall back to normal. */
    public int getPoints(String difficulty) {
        return getPointsConfig().forDifficulty(difficulty);
    }

    // ==================== GROUP PREFIX METHODS ====================

    /**
     * Get all configured group prefixes.
     */
    public Map<String, GroupPrefix> getGroupPrefixes() {
        ConfigData data = state.data();
        return data.groupPrefixes != null ? data.groupPrefixes : Collections.emptyMap();
    }

    /**
     * Get the group prefix for a player based on their groups.
     * Returns the highest-priority matching prefix, or the "default" prefix if none match.
     *
     * @param groups List of player's permission group names
     * @return GroupPrefix for the player, or null if no prefix configuration exists
     */
    public GroupPrefix getGroupPrefixForGroups(List<String> groups) {
        ConfigData data = state.data();
        if (data.groupPrefixes == null) {
            return null;
        }

        if (groups == null || groups.isEmpty()) {
            return data.groupPrefixes.get("default");
        }

        GroupPrefix bestMatch = null;
        int highestPriority = Integer.MIN_VALUE;

        // Each group matches the first key that is equal ignoring case. The highest priority
        // across all groups wins, and on equal priority the earlier group keeps it. Example with
        // the defaults: ["VIP", "admin"] gives the admin prefix (100 over 30), and ["guest"] gives
        // "default". The "default" lookup is case-sensitive, so null comes back when nothing
        // matches and that exact key is absent.
        for (String groupName : groups) {
            // Case-insensitive group lookup
            for (Map.Entry<String, GroupPrefix> entry : data.groupPrefixes.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(groupName)) {
                    GroupPrefix gp = entry.getValue();
                    if (gp.getPriority() > highestPriority) {
                        highestPriority = gp.getPriority();
                        bestMatch = gp;
                    }
                    break;
                }
            }
        }

        // If no match found, return default
        if (bestMatch == null) {
            bestMatch = data.groupPrefixes.get("default");
        }

        return bestMatch;
    }

    // ==================== DATA CLASSES ====================

    /**
     * Wrapper for achievements.json file format.
     * Represents the file structure with optional version and achievement array.
     * .
     * configVersion is used for automatic migration when structure changes.
     * .
     */
    public static class AchievementsWrapper {
        /**
         * Null when the file has no configVersion key; the loaders treat that as version 1.
         */
        public Integer configVersion; // Version for automatic migration (null = legacy format)
        public List<AchievementDefinition> achievements;
    }

    /**
     * Config file structure (config.json).
     * Contains general plugin settings and feature toggles.
     */
    public static class ConfigData {
        public String language = "en-US";
        public boolean loadDefaultAchievements = true; // Load default achievements from configs/
        public boolean loadMmoAchievements = true; // Load MMO Skill Tree achievements from configs/
        public boolean loadRpgLevelingAchievements = true; // Load RPG Leveling achievements from configs/
        public DisplayConfig display = new DisplayConfig();
        public NotificationConfig notifications = new NotificationConfig();
        public TrackingConfig tracking = new TrackingConfig();
        public AdminConfig admin = new AdminConfig();
        public ExportConfig export = new ExportConfig();
        public ItemConfig item = new ItemConfig();
        public TrackerHudConfig trackerHud = new TrackerHudConfig();
        public PointsConfig points = new PointsConfig();
        /**
         * Gson replaces the whole map when config.json contains groupPrefixes, so these defaults
         * apply only when the key is absent. addMissingKeys writes them to the file in that case
         * only.
         */
        public Map<String, GroupPrefix> groupPrefixes = createDefaultGroupPrefixes();

        /** Custom category order (display order = this list). Empty = automatic discovery order. */
        public java.util.List<String> categoryOrder = new java.util.ArrayList<>();

        /** Achievement ids to keep out of play entirely. They stay visible; only tracking pauses. */
        public java.util.List<String> disabledAchievements = new java.util.ArrayList<>();

        /**
         * Custom icon per category: category name to an icon value.
         * Categories without an entry keep the client's built-in icon.
         */
        public java.util.Map<String, String> categoryIcons = new java.util.LinkedHashMap<>();

        // Default group prefixes for common setups
        private static Map<String, GroupPrefix> createDefaultGroupPrefixes() {
            Map<String, GroupPrefix> defaults = new LinkedHashMap<>();
            defaults.put("admin", new GroupPrefix("Admin", "#FF5555", 100));
            defaults.put("moderator", new GroupPrefix("Mod", "#55FF55", 50));
            defaults.put("vip", new GroupPrefix("VIP", "#FFAA00", 30));
            // This entry is the fallback getGroupPrefixForGroups returns for players with no
            // groups or no matching group.
            defaults.put("default", new GroupPrefix(null, "#AAAAAA", 0)); // Default for regular players
            return defaults;
        }
    }

    public static class DisplayConfig {
        // Display mode: "nametag", "chat", or "both"
        public String displayMode = "both";

        // Title position in nametag: "prefix" (before name) or "postfix" (after name)
        public String titlePosition = "prefix";

        // Nametag format: placeholders {title}, {name}
        public String nametagFormat = "{title}\n{name}";

        // Chat format: placeholders {title}, {name}, {message}
        public String chatFormat = "[{title}] {name}: {message}";

        // Title color (hex)
        public String titleColor = "#FFD700";

        // RPG Leveling Level display
        public boolean showRpgLevel = false;        // Show player level in nametag/chat
        public String rpgLevelFormat = "Lv.{level}"; // Format for level display
        public String rpgLevelColor = "#55FFFF";    // Color for level display
        public String rpgLevelPosition = "after_name";

        // Rarity and server-first display
        public boolean showRarity = true;
        public boolean showServerFirst = true;
    }

    public static class NotificationConfig {
        public boolean enabled = true;

        // Default notification style
        public String displayMode = "banner";

        public int displayDurationMs = 5000;      // ms
        public boolean showRewardsInBanner = true; // Show rewards list in the notification
        public boolean broadcastToChat = false;    // Server-wide chat broadcast on unlock
        public String broadcastFormat = "{player} unlocked: {achievement}";
        public boolean pendingRewardHint = true;

        /** Fallback text, used only when no language file is present. */
        public static final String DEFAULT_BROADCAST_FORMAT = "{player} unlocked: {achievement}";
    }

    /**
     * Points an achievement is worth per difficulty.
     *
     * This is NOT an in-game currency: it backs the per-difficulty counts in
     * status exports.
     */
    public static class PointsConfig {
        public int easy = 10;
        public int normal = 10;
        public int hard = 25;
        public int epic = 50;
        public int legendary = 100;

        /** Points awarded for one completed achievement of the given difficulty (never negative). */
        public int forDifficulty(String difficulty) {
            // Matching is case-sensitive, so "Epic" falls back to normal. Negative configured
            // values yield 0.
            if (difficulty == null) return Math.max(0, normal);
            int points = switch (difficulty) {
                case "easy" -> easy;
                case "hard" -> hard;
                case "epic" -> epic;
                case "legendary" -> legendary;
                default -> normal;
            };
            return Math.max(0, points);
        }
    }

    public static class TrackingConfig {
        public int saveIntervalSeconds = 300;
        public boolean enableExploration = true;
        public boolean enableCombat = true;
        public boolean enableProgression = true;
        public boolean enableSocial = true;
        public boolean ignoreCreativeMode = true;
    }

    public static class AdminConfig {
        public boolean cascadeRevoke = false;       // Auto-revoke dependent achievements
        public boolean cascadeRevokeWarning = true; // Warn when cascade revoking
        public boolean bypassPrerequisites = false; // Admin grant bypasses prerequisite checks (off by default)
    }

    /** Configuration for achievements export feature */
    public static class ExportConfig {
        public boolean enabled = true;                    // Enable export feature
        public int intervalSeconds = 300;                 // Auto-export interval in seconds
        public boolean exportGlobalStats = true;          // Include global statistics
        public boolean exportLeaderboards = true;         // Include top player leaderboards
        public boolean exportRecentUnlocks = true;        // Include recent unlock events
        public int leaderboardSize = 100;                 // Number of entries in leaderboards
        public int recentUnlocksSize = 50;                // Number of entries in recent unlocks
        public boolean includePlayerTotals = true;        // Track per-player total achievement counts;
                                                          // off = only global/community totals
    }

    /** Configuration for the achievement book item */
    public static class ItemConfig {
        public boolean enabled = true;               // Enable book item feature
        public String itemId = "AchievementBook";    // Item ID of the book
        public boolean giveOnFirstJoin = true;       // Give book on first join
        public boolean giveOnEveryJoin = false;      // Ensure book on every join
        public int hotbarSlot = 7;                   // Preferred hotbar slot
        public int giveDelaySeconds = 3;             // Delay before giving item after join
    }

    /** Configuration for the tracker HUD overlay */
    public static class TrackerHudConfig {
        public boolean enabled = true;               // Enable the tracker HUD overlay
    }

    /** Check if the tracker HUD overlay is enabled in config */
    public boolean isTrackerHudEnabled() {
        ConfigData data = state.data();
        // A null trackerHud section counts as disabled here. The other sections are instead filled
        // with defaults by their getters.
        return data.trackerHud != null && data.trackerHud.enabled;
    }
}
