/*
 * Holds an undo's outcome: success flag, message key with arguments, backup id and restored
 * entries, copying args and the list both on construction and on read.
 */
package com.talmevia.achievements.admin;

import java.util.List;

/** Outcome of an undo. */
public record UndoResult(boolean ok, String key, Object[] args, String backupId,
                         List<String> restored) {

    public UndoResult {
        args = args == null ? new Object[0] : args.clone();
        restored = restored == null ? List.of() : List.copyOf(restored);
    }

    @Override
    public Object[] args() {
        return args.clone();
    }

    /**
     * A failure carries no backup id and nothing restored.
     */
    static UndoResult fail(String key, Object... args) {
        return new UndoResult(false, key, args, null, List.of());
    }
}
