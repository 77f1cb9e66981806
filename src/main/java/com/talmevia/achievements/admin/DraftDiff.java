/*
 * Turns an achievement draft's pending edits into a flat list of labelled Change records and
 * undoes them one line or one object at a time. changes() runs four passes in a fixed order:
 * achievements, disabled flags, settings, then translations. Each pass compares the draft's
 * working state against its base content, mostly through JsonDiff leaves, and maps every differing
 * path to an operation, a label key with arguments, clipped before/after text and a JumpTarget.
 * revert() and revertObject() read the Kind, path and label back out of those records to write
 * base values into the same work map, settings object, translation draft and resets, dedupe,
 * deleted and rename collections that changes() inspects.
 */
package com.talmevia.achievements.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talmevia.achievements.config.AchievementDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Computes a draft's pending changes as atomic, labelled {@link Change} records, each carrying
 * a {@link JumpTarget} for "go there", and reverts single changes or whole objects. Line items mirror
 * the draft's own json-shape (structural diff), so any changed field maps from its path to a
 * human-language label.
 */
final class DraftDiff {

    /** Translation token prefixes stored in {@link Change#path}. */
    static final String NAME = "name@";
    static final String DESC = "description@";

    /** Path tokens for bare (non-language) fields; everything else is a json leaf path. */
    static final String PATH_DISABLED = "disabled";

    /**
     * Used as the Change path of the single category-order line; revert() matches this exact value
     * to restore the whole array.
     */
    static final String PATH_ORDER = "categoryOrder";
    /**
     * Used as the Change path of every category icon line, so revert() can tell icon lines apart
     * from category name lines, whose paths start with NAME.
     */
    static final String PATH_ICON = "icon";

    /**
     * Prefix for event-style label keys; revertAchievementLine picks its action by the label's
     * suffix (".renamed", ".reset", ".dedupe"), so those suffixes must stay in step with the keys
     * built here.
     */
    private static final String CHG = "aadmin.content.change.";
    /**
     * Prefix for per-field label keys, completed by a field token such as "reward" or
     * "prefix_color".
     */
    private static final String FLD = "aadmin.content.field.";

    private DraftDiff() {
    }

    /**
     * The pass order fixes the output order, with achievement lines first and text lines last;
     * each call builds a fresh list and leaves the draft unchanged.
     */
    static List<Change> changes(AchDraft d) {
        List<Change> out = new ArrayList<>();
        achievements(d, out);
        disabled(d, out);
        settings(d, out);
        texts(d, out);
        return out;
    }

    // ---- achievements ----

