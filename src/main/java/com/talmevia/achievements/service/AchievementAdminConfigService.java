/*
 * Keeps an editable working copy of the achievement plugin's config.json, plus custom
 * achievements, custom lootbags and per-language localization text, and writes them back to the
 * data folder. loadWorkingCopy parses config.json, fills missing sections and stores a JSON
 * snapshot. hasUnsavedChanges compares the current working copy against that snapshot. Custom
 * achievements and lootbags load lazily on first access, and a per-file failure flag stops an
 * unreadable file from being overwritten. Localization reads merge the main file and its custom_
 * file into a per-language cache, while writes go only to the custom_ file. saveAllChanges writes
 * everything, clears that cache, reloads the plugin and re-reads the working copy.
 */
package com.talmevia.achievements.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.config.GroupPrefix;
import com.talmevia.achievements.config.LootbagConfig;
import com.talmevia.achievements.config.LootbagDefinition;
import com.kyuubisoft.core.api.CoreAPI;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Admin config service for the Achievement admin dashboard.
 */
public class AchievementAdminConfigService {

    private static final Logger LOGGER = Logger.getLogger("Achievements Admin");
    /**
     * The same instance produces both the snapshot and the later comparison JSON, so their
     * formatting matches and only real field differences count.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final AchievementPlugin plugin;
    /**
     * Source of the data and custom folders, the live language, and load() for reloadFromDisk.
     */
    private final AchievementConfig config;

    /**
     * Null until the first loadWorkingCopy. getConfigData loads it lazily, but the group-prefix
     * mutators and getters read this field directly, so one of those loads must have run first.
     */
    private AchievementConfig.ConfigData workingCopy;
    /**
     * JSON of the working copy as of the last load; hasUnsavedChanges compares against it.
     */
    private String snapshotJson;

    /** True when config.json exists but could not be read. */
    private boolean configLoadFailed;

    /** Custom achievements stored in custom_achievements.json. */
    private List<AchievementDefinition> customAchievements;

    /** Custom lootbags stored in custom/custom_lootbags.json. */
    private Map<String, LootbagDefinition> customLootbags;

    /** True when custom_achievements.json exists but could not be read. */
    private boolean customAchievementsLoadFailed;

    /** True when custom_lootbags.json exists but could not be read. */
    private boolean customLootbagsLoadFailed;

    /**
     * Does no file I/O; every data set loads on first use.
     */
    public AchievementAdminConfigService(AchievementPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getAchievementConfig();
    }

    // ===== Working Copy =====

