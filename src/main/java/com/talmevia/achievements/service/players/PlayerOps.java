package com.talmevia.achievements.service.players;

import com.google.gson.Gson;
import com.talmevia.achievements.data.PendingReward;
import com.talmevia.achievements.data.PlayerAchievementData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/** Makes player operations reversible. Before an operation the player's achievements, progress and unlock
 *  timestamps, the points balance, the active title and the pending rewards are captured; afterwards they are
 *  captured again and the two captures are diffed into a JSON state that can be restored later. */
final class PlayerOps {

    private static final Gson GSON = new Gson();

    /** An operation does not match the player's state and was refused. The key is a translation key. */
    static final class OpFailed extends Exception {
        final String key;
        final List<Object> args;

        OpFailed(String key, Object... args) {
            // Suppression and the stack trace are turned off because this is an expected refusal
            // that carries a translation key, not a crash.
            super(key, null, false, false);
            this.key = key;
            // List.of copies the args into an immutable list and throws NullPointerException if
            // any argument is null.
            this.args = List.of(args);
        }
    }

    private PlayerOps() { }

    // ── State snapshot ──────────────────────────────────────────────────────

    /** Everything an operation is allowed to touch, copied out of {@link PlayerAchievementData}. */
    static final class Full {
        final Set<String> unlocked;
        final Map<String, Long> at;
        final Map<String, Integer> progress;
        final Map<String, Long> baselines;
        final Map<String, Integer> unlockPoints;
        final Set<String> tracked;
        final String activeTitle;
        final int points;
        final Map<String, String> pendingJson;

        private Full(PlayerAchievementData data) {
            this.unlocked = new HashSet<>(data.getUnlocked());
            this.at = new HashMap<>(data.getUnlockTimestamps());
            this.progress = new HashMap<>(data.getAllProgress());
            this.baselines = new HashMap<>(data.getRevokeBaselines());
            this.unlockPoints = new HashMap<>(data.getUnlockPointsMap());
            this.tracked = new HashSet<>(data.getTrackedAchievements());
            this.activeTitle = data.getActiveTitle();
            this.points = data.getAchievementPoints();
            // A LinkedHashMap keeps the rewards in list order, so removed rewards are recorded in
            // that order. A repeated uid keeps only its last JSON.
            this.pendingJson = new LinkedHashMap<>();
            for (PendingReward reward : data.getPendingRewards()) {
                String uid = reward.getUid();
                // Serialized while holding the reward's monitor, so a writer that locks the same
                // reward cannot change it halfway through the JSON.
                synchronized (reward) {
                    pendingJson.put(uid, GSON.toJson(reward));
                }
            }
        }
    }

    /** One achievement's state before the operation. */
    static final class Ach {
        boolean unlocked;
        long at;
        Integer progress;
        Long baseline;
        Integer unlockPoints;
        boolean tracked;
        /** True when the unlock status flipped; only these rows are checked for drift. */
        Boolean flipped;
    }

    /** A before-capture: the rows of each achievement the operation changed and everything else it could move. */
    static final class State {
        Map<String, Ach> achievements = new LinkedHashMap<>();
        int pointsDelta;
        boolean titleChanged;
        String activeTitle;
        List<String> pendingRemoved = new ArrayList<>();
        List<String> pendingAdded = new ArrayList<>();

        boolean isEmpty() {
            return achievements.isEmpty() && pointsDelta == 0 && !titleChanged
                    && pendingRemoved.isEmpty() && pendingAdded.isEmpty();
        }
    }

    static Full capture(PlayerAchievementData data) {
        return new Full(data);
    }

    // ── Diff ────────────────────────────────────────────────────────────────

