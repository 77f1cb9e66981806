/*
 * Saves an admin's achievement draft to the data folder and can load the state before the newest
 * backup back into the draft. `commit` checks rights and validation while holding the draft's
 * monitor, then calls `saveLocked` under `SAVE_LOCK`. `saveLocked` reads the current files again
 * and builds a `Plan` of complete file texts from the achievement, settings and translation steps.
 * It then rechecks the result, makes a backup, writes the files and reloads the live content. If
 * writing or reloading fails, it restores the backup. In this class both `commit` and `undoLast`
 * take the draft's monitor first and `SAVE_LOCK` inside it, and player follow-up runs only after
 * both are released.
 */
package com.talmevia.achievements.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talmevia.achievements.config.AchievementDefinition;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Writes an admin draft to the server folder. Each save is planned on a copy
 * of the live content; nothing is written before validation and the backup
 * have succeeded. While the files are being written the content write lock is
 * held and the changed stamp bumped afterwards.
 *
 * On a changed achievement only the changed attributes are merged into the
 * existing entry. External changes are detected per entry and only overwritten
 * with {@code overwrite}.
 */
final class DraftCommitter {

    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");
    /**
     * Used both to produce the written texts and to compare a planned file with its loaded root by
     * text, so both sides of a comparison must go through this same instance; HTML escaping is off
     * so characters like < and & stay literal.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Prefix of every result message key built here, e.g. "aadmin.content.commit.denied".
     */
    private static final String KEY_PREFIX = "aadmin.content.commit.";

    /** Serializes commits and the undo copy across all admins. */
    private static final Object SAVE_LOCK = ContentWriteLock.lock();

    private DraftCommitter() {}

    /**
     * Checks run in a fixed order: write right, empty draft, console right on the draft, then
     * blocking issues; the first that fails decides the result. Only a SAVED result triggers the
     * player follow-up.
     */
    static CommitResult commit(AchDraft draft, AdminRights rights, boolean overwriteConflicts) {
        String admin;
        Map<String, String> progressRenames = new LinkedHashMap<>();
        List<String> deleted;
        CommitResult result;
        // The draft cannot change between validation and writing because its monitor is held for
        // both; the follow-up below runs outside it.
        synchronized (draft) {
            admin = rights != null ? rights.adminName() : "?";
            if (rights == null || !rights.mayWrite()) {
                return CommitResult.of(CommitResult.Status.NOT_ALLOWED, KEY_PREFIX + "denied");
            }
            List<Change> changes = draft.changes();
            if (changes.isEmpty()) {
                return CommitResult.of(CommitResult.Status.NOTHING_TO_SAVE, KEY_PREFIX + "nothing");
            }
            if (AchValidator.consoleChanged(draft) && !rights.mayConsole()) {
                return CommitResult.of(CommitResult.Status.NOT_ALLOWED, KEY_PREFIX + "console_denied");
            }
            // Validation runs with the admin's real console right set on the draft; the finally
            // restores the earlier flag even when `blockingIssues` throws, so the draft's own
            // setting is left as it was.
            boolean keep = draft.mayConsole();
            List<Issue> blocking;
            try {
                draft.setMayConsole(rights.mayConsole());
                blocking = draft.blockingIssues();
            } finally {
                draft.setMayConsole(keep);
            }
            if (!blocking.isEmpty()) {
                // The issue count becomes the message argument and the issues travel in the
                // result.
                return new CommitResult(CommitResult.Status.BLOCKED, KEY_PREFIX + "blocked",
                        new Object[]{blocking.size()}, 0, blocking, List.of(), List.of(), null, Map.of());
            }
            // Keys of `renames()` are draft ids and its values are saved ids; this collects saved
            // id to draft id for the renames flagged with progress, while still inside the draft's
            // monitor, so the follow-up uses the values the save was planned with.
            for (String oldId : draft.renamesWithProgress()) {
                String savedId = draft.renames().get(oldId);
                if (savedId != null) {
                    progressRenames.put(savedId, oldId);
                }
            }
            // Copied for the same reason, before the save can touch the draft.
            deleted = new ArrayList<>(draft.deletedSet());
            synchronized (SAVE_LOCK) {
                result = saveLocked(draft, rights, overwriteConflicts, changes);
            }
        }
        // The files are already written at this point, so a failing follow-up is only logged and
        // the result stays SAVED.
        if (result.status() == CommitResult.Status.SAVED) {
            try {
                draft.ctx().afterCommit(progressRenames, deleted, admin);
            } catch (RuntimeException | LinkageError t) {
                LOGGER.log(Level.WARNING, "Achievement admin save: player follow-up failed", t);
            }
        }
        return result;
    }

