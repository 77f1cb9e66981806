package com.talmevia.achievements.book;

/** State of a book entry. */
public enum EntryState {
    /**
     * Reordering these constants changes their ordinals and compareTo results.
     */
    OPEN, UNLOCKED, HIDDEN, SPECIAL
}