    private static void achievements(AchDraft d, List<Change> out) {
        // Work entries are keyed by the current id, while base lookups use the saved id, so a
        // renamed achievement is still matched to its base entry.
        AchContent base = d.base();
        for (Map.Entry<String, AchievementDefinition> w : d.work().entrySet()) {
            String id = w.getKey();
            String saved = d.savedIdOf(id);
            AchContent.Entry e = base.entry(saved);
            JumpTarget whole = JumpTarget.achievement(id, null);
            // No base entry means the achievement is new: it gets one ADDED line naming its source
            // file and no per-field lines.
            if (e == null) {
                out.add(new Change(Kind.ACHIEVEMENT, id, Change.Op.ADDED, "",
                        CHG + "added", new Object[]{fileName(d.sourceFile(id))}, null, null, whole));
                continue;
            }
            // The rename line carries the old id as "before" and the new id as "after";
            // revertAchievementLine passes "before" back to rename(). The argument is 1 or 0
            // depending on movesProgress.
            if (!saved.equals(id)) {
                out.add(new Change(Kind.ACHIEVEMENT, id, Change.Op.RENAMED, "",
                        CHG + "renamed", new Object[]{d.movesProgress(id) ? 1 : 0},
                        saved, id, JumpTarget.achievement(id, "id")));
            }
            // A reset is listed as REMOVED, yet the field diff below still runs against the
            // standard definition.
            if (d.resets().contains(saved)) {
                out.add(new Change(Kind.ACHIEVEMENT, id, Change.Op.REMOVED, "",
                        CHG + "reset", new Object[]{fileName(e.file())}, null, null, whole));
            }
            if (d.dedupe().contains(saved)) {
                out.add(new Change(Kind.ACHIEVEMENT, id, Change.Op.REMOVED, "",
                        CHG + "dedupe", null, null, null, whole));
            }
            // For a reset achievement the baseline is the standard definition stored under the
            // saved id, not the entry's current json, so field lines show what the reset will
            // change.
            JsonObject workJson = AchDraft.json(w.getValue());
            JsonObject baseJson = d.resets().contains(saved)
                    ? AchDraft.json(base.standards.get(saved)) : base.jsonOf(saved);
            // Unflagged, unrenamed achievements whose json matches the baseline are skipped
            // without a leaf diff; any flagged one is always diffed.
            if (!d.resets().contains(saved) && saved.equals(id) && !d.dedupe().contains(saved)
                    && workJson.equals(baseJson)) continue;
            List<JsonDiff.Leaf> leaves = JsonDiff.leaves(baseJson, workJson);
            boolean fieldChanges = false;
            for (JsonDiff.Leaf leaf : leaves) {
                if (leaf.path().equals("id")) continue; // surfaced by the rename line item
                fieldChanges = true;
                out.add(fieldChange(id, leaf));
            }
            // A STANDARD entry with at least one non-id field change gets an extra ADDED line
            // naming the override file from Source.overrideFileFor; a rename alone does not
            // produce it.
            if (fieldChanges && e.source() == Source.STANDARD) {
                out.add(new Change(Kind.ACHIEVEMENT, id, Change.Op.ADDED, "",
                        CHG + "override", new Object[]{fileName(Source.overrideFileFor(e.file()))}, null, null, whole));
            }
        }
        // Deleted achievements are keyed by saved id and jump to the list view, since they no
        // longer exist in the work map.
        for (String saved : d.deletedSet()) {
            out.add(new Change(Kind.ACHIEVEMENT, saved, Change.Op.REMOVED, "",
                    CHG + "removed", null, null, null, new JumpTarget("list", saved, null)));
        }
    }

    /** One structural leaf diff → a labelled field change, rewards understood field-by-field. */
    private static Change fieldChange(String id, JsonDiff.Leaf leaf) {
        // path becomes the Change path, and revertAchievementLine later writes the base value back
        // at that same json path.
        String path = leaf.path(), label, field;
        Object[] args = null;
        // An absent "before" means the leaf was added and an absent "after" means it was removed;
        // otherwise it changed. The same rule is repeated for settings, icons and prefixes.
        Change.Op op = JsonDiff.isAbsent(leaf.before()) ? Change.Op.ADDED
                : JsonDiff.isAbsent(leaf.after()) ? Change.Op.REMOVED : Change.Op.CHANGED;
        // Example: "rewards[2].amount" gives label argument 3 (one-based for display) and jump
        // field "reward:2:amount".
        if (path.startsWith("rewards[")) {
            int i = index(path);
            label = FLD + "reward";
            args = new Object[]{i + 1};
            field = "reward:" + i + rewardSub(path);
        } else if (path.startsWith("requires")) {
            label = FLD + "requires";
            field = "requires";
        } else if (path.startsWith("additionalInfo")) {
            label = FLD + "additional_info";
            field = null;
        } else switch (path) {
            case "category" -> { label = FLD + "category"; field = "category"; }
            case "difficulty" -> { label = FLD + "difficulty"; field = "difficulty"; }
            case "iconItem" -> { label = FLD + "icon"; field = "icon"; }
            case "icon" -> { label = FLD + "legacy_icon"; field = null; } // no jump field
            case "hidden" -> { label = FLD + "hidden"; field = "hidden"; }
            case "showRequires" -> { label = FLD + "show_requires"; field = "showRequires"; }
            // A whole trigger or title object that was replaced shares the label of its type or id
            // sub-field.
            case "trigger", "trigger.type" -> { label = FLD + "trigger_type"; field = "trigger.type"; }
            case "trigger.target" -> { label = FLD + "trigger_target"; field = "trigger.target"; }
            case "trigger.count" -> { label = FLD + "trigger_count"; field = "trigger.count"; }
            case "title", "title.id" -> { label = FLD + "title_id"; field = "title.id"; }
            case "title.color" -> { label = FLD + "title_color"; field = "title.color"; }
            case "rewards" -> { label = FLD + "rewards"; field = "rewards"; } // whole-array replace
            // Unknown paths still get a line, with the raw path as the label argument.
            default -> { label = FLD + "other"; args = new Object[]{path}; field = null; }
        }
        return new Change(Kind.ACHIEVEMENT, id, op, path, label, args,
                JsonDiff.text(leaf.before()), JsonDiff.text(leaf.after()), JumpTarget.achievement(id, field));
    }

