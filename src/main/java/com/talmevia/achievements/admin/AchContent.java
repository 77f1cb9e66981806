package com.talmevia.achievements.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talmevia.achievements.config.AchievementDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The content of the data folder: every achievement file read independently,
 * plus the tolerant {@code config.json} tree. A file that failed to read
 * carries its {@code problem}; its raw root is kept where it is still a JSON
 * object.
 */
final class AchContent {

  static final String CONFIG = "config.json";
  static final List<String> STANDARD_FILES =
      List.of(
          "configs/achievements.json",
          "configs/mmo_achievements.json",
          "configs/rpg_leveling_achievements.json");
  static final List<String> CUSTOM_FILES =
      List.of(
          "custom/custom_achievements.json",
          "custom/custom_mmo_achievements.json",
          "custom/custom_rpg_leveling_achievements.json");

  /// One achievement file. {@code root} is null if the file is missing or not a JSON object.
  record FileDoc(String rel, boolean exists, JsonObject root, String problem, String hash) {
    boolean readable() {
      return problem == null;
    }

    /// Raw entry objects of the wrapper; null members = malformed entries.
    List<JsonObject> entries() {
      List<JsonObject> out = new ArrayList<>();
      if (root == null || !root.has("achievements") || !root.get("achievements").isJsonArray()) {
        return out;
      }
      JsonArray arr = root.getAsJsonArray("achievements");
      for (JsonElement el : arr) {
        out.add(el.isJsonObject() ? el.getAsJsonObject() : null);
      }
      return out;
    }
  }

  /// A single achievement, resolved to the effective definition the server
  /// would load, with provenance.
  record Entry(String id, AchievementDefinition def, String file, int index, Source source,
               String standardFile) {}

  /// An entry that lost an id collision.
  record Duplicate(String id, String keptFile, String droppedFile, int droppedIndex) {}

  final Map<String, FileDoc> files = new LinkedHashMap<>();

  /// The tolerant raw config tree (defaults deep-merged); the defaults alone if absent or unreadable.
  JsonObject settings;
  String settingsProblem;

  /// Effective result: id → winning entry in load order.
  final Map<String, Entry> effective = new LinkedHashMap<>();
  final List<Duplicate> duplicates = new ArrayList<>();
  final Set<String> cycles = new LinkedHashSet<>();

  /// All readable standards, keyed by id (first file wins).
  final Map<String, AchievementDefinition> standards = new LinkedHashMap<>();
  final Map<String, String> standardFileOf = new LinkedHashMap<>();

  /// Standards that would actually load under the current config flags.
  final Set<String> loadedStandardIds = new LinkedHashSet<>();

  FileDoc file(String rel) {
    return files.get(rel);
  }

  Entry entry(String id) {
    return effective.get(id);
  }

  private final Map<String, JsonObject> jsonCache = new HashMap<>();

  /// Effective definition as its Gson JSON, serialized lazily and cached per id.
  JsonObject jsonOf(String id) {
    Entry e = effective.get(id);
    if (e == null) {
      return null;
    }
    return jsonCache.computeIfAbsent(id, k -> AchDraft.json(e.def()));
  }
}
