/*
 * Builds an AchContent snapshot of the data folder without throwing on bad content. It reads
 * config.json, then each standard file (falling back to jar defaults) and each custom file, taking
 * text from the overrides map where one is given. From the merged settings it derives the load
 * flags. It then collects standard definitions, simulates the server's load order to pick one
 * winning entry per id, and flags ids whose requirements loop. Read and parse failures become
 * problem text on the file's FileDoc, and every file read from disk or an override carries a
 * SHA-256 hash of its raw bytes.
 */
package com.talmevia.achievements.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.config.AchievementDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tolerant raw loading of the data folder. The {@code ConfigData} load flags
 * decide which standard files load, and the load order of standard and custom
 * files decides which entry wins an id collision.
 */
final class AchContentLoader {

  static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

  private AchContentLoader() {
  }

  static AchContent load(Path dataFolder, ClassLoader jar) {
    return load(dataFolder, jar, Map.of());
  }

  /// Loads the content, but reads any file under a {@code rel → text} entry
  /// from {@code overrides} instead of its on-disk path. A path in the map is
  /// treated as present with the overridden text even if absent on disk.
  static AchContent load(Path dataFolder, ClassLoader jar, Map<String, String> overrides) {
    // Settings are read first because the flags come from c.settings. collectStandards must run
    // before resolve, which reads loadedStandardIds and standardFileOf. findCycles runs last
    // because it walks the resolved effective map.
    AchContent c = new AchContent();
    readSettings(c, dataFolder, overrides.get(AchContent.CONFIG));
    for (String rel : AchContent.STANDARD_FILES) {
      // Standard files get the jar so a missing one can fall back to bundled defaults.
      c.files.put(rel, readAchievementFile(dataFolder, rel, jar, overrides.get(rel)));
    }
    for (String rel : AchContent.CUSTOM_FILES) {
      // Custom files pass no jar, so a missing custom file stays absent.
      c.files.put(rel, readAchievementFile(dataFolder, rel, null, overrides.get(rel)));
    }
    AchievementConfig.ConfigData flags = settingsData(c.settings);
    collectStandards(c, flags);
    resolve(c, flags);
    findCycles(c);
    return c;
  }

  // ==================== config.json ====================