    /**
     * Looks at the text after "]." only. Example: "rewards[0].skill" gives ":skill", while
     * "rewards[0]" or an unrecognised sub-field gives "", so the jump targets the whole reward.
     */
    private static String rewardSub(String path) {
        int dot = path.indexOf("].");
        if (dot < 0) return "";
        return switch (path.substring(dot + 2)) {
            case "itemId" -> ":item";
            case "amount" -> ":amount";
            case "lootbagId" -> ":lootbag";
            case "skill" -> ":skill";
            case "command" -> ":command";
            case "executor" -> ":executor";
            default -> "";
        };
    }

    /**
     * Compares the base disabledAchievements array with the draft's disabledIds. Ids present only
     * now become "disabled" lines and ids present only in base become "enabled" lines. Both use
     * PATH_DISABLED as path so revert routes them to the flag branch.
     */
    private static void disabled(AchDraft d, List<Change> out) {
        // The set removes duplicates while keeping array order, which fixes the order of the
        // emitted lines.
        Set<String> before = new LinkedHashSet<>(stringList(d.base().settings.get("disabledAchievements")));
        Set<String> after = new LinkedHashSet<>(d.disabledIds());
        for (String id : after) if (!before.contains(id)) out.add(new Change(Kind.ACHIEVEMENT, id,
                Change.Op.CHANGED, "disabled", CHG + "disabled", null, null, null, JumpTarget.achievement(id, null)));
        for (String id : before) if (!after.contains(id)) out.add(new Change(Kind.ACHIEVEMENT, id,
                Change.Op.CHANGED, "disabled", CHG + "enabled", null, null, null, JumpTarget.achievement(id, null)));
    }

    // ---- settings (category order and icons, group prefixes, other settings) ----

    private static void settings(AchDraft d, List<Change> out) {
        JsonObject base = d.base().settings, work = d.settings();
        boolean orderChanged = false;
        Map<String, List<JsonDiff.Leaf>> prefixLeaves = new LinkedHashMap<>();
        for (JsonDiff.Leaf leaf : JsonDiff.leaves(base, work)) {
            String path = leaf.path();
            // Already reported by disabled(), so skipping here avoids double lines.
            if (path.startsWith("disabledAchievements")) continue; // surfaced by enable/disable lines
            // Any number of differing order elements sets only a flag, so at most one order line
            // is emitted after the loop.
            if (path.startsWith("categoryOrder")) { orderChanged = true; continue; }
            if (path.startsWith("categoryIcons")) {
                // "categoryIcons.mining" gives "mining"; the bare path "categoryIcons" gives null,
                // meaning the whole object differed.
                String cat = path.length() > "categoryIcons.".length() ? path.substring("categoryIcons.".length()) : null;
                if (cat == null) { // whole categoryIcons replaced: one line per category
                    // A whole-object change is split into one icon line per category key found in
                    // either the before or the after object.
                    Set<String> cats = new LinkedHashSet<>(keys(leaf.before()));
                    cats.addAll(keys(leaf.after()));
                    for (String c : cats) out.add(iconChange(c, JsonDiff.get(leaf.before(), c), JsonDiff.get(leaf.after(), c)));
                } else {
                    out.add(iconChange(cat, leaf.before(), leaf.after()));
                }
                continue;
            }
            // Leaves are grouped by group name: "groupPrefixes.vip.color" goes under "vip", and
            // the bare "groupPrefixes" goes under "", which prefixChanges treats as a whole
            // replacement.
            if (path.startsWith("groupPrefixes")) {
                String rest = path.length() > "groupPrefixes.".length() ? path.substring("groupPrefixes.".length()) : "";
                String group = rest.contains(".") ? rest.substring(0, rest.indexOf('.')) : rest;
                prefixLeaves.computeIfAbsent(group, k -> new ArrayList<>()).add(leaf);
                continue;
            }
            // Anything not claimed above becomes a generic setting line whose jump and revert both
            // use the leaf path.
            Change.Op op = JsonDiff.isAbsent(leaf.before()) ? Change.Op.ADDED
                    : JsonDiff.isAbsent(leaf.after()) ? Change.Op.REMOVED : Change.Op.CHANGED;
            out.add(new Change(Kind.SETTINGS, null, op, path, FLD + "setting", new Object[]{path},
                    JsonDiff.text(leaf.before()), JsonDiff.text(leaf.after()), JumpTarget.settings(path)));
        }
        // Before and after are shown as comma-joined, clipped id lists; an empty or missing array
        // shows as null.
        if (orderChanged) out.add(new Change(Kind.CATEGORY, null, Change.Op.CHANGED, PATH_ORDER,
                CHG + "category_order", null, joined(base.get(PATH_ORDER)), joined(work.get(PATH_ORDER)),
                new JumpTarget("categories", null, "order")));
        // Prefix lines come after all other settings lines, grouped in the order each group was
        // first seen.
        prefixLeaves.forEach((group, leaves) -> prefixChanges(group, leaves, out));
    }