    /**
     * Precondition: the caller holds the draft's monitor and `SAVE_LOCK`. Nothing is written until
     * planning, conflict check, re-parse, console check and backup have all passed.
     */
    private static CommitResult saveLocked(AchDraft draft, AdminRights rights,
                                           boolean overwrite, List<Change> changes) {
        AchContext ctx = draft.ctx();
        Path data = ctx.dataFolder();
        // Reads the disk as it is now rather than using the draft's base, so external edits made
        // since the draft was opened can be detected against the base.
        AchContent now = AchContentLoader.load(data, ctx.jarResources());

        Plan plan = new Plan();
        try {
            planAchievements(draft, now, plan);
            planSettings(draft, now, plan);
            planTexts(draft, data, plan);
        } catch (UnreadableFileException ex) {
            LOGGER.warning("Achievement admin save refused: " + ex.getMessage());
            return CommitResult.of(CommitResult.Status.FAILED, KEY_PREFIX + "unreadable", ex.file);
        } catch (IOException | RuntimeException ex) {
            LOGGER.log(Level.WARNING, "Achievement admin save could not be prepared", ex);
            return CommitResult.of(CommitResult.Status.FAILED, KEY_PREFIX + "failed", String.valueOf(ex.getMessage()));
        }

        // With `overwrite` the conflicts are not dropped: the planned texts already contain the
        // admin's values, and the list is returned in the SAVED result.
        if (!plan.conflicts.isEmpty() && !overwrite) {
            return new CommitResult(CommitResult.Status.CONFLICT, KEY_PREFIX + "conflict",
                    new Object[]{plan.conflicts.size()}, 0, List.of(), plan.conflicts, List.of(), null, Map.of());
        }
        // The merged texts equal the disk, e.g. when the same edit was made externally; the draft
        // is rebased onto the current content and nothing is backed up.
        if (plan.isEmpty()) {
            draft.rebase();
            return CommitResult.of(CommitResult.Status.NOTHING_TO_SAVE, KEY_PREFIX + "nothing");
        }

        // Loads the content once more, handing the loader the planned texts, so a planned file the
        // loader reports a problem for stops the save before any backup or write.
        AchContent after = AchContentLoader.load(data, ctx.jarResources(), plan.files);
        for (String file : plan.files.keySet()) {
            AchContent.FileDoc doc = after.file(file);
            if (doc != null && doc.problem() != null) {
                return CommitResult.of(CommitResult.Status.FAILED, KEY_PREFIX + "failed", file + ": " + doc.problem());
            }
        }
        // Checks the resulting content, not just the draft, because merging onto externally
        // changed files can change a console command the draft check did not see.
        boolean consoleChanged = consoleDiffers(now, after);
        if (consoleChanged && !rights.mayConsole()) {
            return CommitResult.of(CommitResult.Status.NOT_ALLOWED, KEY_PREFIX + "console_denied");
        }

        // Inverts the draft renames into saved id to new id for the backup manifest; `undoLast`
        // reads the manifest renames back in that direction.
        Map<String, String> renamesSaved2New = new LinkedHashMap<>();
        draft.renames().forEach((id, saved) -> renamesSaved2New.put(saved, id));
        List<String> renamedProgress = new ArrayList<>();
        for (String oldId : draft.renamesWithProgress()) {
            String savedId = draft.renames().get(oldId);
            if (savedId != null) {
                renamedProgress.add(savedId);
            }
        }
        List<String> touched = plan.touchedFiles();

        String backupId;
        try {
            // The backup is taken before the first write; if it fails the method returns and no
            // file is touched.
            backupId = BackupStore.create(data, rights.adminName(), changes.size(), consoleChanged,
                    renamesSaved2New, renamedProgress, touched);
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Achievement admin save: backup failed, nothing written", ex);
            return CommitResult.of(CommitResult.Status.FAILED, KEY_PREFIX + "backup_failed", String.valueOf(ex.getMessage()));
        }

        List<String> written = new ArrayList<>();
        try {
            // Files are written in plan order (achievement files, then config.json, then texts),
            // each one atomically; `written` records only the ones that finished.
            for (Map.Entry<String, String> entry : plan.files.entrySet()) {
                AtomicFiles.write(BackupStore.resolveInside(data, entry.getKey()), entry.getValue());
                written.add(entry.getKey());
            }
        } catch (IOException | RuntimeException ex) {
            LOGGER.log(Level.WARNING, "Achievement admin save failed while writing, restoring backup " + backupId, ex);
            // Some files may already be replaced, so the backup is restored and the changed stamp
            // bumped even on this path.
            rollback(data, backupId);
            ContentWriteLock.changed();
            return CommitResult.of(CommitResult.Status.FAILED, KEY_PREFIX + "failed", String.valueOf(ex.getMessage()));
        }
        ContentWriteLock.changed();

        // Only renames with progress are passed on, keyed saved id to new id. Example: renames {b:
        // a} flagged with progress gives renamesSaved2New {a: b}, renamedProgress [a], renameMap
        // {a: b}.
        Map<String, String> renameMap = new LinkedHashMap<>();
        renamesSaved2New.forEach((oldId, newId) -> {
            if (renamedProgress.contains(oldId)) {
                renameMap.put(oldId, newId);
            }
        });
        try {
            if (!renameMap.isEmpty()) {
                // Called before `reloadLive`; a failure here is only logged and does not stop the
                // reload.
                ctx.beforeReload(renameMap);
            }
        } catch (RuntimeException | LinkageError t) {
            LOGGER.log(Level.WARNING, "Achievement admin save: rename hold could not be set", t);
        }
        try {
            ctx.reloadLive();
        } catch (RuntimeException | LinkageError t) {
            // A failed reload restores the backup and reloads once more; whether that second
            // reload works or not, the result is FAILED.
            LOGGER.log(Level.SEVERE, "Achievement admin save: reload failed, restoring backup " + backupId, t);
            rollback(data, backupId);
            try {
                ctx.reloadLive();
            } catch (RuntimeException | LinkageError t2) {
                LOGGER.log(Level.SEVERE, "Achievement admin: reload after rollback failed too", t2);
            }
            return CommitResult.of(CommitResult.Status.FAILED, KEY_PREFIX + "reload_failed", String.valueOf(t.getMessage()));
        }

        // Rebased only after a successful reload, so the draft's base matches the files now on
        // disk.
        draft.rebase();
        LOGGER.info("Achievement admin save by " + rights.adminName() + ": " + changes.size()
                + " change(s), files " + written + (consoleChanged ? " (console commands changed)" : "")
                + ", backup " + backupId);
        return new CommitResult(CommitResult.Status.SAVED, KEY_PREFIX + "saved",
                new Object[]{changes.size()}, changes.size(), List.of(), plan.conflicts, written, backupId, renamesSaved2New);
    }

