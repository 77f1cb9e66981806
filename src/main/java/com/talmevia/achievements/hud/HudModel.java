package com.talmevia.achievements.hud;

/**
 * Pure rules for the HUD layer - the count parser, the card count, the card
 * heights and the tracker visibility - kept free of server types.
 */
public final class HudModel {

    /** The maximum number of tracker cards. */
    public static final int MAX_CARDS = 3;

    /** The progress bar's inner width. */
    public static final int BAR_INNER = 198;

    /** One card's render height with a progress row, and without. */
    public static final int CARD_HEIGHT = 78;
    /**
     * Used when the player hides the progress row.
     */
    public static final int CARD_HEIGHT_COMPACT = 56;

    /** The unlock toast's lifetime. */
    public static final long TOAST_MS = 6_000L;

    /**
     * The pending-rewards hint's lifetime.
     */
    public static final long HINT_MS = 7_000L;

    /** Banners beyond this evict the oldest. */
    public static final int MAX_QUEUED = 6;

    private HudModel() {
    }

    /** Parses a card count of "1".."3"; -1 for anything else. */
    public static int parseCount(String countText) {
        if (countText == null) {
            return -1;
        }
        try {
            int v = Integer.parseInt(countText.trim());
            return v >= 1 && v <= MAX_CARDS ? v : -1;
        } catch (NumberFormatException e) {
            // Blank or non-numeric input also yields -1.
            return -1;
        }
    }

    /** The card's outer height for one display mode - see {@link #CARD_HEIGHT}. */
    public static int cardHeight(boolean showProgress) {
        return showProgress ? CARD_HEIGHT : CARD_HEIGHT_COMPACT;
    }

    /** How many of the tracked entries are visible for the configured maximum. */
    public static int visibleCards(int tracked, int maxTracked) {
        // The configured maximum is clamped to 1..MAX_CARDS: 0 or less gives 1, and 5 gives 3.
        int max = Math.max(1, Math.min(MAX_CARDS, maxTracked));
        // Five tracked with a maximum of 2 gives 2. A negative tracked count gives 0.
        return Math.max(0, Math.min(tracked, max));
    }

    /**
     * The tracker stack shows when the feature is on, the player toggled it on,
     * the map is closed - and it has something to say or is allowed to be empty.
     */
    public static boolean showTracker(boolean globalEnabled, boolean playerEnabled,
                                      boolean mapOpen, int visibleCards,
                                      boolean hideWhenEmpty) {
        if (!globalEnabled || !playerEnabled || mapOpen) {
            return false;
        }
        // With hideWhenEmpty off, an empty stack still shows, with only its footer.
        return visibleCards > 0 || !hideWhenEmpty;
    }
}