    private static Change iconChange(String cat, JsonElement before, JsonElement after) {
        Change.Op op = JsonDiff.isAbsent(before) ? Change.Op.ADDED
                : JsonDiff.isAbsent(after) ? Change.Op.REMOVED : Change.Op.CHANGED;
        return new Change(Kind.CATEGORY, cat, op, PATH_ICON, FLD + "category_icon", null,
                JsonDiff.text(before), JsonDiff.text(after), JumpTarget.category(cat, "icon"));
    }

    /** A change inside one group's prefix object → one line per changed sub-field. */
    private static void prefixChanges(String group, List<JsonDiff.Leaf> leaves, List<Change> out) {
        // The empty group stands for a replaced groupPrefixes object. Each group key from either
        // side is diffed separately and its leaves are re-prefixed to full "groupPrefixes.g..."
        // paths, then handled by the non-empty branch.
        if (group.isEmpty()) { // whole groupPrefixes replaced: descend per group
            for (JsonDiff.Leaf l : leaves) {
                Set<String> groups = new LinkedHashSet<>(keys(l.before()));
                groups.addAll(keys(l.after()));
                for (String g : groups) {
                    List<JsonDiff.Leaf> sub = JsonDiff.leaves(JsonDiff.get(l.before(), g), JsonDiff.get(l.after(), g));
                    List<JsonDiff.Leaf> prefixed = new ArrayList<>();
                    // A sub-leaf with an empty path is the group's own root, so its rebuilt path
                    // equals "groupPrefixes.g" and it becomes a whole-prefix line.
                    for (JsonDiff.Leaf s : sub) prefixed.add(new JsonDiff.Leaf(
                            "groupPrefixes." + g + (s.path().isEmpty() ? "" : "." + s.path()), s.before(), s.after()));
                    if (!prefixed.isEmpty()) prefixChanges(g, prefixed, out);
                }
            }
            return;
        }
        String wholePath = "groupPrefixes." + group;
        for (JsonDiff.Leaf l : leaves) {
            JumpTarget target = JumpTarget.settings(wholePath);
            // A leaf at the group root means the whole prefix object was added, removed or
            // replaced. The label alone describes it and no values are attached.
            if (l.path().equals(wholePath)) {
                Change.Op op = JsonDiff.isAbsent(l.before()) ? Change.Op.ADDED
                        : JsonDiff.isAbsent(l.after()) ? Change.Op.REMOVED : Change.Op.CHANGED;
                out.add(new Change(Kind.PREFIX, group, op, "",
                        CHG + (op == Change.Op.ADDED ? "prefix_added"
                                : op == Change.Op.REMOVED ? "prefix_removed" : "prefix_changed"), null, null, null, target));
                continue;
            }
            // Example: "groupPrefixes.vip.color" with group "vip" yields field "color", which is
            // stored as the Change path for revert to rebuild.
            String field = l.path().substring(wholePath.length() + 1);
            Change.Op op = JsonDiff.isAbsent(l.before()) ? Change.Op.ADDED
                    : JsonDiff.isAbsent(l.after()) ? Change.Op.REMOVED : Change.Op.CHANGED;
            out.add(new Change(Kind.PREFIX, group, op, field, FLD + "prefix_" + safeField(field), null,
                    JsonDiff.text(l.before()), JsonDiff.text(l.after()), JumpTarget.settings(l.path())));
        }
    }

