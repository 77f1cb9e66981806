package com.talmevia.achievements.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.config.GroupPrefix;
import com.talmevia.achievements.config.Title;
import com.talmevia.achievements.i18n.PluginI18n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

/**
 * An admin's edit session over the achievement content.
 *
 * <p>Holds a working copy of every achievement (gson deep copies, keyed by id), the pending
 * per-operation intents (renames, deletions, resets, dedupes, new files), a working copy of the
 * settings tree and a {@link TranslationDraft}. Edits stay in memory until {@link #commit}.
 * Guarded by its own monitor.
 */
public final class AchDraft {

    /** Accepted id shape: 1 to 64 lowercase letters, digits or underscores. */
    private static final Pattern ID = Pattern.compile("[a-z0-9_]{1,64}");

    private final UUID owner;
    private final AchContext ctx;

    /** The snapshot taken at the last rebase; the baseline the working set is compared against. */
    private AchContent base;

    // The working set, keyed by id.
    private LinkedHashMap<String, AchievementDefinition> work = new LinkedHashMap<>();

    // Per-operation intent that a plain tree diff cannot recover.
    private final Map<String, String> renames = new LinkedHashMap<>();        // newId -> savedId it replaces
    private final Set<String> renamesWithProgress = new LinkedHashSet<>();    // newIds whose progress should move at save
    private final Map<String, String> newFiles = new LinkedHashMap<>();       // created id -> rel of the JSON file it should land in
    private final Set<String> deleted = new LinkedHashSet<>();                // saved ids the committer must delete
    private final Set<String> resets = new LinkedHashSet<>();                 // saved override ids reset to their standard
    private final Set<String> dedupe = new LinkedHashSet<>();                 // saved ids whose duplicate entries should be dropped
    private final Set<String> newCategories = new LinkedHashSet<>();          // categories created here and not yet used by an achievement

    /** The draft's view of config.json — a deep copy of the loaded tree. */
    private JsonObject settings;

    private TranslationDraft translations;

    /** Errors from free-text inputs that were rejected before reaching the draft, keyed by field. Cleared on rebase. */
    private final Map<String, Issue> inputErrors = new LinkedHashMap<>();

    private boolean mayConsole;
    private long startedAt;
    private long lastEditAt;

    /** {@link ContentWriteLock#generation} at this session's last rebase — {@link #filesChangedSinceStart} compares against it. */
    private long baseGeneration;

    AchDraft(UUID owner, AchContext ctx) {
        this.owner = owner;
        this.ctx = Objects.requireNonNull(ctx, "ctx");
        // The constructor loads from disk through rebase.
        rebase();
    }

    /** The admin whose session this is. */
    public UUID owner() { return owner; }

    // ------------------------------------------------------------------
    // Session clocks: when the session (re)started and when it was last edited.
    // ------------------------------------------------------------------

    public synchronized long startedAt() { return startedAt; }

    public synchronized long lastEditAt() { return lastEditAt; }

    /** Bumps the edit clock without changing the draft. */
    public synchronized void markEdited() { lastEditAt = System.currentTimeMillis(); }

    /** Whether content files were written since this session's last rebase. */
    public synchronized boolean filesChangedSinceStart() {
        // True after any change of the counter since the last rebase.
        return ContentWriteLock.generation() != baseGeneration;
    }

    /** Per-session flag; not persisted. */
    public synchronized void setMayConsole(boolean value) { this.mayConsole = value; }

    public synchronized boolean mayConsole() { return mayConsole; }

    /**
     * Records an error for a free-text input the draft rejected, or clears it when {@code issueOrNull}
     * is {@code null}. Keyed by the field being edited, so a later check of the same field replaces it.
     */
    public synchronized void setInputError(String fieldKey, Issue issueOrNull) {
        if (fieldKey == null) return;
        // A null issue clears the field's error.
        if (issueOrNull == null) inputErrors.remove(fieldKey);
        else inputErrors.put(fieldKey, issueOrNull.withInDraft(true));
    }

    /** Current input errors. */
    synchronized Collection<Issue> inputErrors() { return List.copyOf(inputErrors.values()); }

    public synchronized List<Change> changes() {
        return DraftDiff.changes(this);
    }

    public synchronized int changeCount() {
        // Each call recomputes the full diff.
        return changes().size();
    }

    public synchronized boolean hasChanges() {
        return !changes().isEmpty();
    }

    public synchronized List<Issue> validate() {
        return AchValidator.validate(this);
    }

    /** The issues that concern one achievement. */
    public synchronized List<Issue> validate(String achievementId) {
        List<Issue> out = new ArrayList<>();
        // Runs the full validation and then filters it; the cost does not shrink for one id.
        for (Issue i : validate()) {
            if (i.concerns(Kind.ACHIEVEMENT, achievementId)) out.add(i);
        }
        return out;
    }