  private static void readSettings(AchContent c, Path dataFolder, String override) {
    Path file = dataFolder.resolve(AchContent.CONFIG);
    // A fresh ConfigData turned into a tree serves as the fallback settings and as the source for
    // filling in missing members.
    JsonObject defaults = GSON.toJsonTree(new AchievementConfig.ConfigData()).getAsJsonObject();
    // With no file and no override, the doc records exists=false and an empty hash.
    if (override == null && !Files.isRegularFile(file)) {
      c.files.put(AchContent.CONFIG, new AchContent.FileDoc(AchContent.CONFIG, false, null, null, ""));
      c.settings = defaults;
      return;
    }
    byte[] bytes;
    String hash;
    try {
      // The hash covers the exact bytes, so override text hashes the same as a UTF-8 file with
      // that text.
      bytes = override != null ? override.getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file);
      hash = hash(bytes);
    } catch (IOException e) {
      // A read failure keeps exists=true, has no root and no hash, and falls back to the default
      // settings.
      c.files.put(AchContent.CONFIG, new AchContent.FileDoc(AchContent.CONFIG, true, null, String.valueOf(e.getMessage()), ""));
      c.settings = defaults;
      c.settingsProblem = String.valueOf(e.getMessage());
      return;
    }
    try {
      JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
      if (!parsed.isJsonObject()) {
        throw new IllegalStateException("config.json is not a JSON object");
      }
      JsonObject root = parsed.getAsJsonObject();
      // Validates that the tree binds to ConfigData; missing members are then
      // filled in from the defaults.
      GSON.fromJson(root, AchievementConfig.ConfigData.class);
      // The FileDoc keeps the unmerged root, while settings get a deep copy, so the merge never
      // alters the file's own tree.
      c.files.put(AchContent.CONFIG, new AchContent.FileDoc(AchContent.CONFIG, true, root, null, hash));
      JsonObject merged = root.deepCopy();
      JsonDiff.mergeMissing(merged, defaults);
      c.settings = merged;
    } catch (RuntimeException e) {
      // The bytes were read, so the hash is kept even though the root is dropped.
      c.files.put(AchContent.CONFIG, new AchContent.FileDoc(AchContent.CONFIG, true, null, String.valueOf(e.getMessage()), hash));
      c.settings = defaults;
      c.settingsProblem = String.valueOf(e.getMessage());
    }
  }

  /// Settings of a raw settings tree, defaulted and failure-tolerant.
  static AchievementConfig.ConfigData settingsData(JsonObject tree) {
    // A null tree, a null binding result and a binding exception all end in fresh defaults.
    try {
      AchievementConfig.ConfigData d = tree != null
          ? GSON.fromJson(tree, AchievementConfig.ConfigData.class) : null;
      return d != null ? d : new AchievementConfig.ConfigData();
    } catch (RuntimeException e) {
      return new AchievementConfig.ConfigData();
    }
  }

  // ==================== achievement files ====================

  static AchContent.FileDoc readAchievementFile(Path dataFolder, String rel, ClassLoader jar) {
    return readAchievementFile(dataFolder, rel, jar, null);
  }

  static AchContent.FileDoc readAchievementFile(
      Path dataFolder, String rel, ClassLoader jar, String override) {
    Path file = dataFolder.resolve(rel);
    byte[] bytes;
    // An override counts as an existing file whatever is on disk.
    boolean exists = override != null || Files.isRegularFile(file);
    try {
      if (override != null) {
        bytes = override.getBytes(StandardCharsets.UTF_8);
      } else if (exists) {
        bytes = Files.readAllBytes(file);
      } else {
        bytes = null;
        // A missing standard file falls back to the bundled defaults in the jar.
        if (jar != null && JAR_DEFAULTS.containsKey(rel)) {
          try (InputStream is = jar.getResourceAsStream(JAR_DEFAULTS.get(rel))) {
            if (is != null) {
              bytes = is.readAllBytes();
            }
          }
        }
      }
    } catch (IOException e) {
      // An IOException from the disk or the jar stream becomes the problem text.
      return new AchContent.FileDoc(rel, exists, null, String.valueOf(e.getMessage()), "");
    }
    // No override, no disk file and no jar default gives an absent doc with no problem; it counts
    // as readable with a null root, so entries() is empty.
    if (bytes == null) {
      return new AchContent.FileDoc(rel, false, null, null, "");
    }
    String hash = exists ? hash(bytes) : ""; // jar defaults have no disk file to save to
    try {
      JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
      // Gson parses empty input as JsonNull; the empty object root then yields no entries.
      if (parsed == null || parsed.isJsonNull()) {
        return new AchContent.FileDoc(rel, exists, new JsonObject(), null, hash); // empty files are tolerated
      }
      if (!parsed.isJsonObject()) {
        throw new IllegalStateException("not a JSON object");
      }
      JsonObject root = parsed.getAsJsonObject();
      // Binding to the wrapper checks the structure; a mismatch throws into the catch and makes
      // the file unreadable.
      GSON.fromJson(root, AchievementConfig.AchievementsWrapper.class);
      return new AchContent.FileDoc(rel, exists, root, null, hash);
    } catch (RuntimeException e) {
      // The raw root is kept if it is an object at all.
      JsonObject root = null;
      // The file is parsed again because the first failure may have come from binding, not syntax,
      // and then the object root can still be kept.
      try {
        JsonElement tree = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        if (tree.isJsonObject()) {
          root = tree.getAsJsonObject();
        }
      } catch (RuntimeException ignored) {
        // truly broken file — no raw root
      }
      // A doc with a problem is not readable, so collectStandards and slots skip it even when the
      // root is kept.
      return new AchContent.FileDoc(rel, exists, root, String.valueOf(e.getMessage()), hash);
    }
  }

  /// An entry's definition, or null when unparseable or without id.
  static AchievementDefinition parse(JsonObject entry) {
    // Null entries are the non-object array members reported by entries().
    if (entry == null) {
      return null;
    }
    try {
      AchievementDefinition def = GSON.fromJson(entry, AchievementDefinition.class);
      if (def == null || def.getId() == null || def.getId().isEmpty()) {
        return null;
      }
      return def;
    } catch (RuntimeException e) {
      return null;
    }
  }

  // ==================== resolution ====================

  private static void collectStandards(AchContent c, AchievementConfig.ConfigData flags) {
    // Files are visited in STANDARD_FILES order, so with putIfAbsent the first file that defines
    // an id supplies its definition and file.
    for (String rel : AchContent.STANDARD_FILES) {
      AchContent.FileDoc doc = c.file(rel);
      if (doc == null || !doc.readable()) {
        continue;
      }
      // Files turned off by the flags still add to standards for lookup but never to
      // loadedStandardIds.
      boolean loaded = loads(rel, flags);
      for (JsonObject e : doc.entries()) {
        AchievementDefinition def = parse(e);
        if (def == null) {
          continue;
        }
        c.standards.putIfAbsent(def.getId(), def);
        c.standardFileOf.putIfAbsent(def.getId(), rel);
        if (loaded) {
          c.loadedStandardIds.add(def.getId());
        }
      }
    }
  }

  static boolean loads(String standardFile, AchievementConfig.ConfigData flags) {
    return switch (standardFile) {
      case "configs/achievements.json" -> flags.loadDefaultAchievements;
      case "configs/mmo_achievements.json" -> flags.loadMmoAchievements;
      case "configs/rpg_leveling_achievements.json" -> flags.loadRpgLevelingAchievements;
      // Any other path, including a custom file, does not count as loaded.
      default -> false;
    };
  }

  /**
   * index is the position in the raw achievements array, malformed members included.
   */
  private record Slot(String id, AchievementDefinition def, String file, int index) {}

  private static void resolve(AchContent c, AchievementConfig.ConfigData flags) {
    // Each standard file is followed by its custom file. Example: if achievements.json and
    // custom_achievements.json both define "a", the custom slot replaces the standard one at the
    // same position; if mmo_achievements.json also defines "a", addIfAbsent skips it.
    List<Slot> list = new ArrayList<>();
    if (flags.loadDefaultAchievements) {
      addAll(c, list, "configs/achievements.json");
    }
    overrideOrAdd(c, list, "custom/custom_achievements.json");
    if (flags.loadMmoAchievements) {
      addIfAbsent(c, list, "configs/mmo_achievements.json");
    }
    overrideOrAdd(c, list, "custom/custom_mmo_achievements.json");
    if (flags.loadRpgLevelingAchievements) {
      addIfAbsent(c, list, "configs/rpg_leveling_achievements.json");
    }
    overrideOrAdd(c, list, "custom/custom_rpg_leveling_achievements.json");

    // The list can still hold an id twice, for example from repeats inside one file; the first
    // slot wins and each later one is recorded as a duplicate.
    for (Slot s : list) {
      AchContent.Entry kept = c.effective.get(s.id());
      if (kept != null) {
        c.duplicates.add(new AchContent.Duplicate(s.id(), kept.file(), s.file(), s.index()));
        continue;
      }
      // A custom entry counts as OVERRIDE when any loaded standard file defines its id, not only
      // when it replaced that standard's slot.
      boolean customFile = AchContent.CUSTOM_FILES.contains(s.file());
      Source source;
      if (!customFile) {
        source = Source.STANDARD;
      } else if (c.loadedStandardIds.contains(s.id())) {
        source = Source.OVERRIDE;
      } else {
        source = Source.ofCustomFile(s.file());
      }
      // standardFile is filled even for custom entries, and is null when no readable standard
      // defines the id.
      c.effective.put(s.id(), new AchContent.Entry(s.id(), s.def(), s.file(), s.index(), source, c.standardFileOf.get(s.id())));
    }
  }

  private static List<Slot> slots(AchContent c, String rel) {
    AchContent.FileDoc doc = c.file(rel);
    List<Slot> out = new ArrayList<>();
    if (doc == null || !doc.readable()) {
      return out;
    }
    List<JsonObject> entries = doc.entries();
    for (int i = 0; i < entries.size(); i++) {
      AchievementDefinition def = parse(entries.get(i));
      if (def != null) {
        out.add(new Slot(def.getId(), def, rel, i));
      }
    }
    return out;
  }

  private static void addAll(AchContent c, List<Slot> list, String rel) {
    list.addAll(slots(c, rel));
  }

  private static void addIfAbsent(AchContent c, List<Slot> list, String rel) {
    // present covers every id listed so far, so these entries never displace earlier ones. Repeats
    // within this file are dropped here without a Duplicate record.
    Set<String> present = new HashSet<>();
    for (Slot s : list) {
      present.add(s.id());
    }
    for (Slot s : slots(c, rel)) {
      if (present.add(s.id())) {
        list.add(s);
      }
    }
  }

  /// A custom entry whose id is already listed replaces that slot in place;
  /// replacing an entry of another custom file records that entry as a
  /// duplicate. New ids are appended.
  private static void overrideOrAdd(AchContent c, List<Slot> list, String rel) {
    // The index is built before the loop, so repeated ids within this custom file are all
    // appended. Where the list already holds an id twice, the later position is the one replaced.
    Map<String, Integer> index = new HashMap<>();
    for (int i = 0; i < list.size(); i++) {
      index.put(list.get(i).id(), i);
    }
    for (Slot s : slots(c, rel)) {
      Integer at = index.get(s.id());
      if (at == null) {
        list.add(s);
      } else {
        Slot replaced = list.get(at);
        // Replacing a standard slot is the normal override and is not recorded as a duplicate.
        if (AchContent.CUSTOM_FILES.contains(replaced.file())) {
          c.duplicates.add(new AchContent.Duplicate(s.id(), s.file(), replaced.file(), replaced.index()));
        }
        list.set(at, s);
      }
    }
  }

  // ==================== cycles ====================

  private static void findCycles(AchContent c) {
    // Each id gets a fresh path set, so an id that only leads into a loop is flagged too. Example:
    // a requires b, b requires c, c requires b; a, b and c are all flagged.
    for (String id : c.effective.keySet()) {
      if (cyclic(c, id, new HashSet<>())) {
        c.cycles.add(id);
      }
    }
  }

  private static boolean cyclic(AchContent c, String id, Set<String> visiting) {
    if (!visiting.add(id)) {
      return true;
    }
    AchContent.Entry e = c.effective.get(id);
    // Required ids that are not in effective are treated as leaves.
    if (e != null) {
      for (String req : e.def().getRequiresList()) {
        if (cyclic(c, req, visiting)) {
          return true;
        }
      }
    }
    // Leaving the path on return keeps a requirement reached by two branches from counting as a
    // cycle.
    visiting.remove(id);
    return false;
  }

  // ==================== checksums ====================

  static String hash(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e); // SHA-256 is mandatory
    }
  }

  static String hashOf(Path file) {
    try {
      // A missing or unreadable file gives the same empty hash as an absent FileDoc.
      return Files.isRegularFile(file) ? hash(Files.readAllBytes(file)) : "";
    } catch (IOException e) {
      return "";
    }
  }

  /// Where standard defaults live in the jar.
  private static final Map<String, String> JAR_DEFAULTS = Map.of(
      "configs/achievements.json", "defaults/achievements.json",
      "configs/mmo_achievements.json", "defaults/mmo_skills_achievements.json",
      "configs/rpg_leveling_achievements.json", "defaults/rpg_leveling_achievements.json");
}