    private static String safeField(String field) {
        return switch (field) {
            case "prefix", "color", "priority" -> field;
            default -> "other"; // any other prefix field gets a generic label
        };
    }

    // ---- texts (language packs, category names, titles, translations) ----

    private static void texts(AchDraft d, List<Change> out) {
        // skipIds collects deleted ids, ids that are new in the work map, and the values of the
        // renames map. Text edits for those ids are dropped because the achievement's own line
        // already covers them.
        TranslationDraft t = d.translations();
        Set<String> skipIds = new LinkedHashSet<>(d.deletedSet());
        for (String id : d.work().keySet()) if (d.isNew(id)) skipIds.add(id);
        skipIds.addAll(d.renames().values());

        // Added languages have no jump target; revert treats them as whole-object lines and calls
        // removeAddedLanguage.
        for (String code : t.addedLanguages()) out.add(new Change(Kind.TRANSLATION, code,
                Change.Op.ADDED, "", CHG + "language_added", new Object[]{code}, null, null, null));
        for (String cat : d.newCategories()) out.add(new Change(Kind.CATEGORY, cat,
                Change.Op.ADDED, "", CHG + "category_added", null, null, null, JumpTarget.category(cat, null)));
        // Edits map each language to key-to-value pairs; a null value marks a removal of that key.
        for (Map.Entry<String, Map<String, String>> byLang : t.edits().entrySet()) {
            String lang = byLang.getKey();
            for (Map.Entry<String, String> e : byLang.getValue().entrySet()) {
                // before is the exact source text for that language; after is what the draft now
                // resolves for the key.
                String key = e.getKey(), before = t.source().exact(lang, key), after = t.get(key, lang);
                // Equal effective text means the edit is a net no-op, unless the edit is a removal
                // marker, which is still listed.
                if (Objects.equals(before, after) && e.getValue() != null) continue; // net no-op
                // No source text means ADDED and a null edit means REMOVED. The displayed after
                // value is the raw edit, clipped to one line.
                Change.Op op = before == null ? Change.Op.ADDED
                        : e.getValue() == null ? Change.Op.REMOVED : Change.Op.CHANGED;
                Change c = textChange(d, key, lang, op, clip(before), clip(e.getValue()), skipIds);
                if (c != null) out.add(c);
            }
        }
    }

    private static Change textChange(AchDraft d, String key, String lang, Change.Op op,
                                     String before, String after, Set<String> skipIds) {
        // Example: key "achievements.desc.miner" gives id "miner" with name false.
        if (key.startsWith("achievements.name.") || key.startsWith("achievements.desc.")) {
            boolean name = key.startsWith("achievements.name.");
            String id = key.substring(name ? "achievements.name.".length() : "achievements.desc.".length());
            if (skipIds.contains(id)) return null; // covered by the achievement's own line item
            // Name or description keys for ids not in the work map fall through and end as generic
            // translation lines.
            if (d.work().containsKey(id)) {
                String saved = d.savedIdOf(id);
                // After a rename, text that merely equals the old id's text is treated as carried
                // over and not listed.
                if (!saved.equals(id)) { // renamed: skip when the text equals the old id's text
                    String old = d.translations().source().exact(lang,
                            name ? AchDraft.nameKey(saved) : AchDraft.descKey(saved));
                    if (Objects.equals(old, d.translations().get(key, lang))) return null;
                }
                // The path "name@lang" or "description@lang" lets revertAchievementLine recover
                // both the key kind and the language.
                return new Change(Kind.ACHIEVEMENT, id, op,
                        (name ? NAME : DESC) + lang, FLD + (name ? "name" : "description"),
                        new Object[]{lang}, before, after, JumpTarget.achievement(id, name ? "name" : "description"));
            }
        }
        if (key.startsWith("achievements.title.")) {
            String titleId = key.substring("achievements.title.".length());
            return new Change(Kind.TITLE, titleId, op, lang,
                    FLD + "title_text", new Object[]{lang}, before, after, JumpTarget.title(titleId, "text"));
        }
        if (key.startsWith("achievements.book.cat.")) {
            String cat = key.substring("achievements.book.cat.".length());
            if (d.newCategories().contains(cat)) return null; // covered by the category's own added line
            // The NAME-prefixed path is what revert()'s CATEGORY branch checks to revert a single
            // language of the category name.
            return new Change(Kind.CATEGORY, cat, op, NAME + lang,
                    FLD + "category_name", new Object[]{lang}, before, after, JumpTarget.category(cat, "name"));
        }
        return new Change(Kind.TRANSLATION, key, op, lang,
                FLD + "translation", new Object[]{lang}, before, after, null);
    }

