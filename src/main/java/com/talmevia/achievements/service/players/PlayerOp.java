package com.talmevia.achievements.service.players;

import java.util.UUID;

/**
 * One admin change against a player, identified by a short random id and stamped with
 * the admin who made it, an optional reason and its creation time.
 */
public record PlayerOp(
        String id,
        Kind kind,
        UUID target,
        String targetName,
        String achievementId,
        String key,
        String value,
        int amount,
        String adminName,
        UUID adminUuid,
        String reason,
        long createdAt) {

    /**
     * Gson stores kinds by constant name, so renaming a constant makes already-queued ops of that
     * kind unreadable.
     */
    public enum Kind {
        GRANT,
        REVOKE,
        RESET,
        SET_PROGRESS,
        GIVE_POINTS,
        TAKE_POINTS,
        DELIVER_PENDING,
        REMOVE_PENDING,
        SET_TITLE,
        CLEAR_TITLE,
        RESTORE
    }

    /** {@code value} mode for {@link Kind#GRANT}: grant quietly. */
    public static final String QUIET = "quiet";
    /** {@code value} mode for {@link Kind#REVOKE}: also revoke dependants. */
    public static final String CASCADE = "cascade";

    public static PlayerOp of(Kind kind, UUID target, String targetName, String achievementId,
                              String key, String value, int amount, String adminName,
                              UUID adminUuid, String reason) {
        // The id is the first 8 hex digits of a random UUID, which is 32 bits, so uniqueness
        // across ops is not enforced.
        return new PlayerOp(
                UUID.randomUUID().toString().substring(0, 8),
                kind, target, targetName, achievementId, key, value, amount,
                adminName, adminUuid, reason, System.currentTimeMillis());
    }

    /**
     * The "quiet" mode only applies to GRANT; the same value on another kind is ignored.
     */
    public boolean quiet() { return kind == Kind.GRANT && QUIET.equals(value); }

    /**
     * The match is exact and case-sensitive, and applies only to REVOKE.
     */
    public boolean cascade() { return kind == Kind.REVOKE && CASCADE.equals(value); }
}