    /** Compares the captured state with the current one. Returns a capture of exactly what this operation changed,
     *  or {@code null} when there was no change (a grant for an already-unlocked achievement, ...). */
    static String diff(Full before, PlayerAchievementData after) {
        Full now = new Full(after);
        State state = new State();

        // Union of the ids in every captured collection on both sides, so an id that appears or
        // disappears on either side is compared.
        Set<String> ids = new HashSet<>();
        ids.addAll(before.unlocked); ids.addAll(now.unlocked);
        ids.addAll(before.progress.keySet()); ids.addAll(now.progress.keySet());
        ids.addAll(before.baselines.keySet()); ids.addAll(now.baselines.keySet());
        ids.addAll(before.unlockPoints.keySet()); ids.addAll(now.unlockPoints.keySet());
        ids.addAll(before.tracked); ids.addAll(now.tracked);
        for (String id : ids) {
            boolean same = before.unlocked.contains(id) == now.unlocked.contains(id)
                    && Objects.equals(before.at.get(id), now.at.get(id))
                    && Objects.equals(before.progress.get(id), now.progress.get(id))
                    && Objects.equals(before.baselines.get(id), now.baselines.get(id))
                    && Objects.equals(before.unlockPoints.get(id), now.unlockPoints.get(id))
                    && before.tracked.contains(id) == now.tracked.contains(id);
            if (same) continue;
            Ach ach = new Ach();
            ach.unlocked = before.unlocked.contains(id);
            // An id with no timestamp is captured as 0.
            ach.at = before.at.getOrDefault(id, 0L);
            ach.progress = before.progress.get(id);
            ach.baseline = before.baselines.get(id);
            ach.unlockPoints = before.unlockPoints.get(id);
            ach.tracked = before.tracked.contains(id);
            // Only a change of unlock status sets this. Rows where only progress, baseline, points
            // or tracking changed are restored but never reported as stale.
            ach.flipped = before.unlocked.contains(id) != now.unlocked.contains(id);
            state.achievements.put(id, ach);
        }

        // Positive when the operation added points. For example, 120 before and 150 after gives
        // +30, and an undo takes 30 back.
        state.pointsDelta = now.points - before.points;

        if (!Objects.equals(before.activeTitle, now.activeTitle)) {
            state.titleChanged = true;
            state.activeTitle = before.activeTitle;
        }

        for (Map.Entry<String, String> entry : before.pendingJson.entrySet()) {
            // Removed rewards keep their full JSON so an undo can re-add them. Added ones need
            // only the uid, because they can be looked up in the live data.
            if (!now.pendingJson.containsKey(entry.getKey())) state.pendingRemoved.add(entry.getValue());
        }
        for (String uid : now.pendingJson.keySet()) {
            if (!before.pendingJson.containsKey(uid)) state.pendingAdded.add(uid);
        }

        // Null means the operation changed nothing, so there is nothing to undo.
        return state.isEmpty() ? null : GSON.toJson(state);
    }

    // ── Stale ───────────────────────────────────────────────────────────────

