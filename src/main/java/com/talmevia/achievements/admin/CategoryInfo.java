package com.talmevia.achievements.admin;

/**
 * One book category as the Content tab lists it, in render order.
 * {@code builtIn} categories cannot be renamed or deleted; {@code isNew} flags
 * a category created in this draft.
 */
public record CategoryInfo(String id, boolean builtIn, int count, int disabled,
                           String icon, String nameKey, boolean isNew) {

    /** Whether the category can be renamed at all. */
    public boolean canRename() {
        return !builtIn;
    }

    /** Whether the category can be deleted: empty and not built-in. */
    public boolean canDelete() {
        // count includes disabled achievements, so a category holding only disabled ones still
        // cannot be deleted.
        return !builtIn && count == 0;
    }
}
