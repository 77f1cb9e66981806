package com.talmevia.achievements.webeditor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.admin.AtomicFiles;
import com.talmevia.achievements.admin.ContentWriteLock;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.config.AchievementDefinition;
import com.kyuubisoft.core.webeditor.EditorImportRights;
import com.kyuubisoft.core.webeditor.ModConfigProvider;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * Exposes the achievement JSON files to the shared web editor: config.json, the
 * achievement files in configs/ and custom/, and the localization files in
 * localization/.
 *
 * - config.json        -> global plugin settings
 * - configs/<name>.json -> default achievements (key "configs/&lt;name&gt;.json")
 * - custom/<name>.json  -> server owner achievements (key "custom/&lt;name&gt;.json")
 *
 * The achievement files use the array format ({@code "achievements": [...]}).
 * Imported files are written back as pretty printed JSON.
 *
 * Default files whose loading is disabled via <code>loadDefault...</code>{@code =false} are excluded from the export.
 */
public class AchievementConfigProvider implements ModConfigProvider {

    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type STRING_MAP_TYPE = new TypeToken<Map<String, String>>() {}.getType();

    private final AchievementPlugin plugin;

    public AchievementConfigProvider(AchievementPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getModId() {
        return "achievements";
    }

    /**
     * Maps a {@code loadDefault...} flag in {@code config.json} to the web editor
     * payload key of the default achievements file it controls. Flags that are missing or
     * {@code true} leave the file in the payload; {@code false} -> the file is skipped.
     */
    private static final Map<String, String> FLAG_TO_DEFAULT_FILE =
            Map.of("loadDefaultAchievements", "configs/achievements.json");

    /**
     * Collects all editable JSON files of the plugin as-is for the web
     * editor payload: config.json, every configs/*.json and every custom/*.json
     * file is sent under its relative name as a top level payload key.
     *
     * Default files whose loading is disabled via <code>loadDefault...</code>{@code =false} are excluded.
     *
     * @return ordered map of editable relative file names to their JSON
     */
    @Override
    public Map<String, JsonElement> exportConfigs() {
        // The insertion order makes the payload list config.json first, then configs/, then
        // custom/. Order within a folder follows the directory listing.
        Map<String, JsonElement> result = new LinkedHashMap<>();
        AchievementConfig config = plugin.getAchievementConfig();
        Path dataFolder = config.getDataFolder();

        readJsonFile(dataFolder.resolve("config.json"), "config.json", result);
        readJsonFilesFromFolder(dataFolder.resolve("configs"), "configs", result,
                computeDisabledDefaultFiles(dataFolder));
        readJsonFilesFromFolder(dataFolder.resolve("custom"), "custom", result, Set.of());

        return result;
    }

    /**
     * Collects the editable localization files as <code>lang-&gt;(key-&gt;text)</code>
     * for the Language view. Only the translation files directly under
     * {@code localization/} count: the base files of the languages
     * (e.g. {@code de.json}) and the server owner's overrides
     * (<code>custom_&lt;lang&gt;.json</code>, merged on top of the base so the
     * editor starts from the effective texts). Example and backup files are ignored.
     */
    @Override
    public Map<String, Map<String, String>> exportLocalization() {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        Path localizationFolder = plugin.getAchievementConfig().getDataFolder().resolve("localization");
        if (!Files.isDirectory(localizationFolder)) {
            return result;
        }
        List<Path> base = new ArrayList<>();
        List<Path> custom = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(localizationFolder, "*.json")) {
            for (Path file : stream) {
                String fileName = file.getFileName().toString();
                // The glob already limits the listing to *.json, so these markers are matched
                // anywhere in the name, e.g. "de.example.json".
                if (fileName.contains(".example") || fileName.contains(".backup")) {
                    continue;
                }
                if (fileName.startsWith("custom_")) {
                    custom.add(file);
                } else {
                    base.add(file);
                }
            }
        } catch (IOException e) {
            LOGGER.warning("Failed to list localization folder: " + e.getMessage());
        }
        // base files first, then custom overrides merged on top (same language map)
        for (Path file : base) {
            readLocalization(file, languageOf(file), result);
        }
        for (Path file : custom) {
            readLocalization(file, languageOf(file), result);
        }
        return result;
    }