    /** An operation is stale when one of the achievements whose status it flipped is back in its captured status.
     *  Returns those ids, sorted. */
    static List<String> stale(String captured, Predicate<String> unlocked) {
        State state;
        try {
            // An unreadable or missing capture yields no stale ids here, while restore throws for
            // the same input.
            state = captured == null ? null : GSON.fromJson(captured, State.class);
        } catch (RuntimeException e) {
            return List.of();
        }
        if (state == null || state.achievements == null) return List.of();
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Ach> entry : state.achievements.entrySet()) {
            Ach ach = entry.getValue();
            if (ach == null || !Boolean.TRUE.equals(ach.flipped)) continue;
            // For example, a grant captured the achievement as locked. If the player is locked
            // again now, the status matches the capture and the row is stale.
            if (unlocked.test(entry.getKey()) == ach.unlocked) out.add(entry.getKey());
        }
        out.sort(String::compareTo);
        return out;
    }

    // ── Restore ─────────────────────────────────────────────────────────────

    /** What an undo changed: relocked and re-unlocked achievement ids, whether the title changed, and skipped ids. */
    record Restored(List<String> relocked, List<String> reunlocked, boolean titleChanged, List<String> skipped) { }

    /** Puts the player back to the captured state. Returns the relocked and re-unlocked achievement ids, whether
     *  the title changed, and the ids that were skipped because they drifted since. Throws when the capture cannot
     *  be read at all. */
    static Restored restore(PlayerAchievementData data, String captured) throws OpFailed {
        State state;
        try {
            state = captured == null ? null : GSON.fromJson(captured, State.class);
        } catch (RuntimeException e) {
            state = null;
        }
        if (state == null) throw new OpFailed("aadmin.op.failed.state");

        // A capture without achievement rows still restores points, title and pending rewards.
        Map<String, Ach> achs = state.achievements != null ? state.achievements : Map.of();
        Set<String> flipped = new HashSet<>();
        Set<String> stale = new HashSet<>();
        for (Map.Entry<String, Ach> entry : achs.entrySet()) {
            Ach ach = entry.getValue();
            if (ach == null || !Boolean.TRUE.equals(ach.flipped)) continue;
            flipped.add(entry.getKey());
            if (data.hasUnlocked(entry.getKey()) == ach.unlocked) stale.add(entry.getKey());
        }

        // This must run before the rows are restored. For achievements the operation unlocked,
        // pointsToMove reads the live unlock points, and restoring the row puts back the captured
        // value.
        int points = pointsToMove(state, achs, flipped, stale, data);

        List<String> relocked = new ArrayList<>();
        List<String> reunlocked = new ArrayList<>();
        for (Map.Entry<String, Ach> entry : achs.entrySet()) {
            Ach ach = entry.getValue();
            // Stale rows are skipped entirely. Rows that were not flipped are always written back.
            if (ach == null || stale.contains(entry.getKey())) continue;
            // Read before the write so each id can be classed as relocked or re-unlocked.
            boolean was = data.hasUnlocked(entry.getKey());
            data.restoreAchievementState(entry.getKey(), ach.unlocked, ach.at, ach.progress,
                    ach.baseline, ach.unlockPoints, ach.tracked);
            if (was && !ach.unlocked) relocked.add(entry.getKey());
            if (!was && ach.unlocked) reunlocked.add(entry.getKey());
        }

        if (points > 0) data.takeBackPoints(points);
        if (points < 0) data.addAchievementPoints(-points);

        if (state.pendingAdded != null) {
            for (String uid : state.pendingAdded) {
                PendingReward reward = data.findPendingReward(uid);
                if (reward == null || stale.contains(reward.getSourceAchievement())) continue;
                // A reward is removed only if nothing has been collected from it yet. Rewards tied
                // to a stale achievement are kept.
                if (reward.getCollectedSoFar() == 0 && reward.getLootCollectedTotal() == 0) data.removePendingReward(reward);
            }
        }
        if (state.pendingRemoved != null) {
            for (String json : state.pendingRemoved) {
                PendingReward reward;
                try {
                    reward = GSON.fromJson(json, PendingReward.class);
                } catch (RuntimeException e) {
                    continue;
                }
                if (reward == null || stale.contains(reward.getSourceAchievement())) continue;
                // Re-added only when no reward with the same uid exists, so repeating the undo
                // does not duplicate it.
                if (data.findPendingReward(reward.getUid()) == null) data.addPendingReward(reward);
            }
        }

        boolean title = false;
        if (state.titleChanged) {
            // The captured title comes back only if its achievement is unlocked now. Otherwise the
            // title is removed.
            String newTitle = state.activeTitle != null && data.hasUnlocked(state.activeTitle) ? state.activeTitle : null;
            if (!Objects.equals(newTitle, data.getActiveTitle())) {
                if (newTitle == null) data.removeTitle();
                else data.setActiveTitle(newTitle);
                title = true;
            }
        }
        // Runs even when the title was not part of the capture: a row restored above may have
        // relocked the achievement behind the active title.
        String active = data.getActiveTitle();
        if (active != null && !data.hasUnlocked(active)) {
            data.removeTitle();
            title = true;
        }

        List<String> skipped = new ArrayList<>(stale);
        skipped.sort(String::compareTo);
        return new Restored(List.copyOf(relocked), List.copyOf(reunlocked), title, List.copyOf(skipped));
    }

    /** Points to move as part of an undo. When some flipped achievements drifted since, only the unlock points of
     *  the others are moved, capped by the captured delta; when all of them drifted, nothing is moved. */
    private static int pointsToMove(State state, Map<String, Ach> achs, Set<String> flipped,
                                    Set<String> stale, PlayerAchievementData data) {
        // If there was no drift, or no points moved, the whole captured delta is used.
        if (state.pointsDelta == 0 || stale.isEmpty()) return state.pointsDelta;
        // Every flipped achievement drifted, so no points move.
        if (stale.containsAll(flipped)) return 0;
        long share = 0;
        for (String id : flipped) {
            if (stale.contains(id)) continue;
            Ach ach = achs.get(id);
            // If the operation unlocked it, the points live in the current data. If it relocked
            // it, they are in the capture.
            Integer unlockPoints = ach.unlocked ? ach.unlockPoints : data.getUnlockPointsMap().get(id);
            if (unlockPoints != null) share += Math.max(0, unlockPoints);
        }
        int limit = Math.abs(state.pointsDelta);
        // For example, with delta +50 and two grants worth 20 and 40 where the 40 one is stale, 20
        // moves. If neither is stale, the share is 60 and it is capped at 50.
        int moved = (int) Math.min(limit, share);
        return state.pointsDelta > 0 ? moved : -moved;
    }

    // ── The rest of the operation kinds ─────────────────────────────────────

    /** Grants points or takes them back. Returns the amount that actually moved. */
    static int points(PlayerOp op, PlayerAchievementData data) throws OpFailed {
        if (op.amount() <= 0 || op.amount() > PlayerOpChecks.MAX_POINTS) {
            // The two bounds are the message arguments for the allowed range 1..1,000,000.
            throw new OpFailed("aadmin.op.check.range", 1, PlayerOpChecks.MAX_POINTS);
        }
        if (op.kind() == PlayerOp.Kind.GIVE_POINTS) {
            data.addAchievementPoints(op.amount());
            return op.amount();
        }
        int taken = data.takeBackPoints(op.amount());
        // A take-back that removed nothing is refused rather than logged as a zero change.
        if (taken <= 0) throw new OpFailed("aadmin.op.check.no_points");
        return taken;
    }

    /** Removes a pending reward by its uid and returns it. */
    static PendingReward removePending(PlayerOp op, PlayerAchievementData data) throws OpFailed {
        PendingReward reward = data.findPendingReward(op.key());
        if (reward == null) throw new OpFailed("aadmin.op.check.no_pending_uid");
        data.removePendingReward(reward);
        return reward;
    }

    /** Writes progress clamped to {@code 0..max(count,1)}. Locked achievements only. Returns the value that was set. */
    static int setProgress(PlayerAchievementData data, String achievementId, int amount, int count) throws OpFailed {
        if (data.hasUnlocked(achievementId)) throw new OpFailed("aadmin.op.check.already_unlocked", achievementId);
        // For example, count 0 allows 0..1, amount 7 with count 5 gives 5, and amount -3 gives 0.
        int value = Math.max(0, Math.min(amount, Math.max(1, count)));
        data.setProgress(achievementId, value);
        return value;
    }

    // ── Conflicts ───────────────────────────────────────────────────────────

    /** True when two captured states touch the same achievement, points, title or pending reward. When anything
     *  cannot be read, assume a conflict. */
    static boolean overlaps(String first, String second) {
        // A missing capture cannot overlap anything, so it never conflicts.
        if (first == null || second == null) return false;
        State x;
        State y;
        try {
            x = GSON.fromJson(first, State.class);
            y = GSON.fromJson(second, State.class);
        } catch (RuntimeException e) {
            return true;
        }
        if (x == null || y == null) return true;
        if (x.achievements != null && y.achievements != null) {
            for (String id : x.achievements.keySet()) {
                if (y.achievements.containsKey(id)) return true;
            }
        }
        // Any two operations that both moved points conflict, whatever their signs.
        if (x.pointsDelta != 0 && y.pointsDelta != 0) return true;
        if (x.titleChanged && y.titleChanged) return true;
        Set<String> xs = pendingUids(x);
        for (String uid : pendingUids(y)) {
            if (xs.contains(uid)) return true;
        }
        return false;
    }

    private static Set<String> pendingUids(State state) {
        Set<String> out = new HashSet<>();
        if (state.pendingAdded != null) out.addAll(state.pendingAdded);
        if (state.pendingRemoved != null) {
            for (String json : state.pendingRemoved) {
                try {
                    PendingReward reward = GSON.fromJson(json, PendingReward.class);
                    if (reward != null) out.add(reward.getUid());
                } catch (RuntimeException ignored) { }
            }
        }
        return out;
    }

    // ── Audit inversion ─────────────────────────────────────────────────────

    /** Builds a RESTORE operation that undoes an audit row using its {@code before} capture, or {@code null} when
     *  the row is not an applied, revertible change with a capture, or is itself a restore or a pending delivery. */
    static PlayerOp inverse(AuditEntry row, String adminName, UUID adminUuid, String reason) {
        if (row == null || row.op() == null || row.state() != AuditEntry.State.APPLIED
                || !row.revertible() || row.before() == null) return null;
        // Restores and pending deliveries never get an inverse.
        if (row.op().kind() == PlayerOp.Kind.RESTORE || row.op().kind() == PlayerOp.Kind.DELIVER_PENDING) return null;
        PlayerOp op = row.op();
        // The row's before capture becomes the payload the restore will apply, with amount 0.
        return PlayerOp.of(PlayerOp.Kind.RESTORE, op.target(), op.targetName(), op.achievementId(),
                null, row.before(), 0, adminName, adminUuid, reason);
    }
}
