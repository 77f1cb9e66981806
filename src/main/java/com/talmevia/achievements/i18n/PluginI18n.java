/*
 * Loads the plug-in's texts from four layers into one merged map per language and answers lookups
 * against that map. The lookup order is the thread's KsLang language, then the server language,
 * then en-US. load builds every map in local variables and only then assigns them to the volatile
 * fields, with the static instance set last. The raw layers are also kept separately, so callers
 * can ask which layer a text came from.
 */
package com.talmevia.achievements.i18n;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.talmevia.achievements.kslang.KsLang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * The plug-in's texts per language, in layers (a later one wins): bundled {@code localization/<lang>.json}
 * from the jar, {@code <data>/localization/<lang>.json}, the admin's {@code localization/custom_<lang>.json},
 * then language packs {@code localization/packs/<pack>/<lang>.json}. Keys starting with "_" are comments.
 */
public class PluginI18n {

    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");
    /**
     * A two- or three-letter code with an optional dash and 2 to 8 letters or digits, matched
     * against the whole file-name stem. "de-DE.json" yields "de-DE"; "readme.json" fails the match
     * and is skipped.
     */
    private static final String CODE = "[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})?";
    /**
     * Written at the end of each load, so it always points to an instance whose maps are filled.
     */
    private static volatile PluginI18n instance;

    /** A pack text and the pack file it comes from (relative to localization/). */
    public record PackText(String file, String text) {}

    /**
     * Stays en-US until load runs, and load also falls back to en-US when it is given null.
     */
    private volatile String language = "en-US";
    private volatile Map<String, Map<String, String>> bundled = Map.of();
    private volatile Map<String, Map<String, String>> custom = Map.of();
    private volatile Map<String, Map<String, PackText>> packs = Map.of();
    /**
     * Language to key to winning text; a TreeMap, so languages come out sorted.
     */
    private volatile Map<String, Map<String, String>> merged = Map.of();

    /** The most recently loaded instance, or null. */
    public static PluginI18n getInstance() {
        return instance;
    }