    public synchronized List<Issue> blockingIssues() {
        List<Issue> out = new ArrayList<>();
        for (Issue i : validate()) {
            if (i.blocking()) out.add(i);
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Commit, revert and undo.
    // ------------------------------------------------------------------

    /** Commit with the editor's rights, without overwriting conflicts. */
    public CommitResult commit(PlayerRef editor) {
        return commit(editor, false);
    }

    /**
     * Commit with the editor's rights from the context.
     *
     * @param overwriteConflicts proceed even over files that changed on disk since this draft started
     */
    public CommitResult commit(PlayerRef editor, boolean overwriteConflicts) {
        return commit(ctx.rights(editor), overwriteConflicts);
    }

    /** Commit with the given rights, synchronously on the calling thread. */
    public CommitResult commit(AdminRights rights, boolean overwriteConflicts) {
        return DraftCommitter.commit(this, rights, overwriteConflicts);
    }

    /** {@link #commit(PlayerRef, boolean)} on a worker thread. */
    public CompletableFuture<CommitResult> commitAsync(
            PlayerRef editor, boolean overwriteConflicts) {
        AdminRights rights = ctx.rights(editor);
        // Rights are resolved on the calling thread before the handoff. With no executor given,
        // the commit runs on the common ForkJoin pool.
        return CompletableFuture.supplyAsync(
                () -> DraftCommitter.commit(this, rights, overwriteConflicts));
    }

    /** Drop every unsaved change and re-snapshot from disk. */
    public synchronized void discard() {
        rebase();
    }

    /** Revert one change (see {@link DraftDiff#revert}). */
    public synchronized boolean revert(Change c) {
        return DraftDiff.revert(this, c);
    }

    /** Revert one object's changes by its {@link Kind} and id. */
    public synchronized void revertObject(Kind kind, String id) {
        DraftDiff.revertObject(this, kind, id);
    }

    /** Revert one achievement's changes. */
    public synchronized void revert(String achievementId) {
        revertObject(Kind.ACHIEVEMENT, achievementId);
    }

    /** Undo the most recent commit with the editor's rights. */
    public UndoResult undoLastCommit(PlayerRef editor) {
        return DraftCommitter.undoLast(this, ctx.rights(editor));
    }

    public UndoResult undoLastCommit(AdminRights rights) {
        return DraftCommitter.undoLast(this, rights);
    }

    /** The backups in the data folder. */
    public List<BackupInfo> backups() {
        return BackupStore.list(ctx.dataFolder());
    }

    // ------------------------------------------------------------------
    // Reading the working (post-edit) state.
    // ------------------------------------------------------------------

    /** The working copy of every achievement, in a new list. */
    public synchronized List<AchievementDefinition> achievements() { return new ArrayList<>(work.values()); }

    /** Same as {@link #achievements()}. */
    public synchronized List<AchievementDefinition> defs() { return achievements(); }

    /** The working copy of one achievement, or {@code null} if the id is gone. */
    public synchronized AchievementDefinition achievement(String id) {
        return id != null ? work.get(id) : null;
    }

    public synchronized AchievementDefinition def(String id) { return achievement(id); }

    public synchronized List<String> ids() { return new ArrayList<>(work.keySet()); }

    public synchronized boolean has(String id) {
        return id != null && work.containsKey(id);
    }

    /** A copy of the achievement as it was saved, or {@code null} if it is new. */
    public synchronized AchievementDefinition savedAchievement(String id) {
        // Resolved through any rename; a copy, so callers cannot change the snapshot.
        AchContent.Entry e = base.entry(savedIdOf(id));
        return e != null ? copy(e.def()) : null;
    }

    /** The bundled standard for this id, or {@code null} if it never was a standard. */
    public synchronized AchievementDefinition standardAchievement(String id) {
        AchievementDefinition s = base.standards.get(savedIdOf(id));
        return s != null ? copy(s) : null;
    }

    /** Provenance in the working set. */
    public synchronized Source source(String id) {
        if (id == null || !work.containsKey(id)) {
            AchContent.Entry e = base.entry(id);
            // An id gone from the working set keeps its saved provenance only while it is pending
            // deletion; otherwise the result is null.
            return e != null && deleted.contains(id) ? e.source() : null;
        }
        String saved = savedIdOf(id);
        AchContent.Entry e = base.entry(saved);
        if (e == null) return Source.NEW;

        if (e.source() == Source.STANDARD) {
            // An edited standard becomes an override.
            return isChanged(id) ? Source.OVERRIDE : Source.STANDARD;
        }
        // After a reset the working copy equals the standard; any later edit makes it differ, and
        // it reads as an override again.
        if (e.source() == Source.OVERRIDE && resets.contains(saved)
                && sameJson(work.get(id), base.standards.get(saved))) {
            // A reset override that still equals its standard reads as standard.
            return Source.STANDARD;
        }
        return e.source();
    }

    /** Provenance as saved, or {@code null} if the id never existed. */
    public synchronized Source savedSource(String id) {
        AchContent.Entry e = base.entry(savedIdOf(id));
        return e != null ? e.source() : null;
    }

    /** The file this id is or will be stored in. */
    public synchronized String sourceFile(String id) {
        String saved = savedIdOf(id);
        AchContent.Entry e = base.entry(saved);
        // A new entry without a recorded target lands in the default custom file.
        if (e == null) return newFiles.getOrDefault(id, "custom/custom_achievements.json");
        Source now = source(id);
        // A standard that has been edited is written to the override file derived from the
        // standard's file.
        if (now == Source.OVERRIDE && e.source() == Source.STANDARD) return Source.overrideFileFor(e.file());
        // A reset override goes back to its standard file.
        if (now == Source.STANDARD) {
            // Falls back to the entry's own file when no standard file is recorded.
            return e.standardFile() != null ? e.standardFile() : e.file();
        }
        return e.file();
    }

    /** The standard ids bundled in a standard file, from the saved snapshot. */
    public synchronized java.util.List<String> standardIds(String standardFile) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (standardFile == null) return out;
        for (Map.Entry<String, String> e : base.standardFileOf.entrySet()) {
            if (standardFile.equals(e.getValue())) out.add(e.getKey());
        }
        return out;
    }

    /** True if the saved id of this entry is a bundled standard, whether or not the draft has changed it. */
    public synchronized boolean isStandardId(String id) {
        return base.standards.containsKey(savedIdOf(id));
    }

    /** True for an achievement that is not in the saved content. */
    public synchronized boolean isNew(String id) {
        // Also true for a renamed new entry, since it has no rename mapping.
        return id != null && work.containsKey(id) && base.entry(savedIdOf(id)) == null;
    }

    /** Whether this achievement differs from its saved state. */
    public synchronized boolean isChanged(String id) {
        if (id == null || !work.containsKey(id)) return false;
        String saved = savedIdOf(id);
        AchContent.Entry e = base.entry(saved);
        if (e == null) return true;
        // Renames, resets and dedupes count as changes even when the content is equal.
        if (!saved.equals(id) || resets.contains(saved) || dedupe.contains(saved)) return true;
        // Compares serialized forms without the custom flag, so toggling only that flag is not a
        // change.
        return !Objects.equals(json(work.get(id)), base.jsonOf(saved));
    }

    /** The saved ids this session will remove from disk. */
    public synchronized Set<String> deleted() { return Set.copyOf(deleted); }

    /** The id this entry is stored under as saved — distinct from {@code id} only after a rename. */
    public synchronized String savedIdOf(String id) {
        // Ids without a rename, new ids included, map to themselves.
        return id == null ? null : renames.getOrDefault(id, id);
    }

    /** Whether a rename of {@code id} moves progress to the new id. */
    public synchronized boolean movesProgress(String id) { return renamesWithProgress.contains(id); }

    /** One word of at most 64 lowercase letters, digits and underscores. */
    public static boolean isValidId(String id) {
        return id != null && ID.matcher(id).matches();
    }

    /** True when {@code id} is valid and not used by the working set, the saved content, a standard or a trigger name. */
    public synchronized boolean isIdFree(String id) {
        // Ids of saved entries stay taken while they are pending deletion or renamed away in this
        // draft, until the next rebase. A new entry therefore cannot take them.
        if (!isValidId(id) || work.containsKey(id)) return false;
        return base.entry(id) == null && !base.standards.containsKey(id) && !TriggerCatalog.isTriggerName(id);
    }

    /**
     * A free id derived from {@code base}: sanitized, then {@code base}, then {@code base_2},
     * {@code base_3}, … .
     */
    public synchronized String suggestId(String base) {
        // Lowercases, turns each run of other characters into one underscore, collapses repeats
        // and trims one underscore at each end: "My Cool Ach!" becomes "my_cool_ach".
        String clean = (base == null ? "" : base.toLowerCase(Locale.ROOT))
                .replaceAll("[^a-z0-9_]+", "_").replaceAll("_+", "_").replaceAll("^_|_$", "");
        if (clean.isEmpty()) clean = "achievement";
        // 56 leaves room for a suffix. "_999" gives at most 60 characters and the five-digit clock
        // fallback at most 62, both within the 64 the id pattern allows. Truncating can leave a
        // trailing underscore, which is still valid.
        if (clean.length() > 56) clean = clean.substring(0, 56);
        if (isIdFree(clean)) return clean;
        // Tries base_2 up to base_999. If "hello" is taken, "hello_2" comes next.
        for (int i = 2; i < 1000; i++) {
            if (isIdFree(clean + "_" + i)) return clean + "_" + i;
        }
        // Last resort once every suffix up to 999 is taken; the remainder keeps the clock part to
        // at most five digits.
        return clean + "_" + (System.currentTimeMillis() % 100_000L);
    }

    // ------------------------------------------------------------------
    // Mutations.
    // ------------------------------------------------------------------

    /** Register a new achievement under {@code id}, bound for the custom file of {@code target}. */
    public synchronized Outcome create(String id, AchievementDefinition template, Source target) {
        if (!isValidId(id)) return Outcome.fail("aadmin.content.id.invalid", String.valueOf(id));
        if (!isIdFree(id)) return Outcome.fail("aadmin.content.id.taken", id);
        // A template is copied, so the caller's object never becomes part of the working set.
        AchievementDefinition def = template != null ? copy(template) : AchTemplates.build(AchTemplates.Template.EMPTY, id);
        def.setId(id);
        def.setCustom(false); // entries created here are not marked custom
        work.put(id, def);
        String file = target != null && target.customFile() != null ? target.customFile() : "custom/custom_achievements.json";
        newFiles.put(id, file);
        // Using a category that was created here takes it off the unused list.
        if (def.getCategory() != null) newCategories.remove(def.getCategory()); // the category is now in use
        touched();
        return Outcome.ok("aadmin.content.created", id);
    }

    /** Convenience wrapper over {@link #create(String, AchievementDefinition, Source)} from a template. */
    public synchronized Outcome create(AchTemplates.Template tpl, String id, String category, String lang, String name) {
        AchievementDefinition def = AchTemplates.build(tpl, id);
        if (category != null && !category.isBlank()) def.setCategory(category);
        Outcome o = create(id, def, Source.CUSTOM);
        // The name is stored only after a successful create, under the new id's name key.
        if (o.ok() && name != null && !name.isBlank() && lang != null) translations.set(nameKey(id), lang, name);
        return o;
    }

    /**
     * Create a copy of {@code sourceId} under {@code newId}, bound for the custom file of
     * {@code target}, along with its name and description translations.
     */
    public synchronized Outcome duplicate(String sourceId, String newId, Source target) {
        AchievementDefinition src = work.get(sourceId);
        if (src == null) return Outcome.fail("aadmin.content.not_found", String.valueOf(sourceId));
        // create copies src and retags the copy, so the source stays untouched; its disabled flag
        // is not carried over.
        Outcome o = create(newId, src, target);
        if (!o.ok()) return o;
        translations.copyKey(nameKey(sourceId), nameKey(newId));
        translations.copyKey(descKey(sourceId), descKey(newId));
        return Outcome.ok("aadmin.content.duplicated", sourceId, newId);
    }

    /**
     * Rename an achievement, keeping its position. Every {@code requires} that named {@code oldId},
     * its disabled flag and its translations follow the new id. A saved entry remembers the id it is
     * stored under, unless the rename goes back to it.
     */
    public synchronized Outcome rename(String oldId, String newId, boolean moveProgress) {
        if (oldId == null || !work.containsKey(oldId)) return Outcome.fail("aadmin.content.not_found", String.valueOf(oldId));
        // Renaming to the same id is refused rather than treated as a no-op.
        if (oldId.equals(newId)) return Outcome.fail("aadmin.content.rename.same", oldId);
        // Standards, including overrides of them, keep their id.
        if (isStandardId(oldId)) return Outcome.fail("aadmin.content.rename.standard", oldId);
        if (!isValidId(newId)) return Outcome.fail("aadmin.content.id.invalid", String.valueOf(newId));
        String saved = savedIdOf(oldId);
        // Renaming back to the stored id skips the free check, because isIdFree rejects every id
        // still present in the saved content, this entry's own included.
        boolean backToSaved = newId.equals(saved);
        if (!backToSaved && !isIdFree(newId)) return Outcome.fail("aadmin.content.id.taken", newId);
        // Rebuild the map so the renamed entry keeps its place.
        LinkedHashMap<String, AchievementDefinition> next = new LinkedHashMap<>();
        for (Map.Entry<String, AchievementDefinition> e : work.entrySet()) {
            if (e.getKey().equals(oldId)) {
                // The definition object itself is retagged, so anyone holding it sees the new id.
                e.getValue().setId(newId);
                next.put(newId, e.getValue());
            } else next.put(e.getKey(), e.getValue());
        }
        work = next;
        // The old mapping is dropped first, so a chain of renames keeps pointing at the stored id.
        // With a→b→c the map holds only {c: a}, never {b: a} and {c: b}; saved was resolved above,
        // before this removal.
        renames.remove(oldId);
        // The progress flag belonged to the previous id; it is added again below only if this
        // rename asks for it.
        renamesWithProgress.remove(oldId);
        // A rename back to the stored id, or a rename of an entry that was never saved, leaves no
        // mapping, so savedIdOf(newId) returns newId. Progress is moved only for saved entries.
        if (base.entry(saved) != null && !backToSaved) {
            renames.put(newId, saved);
            if (moveProgress) renamesWithProgress.add(newId);
        }
        // A new entry keeps its target file under the new id.
        String file = newFiles.remove(oldId);
        if (file != null) newFiles.put(newId, file);
        for (AchievementDefinition def : work.values()) replaceRequire(def, oldId, newId);
        renameDisabled(oldId, newId);
        // Keys are copied before the old ones are removed; removing them first would leave nothing
        // to copy.
        translations.copyKey(nameKey(oldId), nameKey(newId));
        translations.copyKey(descKey(oldId), descKey(newId));
        translations.removeKey(nameKey(oldId));
        translations.removeKey(descKey(oldId));
        touched();
        return Outcome.ok("aadmin.content.renamed", oldId, newId);
    }

    /**
     * Remove {@code id} from the working set. A saved entry is recorded for deletion; a new id is
     * simply forgotten. Standards and overrides of standards are not deletable here.
     */
    public synchronized Outcome delete(String id) {
        return delete(id, false);
    }

    /** Remove {@code id}; with {@code removeReferences} also drop it from every other working achievement's {@code requires}. */
    public synchronized Outcome delete(String id, boolean removeReferences) {
        if (id == null || !work.containsKey(id)) return Outcome.fail("aadmin.content.not_found", String.valueOf(id));
        Source s = source(id);
        // An edited standard reads as OVERRIDE, so the next check catches it by its saved id.
        if (s == Source.STANDARD) return Outcome.fail("aadmin.content.delete.standard", id);
        if (s == Source.OVERRIDE && isStandardId(id))
            return Outcome.fail("aadmin.content.delete.override", id);
        // Read the saved id before the rename mapping for id is removed below. Read afterwards,
        // savedIdOf(id) would return the working id, base.entry of that is null, and a renamed
        // saved entry would never be marked for deletion.
        String saved = savedIdOf(id); // the id the entry is stored under, not the working id
        work.remove(id);
        newFiles.remove(id);
        renames.remove(id);
        renamesWithProgress.remove(id);
        if (base.entry(saved) != null) deleted.add(saved);
        if (removeReferences) {
            // Without removeReferences, other entries keep requiring the deleted id.
            for (AchievementDefinition d : work.values()) replaceRequire(d, id, null);
        }
        // Clears any disabled flag; nothing is written when the id was not listed.
        setDisabledRaw(id, false);
        translations.removeKey(nameKey(id));
        translations.removeKey(descKey(id));
        touched();
        return Outcome.ok("aadmin.content.deleted", id);
    }

    /** Restore a standard achievement to its bundled default; a saved override is marked for reset. */
    public synchronized Outcome resetToDefault(String id) {
        if (id == null || !work.containsKey(id)) return Outcome.fail("aadmin.content.not_found", String.valueOf(id));
        String saved = savedIdOf(id);
        AchievementDefinition standard = base.standards.get(saved);
        if (standard == null) return Outcome.fail("aadmin.content.reset.not_standard", id);
        // Replaces the working copy outright, dropping any edits.
        work.put(id, copy(standard));
        AchContent.Entry e = base.entry(saved);
        // Only a saved override records a reset; for anything else the restored copy alone is the
        // change.
        if (e != null && e.source() == Source.OVERRIDE) resets.add(saved);
        touched();
        return Outcome.ok("aadmin.content.reset", id);
    }

    // ------------------------------------------------------------------
    // Disabled flags, kept in the settings' disabledAchievements list.
    // ------------------------------------------------------------------

    public synchronized boolean isDisabled(String id) {
        return id != null && disabledIds().contains(id);
    }

    /** The current disabled list, as the draft sees it. */
    public synchronized List<String> disabledIds() {
        List<String> out = new ArrayList<>();
        JsonElement arr = settings.get("disabledAchievements");
        if (arr != null && arr.isJsonArray()) {
            for (JsonElement e : arr.getAsJsonArray()) {
                // Skips non-primitive entries and repeats, keeping first-seen order; a numeric
                // entry is read as its text.
                if (e.isJsonPrimitive() && !out.contains(e.getAsString())) out.add(e.getAsString());
            }
        }
        return out;
    }

    /** Enable or disable an achievement in the working settings. */
    public synchronized Outcome setDisabled(String id, boolean disabled) {
        if (id == null || !work.containsKey(id)) return Outcome.fail("aadmin.content.not_found", String.valueOf(id));
        setDisabledRaw(id, disabled);
        touched();
        return Outcome.ok(disabled ? "aadmin.content.disabled" : "aadmin.content.enabled", id);
    }

    // ------------------------------------------------------------------
    // Duplicate entries.
    // ------------------------------------------------------------------

    /** Marks the saved duplicates of {@code id} (resolved through any rename) to be dropped. */
    public synchronized Outcome dropDuplicates(String id) {
        String saved = savedIdOf(id);
        boolean any = false;
        // Every recorded duplicate is scanned. The saved id is used, so a renamed entry still
        // finds duplicates stored under its old id.
        for (AchContent.Duplicate d : base.duplicates) any |= d.id().equals(saved);
        if (!any) return Outcome.fail("aadmin.content.dedupe.none", String.valueOf(id));
        dedupe.add(saved);
        touched();
        return Outcome.ok("aadmin.content.dedupe.done", id);
    }

    /**
     * Appends a new stage to the chain that {@code chainMemberId} belongs to.
     *
     * @param chainMemberId any member of the chain
     */
    public synchronized Outcome appendStage(String chainMemberId) {
        return ChainOps.appendStage(this, chainMemberId);
    }

    // ------------------------------------------------------------------
    // References, impact, names.
    // ------------------------------------------------------------------

    /** Every place {@code id} is referenced. */
    public synchronized References references(String id) {
        return ReferenceFinder.references(this, id);
    }

    /** The impact of the working {@code id}, counted over the online players' data. */
    public synchronized ImpactPreview.Result impact(String id) {
        AchievementDefinition def = work.get(id);
        if (def == null) return ImpactPreview.Result.NONE;
        return ImpactPreview.count(def, ctx.onlinePlayerData(), work, System.currentTimeMillis());
    }

    /** Reads the WORKING translation set for the browser's display name. */
    public synchronized String displayName(String id, String lang) {
        if (id == null) return "";
        String v = translations.get(nameKey(id), lang);
        // Falls back when the working value is missing or blank.
        if ((v == null || v.isBlank())) v = translations.fallback(nameKey(id), lang);
        // A missing translation leaves a readable derived name rather than the raw id.
        return v != null && !v.isBlank() ? v : PluginI18n.readableFallback(id);
    }

    /** The translation key for an id's display name. */
    public static String nameKey(String id) { return "achievements.name." + id; }

    public static String descKey(String id) { return "achievements.desc." + id; }

    /** The translation key for a title id's display name. */
    public static String titleKey(String titleId) { return "achievements.title." + titleId; }

    /** The translation key for a category id's name. */
    public static String categoryKey(String categoryId) { return "achievements.book.cat." + categoryId; }

    // ------------------------------------------------------------------
    // Book categories.
    // ------------------------------------------------------------------

    /** The derived category list for the editor (see {@link CategoryOps#categories}). */
    public synchronized List<CategoryInfo> categories() {
        return CategoryOps.categories(this);
    }

    /** Category ids in the order of {@link #categories()}. */
    public synchronized List<String> categoryOrder() {
        List<String> out = new ArrayList<>();
        for (CategoryInfo c : categories()) out.add(c.id());
        return out;
    }

    /** The configured category order from the working settings. */
    public synchronized List<String> configuredCategoryOrder() {
        return CategoryOps.configuredOrder(this);
    }

    /** Replace the configured category order. */
    public synchronized void setCategoryOrder(List<String> order) {
        CategoryOps.setOrder(this, order);
        touched();
    }

    /** Clears the configured category order. */
    public synchronized void resetCategoryOrder() {
        // An empty list clears the configured order.
        setCategoryOrder(List.of());
    }

    /** Moves {@code id} by {@code delta} positions. */
    public synchronized void moveCategory(String id, int delta) {
        CategoryOps.move(this, id, delta);
        touched();
    }

    /** Creates a category with a name in {@code lang}. */
    public synchronized Outcome createCategory(String id, String lang, String name) {
        Outcome o = CategoryOps.create(this, id, lang, name);
        // The clock is bumped only when the operation succeeded.
        if (o.ok()) touched();
        return o;
    }

    /** Renames a category. */
    public synchronized Outcome renameCategory(String oldId, String newId) {
        Outcome o = CategoryOps.rename(this, oldId, newId);
        if (o.ok()) touched();
        return o;
    }

    /** Deletes a category. */
    public synchronized Outcome deleteCategory(String id) {
        Outcome o = CategoryOps.delete(this, id);
        if (o.ok()) touched();
        return o;
    }

    /** Sets or, with {@code null}, clears a category icon. */
    public synchronized Outcome setCategoryIcon(String id, String itemIdOrNull) {
        Outcome o = CategoryOps.setIcon(this, id, itemIdOrNull);
        if (o.ok()) touched();
        return o;
    }

    // ------------------------------------------------------------------
    // Titles, derived from the working achievements.
    // ------------------------------------------------------------------

    /** The title catalog as working achievements define it, sorted by id. */
    public synchronized List<TitleInfo> titles() {
        Map<String, List<String>> users = new LinkedHashMap<>();
        Map<String, String> colors = new LinkedHashMap<>();
        for (AchievementDefinition def : work.values()) {
            Title t = def.getTitle();
            if (t != null && t.getId() != null && !t.getId().isBlank()) {
                users.computeIfAbsent(t.getId(), k -> new ArrayList<>()).add(def.getId());
                // The first achievement in working order that grants a title decides its color.
                colors.putIfAbsent(t.getId(), t.getColor());
            }
        }
        List<TitleInfo> out = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : users.entrySet()) {
            out.add(new TitleInfo(e.getKey(), colors.get(e.getKey()), e.getValue()));
        }
        // Only titles are sorted; each title's users stay in working order.
        out.sort(Comparator.comparing(TitleInfo::titleId));
        return out;
    }