    public void loadWorkingCopy() {
        Path configFile = config.getDataFolder().resolve("config.json");
        // Reset on each load so a successful read clears an earlier failure and lets saving
        // resume.
        this.configLoadFailed = false;
        if (Files.exists(configFile)) {
            try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
                AchievementConfig.ConfigData loaded = GSON.fromJson(reader, AchievementConfig.ConfigData.class);
                // Gson returns null for an empty file, which falls back to defaults rather than
                // leaving a null working copy.
                if (loaded != null) {
                    this.workingCopy = loaded;
                } else {
                    this.workingCopy = new AchievementConfig.ConfigData();
                }
            } catch (Exception e) {
                // A file that fails to parse is replaced by defaults in the working copy; a later
                // save leaves config.json unchanged.
                LOGGER.severe("Admin panel: Failed to read config.json: " + e.getMessage());
                this.workingCopy = new AchievementConfig.ConfigData();
                this.configLoadFailed = true;
            }
        } else {
            this.workingCopy = new AchievementConfig.ConfigData();
        }
        // The language always comes from the live config, not from the file, so a save writes the
        // currently active language.
        this.workingCopy.language = config.getLanguage();
        // Defaults are filled before the snapshot; in the other order, freshly filled sections
        // would differ from the snapshot and count as unsaved changes.
        ensureNotNull();
        takeSnapshot();
    }

    /**
     * Steps run in order: write files, clear the localization cache, reload the plugin, then
     * re-read the working copy. An exception while writing config.json skips all later steps. The
     * two custom savers catch their own errors, so their failures do not stop the reload.
     */
    public void saveAllChanges() {
        try {
            // Save main config.json
            Path dataFolder = config.getDataFolder();
            Path configFile = dataFolder.resolve("config.json");
            // Creates the data folder itself, since configFile's parent is dataFolder.
            Files.createDirectories(configFile.getParent());
            if (this.configLoadFailed) {
                LOGGER.warning("Admin panel: config.json could not be read earlier; leaving it unchanged");
            } else {
                try (Writer writer = Files.newBufferedWriter(configFile, StandardCharsets.UTF_8)) {
                    GSON.toJson(this.workingCopy, writer);
                }
            }

            // Save custom achievements if loaded
            if (this.customAchievements != null) {
                // Only written when loaded, so a file the admin never opened is not read and
                // rewritten.
                saveCustomAchievements();
            }

            // Save custom lootbags if loaded
            if (this.customLootbags != null) {
                saveCustomLootbags();
            }

            // Clear localization cache so next reload picks up changes
            clearLocalizationCache();

            // Reload all configs
            plugin.reloadAll();

            // Take a fresh snapshot after save
            loadWorkingCopy();

            if (CoreAPI.isDebug()) {
                LOGGER.info("Admin panel: All changes saved successfully");
            }
        } catch (Exception e) {
            LOGGER.severe("Admin panel: Failed to save changes: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Only the working copy reverts. Custom achievement and lootbag edits already in memory are
     * kept, because loadWorkingCopy does not reset them.
     */
    public void discardChanges() {
        loadWorkingCopy();
    }

    public void reloadFromDisk() {
        try {
            // Runs before loadWorkingCopy so the language copied into the working copy comes from
            // the freshly loaded config.
            config.load();
            loadWorkingCopy();
            if (CoreAPI.isDebug()) {
                LOGGER.info("Admin panel: Config reloaded from disk");
            }
        } catch (Exception e) {
            LOGGER.severe("Admin panel: Failed to reload from disk: " + e.getMessage());
        }
    }

    public boolean hasUnsavedChanges() {
        // Returns false before any load. Custom achievements, lootbags and localization edits are
        // not part of this comparison.
        if (this.workingCopy == null || this.snapshotJson == null) return false;
        return !GSON.toJson(this.workingCopy).equals(this.snapshotJson);
    }

    // ===== Working Copy Accessors =====

    public AchievementConfig.ConfigData getConfigData() {
        // Lazy load, so the section getters below always see a non-null copy with filled sections.
        if (this.workingCopy == null) loadWorkingCopy();
        return this.workingCopy;
    }

    public AchievementConfig.DisplayConfig getDisplayConfig() {
        return getConfigData().display;
    }

    public AchievementConfig.NotificationConfig getNotificationConfig() {
        return getConfigData().notifications;
    }

    public AchievementConfig.TrackingConfig getTrackingConfig() {
        return getConfigData().tracking;
    }

    public AchievementConfig.AdminConfig getAdminConfig() {
        return getConfigData().admin;
    }

    public AchievementConfig.ExportConfig getExportConfig() {
        return getConfigData().export;
    }

    public Map<String, GroupPrefix> getGroupPrefixes() {
        var prefixes = getConfigData().groupPrefixes;
        // The empty fallback map is not attached to the working copy, so entries put into it are
        // lost.
        return prefixes != null ? prefixes : new java.util.LinkedHashMap<>();
    }

    public void addGroupPrefix(String name, GroupPrefix prefix) {
        if (this.workingCopy.groupPrefixes == null) {
            this.workingCopy.groupPrefixes = new java.util.LinkedHashMap<>();
        }
        // Keys are lowercased, so "Admin" and "admin" share one entry. add, update, remove and get
        // all lowercase the same way.
        this.workingCopy.groupPrefixes.put(name.toLowerCase(), prefix);
    }

    public void removeGroupPrefix(String name) {
        if (this.workingCopy.groupPrefixes != null) {
            this.workingCopy.groupPrefixes.remove(name.toLowerCase());
        }
    }

    /**
     * Unlike add, this does nothing while the map is null. When the map exists it inserts the name
     * even if it was absent.
     */
    public void updateGroupPrefix(String name, GroupPrefix prefix) {
        if (this.workingCopy.groupPrefixes != null) {
            this.workingCopy.groupPrefixes.put(name.toLowerCase(), prefix);
        }
    }

    public GroupPrefix getGroupPrefix(String name) {
        if (this.workingCopy.groupPrefixes == null) return null;
        return this.workingCopy.groupPrefixes.get(name.toLowerCase());
    }

    // ===== Custom Achievements =====

    public void loadCustomAchievements() {
        // Starts from an empty list so a missing folder, missing file or parse error still leaves
        // a non-null list, and the lazy getters do not read the file again.
        this.customAchievements = new ArrayList<>();
        this.customAchievementsLoadFailed = false;
        Path customFolder = config.getCustomFolder();
        // With no custom folder configured, nothing is read and the list stays empty.
        if (customFolder == null) return;

        Path customFile = customFolder.resolve("custom_achievements.json");
        if (!Files.exists(customFile)) return;

        try (Reader reader = Files.newBufferedReader(customFile, StandardCharsets.UTF_8)) {
            AchievementConfig.AchievementsWrapper wrapper =
                    GSON.fromJson(reader, AchievementConfig.AchievementsWrapper.class);
            // A null wrapper (empty file) or a missing achievements array leaves the empty list in
            // place.
            if (wrapper != null && wrapper.achievements != null) {
                this.customAchievements = new ArrayList<>(wrapper.achievements);
            }
            if (CoreAPI.isDebug()) {
                LOGGER.info("Admin panel: Loaded " + this.customAchievements.size() + " custom achievements");
            }
        } catch (Exception e) {
            LOGGER.severe("Admin panel: Failed to load custom achievements: " + e.getMessage());
            // The list stays empty here; this flag makes saveCustomAchievements refuse to write it
            // over the unreadable file.
            this.customAchievementsLoadFailed = true;
        }
    }

    public void saveCustomAchievements() {
        Path customFolder = config.getCustomFolder();
        if (customFolder == null) {
            // Falls back to the data folder's custom subfolder when the config reports no custom
            // folder.
            customFolder = config.getDataFolder().resolve("custom");
        }

        try {
            Files.createDirectories(customFolder);
            Path customFile = customFolder.resolve("custom_achievements.json");

            AchievementConfig.AchievementsWrapper wrapper = new AchievementConfig.AchievementsWrapper();
            if (this.customAchievements == null) {
                // Loading here makes the failure check below valid even when this method is called
                // directly before any read.
                loadCustomAchievements();
            }
            if (this.customAchievementsLoadFailed) {
                LOGGER.warning("Admin panel: custom_achievements.json could not be read earlier; leaving it unchanged");
                return;
            }
            // The wrapper holds the live list itself, not a copy.
            wrapper.achievements = this.customAchievements;

            try (Writer writer = Files.newBufferedWriter(customFile, StandardCharsets.UTF_8)) {
                GSON.toJson(wrapper, writer);
            }
            if (CoreAPI.isDebug()) {
                LOGGER.info("Admin panel: Saved " + wrapper.achievements.size() + " custom achievements");
            }
        } catch (Exception e) {
            LOGGER.severe("Admin panel: Failed to save custom achievements: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public List<AchievementDefinition> getCustomAchievements() {
        if (this.customAchievements == null) loadCustomAchievements();
        return this.customAchievements;
    }

    public AchievementDefinition findCustomAchievement(String id) {
        for (AchievementDefinition def : getCustomAchievements()) {
            // Returns the first match. Entries with a null id are skipped, and a null id argument
            // matches nothing.
            if (def.getId() != null && def.getId().equals(id)) return def;
        }
        return null;
    }

    public void addCustomAchievement(AchievementDefinition def) {
        if (this.customAchievements == null) loadCustomAchievements();
        def.setCustom(true);
        // Appends without a duplicate check. With two entries sharing an id, find and update act
        // on the first one, while remove drops both.
        this.customAchievements.add(def);
    }

    /**
     * Replaces the first entry whose id equals oldId in place, keeping its position, and appends
     * when none matches. For example, [a, b] updated at "b" with c gives [a, c]; updating "x" with
     * d then gives [a, c, d].
     */
    public void updateCustomAchievement(String oldId, AchievementDefinition def) {
        if (this.customAchievements == null) loadCustomAchievements();
        def.setCustom(true);
        for (int i = 0; i < this.customAchievements.size(); i++) {
            if (this.customAchievements.get(i).getId() != null && this.customAchievements.get(i).getId().equals(oldId)) {
                this.customAchievements.set(i, def);
                return;
            }
        }
        this.customAchievements.add(def);
    }

    public void removeCustomAchievement(String id) {
        if (this.customAchievements == null) loadCustomAchievements();
        // Removes every entry with that id. The id must be non-null because equals is called on
        // it.
        this.customAchievements.removeIf(def -> id.equals(def.getId()));
    }

    // ===== Custom Lootbags =====

    public void loadCustomLootbags() {
        this.customLootbags = new LinkedHashMap<>();
        this.customLootbagsLoadFailed = false;
        // Always reads from the data folder's custom subfolder, independent of getCustomFolder.
        Path customFolder = config.getDataFolder().resolve("custom");
        Path customFile = customFolder.resolve("custom_lootbags.json");
        if (!Files.exists(customFile)) return;

        try (Reader reader = Files.newBufferedReader(customFile, StandardCharsets.UTF_8)) {
            LootbagConfig loaded = GSON.fromJson(reader, LootbagConfig.class);
            if (loaded != null && loaded.getAllLootbags() != null) {
                for (var entry : loaded.getAllLootbags().entrySet()) {
                    // Map keys are authoritative: each definition's id is overwritten with its
                    // key. The LinkedHashMap keeps the file's order.
                    entry.getValue().setId(entry.getKey());
                    this.customLootbags.put(entry.getKey(), entry.getValue());
                }
            }
            if (CoreAPI.isDebug()) {
                LOGGER.info("Admin panel: Loaded " + this.customLootbags.size() + " custom lootbags");
            }
        } catch (Exception e) {
            LOGGER.severe("Admin panel: Failed to load custom lootbags: " + e.getMessage());
            // The map stays empty or partly filled; the flag blocks saveCustomLootbags from
            // writing over the file.
            this.customLootbagsLoadFailed = true;
        }
    }

    /**
     * Does not load lazily. If it is called before any load, the null map is written as an empty
     * lootbags object.
     */
    public void saveCustomLootbags() {
        if (this.customLootbagsLoadFailed) {
            LOGGER.warning("Admin panel: custom_lootbags.json could not be read earlier; leaving it unchanged");
            return;
        }
        Path customFolder = config.getDataFolder().resolve("custom");
        try {
            Files.createDirectories(customFolder);
            Path customFile = customFolder.resolve("custom_lootbags.json");

            // Build wrapper manually
            java.util.Map<String, Object> wrapper = new java.util.LinkedHashMap<>();
            wrapper.put("configVersion", 3);
            // A null map becomes an empty object, so the file always has a lootbags key.
            wrapper.put("lootbags", this.customLootbags != null ? this.customLootbags : new java.util.LinkedHashMap<>());

            try (Writer writer = Files.newBufferedWriter(customFile, StandardCharsets.UTF_8)) {
                GSON.toJson(wrapper, writer);
            }
            if (CoreAPI.isDebug()) {
                LOGGER.info("Admin panel: Saved " + (this.customLootbags != null ? this.customLootbags.size() : 0) + " custom lootbags");
            }
        } catch (Exception e) {
            LOGGER.severe("Admin panel: Failed to save custom lootbags: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public Map<String, LootbagDefinition> getCustomLootbags() {
        if (this.customLootbags == null) loadCustomLootbags();
        return this.customLootbags;
    }

    public LootbagDefinition findCustomLootbag(String id) {
        // Lazily loads on first use; returns null for an unknown id.
        return getCustomLootbags().get(id);
    }

    public void addCustomLootbag(String id, LootbagDefinition def) {
        // Like the getters, this reads custom_lootbags.json when nothing is loaded yet.
        if (this.customLootbags == null) loadCustomLootbags();
        def.setId(id);
        // put replaces any existing lootbag with the same id.
        this.customLootbags.put(id, def);
    }

    /**
     * No-op until lootbags are loaded. A rename removes the old key and puts the new one, so the
     * entry moves to the end of the order. Keeping the same id replaces the entry in place.
     */
    public void updateCustomLootbag(String oldId, String newId, LootbagDefinition def) {
        if (this.customLootbags == null) return;
        if (!oldId.equals(newId)) {
            this.customLootbags.remove(oldId);
        }
        def.setId(newId);
        this.customLootbags.put(newId, def);
    }

    public void removeCustomLootbag(String id) {
        // Like update, this acts only on an already loaded map.
        if (this.customLootbags == null) return;
        this.customLootbags.remove(id);
    }

    public boolean isCustomLootbag(String id) {
        return getCustomLootbags().containsKey(id);
    }

    // ===== Lootbag Localization =====

    public void saveLootbagLocalization(String lootbagId, Map<String, String[]> locData) {
        // Index 0 is the name and index 1 the description. Null slots are skipped; an empty string
        // removes the key from the custom file. Each set call re-reads and rewrites that
        // language's custom file.
        for (var entry : locData.entrySet()) {
            String lang = entry.getKey();
            String[] values = entry.getValue();
            if (values.length >= 1 && values[0] != null) {
                setLocalizationValue(lang, "lootbag.name." + lootbagId, values[0]);
            }
            if (values.length >= 2 && values[1] != null) {
                setLocalizationValue(lang, "lootbag.desc." + lootbagId, values[1]);
            }
        }
    }

    // ===== Localization =====

    private static final java.lang.reflect.Type MAP_TYPE =
            new TypeToken<Map<String, String>>() {}.getType();

    /** Cache of merged localization data per language ({@code lang -> Map<key, value>}). */
    private final Map<String, Map<String, String>> localizationCache = new HashMap<>();

    public Map<String, String> loadLocalizationFile(String lang) {
        // Returns the cached map object itself; setLocalizationValue mutates it in place.
        if (localizationCache.containsKey(lang)) return localizationCache.get(lang);

        Map<String, String> merged = new LinkedHashMap<>();

        // Load main localization/{lang}.json
        Path locFolder = config.getDataFolder().resolve("localization");
        Path mainFile = locFolder.resolve(lang + ".json");
        if (Files.exists(mainFile)) {
            try {
                String content = new String(Files.readAllBytes(mainFile), StandardCharsets.UTF_8);
                Map<String, String> map = GSON.fromJson(content, MAP_TYPE);
                // A file that fails to parse is logged and skipped; the other file still
                // contributes.
                if (map != null) merged.putAll(map);
            } catch (Exception e) {
                LOGGER.warning("Admin panel: Failed to read " + lang + ".json: " + e.getMessage());
            }
        }

        // Load localization/custom_{lang}.json (overrides main)
        Path customFile = locFolder.resolve("custom_" + lang + ".json");
        if (Files.exists(customFile)) {
            try {
                String content = new String(Files.readAllBytes(customFile), StandardCharsets.UTF_8);
                Map<String, String> map = GSON.fromJson(content, MAP_TYPE);
                // Applied after the main file, so a custom_ value wins for the same key.
                if (map != null) merged.putAll(map);
            } catch (Exception e) {
                LOGGER.warning("Admin panel: Failed to read custom_" + lang + ".json: " + e.getMessage());
            }
        }

        // Even an empty result is cached, so files changed on disk stay unseen until
        // clearLocalizationCache.
        localizationCache.put(lang, merged);
        return merged;
    }

    public String getLocalizationValue(String lang, String key) {
        Map<String, String> map = loadLocalizationFile(lang);
        return map.get(key);
    }

    /**
     * A non-empty value updates the cached map in place. A null or empty value drops the whole
     * language from the cache, so the next read re-merges from disk and the main file's value for
     * the key shows again. Either way, the custom_ file is then rewritten in full.
     */
    public void setLocalizationValue(String lang, String key, String value) {
        Map<String, String> map = loadLocalizationFile(lang);
        if (value != null && !value.isEmpty()) {
            map.put(key, value);
        } else {
            localizationCache.remove(lang);
        }

        // Only write to custom_{lang}.json (never overwrite main file)
        Path locFolder = this.config.getDataFolder().resolve("localization");
        Path customFile = locFolder.resolve("custom_" + lang + ".json");
        Map<String, String> customMap = new LinkedHashMap<>();
        if (Files.exists(customFile)) {
            try {
                String content = new String(Files.readAllBytes(customFile), StandardCharsets.UTF_8);
                Map<String, String> existing = GSON.fromJson(content, MAP_TYPE);
                if (existing != null) customMap.putAll(existing);
            } catch (Exception e) {
                LOGGER.warning("Admin panel: Failed to read custom_" + lang + ".json: " + e.getMessage());
                // When the custom file cannot be parsed, nothing is written. A non-empty value may
                // already sit in the cache without reaching disk.
                return;
            }
        }
        if (value != null && !value.isEmpty()) {
            customMap.put(key, value);
        } else {
            // Removing only affects the custom_ file; a value for the same key in the main file
            // stays.
            customMap.remove(key);
        }
        try {
            Files.createDirectories(locFolder);
            try (Writer writer = Files.newBufferedWriter(customFile, StandardCharsets.UTF_8)) {
                GSON.toJson(customMap, writer);
            }
        } catch (Exception e) {
            LOGGER.severe("Admin panel: Failed to write custom_" + lang + ".json: " + e.getMessage());
        }
    }

    // ===== Achievement Localization Helpers =====

    public void saveAchievementLocalization(String achId, Map<String, String[]> locData) {
        saveAchievementLocalization(achId, null, locData);
    }

    /**
     * For achId "first_kill" and a null titleId, the title goes to
     * "achievements.title.first_kill". Indexes 0 to 2 are name, description and title.
     */
    public void saveAchievementLocalization(String achId, String titleId, Map<String, String[]> locData) {
        // Falls back to achId when titleId is null or empty
        String titleKey = (titleId != null && !titleId.isEmpty()) ? titleId : achId;
        for (var entry : locData.entrySet()) {
            String lang = entry.getKey();
            String[] values = entry.getValue();
            if (values.length >= 1 && values[0] != null) {
                setLocalizationValue(lang, "achievements.name." + achId, values[0]);
            }
            if (values.length >= 2 && values[1] != null) {
                setLocalizationValue(lang, "achievements.desc." + achId, values[1]);
            }
            if (values.length >= 3 && values[2] != null) {
                setLocalizationValue(lang, "achievements.title." + titleKey, values[2]);
            }
        }
    }

    public void clearLocalizationCache() {
        // Needed after disk changes made outside setLocalizationValue, since cached languages are
        // otherwise never re-read.
        localizationCache.clear();
    }

    // ===== Deep Copy =====

    private <T> T deepCopy(T original, Class<T> clazz) {
        // The copy is built by serializing to JSON and parsing back, so it holds only the fields
        // Gson serializes.
        if (original == null) return null;
        String json = GSON.toJson(original);
        return GSON.fromJson(json, clazz);
    }

    private void takeSnapshot() {
        this.snapshotJson = GSON.toJson(this.workingCopy);
    }

    private void ensureNotNull() {
        if (this.workingCopy == null) this.workingCopy = new AchievementConfig.ConfigData();
        if (this.workingCopy.language == null) this.workingCopy.language = "en-US";
        if (this.workingCopy.display == null) this.workingCopy.display = new AchievementConfig.DisplayConfig();
        if (this.workingCopy.notifications == null) this.workingCopy.notifications = new AchievementConfig.NotificationConfig();
        if (this.workingCopy.tracking == null) this.workingCopy.tracking = new AchievementConfig.TrackingConfig();
        if (this.workingCopy.admin == null) this.workingCopy.admin = new AchievementConfig.AdminConfig();
        if (this.workingCopy.export == null) this.workingCopy.export = new AchievementConfig.ExportConfig();
        // Each section becomes its default object, so the section getters never return null after
        // a load.
        if (this.workingCopy.groupPrefixes == null) this.workingCopy.groupPrefixes = new java.util.LinkedHashMap<>();
    }

}
