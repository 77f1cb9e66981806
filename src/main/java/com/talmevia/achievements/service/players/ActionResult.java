package com.talmevia.achievements.service.players;

import java.util.List;

/**
 * What the service did with an operation: the status plus the message key,
 * its args and the audit id.
 */
public record ActionResult(Status status, String messageKey, List<Object> args, String auditId) {

    public enum Status {
        APPLIED, QUEUED, FAILED, DENIED
    }

    public ActionResult {
        // Null args become an empty list, and the copy keeps the record immutable.
        args = args == null ? List.of() : List.copyOf(args);
    }

    public static ActionResult of(Status status, String messageKey, String auditId, Object... args) {
        // List.of rejects null elements, so a null argument throws NullPointerException.
        return new ActionResult(status, messageKey, args == null ? List.of() : List.of(args), auditId);
    }

    public boolean ok() {
        // QUEUED counts as success: the operation was accepted and runs later.
        return status == Status.APPLIED || status == Status.QUEUED;
    }

    public Object[] argArray() {
        return args.toArray();
    }
}