    /** The achievement ids that grant this title in the working set. */
    public synchronized List<String> titleUsers(String titleId) {
        List<String> out = new ArrayList<>();
        if (titleId == null) return out;
        for (AchievementDefinition def : work.values()) {
            if (def.getTitle() != null && titleId.equals(def.getTitle().getId())) out.add(def.getId());
        }
        return out;
    }

    // ------------------------------------------------------------------
    // config.json. Everything here is the WORKING tree; nothing is written until commit.
    // Paths are dotted ("points.common").
    // ------------------------------------------------------------------

    /** The working settings tree. Live, not a copy — mutate it via {@link #setSetting} so the edit is recorded. */
    public synchronized JsonObject settings() { return settings; }

    /** A deep copy of the settings tree as it was loaded. */
    public synchronized JsonObject savedSettings() { return base.settings.deepCopy(); }

    /** A setting's working value at a dotted path, or {@code null} when the key is absent. */
    public synchronized JsonElement setting(String path) {
        JsonElement e = JsonDiff.get(settings, path);
        return JsonDiff.isAbsent(e) ? null : e;
    }

    /** Set a dotted path. Empty/{@code null} path is ignored. */
    public synchronized void setSetting(String path, JsonElement value) {
        // An ignored path does not bump the edit clock.
        if (path == null || path.isBlank()) return;
        JsonDiff.set(settings, path, value);
        touched();
    }

