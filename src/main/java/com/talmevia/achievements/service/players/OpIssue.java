/*
 * Holds one resolver finding: a message key plus an unmodifiable copy of its arguments.
 */
package com.talmevia.achievements.service.players;

import java.util.List;

/** A resolver finding: blocking errors refuse the op, warnings stay soft. */
public record OpIssue(boolean blocking, String key, List<Object> args) {

    public OpIssue {
        args = args == null ? List.of() : List.copyOf(args);
    }

    public static OpIssue error(String key, Object... args) {
        // List.of rejects null elements, so a null argument here throws, unlike a null list given
        // to the constructor, which becomes empty.
        return new OpIssue(true, key, List.of(args));
    }

    public static OpIssue warning(String key, Object... args) {
        return new OpIssue(false, key, List.of(args));
    }

    public Object[] argArray() {
        return args.toArray();
    }
}
