package com.talmevia.achievements.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talmevia.achievements.book.BookService;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.config.AchievementDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Draft-editor operations for book <b>categories</b>.
 *
 * <p>Display order lives in the draft {@code settings} ({@code categoryOrder}
 * array), names in the {@code achievements.book.cat.<id>} translation keys, and
 * icons in the {@code settings.categoryIcons} map.</p>
 */
final class CategoryOps {

    private CategoryOps() {
    }

    /** Draft translation-key prefix of category display names. */
    static final String PREFIX = "achievements.book.cat.";

    // ---- Listing ----------------------------------------------------------

    /** Every category in the draft: used, built-in, configured, named and newly created ones, in display order. */
    static List<CategoryInfo> categories(AchDraft d) {
        // Per category: [0] is the number of achievements, [1] is how many of them are disabled.
        Map<String, int[]> counts = new LinkedHashMap<>();
        for (AchievementDefinition def : d.work().values()) {
            int[] c = counts.computeIfAbsent(def.getCategory(), k -> new int[2]);
            c[0]++;
            if (d.isDisabled(def.getId())) {
                c[1]++;
            }
        }
        List<String> builtIn = BookService.CATEGORY_ORDER;
        List<String> configured = configuredOrder(d);
        // The union keeps first-seen order only to deduplicate. orderCategories decides the
        // display order.
        Set<String> all = new LinkedHashSet<>(counts.keySet());
        all.addAll(builtIn);
        all.addAll(configured);
        // Categories that have no achievement yet still have translated name
        // keys in the draft; include them so empty categories stay listed.
        for (String key : d.translations().keysWithPrefix(PREFIX)) {
            String id = key.substring(PREFIX.length());
            // A name key with no translation in any language does not keep a category listed.
            if (AchDraft.isValidId(id) && d.translations().translatedCount(key) > 0) {
                all.add(id);
            }
        }
        all.addAll(d.newCategories());
        List<String> ordered = AchievementConfig.orderCategories(all, configured, builtIn);
        List<CategoryInfo> out = new ArrayList<>();
        for (String id : ordered) {
            // Categories without achievements report zero counts.
            int[] c = counts.getOrDefault(id, new int[2]);
            out.add(new CategoryInfo(id, builtIn.contains(id), c[0], c[1], icon(d, id),
                    AchDraft.categoryKey(id), d.newCategories().contains(id)));
        }
        return out;
    }

    /** The configured display order (may be partial or empty). */
    static List<String> configuredOrder(AchDraft d) {
        List<String> out = new ArrayList<>();
        JsonElement arr = d.settings().get("categoryOrder");
        if (arr != null && arr.isJsonArray()) {
            for (JsonElement e : arr.getAsJsonArray()) {
                // Non-primitive, blank and duplicate entries are dropped, and the first occurrence
                // wins.
                if (e.isJsonPrimitive() && !e.getAsString().isBlank()
                        && !out.contains(e.getAsString())) {
                    out.add(e.getAsString());
                }
            }
        }
        return out;
    }

    /** Stores the display order verbatim (deduplicated, blanks dropped). */
    static void setOrder(AchDraft d, List<String> order) {
        JsonArray arr = new JsonArray();
        Set<String> seen = new LinkedHashSet<>();
        if (order != null) {
            for (String id : order) {
                if (id != null && !id.isBlank() && seen.add(id)) {
                    arr.add(id);
                }
            }
        }
        d.settings().add("categoryOrder", arr);
    }

    /** Moves one entry up ({@code delta -1}) or down ({@code +1}) in the full ordered list. */
    static void move(AchDraft d, String id, int delta) {
        // The full displayed list is stored afterwards, so any move pins every current category
        // into categoryOrder, even a partial one.
        List<String> order = new ArrayList<>();
        for (CategoryInfo c : categories(d)) {
            order.add(c.id());
        }
        int at = order.indexOf(id);
        // Only the sign counts: any delta moves one place. delta 0 swaps in place but still stores
        // the full order.
        int to = at + Integer.signum(delta);
        // An unknown id, or a move past either end, changes nothing.
        if (at < 0 || to < 0 || to >= order.size()) {
            return;
        }
        order.set(at, order.get(to));
        order.set(to, id);
        setOrder(d, order);
    }

