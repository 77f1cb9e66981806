/*
 * Immutable description of one edit to an object of some Kind: the operation, the field path
 * within that object, a label key with arguments, before and after texts and a jump target. The
 * constructor normalizes its inputs, and the array-aware equals, hashCode and accessor keep label
 * arguments comparable by content.
 */
package com.talmevia.achievements.admin;

import java.util.Arrays;
import java.util.Objects;

public record Change(Kind kind, String objectId, Op op, String path, String labelKey, Object[] labelArgs,
                     String before, String after, JumpTarget target) {

    public enum Op { ADDED, CHANGED, REMOVED, RENAMED }

    public Change {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(op, "op");
        // A null path becomes empty, which means the whole object, so later path calls never see
        // null.
        path = path == null ? "" : path;
        labelArgs = labelArgs == null ? new Object[0] : labelArgs.clone();
    }

    /**
     * Returns a copy so callers cannot change the stored arguments.
     */
    @Override
    public Object[] labelArgs() { return labelArgs.clone(); }

    /** An empty path means "the whole object". */
    public boolean wholeObject() {
        return path.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Change c
                && kind == c.kind && Objects.equals(objectId, c.objectId) && op == c.op && path.equals(c.path)
                && Objects.equals(labelKey, c.labelKey) && Arrays.equals(labelArgs, c.labelArgs)
                && Objects.equals(before, c.before) && Objects.equals(after, c.after)
                && Objects.equals(target, c.target);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, objectId, op, path, labelKey, Arrays.hashCode(labelArgs), before, after, target);
    }

    @Override
    public String toString() {
        return kind + ":" + objectId + " " + op + " " + path + " " + before + " -> " + after;
    }
}
