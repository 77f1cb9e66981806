/*
 * Holds the mutable state of one open book, read and written directly through public fields: the
 * active tab and category, the selection per category, the list filter, sort and query, the titles
 * filter and page, the settings-modal flags, and a header status line. Draft turns HudPrefs into
 * editable fields through of and back through toPrefs. Rendered is an immutable snapshot of what
 * one render produced.
 */
package com.talmevia.achievements.ui.book;

import com.talmevia.achievements.book.HudPrefs;
import com.talmevia.achievements.data.PlayerAchievementData.AchievementHudSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-open interaction state for the book.
 */
public final class BookState {

    /**
     * A new book opens on the overview tab with no category chosen and the unfiltered,
     * standard-sorted list.
     */
    public BookModel.Tab tab = BookModel.Tab.OVERVIEW;
    public String categoryId;

    /** Selected entry per category. */
    public final Map<String, String> selection = new HashMap<>();

    public BookModel.Filter filter = BookModel.Filter.ALL;
    public BookModel.Sort sort = BookModel.Sort.STANDARD;
    public String query = "";
    public boolean pushQuery;

    public BookModel.TitleFilter titleFilter = BookModel.TitleFilter.ALL;
    public int titlePage;

    public boolean settingsOpen;
    public boolean settingsSaved;
    /** Draft the settings modal edits. */
    public Draft draft = new Draft();

    /** Feedback line for the header. */
    public String status;
    public boolean statusOk = true;

    /** Settings modal draft. */
    public static final class Draft {
        public boolean enabled = true;
        public boolean showProgress = true;
        public boolean autoTrackNext = true;
        public boolean hideWhenEmpty = true;
        /**
         * Defaults to the upper limit, which of and toPrefs both clamp against.
         */
        public int maxTracked = AchievementHudSettings.MAX_TRACKED_LIMIT;

        public static Draft of(HudPrefs p) {
            Draft d = new Draft();
            // A null prefs value yields the defaults: every flag true and maxTracked at the limit.
            if (p == null) {
                return d;
            }
            d.enabled = p.enabled();
            d.showProgress = p.showProgress();
            d.autoTrackNext = p.autoTrackNext();
            d.hideWhenEmpty = p.hideWhenEmpty();
            // Clamps maxTracked into 1..MAX_TRACKED_LIMIT, so a stored 0 or negative value becomes
            // 1 and anything above the limit becomes the limit.
            d.maxTracked = Math.max(1, Math.min(AchievementHudSettings.MAX_TRACKED_LIMIT, p.maxTracked()));
            return d;
        }

        public HudPrefs toPrefs() {
            // Clamps again on the way out, so edits made to maxTracked in the modal can never
            // produce prefs outside 1..MAX_TRACKED_LIMIT.
            return new HudPrefs(enabled, showProgress, autoTrackNext, hideWhenEmpty, Math.max(1, Math.min(AchievementHudSettings.MAX_TRACKED_LIMIT, maxTracked)));
        }
    }

    /**
     * What the last full render actually produced, so the event handlers can map
     * clicked elements back to data without re-querying.
     */
    public record Rendered(
            List<String> navCategories,
            List<String> rowKeys,
            String selectedKey,
            String trackId,
            List<String> overviewCategories,
            List<String> nearTargets,
            List<String> recentTargets,
            List<String> pageTitles,
            List<String> pendingActions,
            boolean canClearTitle,
            boolean canCollectAll,
            boolean hasPrevPage,
            boolean hasNextPage
    ) {
        /**
         * A snapshot with all lists empty, no selected or tracked key, and every flag false.
         */
        public static Rendered empty() {
            return new Rendered(List.of(), List.of(), null, null, List.of(), List.of(),
                    List.of(), List.of(), List.of(), false, false, false, false);
        }
    }

    /**
     * Sets text and colour together so the header never shows a new message with the previous
     * colour.
     */
    public void status(String text, boolean ok) {
        this.status = text;
        this.statusOk = ok;
    }

    /**
     * Resets statusOk to true so the next message does not inherit a failure colour.
     */
    public void clearStatus() {
        this.status = null;
        this.statusOk = true;
    }
}
