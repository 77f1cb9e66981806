/*
 * Holds the state of one admin action dialog: the action kind, the fixed ids it targets, and the
 * amount, reason and switch inputs the admin edits. The kind decides which input blocks apply and
 * whether the confirm button gets destructive styling. op() combines this state with a player
 * snapshot and the acting admin to build a PlayerOp. It maps each dialog kind to an op kind and
 * places the ids, flag and amount into the op's arguments. A revert produces no op.
 */
package com.talmevia.achievements.ui.aadmin.players;

import com.talmevia.achievements.service.players.PlayerOp;
import com.talmevia.achievements.service.players.PlayerSnapshot;

import java.util.UUID;

/** The modal's own state, held by {@link PlayersTab}. */
final class PlayerModal {

    /**
     * In op(), PROGRESS becomes SET_PROGRESS. DELIVER and DELIVER_ALL both become DELIVER_PENDING
     * and differ only in whether the reward uid is passed.
     */
    enum Kind { GRANT, REVOKE, RESET, PROGRESS, GIVE_POINTS, TAKE_POINTS,
                DELIVER, DELIVER_ALL, REMOVE_PENDING, SET_TITLE, CLEAR_TITLE, REVERT }

    final Kind kind;
    /** Achievement or title id; null for pending / deliver-all. */
    final String achievementId;
    /** Pending uid; null otherwise. */
    final String rewardUid;
    /** Audit row for REVERT; null otherwise. */
    final String auditId;

    /**
     * Raw text of the amount input, parsed only when amountValue() is called. It starts empty, so
     * a new amount dialog reads as -1 until the admin types a value.
     */
    String amount = "";
    /**
     * A blank reason reaches the op as null; any other reason is trimmed first.
     */
    String reason = "";
    /** Revoke: cascade. Grant: announce (off means quiet). */
    boolean switchOn;
    /** True while an op is running; hides the OK button. */
    boolean busy;

    PlayerModal(Kind kind, String achievementId, String rewardUid, String auditId) {
        this.kind = kind;
        this.achievementId = achievementId;
        this.rewardUid = rewardUid;
        this.auditId = auditId;
    }

    boolean hasAmount() {
        return kind == Kind.PROGRESS || kind == Kind.GIVE_POINTS || kind == Kind.TAKE_POINTS;
    }

    boolean hasSwitch() {
        return kind == Kind.GRANT || kind == Kind.REVOKE;
    }

    /** Destructive styling: take/revoke/reset/remove-pending. */
    boolean danger() {
        return kind == Kind.REVOKE || kind == Kind.RESET || kind == Kind.TAKE_POINTS
                || kind == Kind.REMOVE_PENDING;
    }

    /**
     * Returns -1 for null, blank, non-integer input or input longer than nine characters. For
     * example, " 250 " trims to "250" and returns 250, while "1234567890" is rejected before
     * parsing. A typed "-5" parses to -5, which the renderer also treats as invalid because it is
     * negative.
     */
    int amountValue() {
        String v = amount == null ? "" : amount.trim();
        if (v.isEmpty() || v.length() > 9) return -1;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /** Null for a Revert modal (it carries an audit id, not an op). */
    PlayerOp op(PlayerSnapshot s, String adminName, UUID adminUuid) {
        // A missing snapshot gives null, and the renderer turns a null op into a blocking invalid
        // issue.
        if (s == null || kind == Kind.REVERT) return null;
        // The reason becomes the audit reason for every op kind.
        String auditReason = reason == null || reason.isBlank() ? null : reason.trim();
        return switch (kind) {
            // The switch fills the flag argument in opposite senses: for GRANT, off passes
            // "quiet", and for REVOKE (below), on passes "cascade".
            case GRANT -> PlayerOp.of(PlayerOp.Kind.GRANT, s.uuid(), s.name(),
                    achievementId, null, switchOn ? null : "quiet", 0,
                    adminName, adminUuid, auditReason);
            case REVOKE -> PlayerOp.of(PlayerOp.Kind.REVOKE, s.uuid(), s.name(),
                    achievementId, null, switchOn ? "cascade" : null, 0,
                    adminName, adminUuid, auditReason);
            case RESET -> PlayerOp.of(PlayerOp.Kind.RESET, s.uuid(), s.name(),
                    achievementId, null, null, 0, adminName, adminUuid, auditReason);
            // amountValue() may return -1 here. The op is still built, and the renderer adds its
            // own amount error on top.
            case PROGRESS -> PlayerOp.of(PlayerOp.Kind.SET_PROGRESS, s.uuid(), s.name(),
                    achievementId, null, null, amountValue(), adminName, adminUuid, auditReason);
            case GIVE_POINTS -> PlayerOp.of(PlayerOp.Kind.GIVE_POINTS, s.uuid(), s.name(),
                    null, null, null, amountValue(), adminName, adminUuid, auditReason);
            case TAKE_POINTS -> PlayerOp.of(PlayerOp.Kind.TAKE_POINTS, s.uuid(), s.name(),
                    null, null, null, amountValue(), adminName, adminUuid, auditReason);
            case DELIVER -> PlayerOp.of(PlayerOp.Kind.DELIVER_PENDING, s.uuid(), s.name(),
                    null, rewardUid, null, 0, adminName, adminUuid, auditReason);
            // Passes no reward uid, unlike DELIVER, so the op targets every pending reward.
            case DELIVER_ALL -> PlayerOp.of(PlayerOp.Kind.DELIVER_PENDING, s.uuid(), s.name(),
                    null, null, null, 0, adminName, adminUuid, auditReason);
            case REMOVE_PENDING -> PlayerOp.of(PlayerOp.Kind.REMOVE_PENDING, s.uuid(), s.name(),
                    null, rewardUid, null, 0, adminName, adminUuid, auditReason);
            case SET_TITLE -> PlayerOp.of(PlayerOp.Kind.SET_TITLE, s.uuid(), s.name(),
                    achievementId, null, null, 0, adminName, adminUuid, auditReason);
            case CLEAR_TITLE -> PlayerOp.of(PlayerOp.Kind.CLEAR_TITLE, s.uuid(), s.name(),
                    null, null, null, 0, adminName, adminUuid, auditReason);
            // Unreachable because of the early return above, but the switch expression must cover
            // every kind.
            case REVERT -> null;
        };
    }
}
