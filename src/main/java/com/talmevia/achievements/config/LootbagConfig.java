/*
 * Builds the lootbag template map from two JSON files under a given folder: a standard file,
 * extracted from bundled defaults and rewritten when its stored version is older than the current
 * one or cannot be read, and an optional custom file merged over it. load runs these steps in a
 * fixed order, so custom templates replace standard ones that share a key. Each template's ID is
 * set from its map key while merging. The class also serves as the Gson shape of every file, which
 * holds a configVersion and a lootbags map. Failures are logged, and whatever was already loaded
 * stays in place.
 */
package com.talmevia.achievements.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Lootbag templates loaded from configs/lootbags.json.
 * Also supports custom lootbags from custom/custom_lootbags.json.
 */
public class LootbagConfig
{
    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");
    /**
     * Pretty printing writes the extracted and exported files indented across lines.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * A standard file whose configVersion is below this is backed up and replaced with the bundled
     * defaults; extraction stamps this value into the file it writes.
     */
    private static final int CURRENT_LOOTBAGS_VERSION = 4;

    /**
     * Keyed by lootbag ID; this is also the field Gson fills from each file's "lootbags" object.
     */
    private Map<String, LootbagDefinition> lootbags = new HashMap<>();
    /**
     * Starts at 0, so a file without a configVersion reads as version 0 and counts as outdated.
     */
    private int configVersion = 0;

    /**
     * Loads lootbags from separate files:
     * - configs/lootbags.json (standard lootbags, auto-extracted)
     * - custom/custom_lootbags.json (user custom lootbags)
     * - custom/custom_lootbags.json.example (copy template for custom lootbags)
     */
    public static LootbagConfig load(Path configFolder)
    {
        LootbagConfig config = new LootbagConfig();

        // A null folder yields an empty config without touching the disk.
        if (configFolder == null)
        {
            LOGGER.warning("No config folder specified - using empty lootbag config");
            return config;
        }

        Path configsFolder = configFolder.resolve("configs");
        Path customFolder = configFolder.resolve("custom");

        try
        {
            Files.createDirectories(configsFolder);
            Files.createDirectories(customFolder);
        }
        catch (IOException e)
        {
            // Failure here is only logged; later reads then find no files, and later writes fail
            // and log their own warnings.
            LOGGER.warning("Failed to create config directories: " + e.getMessage());
        }

        // Load standard lootbags
        config.loadStandardLootbags(configsFolder);

        // Load custom lootbags (overwrite standard if same ID)
        config.loadCustomLootbags(customFolder);

        // Create template file (.example for custom lootbags)
        extractCustomTemplate(customFolder);

        // Counts merged entries, so a custom template that overrides a standard one is counted
        // once.
        LOGGER.info("Loaded " + config.lootbags.size() + " total lootbag templates");
        return config;
    }

    /**
     * Loads or extracts standard lootbags from JAR defaults.
     */
    private void loadStandardLootbags(Path configsFolder)
    {
        Path standardConfig = configsFolder.resolve("lootbags.json");

        // Check version and update if needed
        boolean needsUpdate = false;
        if (Files.exists(standardConfig))
        {
            try (Reader reader = Files.newBufferedReader(standardConfig, StandardCharsets.UTF_8))
            {
                // The whole file is parsed just to read configVersion; an empty file gives null,
                // which leaves needsUpdate false.
                LootbagConfig existing = GSON.fromJson(reader, LootbagConfig.class);
                if (existing != null && existing.configVersion < CURRENT_LOOTBAGS_VERSION)
                {
                    if (CoreAPI.isDebug())
                    {
                        LOGGER.info("Lootbags config version " + existing.configVersion +
                                " is outdated (current: " + CURRENT_LOOTBAGS_VERSION + "), updating...");
                    }
                    needsUpdate = true;

                    // The backup name carries the old version, so version 3 is copied to
                    // lootbags.json.backup-v3, replacing any earlier backup of that version.
                    Path backup = configsFolder.resolve("lootbags.json.backup-v" + existing.configVersion);
                    Files.copy(standardConfig, backup,
                            StandardCopyOption.REPLACE_EXISTING);
                    if (CoreAPI.isDebug())
                    {
                        LOGGER.info("Created backup: " + backup.getFileName());
                    }
                }
            }
            catch (Exception e)
            {
                LOGGER.warning("Failed to check lootbags version: " + e.getMessage());
                // A file that cannot be read or parsed is marked for replacement from defaults,
                // with no backup taken.
                needsUpdate = true;
            }
        }

        // Runs when the file is missing or marked for update; if extraction fails, the next step
        // loads whatever file exists.
        if (!Files.exists(standardConfig) || needsUpdate)
        {
            extractStandardLootbags(configsFolder);
        }

        // Load standard lootbags
        if (Files.exists(standardConfig))
        {
            // Reads the file again, since it may now hold the freshly extracted defaults.
            try (Reader reader = Files.newBufferedReader(standardConfig, StandardCharsets.UTF_8))
            {
                LootbagConfig standardLootbags = GSON.fromJson(reader, LootbagConfig.class);
                if (standardLootbags != null && standardLootbags.lootbags != null)
                {
                    // Set IDs from map keys
                    for (Map.Entry<String, LootbagDefinition> entry : standardLootbags.lootbags.entrySet())
                    {
                        // The map key overrides any ID the entry carries, so key "starter" sets ID
                        // "starter".
                        entry.getValue().setId(entry.getKey());
                    }
                    // putAll replaces same-key entries already in the map; when called from load
                    // the map is still empty at this point.
                    lootbags.putAll(standardLootbags.lootbags);
                    if (CoreAPI.isDebug())
                    {
                        LOGGER.info("Loaded " + standardLootbags.lootbags.size() + " standard lootbag templates");
                    }
                }
            }
            catch (Exception e)
            {
                LOGGER.warning("Failed to load standard lootbags: " + e.getMessage());
            }
        }
    }

