package com.talmevia.achievements.ui.aadmin;

import java.util.List;

/**
 * UI state of one shell session: the current view and the overlays over it
 * (search, changes, confirmation, modals) plus status texts.
 */
final class ShellState {

    /**
     * Each session starts on the list view.
     */
    String current = "list";

    /**
     * One-shot argument passed on by {@code openTab}: for example an
     * achievement id, a player UUID or a settings path.
     */
    String openArg;

    // Search (query, display state of the result column)
    String searchQuery = "";
    List<GlobalSearch.Group> hits = List.of();
    /** Forces a full result render. */
    boolean pushSearch;
    /**
     * Null means not shown yet; resetShown sets it back to null.
     */
    String shownHits;

    // Changes (panel open, display state)
    boolean changesOpen;
    String shownChanges;

    // Floating layer and pending dialogs
    AdminShell.Overlay overlay = AdminShell.Overlay.NONE;
    AdminShell.Leave leave = AdminShell.Leave.CLOSE;
    String confirmTitle;
    String confirmText;
    String confirmOk;
    String confirmAction;
    boolean confirmDanger;
    /** UI doc of the modal shown in the overlay. */
    String modalDoc;

    // Status texts
    String status;
    Tone statusTone = Tone.MUTED;
    long statusAt;

    // Header data
    Long lastSave;

    /** Progress text of a background job for the status line (null = idle). */
    String busyText;

    /** Clears the search; requests a push if there was a query. */
    void closeSearch() {
        // Closing an already empty search requests no push.
        if (!searchQuery.isEmpty()) pushSearch = true;
        searchQuery = "";
        hits = List.of();
    }

    /** Marks the shown hits and changes invalid so the next render sets them again. */
    void resetShown() {
        shownHits = null;
        shownChanges = null;
        // Forces a search push even when the query is empty.
        pushSearch = true;
    }
}