    /** Convenience setters for the common leaf shapes. */
    public synchronized void setSetting(String path, String value) {
        // A null string becomes a null element, the same as removeSetting.
        setSetting(path, value == null ? null : new JsonPrimitive(value));
    }

    public synchronized void setSetting(String path, Number value) {
        setSetting(path, value == null ? null : new JsonPrimitive(value));
    }

    public synchronized void setSetting(String path, boolean value) {
        setSetting(path, new JsonPrimitive(value));
    }

    /** Remove the value at a dotted path. */
    public synchronized void removeSetting(String path) {
        // The cast picks the JsonElement overload; a bare null would be ambiguous among the
        // String, Number and JsonElement overloads and would not compile.
        setSetting(path, (JsonElement) null);
    }

    /** The working settings read through {@link AchContentLoader#settingsData}. */
    public synchronized AchievementConfig.ConfigData settingsData() {
        return AchContentLoader.settingsData(settings);
    }

    /** The points for a difficulty under the working settings. */
    public synchronized int points(String difficulty) {
        // Rebuilds the settings data from the working tree on every call.
        return settingsData().points.forDifficulty(difficulty);
    }

    /** The problem found loading the saved settings, or {@code null}. */
    public synchronized String settingsProblem() { return base.settingsProblem; }

    /** Problems found loading content files, keyed by the file's rel. */
    public synchronized Map<String, String> fileProblems() {
        // Read from the saved snapshot, not from the working state.
        Map<String, String> out = new LinkedHashMap<>();
        base.files.values().forEach(f -> { if (f.problem() != null) out.put(f.rel(), f.problem()); });
        return out;
    }

