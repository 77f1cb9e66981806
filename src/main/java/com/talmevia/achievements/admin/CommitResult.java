package com.talmevia.achievements.admin;

import java.util.List;
import java.util.Map;

/**
 * Outcome of a commit: status, message key with arguments, the number of saved changes, issues,
 * conflicts, written files, backup id and renamed ids.
 */
public record CommitResult(
        Status status,
        String key,
        Object[] args,
        int savedChanges,
        List<Issue> issues,
        List<String> conflicts,
        List<String> writtenFiles,
        String backupId,
        Map<String, String> renamed
) {
    public enum Status {
        SAVED,
        /** Saving an empty draft is a no-op, not an error. */
        NOTHING_TO_SAVE,
        /** The draft does not pass validation. */
        BLOCKED,
        CONFLICT,
        NOT_ALLOWED,
        FAILED
    }

    /**
     * Null args and collections become empty, and everything is copied, so a result cannot change
     * after construction.
     */
    public CommitResult {
        args = args == null ? new Object[0] : args.clone();
        issues = issues == null ? List.of() : List.copyOf(issues);
        conflicts = conflicts == null ? List.of() : List.copyOf(conflicts);
        writtenFiles = writtenFiles == null ? List.of() : List.copyOf(writtenFiles);
        renamed = renamed == null ? Map.of() : Map.copyOf(renamed);
    }

    @Override
    public Object[] args() { return args.clone(); }

    /**
     * NOTHING_TO_SAVE counts as success, so saving an empty draft reports ok.
     */
    public boolean ok() {
        return status == Status.SAVED || status == Status.NOTHING_TO_SAVE;
    }

    /**
     * A result with no saved changes, issues, conflicts, files, backup id or renames.
     */
    static CommitResult of(Status status, String key, Object... args) {
        return new CommitResult(status, key, args, 0, List.of(), List.of(), List.of(), null, Map.of());
    }
}