    /**
     * Restore failures are only logged; each caller still returns its own failure result.
     */
    private static void rollback(Path data, String backupId) {
        try {
            BackupStore.restore(data, backupId);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Achievement admin: restoring backup " + backupId + " failed", ex);
        }
    }

    /**
     * Everything one save writes: complete new file texts keyed by relative
     * path, and the per-entry external changes (also counted in overwrite mode,
     * since those attributes are going to be overwritten).
     */
    static final class Plan {
        /**
         * Relative path to full text; insertion order is also the order of writing. Conflict
         * labels have the forms "achievement:<id>", "setting:<path>" and "text:<lang>:<key>".
         */
        final Map<String, String> files = new LinkedHashMap<>();
        final List<String> conflicts = new ArrayList<>();

        boolean isEmpty() {
            return files.isEmpty();
        }

        List<String> touchedFiles() {
            // A copy, so later changes to the plan cannot alter the list handed to the backup.
            return new ArrayList<>(files.keySet());
        }
    }

    /**
     * Carries the relative file name separately so the save can report just the file under the
     * "unreadable" key.
     */
    static final class UnreadableFileException extends IOException {
        final String file;

        UnreadableFileException(String file, String message) {
            super(file + ": " + message);
            this.file = file;
        }
    }

    /**
     * Working copies of custom files. Every achievement entry is taken from the
     * file the loader actually got it from, its changed attributes are merged
     * in and the raw entry is written back; custom fields of the entry stay
     * untouched. A file whose content could not be read is never written back.
     */
    private static final class CustomFiles {
        /**
         * `now` is the content read at the start of the save; `roots` holds one lazily made deep
         * copy per touched file, shared by all achievement planning steps, and the objects `find`
         * returns live inside these copies, so editing them edits the plan.
         */
        final AchContent now;
        final Map<String, JsonObject> roots = new LinkedHashMap<>();

        CustomFiles(AchContent now) {
            this.now = now;
        }

        /**
         * On first access the root is deep-copied from the loaded file, or an empty object is used
         * when there is none; a file that exists but had a load problem throws instead. A missing
         * or non-array "achievements" value is replaced with an empty array.
         */
        JsonArray array(String rel) throws UnreadableFileException {
            JsonObject root = roots.get(rel);
            if (root == null) {
                AchContent.FileDoc doc = now.file(rel);
                if (doc != null && doc.exists() && doc.problem() != null) {
                    throw new UnreadableFileException(rel, doc.problem());
                }
                root = doc != null && doc.root() != null
                        ? doc.root().deepCopy() : new JsonObject();
                roots.put(rel, root);
            }
            JsonElement arr = root.get("achievements");
            if (arr == null || !arr.isJsonArray()) {
                arr = new JsonArray();
                root.add("achievements", arr);
            }
            return arr.getAsJsonArray();
        }

