package com.talmevia.achievements.admin;

/**
 * Result of an operation: success flag plus a message key and its arguments.
 *
 * @param ok operation went through
 * @param key message key
 * @param args arguments for the message
 */
public record Outcome(boolean ok, String key, Object[] args) {
    /**
     * Arguments are copied on the way in and in args(), so neither side can change them
     * afterwards; null becomes an empty array.
     */
    public Outcome { args = args == null ? new Object[0] : args.clone(); }

    @Override
    public Object[] args() { return args.clone(); }

    public static Outcome ok(String key, Object... args) { return new Outcome(true, key, args); }

    public static Outcome fail(String key, Object... args) { return new Outcome(false, key, args); }
}