    /** "wood_cutting" -> "Wood cutting". */
    public static String readableFallback(String id) {
        // A blank or null id gives "". Otherwise underscores become spaces and the first character
        // is upper-cased.
        if (id == null || id.isBlank()) return "";
        String s = id.replace('_', ' ').trim();
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public void load(String language, Path dataFolder) {
        Path loc = dataFolder.resolve("localization");
        // The English texts are copied into the data folder once, as the base file admins and the web editor edit.
        try (InputStream is = PluginI18n.class.getClassLoader().getResourceAsStream("localization/en-US.json")) {
            // Copies only when the file is missing, so admin edits survive later loads; if the jar
            // has no such resource, nothing is written.
            if (is != null && Files.notExists(loc.resolve("en-US.json"))) {
                Files.createDirectories(loc);
                Files.copy(is, loc.resolve("en-US.json"));
            }
        } catch (IOException e) {
            LOGGER.warning("Could not write localization/en-US.json: " + e.getMessage());
        }
        // With an empty prefix, readFolder skips custom_ files, so the admin overrides never land
        // in the base layer.
        Map<String, Map<String, String>> base = readFolder(loc, "");
        Map<String, Map<String, String>> custom = readFolder(loc, "custom_");
        Map<String, Map<String, PackText>> packs = new HashMap<>();
        // Pack folders come sorted by list, so when two packs set the same key for one language,
        // the later folder overwrites the earlier one.
        for (Path dir : list(loc.resolve("packs"), null)) {
            if (!Files.isDirectory(dir)) continue;
            readFolder(dir, "").forEach((lang, texts) -> texts.forEach((k, v) -> packs
                    .computeIfAbsent(lang, l -> new HashMap<>())
                    .put(k, new PackText("packs/" + dir.getFileName() + "/" + lang + ".json", v))));
        }
        // Bundled files are only probed by name, so a bundled language is found only if it is
        // known to KsLang or has some file on disk.
        Set<String> langs = new TreeSet<>(KsLang.getKnownLanguages().keySet());
        langs.addAll(base.keySet());
        langs.addAll(custom.keySet());
        langs.addAll(packs.keySet());
        Map<String, Map<String, String>> bundled = new HashMap<>();
        for (String lang : langs) {
            Map<String, String> texts = readBundled(lang);
            if (texts != null) bundled.put(lang, texts);
        }
        Map<String, Map<String, String>> merged = new TreeMap<>();
        for (String lang : langs) {
            // A known language with no text in any layer is left out, so languages() lists only
            // languages that actually have texts.
            if (!bundled.containsKey(lang) && !base.containsKey(lang) && !custom.containsKey(lang)
                    && !packs.containsKey(lang)) continue;
            // Layer order: bundled first, then base, then custom, then packs, each putAll
            // overwriting the previous layer's keys.
            Map<String, String> m = new HashMap<>(bundled.getOrDefault(lang, Map.of()));
            m.putAll(base.getOrDefault(lang, Map.of()));
            m.putAll(custom.getOrDefault(lang, Map.of()));
            packs.getOrDefault(lang, Map.of()).forEach((k, p) -> m.put(k, p.text()));
            merged.put(lang, m);
        }
        // Each field is replaced whole, never mutated, so a concurrent reader sees a complete old
        // or new map per field.
        this.bundled = bundled;
        this.custom = custom;
        this.packs = packs;
        this.merged = merged;
        this.language = language != null ? language : "en-US";
        instance = this;
        LOGGER.fine("Loaded texts for " + merged.keySet() + " (default " + this.language + ")");
    }

    /** The text in the current KsLang language, else the server language, else English; null if missing. */
    public String get(String key) {
        if (key == null) return null;
        String current = KsLang.getCurrentLanguage();
        // The current language is null outside KsLang.run, and that slot is then skipped.
        for (String lang : new String[]{current, language, "en-US"}) {
            String v = lang != null ? getExact(lang, key) : null;
            if (v != null) return v;
        }
        return null;
    }

    /** Like {@link #get} with {0}, {1}... filled in; a missing key returns the key. */
    public String getOrFormat(String key, Object... args) {
        String out = get(key);
        if (out == null) return key;
        // Example: "Got {0} of {1}" with args 3, 5 gives "Got 3 of 5". Placeholders without a
        // matching arg stay as written.
        for (int i = 0; i < args.length; i++) out = out.replace("{" + i + "}", String.valueOf(args[i]));
        return out;
    }

    /** Languages that have texts, en-US first. */
    public List<String> languages() {
        List<String> out = new ArrayList<>(merged.keySet());
        // remove returns true only when en-US is present, so a list without English is returned
        // just as sorted.
        if (out.remove("en-US")) out.addFirst("en-US");
        return out;
    }

    /**
     * No fallback: returns null when either the language or the key is missing.
     */
    public String getExact(String language, String key) {
        return merged.getOrDefault(language, Map.of()).get(key);
    }

    public String getBundled(String language, String key) {
        return bundled.getOrDefault(language, Map.of()).get(key);
    }

    public String getAdminCustom(String language, String key) {
        return custom.getOrDefault(language, Map.of()).get(key);
    }

    public PackText getPack(String language, String key) {
        return packs.getOrDefault(language, Map.of()).get(key);
    }

    /**
     * The union of keys over all languages, sorted; a null prefix returns every key.
     */
    public Set<String> keysWithPrefix(String prefix) {
        Set<String> out = new TreeSet<>();
        for (Map<String, String> m : merged.values()) {
            for (String k : m.keySet()) if (prefix == null || k.startsWith(prefix)) out.add(k);
        }
        return out;
    }

    /** {@code <prefix><lang>.json} files of a folder; plain files exclude "custom_". */
    private static Map<String, Map<String, String>> readFolder(Path dir, String prefix) {
        Map<String, Map<String, String>> out = new HashMap<>();
        for (Path f : list(dir, "*.json")) {
            String name = f.getFileName().toString();
            // Example: with prefix "", "custom_de-DE.json" is skipped; with prefix "custom_", it
            // yields the stem "de-DE".
            if (!name.startsWith(prefix) || (prefix.isEmpty() && name.startsWith("custom_"))) continue;
            String lang = name.substring(prefix.length(), name.length() - ".json".length());
            if (!lang.matches(CODE)) continue;
            try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                out.put(lang, flat(JsonParser.parseReader(r)));
            } catch (IOException | RuntimeException e) {
                LOGGER.warning("Unreadable language file " + f + ": " + e.getMessage());
            }
        }
        return out;
    }

    private static Map<String, String> readBundled(String lang) {
        try (InputStream is = PluginI18n.class.getClassLoader().getResourceAsStream("localization/" + lang + ".json")) {
            if (is == null) return null;
            return flat(JsonParser.parseReader(new InputStreamReader(is, StandardCharsets.UTF_8)));
        } catch (IOException | RuntimeException e) {
            LOGGER.warning("Unreadable bundled language " + lang + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Keeps only top-level primitive values. For {"_note":"x","a":"b","n":3} it yields a=b and
     * n="3"; nested objects, arrays and null values are dropped.
     */
    private static Map<String, String> flat(JsonElement el) {
        Map<String, String> out = new LinkedHashMap<>();
        if (el == null || !el.isJsonObject()) return out;
        for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
            if (!e.getKey().startsWith("_") && e.getValue().isJsonPrimitive()) {
                out.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return out;
    }

    /** Sorted entries of a folder (none if it is missing). */
    private static List<Path> list(Path dir, String glob) {
        List<Path> out = new ArrayList<>();
        // A missing folder gives an empty list without a warning.
        if (!Files.isDirectory(dir)) return out;
        try (DirectoryStream<Path> s = glob != null ? Files.newDirectoryStream(dir, glob) : Files.newDirectoryStream(dir)) {
            s.forEach(out::add);
        } catch (IOException e) {
            LOGGER.warning("Cannot list " + dir + ": " + e.getMessage());
        }
        // Natural Path order makes the file and pack order, and so which pack wins, stable between
        // loads.
        out.sort(null);
        return out;
    }
}
