package com.talmevia.achievements.service.players;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talmevia.achievements.data.PlayerAchievementData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Queued catalog changes: admin renames and deletions are saved to disk and
 * applied to each player's saved data at that player's next login.
 *
 * <p>Thread-safe and bounded. Steps apply in order: later steps see the result
 * of earlier ones.
 */
public final class AchMigrations {

    /** Steps kept on disk; older ones roll off. */
    public static final int CAP = 200;

    /** A step may both rename and delete. */
    public record Step(long at, Map<String, String> renamed, List<String> deleted, String admin) {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final List<Step> steps = new ArrayList<>();
    /**
     * Guarded by this; only add sets it, and a freshly loaded queue starts clean.
     */
    private boolean dirty;

    public synchronized void add(Step step) {
        if (step == null) return;
        // A step with neither renames nor deletions is dropped rather than stored.
        boolean empty = (step.renamed() == null || step.renamed().isEmpty())
                && (step.deleted() == null || step.deleted().isEmpty());
        if (empty) return;
        steps.add(step);
        while (steps.size() > CAP) steps.remove(0);
        dirty = true;
    }

    public synchronized List<Step> steps() {
        // A copy, so callers can run apply() outside the lock.
        return List.copyOf(steps);
    }

    /**
     * Applies pending steps to one player's data, in order. The catalog predicate
     * guards a safety edge: if the "old" id is somehow STILL an active achievement,
     * its data is live and must not be migrated away.
     *
     * @return true when the player data changed
     */
    public static boolean apply(PlayerAchievementData data, List<Step> steps, Predicate<String> exists) {
        if (data == null || steps == null) return false;
        boolean changed = false;
        for (Step step : steps) {
            if (step.renamed() != null) {
                for (Map.Entry<String, String> rename : new LinkedHashMap<>(step.renamed()).entrySet()) {
                    if (rename.getKey() == null || rename.getValue() == null) continue;
                    // The old id is still in the catalog, so its data is live and is left alone.
                    if (exists.test(rename.getKey())) continue;
                    changed |= data.renameAchievement(rename.getKey(), rename.getValue());
                }
            }
            if (step.deleted() != null) {
                for (String id : step.deleted()) {
                    if (id == null || exists.test(id)) continue;
                    // Only tracked ids count as a change; untracked ones are skipped.
                    if (data.isTracked(id)) {
                        data.untrackAchievement(id);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * True when {@code achievementId} replaced an old id (newToOld maps each new
     * id to the id it replaced) that is gone from the catalog but still has
     * unlock, progress, revoke or points data for this player.
     */
    public static boolean holdsUnlock(String achievementId, Map<String, String> newToOld,
                                      Predicate<String> exists, PlayerAchievementData data) {
        if (achievementId == null || newToOld == null || data == null) return false;
        String old = newToOld.get(achievementId);
        // If the old id still exists, its data belongs to that achievement, not to the rename.
        if (old == null || exists.test(old)) return false;
        return data.hasUnlocked(old) || data.getProgress(old) > 0
                || data.getRevokeBaseline(old) != 0L
                || data.getUnlockPointsMap().containsKey(old);
    }

    /**
     * Maps every queued rename target (new id) to the id it replaced. Later
     * steps win, matching apply().
     */
    public synchronized Map<String, String> renameTargets() {
        Map<String, String> out = new LinkedHashMap<>();
        for (Step step : steps) {
            if (step.renamed() == null) continue;
            for (Map.Entry<String, String> rename : step.renamed().entrySet()) {
                if (rename.getKey() != null && rename.getValue() != null) {
                    // Keyed by the new id, so a later step renaming into the same id wins, e.g.
                    // a->c then b->c maps c to b.
                    // A rename of an earlier target keeps pointing at the id that holds the data.
                    out.put(rename.getValue(), out.getOrDefault(rename.getKey(), rename.getKey()));
                }
            }
        }
        return out;
    }

    public synchronized boolean isDirty() {
        return dirty;
    }

    public static AchMigrations load(Path file) throws IOException {
        AchMigrations out = new AchMigrations();
        // A missing file gives an empty, clean queue; loaded steps above CAP are trimmed only at
        // the next add.
        if (!Files.exists(file)) return out;
        String json = Files.readString(file, StandardCharsets.UTF_8);
        Snapshot snapshot = GSON.fromJson(json, Snapshot.class);
        if (snapshot != null && snapshot.steps != null) {
            for (Step step : snapshot.steps) {
                if (step != null) out.steps.add(step);
            }
        }
        return out;
    }

    /** Atomic write-temp-then-move. No-op unless something changed. */
    public void save(Path file) throws IOException {
        String json;
        synchronized (this) {
            // JSON is built and dirty cleared under the lock; the write runs outside it so add is
            // not blocked by IO, and a failure sets dirty again for a retry.
            if (!dirty) return;
            Snapshot snapshot = new Snapshot();
            snapshot.steps = new ArrayList<>(steps);
            json = GSON.toJson(snapshot);
            dirty = false;
        }
        try {
            AtomicJson.write(file, json);
        } catch (IOException e) {
            synchronized (this) {
                dirty = true;
            }
            throw e;
        }
    }

    private static final class Snapshot {
        @SuppressWarnings("unused")
        String _info = "Achievements admin: renamed/deleted achievements, applied to player data at their next login.";
        List<Step> steps = new ArrayList<>();
    }
}
