package com.talmevia.achievements.service.players;

/**
 * One audit row - the undo source AND visible history. state moves through
 * transitions (e.g. APPLIED->REVERTED) instead of adding rows.
 * {@code resultKey} holds the outcome message key.
 */
public record AuditEntry(
        String id,
        long at,
        PlayerOp op,
        State state,
        String before,
        boolean revertible,
        String revertOf,
        String resultKey) {

    public enum State {
        APPLIED, QUEUED, CANCELLED, REVERTED, FAILED
    }

    /**
     * Only state and revertible change; id, time, op and before carry over, so the row keeps its
     * identity.
     */
    public AuditEntry withState(State newState, boolean stillRevertible) {
        return new AuditEntry(id, at, op, newState, before, stillRevertible, revertOf, resultKey);
    }
}