    // ---- revert ----

    /**
     * Reverts exactly one change, guided by its path: one field, one language, one flag, one reward
     * entry, one id token. Returns whether anything moved.
     */
    static boolean revert(AchDraft d, Change c) {
        // Returns false for null, for lines it cannot map, and when a sub-step reports failure;
        // true means the draft was written.
        if (c == null) return false;
        switch (c.kind()) {
            case ACHIEVEMENT -> {
                return revertAchievementLine(d, c);
            }
            case SETTINGS -> { // revert the sub-path leaf back to base
                // Only the one leaf at the stored path is restored from base settings.
                JsonDiff.set(d.settings(), c.path(), JsonDiff.get(d.base().settings, c.path()));
                return true;
            }
            case PREFIX -> {
                // An empty path, used by whole-prefix lines, restores the whole group object;
                // otherwise only the named sub-field is restored.
                String path = "groupPrefixes." + c.objectId() + (c.path().isEmpty() ? "" : "." + c.path());
                JsonDiff.set(d.settings(), path, JsonDiff.get(d.base().settings, path));
                return true;
            }
            case CATEGORY -> {
                if (PATH_ORDER.equals(c.path())) {
                    JsonElement was = d.base().settings.get(PATH_ORDER);
                    // deepCopy keeps the draft from sharing a mutable array with the base
                    // settings; with no base array the key is removed.
                    if (was != null) d.settings().add(PATH_ORDER, was.deepCopy()); else d.settings().remove(PATH_ORDER);
                    return true;
                }
                if (PATH_ICON.equals(c.path())) {
                    String path = "categoryIcons." + c.objectId();
                    JsonDiff.set(d.settings(), path, JsonDiff.get(d.base().settings, path));
                    return true;
                }
                if (c.path().startsWith(NAME)) {
                    d.translations().revert(AchDraft.categoryKey(c.objectId()), c.path().substring(NAME.length()));
                    return true;
                }
                // Undoing an added category deletes it through CategoryOps first and reverts its
                // name key only if the delete succeeded.
                if (c.wholeObject() && c.op() == Change.Op.ADDED) {
                    if (!CategoryOps.delete(d, c.objectId()).ok()) return false;
                    d.translations().revertKey(AchDraft.categoryKey(c.objectId()));
                    return true;
                }
                return false;
            }
            case TITLE -> {
                d.translations().revert(AchDraft.titleKey(c.objectId()), c.path());
                return true;
            }
            case TRANSLATION -> {
                // The language_added line is whole-object and removes the added language; other
                // translation lines revert one key in one language.
                if (c.wholeObject()) return d.translations().removeAddedLanguage(c.objectId());
                d.translations().revert(c.objectId(), c.path());
                return true;
            }
        }
        return false;
    }