    /**
     * Extracts standard lootbags.json from JAR defaults.
     */
    private void extractStandardLootbags(Path configsFolder)
    {
        // Reads the bundled resource from the classpath; a null stream means it is not packaged,
        // and that is only logged.
        try (InputStream is = LootbagConfig.class.getResourceAsStream("/defaults/lootbags.json"))
        {
            if (is != null)
            {
                try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8))
                {
                    // The defaults are parsed and written out again rather than copied byte for
                    // byte, so the written file gets the current version stamp and Gson's
                    // formatting.
                    LootbagConfig defaults = GSON.fromJson(reader, LootbagConfig.class);
                    if (defaults != null)
                    {
                        defaults.configVersion = CURRENT_LOOTBAGS_VERSION;

                        Path targetFile = configsFolder.resolve("lootbags.json");
                        // Opening the writer truncates any existing lootbags.json, which is how an
                        // outdated file gets replaced.
                        try (Writer writer = Files.newBufferedWriter(targetFile, StandardCharsets.UTF_8))
                        {
                            GSON.toJson(defaults, writer);
                            if (CoreAPI.isDebug())
                            {
                                LOGGER.info("Extracted standard lootbags.json to configs/");
                            }
                        }
                    }
                }
            }
            else
            {
                LOGGER.warning("Could not find defaults/lootbags.json in plugin resources");
            }
        }
        catch (Exception e)
        {
            LOGGER.warning("Failed to extract standard lootbags: " + e.getMessage());
        }
    }

    /**
     * Loads custom lootbags from custom/custom_lootbags.json.
     * These NEVER get overwritten and CAN override standard lootbags with the same ID.
     */
    private void loadCustomLootbags(Path customFolder)
    {
        Path customConfig = customFolder.resolve("custom_lootbags.json");

        if (Files.exists(customConfig))
        {
            try (Reader reader = Files.newBufferedReader(customConfig, StandardCharsets.UTF_8))
            {
                LootbagConfig customLootbags = GSON.fromJson(reader, LootbagConfig.class);
                // A missing or empty lootbags map leaves the standard templates untouched.
                if (customLootbags != null && customLootbags.lootbags != null && !customLootbags.lootbags.isEmpty())
                {
                    int overridden = 0;
                    int added = 0;

                    for (Map.Entry<String, LootbagDefinition> entry : customLootbags.lootbags.entrySet())
                    {
                        // Set IDs from map keys
                        entry.getValue().setId(entry.getKey());

                        // Checked before the put so it still sees whether a standard template
                        // already used this key.
                        if (lootbags.containsKey(entry.getKey()))
                        {
                            overridden++;
                        }
                        else
                        {
                            added++;
                        }
                        // A custom entry replaces the standard one as a whole; fields it leaves
                        // out are not taken from the standard template.
                        lootbags.put(entry.getKey(), entry.getValue());
                    }

                    if (CoreAPI.isDebug())
                    {
                        LOGGER.info("Loaded " + customLootbags.lootbags.size() + " custom lootbag templates (" +
                                added + " new, " + overridden + " overridden)");
                    }
                }
            }
            catch (Exception e)
            {
                LOGGER.warning("Failed to load custom lootbags: " + e.getMessage());
            }
        }
    }

    /**
     * Creates the custom_lootbags.json.example template if it does not exist yet.
     * The .example file is a template/guide - users copy it to custom_lootbags.json.
     */
    private static void extractCustomTemplate(Path customFolder)
    {
        Path exampleFile = customFolder.resolve("custom_lootbags.json.example");

        // Written only when absent, so an edited example file survives later loads.
        if (!Files.exists(exampleFile))
        {
            String exampleContent = """
                {
                  "configVersion": 3,
                  "_comment": "Custom Lootbags - Diese Datei wird NIEMALS überschrieben!",
                  "_usage": "Kopiere diese Datei als 'custom_lootbags.json' und passe sie an.",
                  "lootbags": {
                    "my_custom_lootbag": {
                      "name": "My Custom Lootbag",
                      "description": "A custom lootbag for my server",
                      "icon": "Chest_Gold",
                      "rarity": "rare",
                      "items": [
                        { "itemId": "Ore_Gold", "amount": 10 },
                        { "itemId": "Potion_Health", "amount": 5 }
                      ]
                    },

                    "random_treasure": {
                      "name": "Random Treasure",
                      "description": "Pick random items from a pool",
                      "icon": "Chest_Wood",
                      "rarity": "uncommon",
                      "guaranteedItems": [
                        { "itemId": "Food_Bread", "amount": 5 }
                      ],
                      "pickCount": 2,
                      "allowDuplicates": false,
                      "pool": [
                        { "itemId": "Ore_Iron", "amount": 5, "weight": 50 },
                        { "itemId": "Ore_Gold", "amount": 3, "weight": 30 },
                        { "itemId": "Gem_Ruby", "amount": 1, "weight": 10 }
                      ]
                    }
                  }
                }
                """;

            try
            {
                Files.writeString(exampleFile, exampleContent, StandardCharsets.UTF_8);
                if (CoreAPI.isDebug())
                {
                    LOGGER.info("Created custom_lootbags.json.example template");
                }
            }
            catch (IOException e)
            {
                LOGGER.warning("Failed to create custom lootbags template: " + e.getMessage());
            }
        }
    }

    /**
     * Exports the current configuration to lootbags_export.json in the given folder.
     */
    public void save(Path configFolder)
    {
        // A null folder makes this a no-op.
        if (configFolder == null) return;

        try
        {
            Files.createDirectories(configFolder);
            // Writes to lootbags_export.json, a file that load never reads.
            Path exportFile = configFolder.resolve("lootbags_export.json");
            try (Writer writer = Files.newBufferedWriter(exportFile, StandardCharsets.UTF_8))
            {
                // Serialises this object, so the export holds the merged map including custom
                // overrides; for an instance built by load, configVersion is still 0.
                GSON.toJson(this, writer);
                if (CoreAPI.isDebug())
                {
                    LOGGER.info("Exported lootbag config to: " + exportFile);
                }
            }
        }
        catch (IOException e)
        {
            LOGGER.severe("Failed to export lootbags.json: " + e.getMessage());
        }
    }

    /**
     * Gets a lootbag template by ID.
     */
    public LootbagDefinition getLootbag(String lootbagId)
    {
        // Returns null for an unknown ID.
        return lootbags.get(lootbagId);
    }

    /**
     * Checks if a lootbag exists.
     */
    public boolean hasLootbag(String lootbagId)
    {
        return lootbags.containsKey(lootbagId);
    }

    /**
     * Gets all lootbag templates.
     */
    public Map<String, LootbagDefinition> getAllLootbags()
    {
        // Returns the live map, so changes made through it affect getLootbag and save.
        return lootbags;
    }

    /**
     * Adds a lootbag template.
     */
    public void addLootbag(String id, LootbagDefinition definition)
    {
        // Replaces any template with the same ID; unlike the loaders, this does not set the
        // definition's own ID from the key.
        lootbags.put(id, definition);
    }

    /**
     * Removes a lootbag template.
     */
    public void removeLootbag(String id)
    {
        lootbags.remove(id);
    }

    @Override
    public String toString()
    {
        return "LootbagConfig{templates=" + lootbags.size() + "}";
    }
}
