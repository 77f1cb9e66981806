package com.talmevia.achievements.ui.aadmin.editor;

import com.talmevia.achievements.admin.AchDraft;
import com.talmevia.achievements.admin.TranslationDraft;
import com.kyuubisoft.core.lootbag.LootbagDefinition;
import com.kyuubisoft.core.lootbag.LootbagService;

import java.util.Locale;

/**
 * Display names for ids, resolved against the working copy.
 */
final class Names {

  private Names() {}

  /**
   * The category's display name in {@code e.lang}, falling back to a readable
   * form of the id.
   */
  static String category(Ed e, String categoryId) {
    // A null or blank id yields an empty string rather than a readable form.
    if (categoryId == null || categoryId.isBlank()) {
      return "";
    }
    String key = AchDraft.categoryKey(categoryId);
    TranslationDraft tr = e.d.translations();
    // The exact language is tried first, then the translation fallback, and only then the readable
    // id.
    String v = tr.get(key, e.lang);
    if (v == null || v.isBlank()) {
      v = tr.fallback(key, e.lang);
    }
    return v == null || v.isBlank() ? readable(categoryId) : v;
  }

  /**
   * The title's display name in {@code lang}, falling back to a readable form
   * of the id.
   */
  static String title(Ed e, String titleId, String lang) {
    if (titleId == null || titleId.isBlank()) {
      return "";
    }
    String key = AchDraft.titleKey(titleId);
    TranslationDraft tr = e.d.translations();
    String v = tr.get(key, lang);
    if (v == null || v.isBlank()) {
      v = tr.fallback(key, lang);
    }
    return v == null || v.isBlank() ? readable(titleId) : v;
  }

  /**
   * A lootbag's display name: a translation first, then the bag's own name,
   * then the id itself.
   */
  static String lootbag(Ed e, String lootbagId) {
    if (lootbagId == null || lootbagId.isBlank()) {
      return "";
    }
    // A translation that resolves to something other than the key wins.
    String key = "lootbag.name." + lootbagId;
    String v = e.t(key);
    // A result equal to the key counts as having no translation.
    if (v != null && !v.isBlank() && !v.equals(key)) {
      return v;
    }
    try {
      LootbagDefinition def = LootbagService.getDefinition(lootbagId);
      // A missing definition or a null name falls back to the id.
      return def == null || def.getName() == null ? lootbagId : def.getName();
    } catch (RuntimeException | LinkageError ex) { // the lootbag service may be missing or fail
      return lootbagId;
    }
  }

  static String skill(Ed e, String skill) {
    if (skill == null || skill.isBlank()) {
      return "";
    }
    // The "all" sentinel is matched case-insensitively.
    if ("all".equalsIgnoreCase(skill)) {
      return e.t("aadmin.editor.rw.skill_all");
    }
    // The id is lowercased first, so "FIRE_MAGIC" becomes "Fire magic".
    return readable(skill.toLowerCase(Locale.ROOT));
  }

  static String readable(String id) {
    if (id == null || id.isBlank()) {
      return "";
    }
    // Underscores become spaces and only the first character is capitalised, so "wood_cutting"
    // becomes "Wood cutting".
    String s = id.replace('_', ' ').trim();
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }
}