        /**
         * Matches by string id in array order and returns every duplicate; entries without an id,
         * or with an object or array id, are ignored.
         */
        List<JsonObject> find(String rel, String id) throws UnreadableFileException {
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement el : array(rel)) {
                if (el.isJsonObject() && el.getAsJsonObject().has("id")
                        && el.getAsJsonObject().get("id").isJsonPrimitive()
                        && id.equals(el.getAsJsonObject().get("id").getAsString())) {
                    out.add(el.getAsJsonObject());
                }
            }
            return out;
        }

        /**
         * Looks at the loaded files, not the working copies, so entries added earlier in this plan
         * do not count; files without a root are skipped rather than thrown on.
         */
        boolean anyHas(String id) {
            for (String rel : AchContent.CUSTOM_FILES) {
                AchContent.FileDoc doc = now.file(rel);
                if (doc == null || doc.root() == null) {
                    continue;
                }
                for (JsonObject e : doc.entries()) {
                    if (e != null && e.has("id") && e.get("id").isJsonPrimitive()
                            && id.equals(e.get("id").getAsString())) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Compares by identity, so only the exact object from `find` is removed even when another
         * entry is equal to it; does nothing if it is no longer there.
         */
        void remove(String rel, JsonObject entry) throws UnreadableFileException {
            JsonArray arr = array(rel);
            for (int i = 0; i < arr.size(); i++) {
                if (arr.get(i) == entry) {
                    arr.remove(i);
                    return;
                }
            }
        }
    }

    // --- achievements -------------------------------------------------------

    private static void planAchievements(AchDraft draft, AchContent now, Plan plan) throws IOException {
        // `base` is the content as it was when the draft was opened; each work entry is looked up
        // there by its saved id.
        AchContent base = draft.base();
        CustomFiles files = new CustomFiles(now);
        for (Map.Entry<String, AchievementDefinition> entry : draft.work().entrySet()) {
            String id = entry.getKey();
            String savedId = draft.savedIdOf(id);
            AchContent.Entry e = base.entry(savedId);
            JsonObject workJson = AchDraft.json(entry.getValue());

            // No saved entry means a new achievement; it conflicts if the id now exists in the
            // effective content or in any custom file, and is appended to its chosen file, by
            // default custom/custom_achievements.json.
            if (e == null) {
                if (now.entry(id) != null || files.anyHas(id)) {
                    plan.conflicts.add("achievement:" + id);
                }
                String target = draft.newFiles().getOrDefault(id, "custom/custom_achievements.json");
                files.array(target).add(clean(workJson));
                continue;
            }

            boolean reset = draft.resets().contains(savedId);
            boolean dedupe = draft.dedupe().contains(savedId);
            // Unchanged entries are skipped before any reset or dedupe handling.
            if (!draft.isChanged(id)) {
                continue;
            }
            // A rename writes the entry under its new id; make sure it is free.
            if (!savedId.equals(id) && (now.entry(id) != null || files.anyHas(id))) {
                plan.conflicts.add("achievement:" + id);
            }
            AchievementDefinition standard = base.standards.get(savedId);

            // Reset: it conflicts if the entry changed on disk since opening; every custom entry
            // with the saved id is removed from every custom file, so the standard applies again.
            if (reset) {
                if (!Objects.equals(jsonOfNow(now, savedId), base.jsonOf(savedId))) {
                    plan.conflicts.add("achievement:" + id);
                }
                for (String rel : AchContent.CUSTOM_FILES) {
                    for (JsonObject e0 : files.find(rel, savedId)) {
                        files.remove(rel, e0);
                    }
                }
                // Whatever the draft says after a reset becomes a new override.
                if (standard != null && !workJson.equals(AchDraft.json(standard))) {
                    addOverride(draft, now, files, savedId, e, standard, workJson);
                }
                continue;
            }

            // A standard entry: dedupe with no entry to keep removes every custom copy first, even
            // when the work equals the base.
            if (e.source() == Source.STANDARD) {
                if (dedupe) {
                    dropOtherEntries(files, savedId, null);
                }
                if (workJson.equals(base.jsonOf(savedId))) {
                    continue; // nothing to write
                }
                if (files.anyHas(savedId)) {
                    // A custom entry with this id already exists; report it.
                    plan.conflicts.add("achievement:" + id);
                }
                // Existing custom entries with this id are cleared so that only the new override
                // remains.
                for (String rel : AchContent.CUSTOM_FILES) {
                    for (JsonObject e0 : files.find(rel, savedId)) {
                        files.remove(rel, e0);
                    }
                }
                addOverride(draft, now, files, savedId, e,
                        standard != null ? standard : e.def(), workJson);
                continue;
            }

            // Custom definition: take the entry from the file the loader read —
            // the exact match when there is one, otherwise the first entry with
            // this id.
            JsonObject raw = matchingEntry(files, e.file(), savedId, base.jsonOf(savedId));
            // No entry on disk still matches the state at opening, so it changed externally: if
            // the file has none with this id left, the work JSON is appended; otherwise the first
            // one with this id is merged into.
            if (raw == null) {
                plan.conflicts.add("achievement:" + id);
                List<JsonObject> any = files.find(e.file(), savedId);
                if (any.isEmpty()) {
                    JsonObject added = clean(workJson);
                    files.array(e.file()).add(added);
                    if (dedupe) {
                        dropOtherEntries(files, savedId, added);
                    }
                    continue;
                }
                raw = any.getFirst();
            }
            if (dedupe) {
                dropOtherEntries(files, savedId, raw);
            }
            // Only leaves that differ between base and work are applied, so unrelated attributes
            // and extra fields of the raw entry, including ones edited externally, stay as they
            // are.
            mergeInto(raw, JsonDiff.leaves(base.jsonOf(savedId), workJson), workJson);
        }

        // Deleted ids conflict if the entry changed on disk since opening; only entries in the
        // custom files are removed.
        for (String savedId : draft.deletedSet()) {
            AchContent.Entry e = base.entry(savedId);
            if (e == null) {
                continue;
            }
            if (!Objects.equals(jsonOfNow(now, savedId), base.jsonOf(savedId))) {
                plan.conflicts.add("achievement:" + savedId);
            }
            for (String rel : AchContent.CUSTOM_FILES) {
                for (JsonObject e0 : files.find(rel, savedId)) {
                    files.remove(rel, e0);
                }
            }
        }

        // A working copy whose pretty text equals the loaded file's text is not planned, even if
        // it was touched; texts are compared with the same `PRETTY` instance.
        for (Map.Entry<String, JsonObject> entry : files.roots.entrySet()) {
            String text = PRETTY.toJson(entry.getValue());
            AchContent.FileDoc doc = now.file(entry.getKey());
            if (doc != null && doc.root() != null && PRETTY.toJson(doc.root()).equals(text)) {
                continue;
            }
            plan.files.put(entry.getKey(), text);
        }
    }

    /**
     * A standard achievement changed: adds an override entry to the override
     * file of the standard's file, with only the changed attributes merged on
     * top of the standard entry.
     */
    private static void addOverride(AchDraft draft, AchContent now, CustomFiles files,
                                    String id, AchContent.Entry e, AchievementDefinition standard,
                                    JsonObject workJson) throws UnreadableFileException {
        // The override goes to the override file of the standard's file, falling back to the
        // entry's own file when no standard file is known.
        String standardFile = e.standardFile() != null ? e.standardFile() : e.file();
        JsonObject raw = null;
        AchContent.FileDoc std = now.file(standardFile);
        if (std != null) {
            for (JsonObject x : std.entries()) {
                if (x != null && x.has("id") && x.get("id").isJsonPrimitive()
                        && id.equals(x.get("id").getAsString())) {
                    // Deep-copied so the loaded content in `now` is left unchanged by the merge.
                    raw = x.deepCopy();
                    break;
                }
            }
        }
        if (raw == null) {
            files.array(Source.overrideFileFor(standardFile)).add(clean(workJson));
        } else {
            // The leaves are taken relative to the standard definition, so the override carries
            // the standard entry's raw fields plus only the draft's differences.
            mergeInto(raw, JsonDiff.leaves(AchDraft.json(standard), workJson), workJson);
            files.array(Source.overrideFileFor(standardFile)).add(raw);
        }
    }

    /** An entry in the file that is stored unchanged, or null. */
    private static JsonObject matchingEntry(CustomFiles files, String rel, String id, JsonObject savedJson)
            throws UnreadableFileException {
        // Returns the first entry in file order whose parsed definition gives the same JSON as at
        // opening; entries that do not parse are skipped.
        for (JsonObject x : files.find(rel, id)) {
            AchievementDefinition def = AchContentLoader.parse(x);
            if (def != null && Objects.equals(AchDraft.json(def), savedJson)) {
                return x;
            }
        }
        return null;
    }

    /**
     * Removes every entry with the id from every custom file except the object `keep`, compared by
     * identity; with `keep` null all of them go.
     */
    private static void dropOtherEntries(CustomFiles files, String id, JsonObject keep)
            throws UnreadableFileException {
        for (String rel : AchContent.CUSTOM_FILES) {
            for (JsonObject x : files.find(rel, id)) {
                if (x != keep) {
                    files.remove(rel, x);
                }
            }
        }
    }

    /**
     * Writes only the changed leaves into the raw entry. Where a leaf cannot be
     * set, its whole top-level attribute is copied from the work JSON, or
     * removed if the work JSON no longer has it.
     */
    static void mergeInto(JsonObject raw, List<JsonDiff.Leaf> leaves, JsonObject workJson) {
        for (JsonDiff.Leaf leaf : leaves) {
            // When `JsonDiff.set` reports false, the whole top-level attribute is replaced
            // instead; e.g. path "reward.items[2]" splits at the first "." or "[" to "reward",
            // which is copied from the work JSON or removed if the work JSON has none.
            if (!JsonDiff.set(raw, leaf.path(), leaf.after())) {
                String top = leaf.path().split("[.\\[]", 2)[0];
                JsonElement v = workJson.get(top);
                if (v == null) {
                    raw.remove(top);
                } else {
                    raw.add(top, v.deepCopy());
                }
            }
        }
        // Never write internal bookkeeping back.
        raw.remove("custom");
    }

    /** A copy without internal keys, for new entries. */
    private static JsonObject clean(JsonObject json) {
        // Deep copy so removing the key does not change the caller's work JSON.
        JsonObject o = json.deepCopy();
        o.remove("custom");
        return o;
    }

    private static JsonObject jsonOfNow(AchContent now, String id) {
        return now.jsonOf(id);
    }

    // --- settings -----------------------------------------------------------

    private static void planSettings(AchDraft draft, AchContent now, Plan plan) throws UnreadableFileException {
        // Settings are merged leaf by leaf onto the current config, so settings changed externally
        // that the draft did not touch survive.
        JsonObject base = draft.base().settings;
        JsonObject work = draft.settings();
        if (JsonDiff.same(base, work)) {
            return;
        }
        AchContent.FileDoc doc = now.file("config.json");
        // An existing but unreadable config refuses the save instead of replacing it.
        if (doc != null && doc.exists() && doc.problem() != null) {
            throw new UnreadableFileException("config.json", doc.problem());
        }
        JsonObject target = now.settings.deepCopy();
        for (JsonDiff.Leaf leaf : JsonDiff.leaves(base, work)) {
            // Also skips index paths inside the list, since the list is handled as a set below.
            if (leaf.path().startsWith("disabledAchievements")) {
                continue; // written differentially below
            }
            // A conflict when the disk value differs from the value at opening; the draft's value
            // is set anyway, and the conflict list decides whether the save goes ahead.
            if (!JsonDiff.same(JsonDiff.get(target, leaf.path()), leaf.before())) {
                plan.conflicts.add("setting:" + leaf.path());
            }
            JsonDiff.set(target, leaf.path(), leaf.after());
        }
        // Subset diff: entries that appeared since the open are kept.
        List<String> was = DraftDiff.stringList(base.get("disabledAchievements"));
        List<String> wants = DraftDiff.stringList(work.get("disabledAchievements"));
        if (!was.equals(wants)) {
            LinkedHashSet<String> result = new LinkedHashSet<>(
                    DraftDiff.stringList(target.get("disabledAchievements")));
            for (String id : wants) {
                if (!was.contains(id)) {
                    result.add(id);
                }
            }
            for (String id : was) {
                if (!wants.contains(id)) {
                    result.remove(id);
                }
            }
            JsonArray arr = new JsonArray();
            for (String id : result) {
                arr.add(id);
            }
            target.add("disabledAchievements", arr);
        }
        String text = PRETTY.toJson(target);
        // Not planned if the merged text equals the loaded config text.
        if (doc != null && doc.root() != null && PRETTY.toJson(doc.root()).equals(text)) {
            return;
        }
        plan.files.put("config.json", text);
    }

    // --- translations -------------------------------------------------------

    private static void planTexts(AchDraft draft, Path data, Plan plan) throws IOException {
        TranslationDraft texts = draft.translations();
        // An added language gets an empty "{}" file only if none exists; an invalid code aborts
        // planning, which makes the save FAILED.
        for (String lang : texts.addedLanguages()) {
            if (!TranslationDraft.isLanguageCode(lang)) {
                throw new IOException("invalid language code " + lang);
            }
            String rel = "localization/" + lang + ".json";
            if (!Files.exists(BackupStore.resolveInside(data, rel))) {
                plan.files.put(rel, "{}");
            }
        }
        Map<String, Map<String, String>> savedAtFirst = texts.savedAtFirstEdit();
        for (Map.Entry<String, Map<String, String>> byLang : texts.edits().entrySet()) {
            String lang = byLang.getKey();
            // Two or three letters, optionally "-" and two to eight letters or digits, e.g. "de"
            // or "pt-BR"; the code becomes part of the file path.
            if (!lang.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})?")) {
                throw new IOException("invalid language code " + lang);
            }
            String rel = "localization/custom_" + lang + ".json";
            // Read straight from disk, not from the loaded content.
            JsonObject file = readTextFile(BackupStore.resolveInside(data, rel), rel);
            String before = PRETTY.toJson(file);
            // Holds each key's value as it was when the admin first edited it; keys without such a
            // record are not conflict-checked.
            Map<String, String> seen = savedAtFirst.getOrDefault(lang, Map.of());
            for (Map.Entry<String, String> e : byLang.getValue().entrySet()) {
                String key = e.getKey();
                JsonElement current = file.get(key);
                // An object or array value counts as no text.
                String currentText = current != null && current.isJsonPrimitive() ? current.getAsString() : null;
                if (seen.containsKey(key) && !Objects.equals(seen.get(key), currentText)) {
                    // Touched externally since the first edit of this value —
                    // the admin's text is written, but it gets reported.
                    plan.conflicts.add("text:" + lang + ":" + key);
                }
                // A null draft value deletes the key.
                if (e.getValue() == null) {
                    file.remove(key);
                } else {
                    file.addProperty(key, e.getValue());
                }
            }
            String after = PRETTY.toJson(file);
            // A file whose text did not change, e.g. a missing file with only deletions, is not
            // written.
            if (!after.equals(before)) {
                plan.files.put(rel, after);
            }
        }
    }

