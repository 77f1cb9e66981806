/*
 * Validates one admin operation against the target player's state and the achievement definitions,
 * and collects errors and warnings as a list of issues. check branches on the operation kind and
 * hands GRANT and SET_PROGRESS to helpers. Kinds that name an achievement resolve it through def,
 * which records its own issue when the id is blank or unknown. A null snapshot skips every
 * state-based check, so only input and definition checks run. Callers pass the list to blocking to
 * decide whether to go ahead.
 */
package com.talmevia.achievements.service.players;

import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.config.Reward;
import com.talmevia.achievements.service.AchievementService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Checks for an admin operation against a player's current state. Each check returns a
 * list of issues, which may mix warnings and blocking errors; {@link #blocking} tells
 * whether any of them blocks.
 */
public final class PlayerOpChecks {

    /** Upper bound for a single points change. */
    static final int MAX_POINTS = 1_000_000;

    private PlayerOpChecks() { }

    /* Definition lookup by id, plus all definitions. */

    public record Defs(Function<String, AchievementDefinition> byId,
                       Collection<AchievementDefinition> all) { }

    public static List<OpIssue> check(PlayerOp op, PlayerSnapshot s, Defs defs) {
        List<OpIssue> out = new ArrayList<>();
        // A malformed operation gets a single invalid error and returns at once, without the self
        // or offline warnings added at the end.
        if (op == null || op.kind() == null || op.target() == null) {
            out.add(OpIssue.error("aadmin.op.check.invalid"));
            return out;
        }
        switch (op.kind()) {
            case GRANT -> checkGrant(op, s, defs, out);
            case REVOKE -> {
                if (blank(op.achievementId())) out.add(OpIssue.error("aadmin.op.check.no_achievement"));
                else if (s != null && !s.has(op.achievementId())) {
                    out.add(OpIssue.error("aadmin.op.check.not_unlocked", op.achievementId()));
                } else {
                    // Dependants are worked out only when there is a snapshot and the operation is
                    // in cascade mode. With no snapshot, a revoke with an id passes straight to
                    // the effects warning.
                    if (s != null && op.cascade()) {
                        List<String> more = cascade(s, op.achievementId(), defs);
                        if (!more.isEmpty()) {
                            out.add(OpIssue.warning(
                                    "aadmin.op.check.also_revoked",
                                    more.size(), String.join(", ", more)));
                        }
                    }
                    out.add(OpIssue.warning("aadmin.op.check.revoke_effects"));
                }
            }
            case RESET -> {
                // def may already have added a no_achievement or unknown error and returned null.
                // In that case all three checks below are skipped.
                AchievementDefinition def = def(op, defs, out);
                // Only a locked achievement with no progress recorded (missing counts as 0) is an
                // error. Running-totals achievements are exempt and get the reset_any warning
                // instead.
                if (def != null && s != null && !s.has(def.getId())
                        && s.progress().getOrDefault(def.getId(), 0) == 0
                        && !usesTotals(def)) {
                    out.add(OpIssue.error("aadmin.op.check.nothing_to_reset", def.getId()));
                }
                if (def != null && s != null && s.has(def.getId())) {
                    out.add(OpIssue.warning("aadmin.op.check.revoke_effects"));
                }
                if (def != null && usesTotals(def)) {
                    out.add(OpIssue.warning("aadmin.op.check.reset_any"));
                }
            }
            case SET_PROGRESS -> checkProgress(op, s, defs, out);
            case GIVE_POINTS -> {
                // The accepted range is 1 to MAX_POINTS inclusive, so 0 or 1,000,001 is an error.
                if (op.amount() <= 0 || op.amount() > MAX_POINTS) {
                    out.add(OpIssue.error("aadmin.op.check.range", 1, MAX_POINTS));
                } else {
                    out.add(OpIssue.warning("aadmin.op.check.currency"));
                }
            }
            case TAKE_POINTS -> {
                if (op.amount() <= 0 || op.amount() > MAX_POINTS) {
                    out.add(OpIssue.error("aadmin.op.check.range", 1, MAX_POINTS));
                } else if (s != null && s.points() <= 0) {
                    out.add(OpIssue.error("aadmin.op.check.no_points"));
                } else if (s != null && s.points() < op.amount()) {
                    out.add(OpIssue.warning("aadmin.op.check.points_short", s.points()));
                }
            }
            case DELIVER_PENDING -> {
                if (s != null && s.pending().isEmpty()) {
                    out.add(OpIssue.error("aadmin.op.check.no_pending"));
                } else if (s != null && op.key() != null && s.pendingByUid(op.key()) == null) {
                    out.add(OpIssue.error("aadmin.op.check.no_pending_uid"));
                } else {
                    out.add(OpIssue.warning("aadmin.op.check.deliver_final"));
                }
            }
            case REMOVE_PENDING -> {
                // With no snapshot p stays null, so only a blank key is reported, and the
                // partly-collected warning needs a snapshot.
                PlayerSnapshot.Pending p = s == null ? null : s.pendingByUid(op.key());
                if (blank(op.key()) || (s != null && p == null)) {
                    out.add(OpIssue.error("aadmin.op.check.no_pending_uid"));
                } else if (p != null && p.collected() > 0) {
                    out.add(OpIssue.warning("aadmin.op.check.pending_partly", p.collected()));
                }
            }
            case SET_TITLE -> {
                AchievementDefinition def = def(op, defs, out);
                // Checked in order: the definition has no title id, the title is still locked, the
                // title is already the active one. Only the first match is reported.
                if (def != null && (def.getTitle() == null || blank(def.getTitle().getId()))) {
                    out.add(OpIssue.error("aadmin.op.check.no_title", def.getId()));
                } else if (def != null && s != null && !s.has(def.getId())) {
                    out.add(OpIssue.error("aadmin.op.check.title_locked", def.getId()));
                } else if (def != null && s != null && def.getId().equals(s.activeTitle())) {
                    out.add(OpIssue.error("aadmin.op.check.title_active"));
                }
            }
            case CLEAR_TITLE -> {
                if (s != null && s.activeTitle() == null) {
                    out.add(OpIssue.error("aadmin.op.check.no_active_title"));
                }
            }
            case RESTORE -> {
                if (blank(op.value())) out.add(OpIssue.error("aadmin.op.check.invalid"));
            }
        }
        // Warns when admins target themselves with a kind that hands something out. Quiet grants
        // do not count.
        if (s != null && op.adminUuid() != null && op.adminUuid().equals(s.uuid()) && grantsSomething(op)) {
            out.add(OpIssue.warning("aadmin.op.check.self"));
        }
        if (s != null && !s.online()) out.add(OpIssue.warning("aadmin.op.check.offline_queued"));
        return out;
    }

    /**
     * An empty list never blocks.
     */
    public static boolean blocking(List<OpIssue> issues) {
        for (OpIssue i : issues) if (i.blocking()) return true;
        return false;
    }

    /* ---------------------------------------------------------------- */

    /**
     * Unlocked achievements that require the given one, directly or transitively, in
     * discovery order. The given achievement itself is not included.
     */
    public static List<String> cascade(PlayerSnapshot s, String achievementId, Defs defs) {
        Set<String> out = new LinkedHashSet<>();
        if (s == null || achievementId == null || defs == null || defs.all() == null) return List.of();
        // A fresh seen set is passed in for each call, so expansion state is never shared between
        // calls.
        collect(achievementId, s, defs.all(), out, new LinkedHashSet<>());
        // Removing the start id covers requirement loops that lead back to it.
        out.remove(achievementId);
        return List.copyOf(out);
    }

    private static void collect(String id, PlayerSnapshot s,
                                Collection<AchievementDefinition> all,
                                Set<String> out, Set<String> seen) {
        // Each id is expanded once, which stops recursion on cyclic requirements. If B requires X
        // and C requires B, and the player has both, cascade for X returns [B, C].
        if (!seen.add(id)) return;
        for (AchievementDefinition def : all) {
            if (def.getRequiresList().contains(id) && s.has(def.getId())) {
                out.add(def.getId());
                collect(def.getId(), s, all, out, seen);
            }
        }
    }

    /** True when the trigger targets anything and its type counts running totals. */
    static boolean usesTotals(AchievementDefinition def) {
        // Both conditions must hold: an any-target trigger, and a type the service reports as
        // using totals.
        return def != null && def.getTrigger() != null && def.getTrigger().isAnyTarget()
                && AchievementService.usesTotals(def.getTrigger().getType());
    }

    private static void checkGrant(PlayerOp op, PlayerSnapshot s, Defs defs, List<OpIssue> out) {
        AchievementDefinition def = def(op, defs, out);
        if (def == null) return;
        if (s != null && s.has(def.getId())) {
            out.add(OpIssue.error("aadmin.op.check.already_unlocked", def.getId()));
            return;
        }
        if (s != null) {
            for (String req : def.getRequiresList()) {
                // A requirement is not warned about if the player has it or the definition marks
                // it fulfilled.
                if (!s.has(req) && !def.isRequirementMarkedFulfilled(req)) {
                    out.add(OpIssue.warning("aadmin.op.check.prereq_ignored", req));
                }
            }
        }
        // Quiet grants return before any reward or event warnings.
        if (op.quiet()) {
            out.add(OpIssue.warning("aadmin.op.check.quiet"));
            return;
        }
        if (!def.getRewards().isEmpty()) {
            out.add(OpIssue.warning("aadmin.op.check.rewards_paid", def.getRewards().size()));
        }
        for (Reward r : def.getRewards()) {
            // A command reward counts as console-run unless its executor is "player"
            // (case-insensitive). The break gives one warning however many such rewards there are.
            if ("command".equalsIgnoreCase(r.getType())
                    && !"player".equalsIgnoreCase(r.getExecutor())) {
                out.add(OpIssue.warning("aadmin.op.check.console_reward"));
                break;
            }
        }
        out.add(OpIssue.warning("aadmin.op.check.events"));
    }

    private static void checkProgress(PlayerOp op, PlayerSnapshot s, Defs defs, List<OpIssue> out) {
        AchievementDefinition def = def(op, defs, out);
        if (def == null) return;
        String type = def.getTrigger() != null ? def.getTrigger().getType() : null;
        // These trigger types have no progress count to set.
        if ("manual".equals(type) || "auto_on_prerequisites".equals(type)) {
            out.add(OpIssue.error("aadmin.op.check.no_progress", def.getId()));
            return;
        }
        if (usesTotals(def)) {
            out.add(OpIssue.error("aadmin.op.check.any_progress", def.getId()));
            return;
        }
        if (s != null && s.has(def.getId())) {
            out.add(OpIssue.error("aadmin.op.check.already_unlocked", def.getId()));
            return;
        }
        // The target is at least 1. With a missing trigger or a count of 0, the range is 0 to 1.
        // With a count of 5, an amount of 5 warns will_unlock and 6 is a range error.
        int count = Math.max(1, def.getTrigger() != null ? def.getTrigger().getCount() : 0);
        if (op.amount() < 0 || op.amount() > count) {
            out.add(OpIssue.error("aadmin.op.check.range", 0, count));
            return;
        }
        if (op.amount() == count) {
            /* Reaching the required count unlocks the achievement. */
            out.add(OpIssue.warning("aadmin.op.check.will_unlock"));
        }
    }

    private static boolean grantsSomething(PlayerOp op) {
        // These are the kinds the self warning treats as giving the player something.
        return (op.kind() == PlayerOp.Kind.GRANT && !op.quiet())
                || op.kind() == PlayerOp.Kind.GIVE_POINTS
                || op.kind() == PlayerOp.Kind.DELIVER_PENDING
                || op.kind() == PlayerOp.Kind.SET_PROGRESS;
    }

    /**
     * Records its own issue and returns null on failure, so callers only need to return.
     */
    private static AchievementDefinition def(PlayerOp op, Defs defs, List<OpIssue> out) {
        if (blank(op.achievementId())) {
            out.add(OpIssue.error("aadmin.op.check.no_achievement"));
            return null;
        }
        AchievementDefinition def = defs == null || defs.byId() == null
                ? null : defs.byId().apply(op.achievementId());
        if (def == null) {
            out.add(OpIssue.error("aadmin.op.check.unknown", op.achievementId()));
        }
        return def;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
