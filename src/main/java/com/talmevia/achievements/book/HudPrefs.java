/*
 * Holds one player's tracked-objective HUD settings; each with method returns a new record that
 * differs in one field, so settings are changed by replacing the whole value.
 */
package com.talmevia.achievements.book;

/**
 * Per-player tracked-objective HUD preferences.
 * Immutable value carrier with `with*` helpers.
 */
public record HudPrefs(
        boolean enabled,
        boolean showProgress,
        boolean autoTrackNext,
        boolean hideWhenEmpty,
        int maxTracked) {

    public HudPrefs withEnabled(boolean v) {
        return new HudPrefs(v, showProgress, autoTrackNext, hideWhenEmpty, maxTracked);
    }

    public HudPrefs withShowProgress(boolean v) {
        return new HudPrefs(enabled, v, autoTrackNext, hideWhenEmpty, maxTracked);
    }

    public HudPrefs withAutoTrackNext(boolean v) {
        return new HudPrefs(enabled, showProgress, v, hideWhenEmpty, maxTracked);
    }

    public HudPrefs withHideWhenEmpty(boolean v) {
        return new HudPrefs(enabled, showProgress, autoTrackNext, v, maxTracked);
    }

    /**
     * No range check: zero, negative or very large values are stored as given.
     */
    public HudPrefs withMaxTracked(int v) {
        return new HudPrefs(enabled, showProgress, autoTrackNext, hideWhenEmpty, v);
    }
}