    /** A missing/empty text file is a new file (empty JSON object); otherwise it must parse. */
    private static JsonObject readTextFile(Path file, String rel) throws IOException {
        if (!Files.isRegularFile(file)) {
            return new JsonObject();
        }
        try {
            JsonElement el = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            // A document that parses to JSON null is treated like a missing file.
            if (el == null || el.isJsonNull()) {
                return new JsonObject();
            }
            if (!el.isJsonObject()) {
                throw new UnreadableFileException(rel, "not a JSON object");
            }
            return el.getAsJsonObject();
        } catch (RuntimeException ex) {
            throw new UnreadableFileException(rel, String.valueOf(ex.getMessage()));
        }
    }

    // --- console commands ---------------------------------------------------

    /** Did anything a server console command can trigger change? */
    static boolean consoleDiffers(AchContent a, AchContent b) {
        // Uses the union of ids so added and removed entries count; a side without the entry uses
        // an empty signature, so adding an entry that has no console command is not a difference.
        Set<String> ids = new HashSet<>(a.effective.keySet());
        ids.addAll(b.effective.keySet());
        for (String id : ids) {
            AchContent.Entry x = a.entry(id);
            AchContent.Entry y = b.entry(id);
            List<String> sx = x != null ? AchValidator.consoleSignature(x.def()) : List.of();
            List<String> sy = y != null ? AchValidator.consoleSignature(y.def()) : List.of();
            if (!sx.equals(sy)) {
                return true;
            }
        }
        return false;
    }