    /** Whether a category of that id is already listed. */
    static boolean exists(AchDraft d, String id) {
        for (CategoryInfo c : categories(d)) {
            if (c.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    // ---- Create -----------------------------------------------------------

    /**
     * Creates an empty category: marks it new in the draft and stores its
     * display name in {@code lang}. The caller picks a language and a non-empty name.
     */
    static Outcome create(AchDraft d, String id, String lang, String name) {
        if (!AchDraft.isValidId(id)) {
            return Outcome.fail("aadmin.content.category.invalid", String.valueOf(id));
        }
        if (exists(d, id)) {
            return Outcome.fail("aadmin.content.category.exists", id);
        }
        if (name == null || name.isBlank() || lang == null) {
            return Outcome.fail("aadmin.content.category.name_needed", id);
        }
        // All validation happens above, so a failed create leaves the draft untouched.
        d.newCategories().add(id);
        d.translations().set(AchDraft.categoryKey(id), lang, name);
        // When a custom order is configured, the newcomer is appended to it.
        List<String> configured = configuredOrder(d);
        // An empty configured order means the default order applies, and it stays empty.
        if (!configured.isEmpty() && !configured.contains(id)) {
            configured.add(id);
            setOrder(d, configured);
        }
        return Outcome.ok("aadmin.content.category.created", id);
    }

    // ---- Rename / delete --------------------------------------------------

    /**
     * Renames a custom category: every member achievement's {@code category}
     * moves, and its name key, display order position and icon move with it.
     * Built-in categories cannot be renamed.
     */
    static Outcome rename(AchDraft d, String oldId, String newId) {
        if (oldId == null || !exists(d, oldId)) {
            return Outcome.fail("aadmin.content.not_found", String.valueOf(oldId));
        }
        if (BookService.CATEGORY_ORDER.contains(oldId)) {
            return Outcome.fail("aadmin.content.category.builtin", oldId);
        }
        if (!AchDraft.isValidId(newId)) {
            return Outcome.fail("aadmin.content.category.invalid", String.valueOf(newId));
        }
        if (oldId.equals(newId)) {
            return Outcome.fail("aadmin.content.rename.same", oldId);
        }
        if (exists(d, newId)) {
            return Outcome.fail("aadmin.content.category.exists", newId);
        }
        int moved = 0;
        for (AchievementDefinition def : d.work().values()) {
            if (oldId.equals(def.getCategory())) {
                def.setCategory(newId);
                moved++;
            }
        }
        // Copy before remove, so the name survives under the new key.
        d.translations().copyKey(AchDraft.categoryKey(oldId), AchDraft.categoryKey(newId));
        d.translations().removeKey(AchDraft.categoryKey(oldId));
        List<String> order = configuredOrder(d);
        int at = order.indexOf(oldId);
        // Only rewritten when oldId was configured; otherwise newId takes its default position.
        if (at >= 0) {
            order.set(at, newId);
            setOrder(d, order);
        }
        String icon = icon(d, oldId);
        if (icon != null) {
            // The icon moves to the new id. In the JSON object it now sits at the end, which does
            // not affect display order.
            iconMap(d).remove(oldId);
            iconMap(d).addProperty(newId, icon);
        }
        // The "new in this draft" flag follows the category to its new id.
        if (d.newCategories().remove(oldId)) {
            d.newCategories().add(newId);
        }
        return Outcome.ok("aadmin.content.category.renamed", oldId, newId, moved);
    }

    /**
     * Deletes an <b>empty</b>, non-built-in category: its name key, display
     * order entry and icon are removed. A category that still has achievements
     * cannot be deleted.
     */
    static Outcome delete(AchDraft d, String id) {
        if (id == null || !exists(d, id)) {
            return Outcome.fail("aadmin.content.not_found", String.valueOf(id));
        }
        if (BookService.CATEGORY_ORDER.contains(id)) {
            return Outcome.fail("aadmin.content.category.builtin", id);
        }
        // Disabled achievements count as members too.
        for (AchievementDefinition def : d.work().values()) {
            if (id.equals(def.getCategory())) {
                return Outcome.fail("aadmin.content.category.not_empty", id);
            }
        }
        d.translations().removeKey(AchDraft.categoryKey(id));
        List<String> order = configuredOrder(d);
        if (order.remove(id)) {
            setOrder(d, order);
        }
        // iconMap creates an empty categoryIcons object when none exists, even when only removing.
        iconMap(d).remove(id);
        d.newCategories().remove(id);
        return Outcome.ok("aadmin.content.category.deleted", id);
    }

    // ---- Icon -------------------------------------------------------------

    /** Sets (or clears) a category's display-icon item id. */
    static Outcome setIcon(AchDraft d, String id, String itemIdOrNull) {
        if (id == null || !exists(d, id)) {
            return Outcome.fail("aadmin.content.not_found", String.valueOf(id));
        }
        if (itemIdOrNull == null || itemIdOrNull.isBlank()) {
            iconMap(d).remove(id);
        } else {
            // Item ids are stored trimmed.
            iconMap(d).addProperty(id, itemIdOrNull.trim());
        }
        return Outcome.ok("aadmin.content.category.icon", id);
    }

    /** The configured icon item id of a category ({@code null} when unset). */
    static String icon(AchDraft d, String id) {
        JsonElement m = d.settings().get("categoryIcons");
        if (m != null && m.isJsonObject()) {
            JsonElement v = m.getAsJsonObject().get(id);
            // A blank or non-string value reads as unset.
            return (v == null || !v.isJsonPrimitive() || v.getAsString().isBlank())
                    ? null : v.getAsString();
        }
        return null;
    }

    /**
     * Also replaces a categoryIcons value that is not a JSON object.
     */
    private static JsonObject iconMap(AchDraft d) {
        JsonElement m = d.settings().get("categoryIcons");
        if (m != null && m.isJsonObject()) {
            return m.getAsJsonObject();
        }
        JsonObject created = new JsonObject();
        d.settings().add("categoryIcons", created);
        return created;
    }
}