    /** One achievement line: re-base the one differing leaf, restore one flag, or revert one
     *  translation language. */
    private static boolean revertAchievementLine(AchDraft d, Change c) {
        String id = c.objectId(), path = c.path();
        // The flag goes back to whether base listed the id. Ids the draft does not hold are edited
        // directly in the settings list.
        if (PATH_DISABLED.equals(path)) {
            boolean was = stringList(d.base().settings.get("disabledAchievements")).contains(id);
            if (d.has(id)) d.setDisabled(id, was); else setDisabledList(d, id, was);
            return true;
        }
        if (path.startsWith(NAME) || path.startsWith(DESC)) {
            boolean name = path.startsWith(NAME);
            String lang = path.substring(name ? NAME.length() : DESC.length());
            d.translations().revert(name ? AchDraft.nameKey(id) : AchDraft.descKey(id), lang);
            return true;
        }
        // Whole-object lines are told apart only by their label suffix, so renaming a label key
        // under CHG changes which branch runs.
        if (c.wholeObject()) {
            String label = c.labelKey();
            if (label.endsWith(".renamed")) return d.rename(id, c.before(), false).ok();
            String saved = d.savedIdOf(id);
            // Clearing the reset flag alone would leave the standard-based work copy in place, so
            // the base entry's definition is copied back too.
            if (label.endsWith(".reset")) {
                d.resets().remove(saved);
                AchContent.Entry e = d.base().entry(saved);
                if (e != null) d.work().put(id, AchDraft.copy(e.def()));
                return true;
            }
            if (label.endsWith(".dedupe")) {
                d.dedupe().remove(saved);
                return true;
            }
            revertObject(d, Kind.ACHIEVEMENT, id); // other whole-object lines: the per-object revert
            return true;
        }
        AchievementDefinition work = d.work().get(id);
        if (work == null) return false;
        String saved = d.savedIdOf(id);
        AchContent.Entry e = d.base().entry(saved);
        // Uses the same baseline as the diff (the standard definition for resets), so reverting a
        // field matches the value that line showed.
        AchievementDefinition baseDef = d.resets().contains(saved) ? d.base().standards.get(saved)
                : (e != null ? e.def() : null);
        if (baseDef == null) return false;
        // The definition is edited as json: the base value is written at the leaf path and then
        // parsed back. A failed set or a failed parse returns false and leaves the work entry
        // untouched.
        JsonObject tree = AchDraft.json(work);
        JsonElement was = JsonDiff.get(AchDraft.json(baseDef), path);
        if (!JsonDiff.set(tree, path, was)) return false;
        try {
            d.work().put(id, AchContentLoader.GSON.fromJson(tree, AchievementDefinition.class));
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Reverts one whole object back to its base state. Per-field line items revert through
     * {@link #revert} instead.
     */
    static void revertObject(AchDraft d, Kind kind, String id) {
        switch (kind) {
            case ACHIEVEMENT -> revertAchievement(d, id);
            // Only leaves outside the disabled, order, icon and prefix sections are restored,
            // since those have their own lines and reverts.
            case SETTINGS -> { // whole settings except the sections handled by their own lines
                JsonObject base = d.base().settings;
                for (JsonDiff.Leaf leaf : JsonDiff.leaves(base, d.settings())) {
                    String p = leaf.path();
                    if (p.startsWith("disabledAchievements") || p.startsWith(PATH_ORDER)
                            || p.startsWith("categoryIcons") || p.startsWith("groupPrefixes")) continue;
                    JsonDiff.set(d.settings(), p, leaf.before());
                }
            }
            case PREFIX -> { // one group's whole prefix object back to base
                String path = "groupPrefixes." + id;
                JsonDiff.set(d.settings(), path, JsonDiff.get(d.base().settings, path));
            }
            // Reverts the category's name key, icon and new-category mark; categoryOrder is left
            // as it is.
            case CATEGORY -> {
                d.translations().revertKey(AchDraft.categoryKey(id));
                String path = "categoryIcons." + id;
                JsonDiff.set(d.settings(), path, JsonDiff.get(d.base().settings, path));
                d.newCategories().remove(id);
            }
            case TITLE -> d.translations().revertKey(AchDraft.titleKey(id));
            case TRANSLATION -> d.translations().revertKey(id);
        }
    }

    private static void revertAchievement(AchDraft d, String id) {
        if (id == null) return;
        AchContent base = d.base();
        // If the id was deleted, it is restored from the base entry together with its texts and
        // disabled flag, and nothing else runs.
        if (d.deletedSet().remove(id)) { // un-delete
            AchContent.Entry e = base.entry(id);
            if (e != null) d.work().put(id, AchDraft.copy(e.def()));
            d.translations().revertKey(AchDraft.nameKey(id));
            d.translations().revertKey(AchDraft.descKey(id));
            restoreDisabled(d, id);
            return;
        }
        if (!d.work().containsKey(id)) return;
        String saved = d.savedIdOf(id);
        AchContent.Entry e = base.entry(saved);
        d.translations().revertKey(AchDraft.nameKey(id));
        d.translations().revertKey(AchDraft.descKey(id));
        // A new achievement is dropped along with its pending file and disabled flag, and every
        // other definition's requirement on it is cleared through replaceRequire with null.
        if (e == null) { // new: drop it
            d.work().remove(id);
            d.newFiles().remove(id);
            setDisabledList(d, id, false);
            for (AchievementDefinition other : d.work().values()) AchDraft.replaceRequire(other, id, null);
            return;
        }
        // The work map is rebuilt so the restored saved id keeps the renamed entry's position.
        // Requirements pointing at the new id are pointed back at the saved id, and texts are
        // reverted under both ids.
        if (!saved.equals(id)) { // undo a rename, keeping the work map's insertion order
            LinkedHashMap<String, AchievementDefinition> next = new LinkedHashMap<>();
            for (Map.Entry<String, AchievementDefinition> w : d.work().entrySet())
                next.put(w.getKey().equals(id) ? saved : w.getKey(),
                        w.getKey().equals(id) ? AchDraft.copy(e.def()) : w.getValue());
            d.work().clear();
            d.work().putAll(next);
            d.renames().remove(id);
            d.renamesWithProgress().remove(id);
            for (AchievementDefinition other : d.work().values()) AchDraft.replaceRequire(other, id, saved);
            d.translations().revertKey(AchDraft.nameKey(saved));
            d.translations().revertKey(AchDraft.descKey(saved));
            setDisabledList(d, id, false);
        } else {
            // Same id: the base definition is copied back, which undoes both field edits and any
            // reset or dedupe.
            d.work().put(saved, AchDraft.copy(e.def())); // reset or dedupe
        }
        // Flags are cleared and the disabled state is taken from base in every non-new,
        // non-deleted case.
        d.resets().remove(saved);
        d.dedupe().remove(saved);
        restoreDisabled(d, saved);
    }

    private static void restoreDisabled(AchDraft d, String id) {
        setDisabledList(d, id, stringList(d.base().settings.get("disabledAchievements")).contains(id));
    }

    private static void setDisabledList(AchDraft d, String id, boolean disabled) {
        List<String> ids = d.disabledIds();
        // Adds only when the id is absent and removes otherwise; the settings array is rewritten
        // from the whole list only when the list actually changed.
        boolean changed = disabled ? !ids.contains(id) && ids.add(id) : ids.remove(id);
        if (!changed) return;
        JsonArray arr = new JsonArray();
        for (String s : ids) arr.add(s);
        d.settings().add("disabledAchievements", arr);
    }

    // ---- shared helpers ----

    static List<String> stringList(JsonElement arr) {
        // Null or non-array input gives an empty list; non-primitive elements are skipped and
        // duplicates keep their first position.
        List<String> out = new ArrayList<>();
        if (arr != null && arr.isJsonArray())
            for (JsonElement e : arr.getAsJsonArray())
                if (e.isJsonPrimitive() && !out.contains(e.getAsString())) out.add(e.getAsString());
        return out;
    }

    private static Set<String> keys(JsonElement e) {
        // Null, JsonDiff's absent marker and non-objects all give an empty set, so callers can
        // union both sides without checks.
        return e != null && !JsonDiff.isAbsent(e) && e.isJsonObject() ? e.getAsJsonObject().keySet() : Set.of();
    }

    private static String joined(JsonElement arr) {
        List<String> l = stringList(arr);
        // An empty list gives null rather than "", so the line shows no value for that side.
        return l.isEmpty() ? null : clip(String.join(", ", l));
    }

    /**
     * Missing brackets or a non-numeric index fall back to 0, which attributes the change to the
     * first reward.
     */
    private static int index(String path) { // "rewards[2].amount" -> 2
        int a = path.indexOf('['), b = path.indexOf(']');
        try { return a >= 0 && b > a ? Integer.parseInt(path.substring(a + 1, b)) : 0; }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * Example: "packs/core/mining.json" gives "mining.json"; null gives "" so the label argument
     * is never null.
     */
    static String fileName(String rel) {
        if (rel == null) return "";
        int slash = rel.lastIndexOf('/');
        return slash >= 0 ? rel.substring(slash + 1) : rel;
    }

    /**
     * Newlines become spaces so each value fits one line; text longer than 60 chars becomes its
     * first 59 chars plus "…", 60 in total.
     */
    private static String clip(String s) {
        if (s == null) return null;
        String one = s.replace('\n', ' ');
        return one.length() > 60 ? one.substring(0, 59) + "…" : one;
    }
}