    // --- undo ---------------------------------------------------------------

    /**
     * Undo is a swap: the state from before the newest backup comes up as the
     * open unit of work next to the current live files — only via Save does it
     * reach the server. No new backup is written for that. The copy of the
     * files runs under the save lock, exactly like a save.
     *
     * <p>The renames the newest backup's manifest recorded are set on the
     * draft again, so a later save migrates progress again. Translations come
     * the same way: every own text the swap changes is put into the draft
     * with its earlier value.
     */
    static UndoResult undoLast(AchDraft draft, AdminRights rights) {
        // Only the newest backup is used, and files are read from it, never written to the data
        // folder; the result is an open draft that the admin must save.
        if (rights == null || !rights.mayWrite()) {
            return UndoResult.fail(KEY_PREFIX + "denied");
        }
        synchronized (draft) {
            // Refused while the draft has unsaved changes, which the swap would otherwise replace.
            if (draft.hasChanges()) {
                return UndoResult.fail("aadmin.content.undo.draft_open");
            }
            Path data = draft.ctx().dataFolder();
            BackupInfo newest = BackupStore.newest(data).orElse(null);
            if (newest == null) {
                return UndoResult.fail("aadmin.content.undo.none");
            }
            if (newest.console() && !rights.mayConsole()) {
                return UndoResult.fail("aadmin.content.undo.console_denied");
            }
            BackupStore.Manifest manifest = BackupStore.manifestOf(data, newest.id());
            Path tmp = null;
            try {
                AchContent before;
                Map<String, Map<String, String>> textsBefore;
                synchronized (SAVE_LOCK) {
                    // The current content files are copied into a temporary folder and the backup
                    // is restored there, giving the state before the backup without touching the
                    // data folder; this runs under the save lock so a save cannot change files
                    // mid-copy.
                    tmp = Files.createTempDirectory("aadmin-undo-");
                    BackupStore.copyContentFiles(data, tmp);
                    BackupStore.restoreInto(data, newest.id(), tmp);
                    before = AchContentLoader.load(tmp, draft.ctx().jarResources());
                    textsBefore = customTexts(tmp);
                }
                // Current texts are read outside the save lock, after the temporary state has been
                // built.
                Map<String, Map<String, String>> textsNow = customTexts(data);
                // Only the work is replaced; the checks below treat the draft's base as the saved
                // content.
                draft.replaceWork(before);
                if (manifest != null) {
                    // After the swap oldId is in the work and newId only in the
                    // saved content: register the rename on the draft again.
                    manifest.renames.forEach((oldId, newId) -> {
                        if (draft.work().containsKey(oldId) && !draft.work().containsKey(newId)
                                && draft.base().entry(newId) != null && draft.base().entry(oldId) == null) {
                            // Without these two lines the rename would count as a deletion of
                            // newId plus a new entry oldId.
                            draft.deletedSet().remove(newId);
                            draft.newFiles().remove(oldId);
                            draft.renames().put(oldId, newId);
                            if (manifest.renamesWithProgress.contains(oldId)) {
                                draft.renamesWithProgress().add(oldId);
                            }
                        }
                    });
                }
                // Texts: every own key the swap changes is put into the draft
                // with its earlier value (null where it did not exist).
                TranslationDraft texts = draft.translations();
                // Sorted sets give a stable order across languages and keys.
                Set<String> langs = new TreeSet<>(textsBefore.keySet());
                langs.addAll(textsNow.keySet());
                for (String lang : langs) {
                    Map<String, String> was = textsBefore.getOrDefault(lang, Map.of());
                    Map<String, String> is = textsNow.getOrDefault(lang, Map.of());
                    Set<String> keys = new TreeSet<>(was.keySet());
                    keys.addAll(is.keySet());
                    for (String key : keys) {
                        // Example: key "greet" in "de" had "Hallo" before and "Hi" now, so the
                        // draft gets "Hallo"; a key that exists only now gets null, which deletes
                        // it on save.
                        if (!Objects.equals(was.get(key), is.get(key))) {
                            texts.putRaw(key, lang, was.get(key));
                        }
                    }
                }
            } catch (IOException | RuntimeException ex) {
                LOGGER.log(Level.WARNING, "Undo of " + newest.id() + " failed", ex);
                // Rebasing drops any work already partly replaced before the failure; the finally
                // deletes the temporary folder whether or not the swap succeeded.
                draft.rebase();
                return UndoResult.fail("aadmin.content.undo.failed", String.valueOf(ex.getMessage()));
            } finally {
                if (tmp != null) {
                    BackupStore.deleteTree(tmp);
                }
            }
            draft.touched();
            // The change count of the swapped draft is logged and returned together with the
            // backup's admin, id and files.
            int lines = draft.changes().size();
            LOGGER.info("Achievement admin: " + rights.adminName() + " loaded the state before backup "
                    + newest.id() + " as a draft (" + lines + " changes)");
            return new UndoResult(true, "aadmin.content.undo.as_draft",
                    new Object[]{newest.admin(), lines}, newest.id(), newest.files());
        }
    }