    /** Group names that currently carry a {@code groupPrefixes} entry in the working settings. */
    public synchronized List<String> prefixGroups() {
        List<String> out = new ArrayList<>();
        JsonElement g = settings.get("groupPrefixes");
        if (g != null && g.isJsonObject()) out.addAll(g.getAsJsonObject().keySet());
        return out;
    }

    /** The current prefix entry for {@code group}, or {@code null} if none is configured or it cannot be read. */
    public synchronized GroupPrefix prefix(String group) {
        // A missing or non-object entry reads as none.
        JsonElement g = setting("groupPrefixes." + group);
        if (g == null || !g.isJsonObject()) return null;
        try {
            // A malformed entry reads as none instead of throwing.
            return AchContentLoader.GSON.fromJson(g, GroupPrefix.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Store the prefix for {@code group} in {@code groupPrefixes}. A blank {@code prefixText}/{@code color}
     * omits that field; {@code priority} is always set. An existing entry keeps its other fields.
     */
    public synchronized Outcome putPrefix(String group, String prefixText, String color, int priority, boolean replace) {
        String name = group == null ? "" : group.trim().toLowerCase(Locale.ROOT);
        // The normalized name must be 1 to 32 lowercase letters, digits, underscores or hyphens.
        // It has no dots, so the group stays one segment of the dotted path.
        if (name.isEmpty() || !name.matches("[a-z0-9_-]{1,32}")) {
            return Outcome.fail("aadmin.content.prefix.invalid", String.valueOf(group));
        }
        // Without replace, an existing group is refused instead of merged.
        if (!replace && prefixGroups().contains(name)) return Outcome.fail("aadmin.content.prefix.exists", name);

        JsonObject o = new JsonObject();
        if (prefixText != null && !prefixText.isEmpty()) o.addProperty("prefix", prefixText);
        if (color != null && !color.isEmpty()) o.addProperty("color", color);
        o.addProperty("priority", priority);

        JsonElement existing = setting("groupPrefixes." + name);
        if (existing != null && existing.isJsonObject()) {
            // Overlay the new values onto the existing entry, keeping the fields this call does not set.
            JsonObject merged = existing.getAsJsonObject().deepCopy();
            // Only the prefix is cleared before the overlay; a blank color is not, so an existing
            // color survives. For example, {"prefix":"[A]","color":"red","priority":1} with blank
            // text and color and priority 5 becomes {"color":"red","priority":5}.
            merged.remove("prefix"); // a blank prefix removes the old one
            for (Map.Entry<String, JsonElement> e : o.entrySet()) merged.add(e.getKey(), e.getValue());
            o = merged;
        }
        setSetting("groupPrefixes." + name, o);
        // Any existing value, even a non-object one that was replaced outright, reports a change.
        return Outcome.ok(existing != null ? "aadmin.content.prefix.changed" : "aadmin.content.prefix.added", name);
    }

    /** Remove {@code group}'s prefix. Returns whether there was one to remove. */
    public synchronized boolean removePrefix(String group) {
        // Exact key match; the group is not normalized here.
        if (group == null || !prefixGroups().contains(group)) return false;
        removeSetting("groupPrefixes." + group);
        return true;
    }

    /** Rename a prefix's group key, keeping its whole entry. */
    public synchronized Outcome renamePrefix(String oldGroup, String newGroup) {
        // An entry that is missing or fails to parse cannot be renamed.
        GroupPrefix p = prefix(oldGroup);
        if (p == null) return Outcome.fail("aadmin.content.not_found", String.valueOf(oldGroup));
        String name = newGroup == null ? "" : newGroup.trim().toLowerCase(Locale.ROOT);
        // The new name is normalized, but oldGroup is compared as given.
        if (name.equals(oldGroup)) return Outcome.fail("aadmin.content.rename.same", name);
        if (prefixGroups().contains(name)) return Outcome.fail("aadmin.content.prefix.exists", name);

        JsonElement value = setting("groupPrefixes." + oldGroup);
        // putPrefix validates the new name and refuses a taken one before anything changes. The
        // next line overwrites its result with a deep copy of the whole old value, so every field
        // of the old JSON survives.
        Outcome o = putPrefix(name, p.getPrefix(), p.getColor(), p.getPriority(), false);
        if (!o.ok()) return o;
        setSetting("groupPrefixes." + name, value.deepCopy());
        // The old entry is removed last, so a failed putPrefix leaves it in place.
        removeSetting("groupPrefixes." + oldGroup);
        return Outcome.ok("aadmin.content.renamed", oldGroup, name);
    }

    // ------------------------------------------------------------------
    // Translations.
    // ------------------------------------------------------------------

    public synchronized TranslationDraft translations() { return translations; }

    /** The content lookup from the context. */
    public ContentLookup lookup() { return ctx.lookup(); }

    // ------------------------------------------------------------------
    // Package-private state access for the helper classes.
    // ------------------------------------------------------------------

    AchContext ctx() { return ctx; }

    AchContent base() { return base; }

    /**
     * The live map, not a copy; changes made through these accessors do not bump the edit clock.
     */
    Map<String, AchievementDefinition> work() { return work; }

    Map<String, String> renames() { return renames; }

    Set<String> renamesWithProgress() { return renamesWithProgress; }

    Map<String, String> newFiles() { return newFiles; }

    Set<String> deletedSet() { return deleted; }

    Set<String> resets() { return resets; }

    Set<String> dedupe() { return dedupe; }

    Set<String> newCategories() { return newCategories; }

    /**
     * Stores the tree as given and does not bump the edit clock.
     */
    void replaceSettings(JsonObject tree) { this.settings = tree; }

    /** Re-snapshot from the files and clear every pending intent. Used by construction and discard. */
    synchronized void rebase() {
        // The generation is read before loading, so a write that lands during the load makes
        // filesChangedSinceStart report true rather than go unnoticed.
        baseGeneration = ContentWriteLock.generation();
        this.base = AchContentLoader.load(ctx.dataFolder(), ctx.jarResources());
        LinkedHashMap<String, AchievementDefinition> w = new LinkedHashMap<>();
        // Deep copies, so edits to the working set never reach the base snapshot.
        for (AchContent.Entry e : base.effective.values()) w.put(e.id(), copy(e.def()));
        this.work = w;
        renames.clear();
        renamesWithProgress.clear();
        newFiles.clear();
        deleted.clear();
        resets.clear();
        dedupe.clear();
        newCategories.clear();
        inputErrors.clear();
        this.settings = base.settings.deepCopy();
        // A new TranslationDraft drops every pending translation edit.
        this.translations = new TranslationDraft(ctx.translations());
        // The clocks start after loading.
        this.startedAt = System.currentTimeMillis();
        this.lastEditAt = startedAt;
    }

    /**
     * Replace the working set and settings with {@code before}'s, recording the deletions, new files
     * and resets that turn the current base into {@code before}. Translations are not touched.
     */
    synchronized void replaceWork(AchContent before) {
        // Pending intents are added to, not cleared. Renames are not rebuilt, so an id that
        // differs between the two snapshots shows up as a deletion plus a new entry.
        LinkedHashMap<String, AchievementDefinition> w = new LinkedHashMap<>();
        for (AchContent.Entry e : before.effective.values()) w.put(e.id(), copy(e.def()));
        // Own entries missing from before are deleted.
        for (String id : base.effective.keySet()) {
            if (!w.containsKey(id) && base.entry(id).source().isOwn()) deleted.add(id);
        }
        // Entries missing from the base are new, kept in their custom file when they had one.
        for (Map.Entry<String, AchievementDefinition> e : w.entrySet()) {
            if (base.entry(e.getKey()) == null) {
                AchContent.Entry b = before.entry(e.getKey());
                newFiles.put(e.getKey(), b != null && AchContent.CUSTOM_FILES.contains(b.file())
                        ? b.file() : "custom/custom_achievements.json");
            }
        }
        // Overrides that were absent or standard in before are reset.
        for (String id : base.effective.keySet()) {
            AchContent.Entry now = base.entry(id);
            AchContent.Entry was = before.entry(id);
            if (now.source() == Source.OVERRIDE && (was == null || was.source() == Source.STANDARD)) {
                resets.add(id);
            }
        }
        work = w;
        // A copy, so the working tree never shares nodes with before.
        settings = before.settings.deepCopy();
    }

    /** Bump the edit clock. */
    void touched() {
        // Unsynchronized; the callers shown here already hold the monitor.
        lastEditAt = System.currentTimeMillis();
    }

    /** Update the disabled list — shared by delete (cleanup) and {@link #setDisabled}. */
    private void setDisabledRaw(String id, boolean disabled) {
        // This is a fresh list built from the settings, so a change must be written back as a new
        // array.
        List<String> ids = disabledIds();
        // disabledIds has already dropped repeats, so one remove clears the id. The settings array
        // is rewritten only when the flag actually flips; when it is, non-primitive entries and
        // repeated ids disappear from the stored list.
        boolean changed = disabled ? !ids.contains(id) && ids.add(id) : ids.remove(id);
        if (!changed) return;
        JsonArray arr = new JsonArray();
        for (String s : ids) arr.add(s);
        settings.add("disabledAchievements", arr);
    }

    /** Keep a disabled flag with its achievement across a rename. */
    private void renameDisabled(String oldId, String newId) {
        List<String> ids = disabledIds();
        int at = ids.indexOf(oldId);
        if (at < 0) return;
        ids.set(at, newId);
        JsonArray arr = new JsonArray();
        for (String s : ids) arr.add(s);
        settings.add("disabledAchievements", arr);
    }

    /**
     * Rewrite one achievement's {@code requires} entry {@code from} to {@code to} (or remove it when
     * {@code to} is {@code null}). A lone requirement is stored as a string, several as a list.
     */
    static void replaceRequire(AchievementDefinition def, String from, String to) {
        List<String> req = def.getRequiresList();
        // Definitions that do not name from keep their stored form untouched.
        if (!req.contains(from)) return;
        List<String> next = new ArrayList<>();
        for (String r : req) {
            if (r.equals(from)) {
                // Rewriting also drops repeats. Requires ["a","b","a"] rewritten from "a" to "b"
                // becomes the single string "b".
                if (to != null && !next.contains(to)) next.add(to);
            } else if (!next.contains(r)) next.add(r);
        }
        // An emptied list is stored as null rather than as an empty list.
        if (next.isEmpty()) def.setRequires((String) null);
        else if (next.size() == 1) def.setRequires(next.getFirst());
        else def.setRequires(next);
    }

    /** Deep copy via the loader's own Gson. */
    static AchievementDefinition copy(AchievementDefinition def) {
        if (def == null) return null;
        // Round trip through the loader's Gson tree; whatever that Gson does not serialize is not
        // carried into the copy.
        return AchContentLoader.GSON.fromJson(AchContentLoader.GSON.toJsonTree(def), AchievementDefinition.class);
    }

    /** The serialized form used for equality checks, without the {@code custom} flag. */
    static JsonObject json(AchievementDefinition def) {
        if (def == null) return null;
        JsonObject o = AchContentLoader.GSON.toJsonTree(def).getAsJsonObject();
        // custom is dropped so that the flag alone never makes two definitions differ.
        o.remove("custom");
        return o;
    }

    static boolean sameJson(AchievementDefinition a, AchievementDefinition b) {
        return Objects.equals(json(a), json(b));
    }
}