    /** Language code of a localization file: {@code de.json} -> {@code de}, {@code custom_de.json} -> {@code de}. */
    private static String languageOf(Path file) {
        String name = file.getFileName().toString();
        // The "*.json" glob guarantees the suffix, so this cut is safe: "custom_de.json" ->
        // "custom_de" -> "de".
        name = name.substring(0, name.length() - ".json".length());
        return name.startsWith("custom_") ? name.substring("custom_".length()) : name;
    }

    private void readLocalization(Path file, String language, Map<String, Map<String, String>> target) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Map<String, String> translations = GSON.fromJson(reader, STRING_MAP_TYPE);
            // Gson returns null for an empty file; such a file adds no language entry.
            if (translations != null) {
                // several files of one language merge into one translation map
                target.computeIfAbsent(language, k -> new LinkedHashMap<>()).putAll(translations);
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to read localization file " + file.getFileName() + ": " + e.getMessage());
        }
    }

    /**
     * Imports a file from the web editor and returns notes for the save response.
     * Without the console right, console command rewards are guarded by
     * {@link AchievementImportGuard}.
     */
    @Override
    public List<String> importConfig(String fileName, JsonElement data, EditorImportRights rights) {
        try {
            return importGuarded(fileName, data, RightsHolder.mayConsole(rights),
                    RightsHolder.actor(rights));
        } catch (IOException e) {
            // The IOException is rethrown unchecked so the caller sees a failed write; the
            // overload without rights only logs it.
            throw new UncheckedIOException(e);
        }
    }

    /** Null-safe access to the import rights. */
    private static final class RightsHolder {
        static boolean mayConsole(EditorImportRights rights) {
            // Missing rights mean no console right, so the guard always applies.
            return rights != null && rights.mayConsole();
        }

        static String actor(EditorImportRights rights) {
            return rights != null && rights.actor() != null ? rights.actor() : "?";
        }
    }

    /**
     * Import without rights information: console commands are guarded and the
     * resulting notes are logged.
     */
    @Override
    public void importConfig(String fileName, JsonElement data) {
        try {
            // With no rights the guard always runs, and its notes can only go to the log.
            List<String> notes = importGuarded(fileName, data, false, "?");
            for (String note : notes) {
                LOGGER.warning("Web editor import " + fileName + ": " + note);
            }
        } catch (IOException e) {
            LOGGER.warning("Failed to write config file " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * Imports into the plugin's data folder via {@link #importInto}, using the running
     * achievements for the guard.
     */
    private List<String> importGuarded(String fileName, JsonElement data, boolean mayConsole,
            String actor) throws IOException {
        return importInto(plugin.getAchievementConfig().getDataFolder(), fileName, data,
                mayConsole, actor, this::runningAchievement);
    }

    /**
     * Writes {@code data} to the file under {@code dataFolder} named by {@code fileName},
     * applying the guard ({@link AchievementImportGuard}) first. Returns import notes
     * (empty if there is nothing to note).
     */
    public static List<String> importInto(Path dataFolder, String fileName, JsonElement data,
            boolean mayConsole, String actor, Function<String, JsonObject> running) throws IOException {

        // Normalizing first folds "configs/../x.json" into "x.json", so the check below judges the
        // path that will actually be written.
        Path targetFile = dataFolder.resolve(fileName).normalize();
        // Path-traversal guard: only config files inside the data folder may be written.
        if (!isConfigFile(dataFolder, targetFile)) {
            LOGGER.warning("Rejected web editor import of a non-config file: " + fileName);
            return List.of("rejected (not a config file)");
        }
        // The null check comes after the path check, so a bad name is still reported even when
        // there is no data.
        if (data == null) {
            return List.of();
        }
        List<String> notes;
        // The ContentWriteLock serializes content writes; the merge logic below is a
        // read-modify-write of the target file that must stay atomic.
        synchronized (ContentWriteLock.lock()) {
            // The directory is created inside the lock, so it exists before any writer in this
            // block runs.
            Files.createDirectories(targetFile.getParent());
            // custom_* files with achievements are merged into the existing content
            boolean merged = fileName.contains("custom_")
                    && data.isJsonObject()
                    && data.getAsJsonObject().has("achievements");
            notes = new ArrayList<>();
            // The guard only applies when the save contains achievements.
            if (!mayConsole && data.isJsonObject() && data.getAsJsonObject().has("achievements")) {
                // A broken file on disk yields null, so the guard then has nothing to re-insert
                // from it.
                JsonObject existing = Files.exists(targetFile) ? readObjectOrNull(targetFile) : null;
                AchievementImportGuard.Outcome outcome = AchievementImportGuard.guard(
                        data.getAsJsonObject(), existing, running, !merged);
                // The guard works on a deep copy, so the caller's JsonElement is not modified.
                data = outcome.file();
                if (!outcome.kept().isEmpty()) {
                    notes.add("console command rewards kept as they are for "
                            + outcome.kept().size() + " achievement(s) (ks.core.admin.dialog.console missing): "
                            + String.join(", ", outcome.kept()));
                    // This is the note added just above.
                    LOGGER.warning("Web editor import by " + actor + ": " + notes.getLast());
                }
            }
            // A config.json that is not a JSON object falls through to the plain overwrite below.
            if ("config.json".equals(fileName) && data.isJsonObject()) {
                // Merge: keep config.json keys NOT controlled by the editor
                mergeConfigJson(targetFile, data.getAsJsonObject());
            } else if (merged) {
                // custom files: union by ID, existing achievements are kept.
                mergeAchievementsFile(targetFile, data.getAsJsonObject());
            } else {
                AtomicFiles.write(targetFile, GSON.toJson(data));
            }
            // This is reached only after a successful write. An IOException from the merge or
            // write skips it.
            ContentWriteLock.changed();
        }
        return notes;
    }

    /**
     * The running definition of an achievement, serialized to a plain JSON object,
     * or null if the achievement is unknown.
     */
    private JsonObject runningAchievement(String id) {
        AchievementDefinition def = plugin.getAchievementConfig().getAchievement(id);
        if (def == null) {
            return null;
        }
        JsonElement tree = GSON.toJsonTree(def);
        // A definition that does not serialize to an object is treated like an unknown one.
        return tree.isJsonObject() ? tree.getAsJsonObject() : null;
    }

    /** @return the file as a JSON object, or null if it is missing or broken. */
    private static JsonObject readObjectOrNull(Path file) {
        try {
            JsonElement el = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Accepts only SHALLOW achievement config imports: exactly {@code config.json} in the
     * content folder root, or a {@code .json} file directly in the {@code configs/} or
     * {@code custom/} directory.
     */
    static boolean isConfigFile(Path dataFolder, Path targetFile) {
        Path root = dataFolder.toAbsolutePath().normalize();
        Path file = targetFile.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so a sibling folder such as "data2" does
        // not pass as inside "data".
        if (!file.startsWith(root) || !file.getFileName().toString().endsWith(".json")) {
            return false;
        }
        Path relative = root.relativize(file);
        // "config.json" is accepted, "custom/a.json" passes below, and "custom/sub/a.json" (3
        // names) or "other/a.json" is rejected.
        if (relative.getNameCount() == 1) {
            return relative.toString().equals("config.json");
        }
        if (relative.getNameCount() != 2) {
            return false;
        }
        String folder = relative.getName(0).toString();
        return folder.equals("configs") || folder.equals("custom");
    }

    /**
     * Writes config.json, merging with the existing file: keys present in the
     * incoming object overwrite the file, all other keys are preserved.
     * An unreadable existing config.json is copied aside before it is replaced.
     */
    private static void mergeConfigJson(Path targetFile, JsonObject incoming) throws IOException {
        JsonObject existing = new JsonObject();
        if (Files.exists(targetFile)) {
            try {
                String content = Files.readString(targetFile, StandardCharsets.UTF_8);
                existing = JsonParser.parseString(content).getAsJsonObject();
            } catch (Exception e) {
                // If this copy fails, its IOException propagates and config.json stays untouched.
                Path aside = targetFile.resolveSibling("config.json.broken-" + System.currentTimeMillis());
                Files.copy(targetFile, aside);
                LOGGER.warning("config.json could not be read (" + e.getMessage()
                        + "); kept as " + aside.getFileName() + " and replaced by the web editor's version");
            }
        }
        JsonObject merged = new JsonObject();
        // This is a shallow merge on top-level keys: existing {a:1,b:{x:1}} plus incoming
        // {b:{y:2}} gives {a:1,b:{y:2}}.
        for (String key : existing.keySet()) {
            merged.add(key, existing.get(key));
        }
        for (String key : incoming.keySet()) {
            merged.add(key, incoming.get(key));
        }
        AtomicFiles.write(targetFile, GSON.toJson(merged));
        LOGGER.info("Merged config.json: " + incoming.keySet().size() + " keys from editor, "
                + existing.keySet().size() + " existing keys");
    }

    /**
     * Writes the achievements file, merging the incoming achievements by ID:
     * achievements present in the incoming replace the entry, all others are
     * preserved, so achievements the web editor does not send back are not deleted.
     */
    private static void mergeAchievementsFile(Path targetFile, JsonObject incoming) throws IOException {
        JsonArray incomingArr = incoming.has("achievements")
                ? incoming.getAsJsonArray("achievements") : new JsonArray();

        // Incoming entries by ID
        Map<String, JsonElement> incomingById = new LinkedHashMap<>();
        for (JsonElement el : incomingArr) {
            if (el.isJsonObject() && el.getAsJsonObject().has("id")) {
                // Duplicate IDs keep the last entry. Entries without an "id" are not carried into
                // the written file.
                incomingById.put(el.getAsJsonObject().get("id").getAsString(), el);
            }
        }

        Map<String, JsonElement> existingById = new LinkedHashMap<>();
        if (Files.exists(targetFile)) {
            try {
                String content = Files.readString(targetFile, StandardCharsets.UTF_8);
                JsonObject existingObj = JsonParser.parseString(content).getAsJsonObject();
                if (existingObj.has("achievements") && existingObj.get("achievements").isJsonArray()) {
                    for (JsonElement el : existingObj.getAsJsonArray("achievements")) {
                        if (el.isJsonObject() && el.getAsJsonObject().has("id")) {
                            existingById.put(el.getAsJsonObject().get("id").getAsString(), el);
                        }
                    }
                }
            } catch (Exception e) {
                // Unreadable custom file: do NOT throw away the admin's hand-written achievements with it.
                throw new IOException(targetFile.getFileName() + " cannot be read (" + e.getMessage()
                        + "); fix the file first, nothing was written");
            }
        }

        // Existing order is kept, incoming entries replace by ID, new ones are appended
        Map<String, JsonElement> merged = new LinkedHashMap<>(existingById);
        // Existing [a,b] plus incoming [b',c] gives [a,b',c], logged as 3 achievements (2 from
        // editor, 1 preserved).
        merged.putAll(incomingById);

        JsonObject result = new JsonObject();
        JsonArray arr = new JsonArray();
        for (JsonElement el : merged.values()) {
            arr.add(el);
        }
        result.add("achievements", arr);
        AtomicFiles.write(targetFile, GSON.toJson(result));
        LOGGER.info("Merged achievements file: " + merged.size() + " achievements ("
                + incomingById.size() + " from editor, " + (merged.size() - incomingById.size()) + " preserved)");
    }

    /**
     * Localization import from the web editor. The Language view shows the full
     * effective translation (base language + previous overrides), but a save
     * must never freeze a translation that still matches the base language:
     * values equal to the base text are dropped from the override file
     * localization/custom_&lt;lang&gt;.json again, everything that has been changed
     * stays an override. Keys starting with {@code _} (comment fields) are skipped.
     */
    @Override
    public void importLocalization(String language, Map<String, String> translations) {
        // The language code is interpolated into the override file NAME; an import must
        // not be allowed to write a file like custom_../../x.json elsewhere in the data folder.
        if (language == null || !language.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})?")) {
            LOGGER.warning("Rejected localization import for invalid language: " + language);
            return;
        }
        Path localizationFolder = plugin.getAchievementConfig().getDataFolder().resolve("localization");
        Path baseFile = localizationFolder.resolve(language + ".json");
        Path customFile = localizationFolder.resolve("custom_" + language + ".json");

        // The read-merge-write spans the whole lang file - serialize it against
        // every other content write so two concurrent imports cannot lose an edit.
        synchronized (ContentWriteLock.lock()) {
            importLocalizationLocked(language, translations, localizationFolder, baseFile, customFile);
            ContentWriteLock.changed();
        }
    }

    private void importLocalizationLocked(String language, Map<String, String> translations,
            Path localizationFolder, Path baseFile, Path customFile) {
        try {
            Files.createDirectories(localizationFolder);
            // An EXISTING custom_<lang>.json that cannot be read must abort the import,
            // never be rewritten - otherwise its hand-written overrides would be wiped.
            if (Files.exists(customFile) && !readable(customFile)) {
                LOGGER.warning("Web editor localization import refused: custom_" + language
                        + ".json cannot be read");
                return;
            }
            // A missing base file gives an empty map, so every non-null incoming value becomes an
            // override.
            Map<String, String> base = readStringMap(baseFile);
            Map<String, String> custom = readStringMap(customFile);
            for (Map.Entry<String, String> e : translations.entrySet()) {
                // Skip keys starting with "_" (comment fields).
                if (e.getKey() == null || e.getKey().startsWith("_")) {
                    continue;
                }
                // If base has greeting="Hi", an incoming "Hi" removes the override and "Hello"
                // stores it. A null value changes nothing, and keys not sent keep their existing
                // override.
                if (e.getValue() != null && e.getValue().equals(base.get(e.getKey()))) {
                    // Untouched copy of the base text -> no override.
                    custom.remove(e.getKey());
                } else if (e.getValue() != null) {
                    custom.put(e.getKey(), e.getValue());
                }
            }
            // Write via temp file + move so a crash in the middle does not truncate the override file.
            Path temp = localizationFolder.resolve("custom_" + language + ".json.tmp");
            Files.writeString(temp, GSON.toJson(custom), StandardCharsets.UTF_8);
            Files.move(temp, customFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.warning("Failed to write localization for " + language + ": " + e.getMessage());
        }
    }

    /** @return true when the file exists and parses as a string-&gt;string map (probe read for the import safety gate). */
    private static boolean readable(Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // The parsed map is discarded; only whether parsing throws matters. An empty file
            // therefore counts as readable.
            GSON.fromJson(reader, STRING_MAP_TYPE);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private Map<String, String> readStringMap(Path file) {
        Map<String, String> map = new LinkedHashMap<>();
        if (!Files.exists(file)) {
            return map;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Map<String, String> parsed = GSON.fromJson(reader, STRING_MAP_TYPE);
            if (parsed != null) {
                map.putAll(parsed);
            }
        } catch (Exception e) {
            LOGGER.warning("Could not read " + file.getFileName() + ": " + e.getMessage());
        }
        return map;
    }

    @Override
    public String reload() {
        plugin.reloadAll();
        // Counted after reloadAll, so it reflects the files just written.
        int count = plugin.getAchievementConfig().getAchievements().size();
        return count + " Achievements loaded";
    }

    private void readJsonFile(Path file, String relativeName, Map<String, JsonElement> target) {
        if (!Files.exists(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            target.put(relativeName, element);
        } catch (Exception e) {
            LOGGER.warning("Failed to read config file " + relativeName + ": " + e.getMessage());
        }
    }

    /**
     * Reads all <code>.json</code> files in the folder, skipping {@code *.example} files as well as files listed in {@code skipped} (payload keys, e.g. {@code configs/achievements.json}).
     */
    private void readJsonFilesFromFolder(Path folder, String folderPrefix, Map<String, JsonElement> target,
                                         Set<String> skipped) {
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*.json")) {
            for (Path file : stream) {
                String fileName = file.getFileName().toString();
                // Skip example templates
                if (fileName.endsWith(".example")) {
                    continue;
                }
                String relativeName = folderPrefix + "/" + fileName;
                // Comparison uses the payload key including the folder prefix, matching
                // FLAG_TO_DEFAULT_FILE values.
                if (skipped.contains(relativeName)) {
                    LOGGER.fine("Skipped exporting " + relativeName + " (load flag disabled)");
                    continue;
                }
                readJsonFile(file, relativeName, target);
            }
        } catch (IOException e) {
            LOGGER.warning("Failed to list folder " + folderPrefix + ": " + e.getMessage());
        }
    }

    /**
     * Determines all file keys in the web editor payload whose loading is explicitly disabled via a flag {@code loadDefault…}=false in config.json.
     * These files are not sent to the editor.
     */
    private Set<String> computeDisabledDefaultFiles(Path dataFolder) {
        Set<String> skipped = new HashSet<>();
        Path configFile = dataFolder.resolve("config.json");
        if (!Files.exists(configFile)) {
            return skipped;
        }
        try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (!parsed.isJsonObject()) {
                return skipped;
            }
            JsonObject root = parsed.getAsJsonObject();
            for (Map.Entry<String, String> entry : FLAG_TO_DEFAULT_FILE.entrySet()) {
                JsonElement flag = root.get(entry.getKey());
                // Missing key or true keeps the file; only false skips it.
                if (flag != null && flag.isJsonPrimitive() && flag.getAsJsonPrimitive().isBoolean()
                        && !flag.getAsBoolean()) {
                    skipped.add(entry.getValue());
                }
            }
        } catch (Exception e) {
            // If config.json cannot be evaluated, nothing is skipped and every default file is
            // exported.
            LOGGER.warning("Failed to evaluate loadDefault flags from config.json: " + e.getMessage());
        }
        return skipped;
    }
}