    /**
     * The admin's own translation keys per language (localization/custom_
     * <language>.json); keys starting with an underscore and non-primitive
     * values are skipped.
     */
    static Map<String, Map<String, String>> customTexts(Path dataFolder) {
        // Sorted by language; a language whose file cannot be read is left out rather than shown
        // as empty.
        Map<String, Map<String, String>> out = new TreeMap<>();
        Path loc = dataFolder.resolve("localization");
        if (!Files.isDirectory(loc)) {
            return out;
        }
        try (Stream<Path> s = Files.list(loc)) {
            // Materialized so the directory stream is fully read before the files are parsed.
            for (Path f : s.toList()) {
                String name = f.getFileName().toString();
                if (!name.startsWith("custom_") || !name.endsWith(".json")) {
                    continue;
                }
                // E.g. "custom_de.json" gives "de"; names whose middle part is not a language code
                // are skipped.
                String lang = name.substring("custom_".length(), name.length() - ".json".length());
                if (!lang.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})?")) {
                    continue;
                }
                try {
                    JsonElement el = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8));
                    if (!el.isJsonObject()) {
                        continue;
                    }
                    Map<String, String> m = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
                        // Number and boolean values are turned into strings; objects, arrays,
                        // nulls and keys starting with "_" are left out.
                        if (!e.getKey().startsWith("_") && e.getValue().isJsonPrimitive()) {
                            m.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                    out.put(lang, m);
                } catch (IOException | RuntimeException skip) {
                    // Unreadable files are skipped.
                }
            }
        } catch (IOException ex) {
            // If the folder cannot be listed, the languages collected so far are returned.
            return out;
        }
        return out;
    }
}
