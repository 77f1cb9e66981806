package com.talmevia.achievements.ui.aadmin.editor.pick;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Session state for one open picker. {@link Kind} drives the column count + catalogue; [For] routes the
 *  committed value back to the schema; [multi] decides toggle-vs-replace. Mutable per open: the search
 *  [query]/[tab]/[page], the in-progress [selection], and the focused entry [focus]. */
public final class PickState {

    /** Which picker is open — fixes the column count. */
    public enum Kind {
        /**
         * With PickModel's full 6-row grid, 3 columns give 18 entries per page and 1 column gives
         * 6.
         */
        TRIGGER(2), BLOCK(3), MOB(3), NPC(2), DIALOG(1), ACHIEVEMENT(2), LOOTBAG(1);

        private final int cols;

        Kind(int cols) {
            this.cols = cols;
        }

        /** Column count for this picker. */
        public int cols() {
            return cols;
        }

        /** Lower-case key (e.g. {@code trigger}). */
        public String key() {
            // Locale.ROOT keeps the key the same whatever the default locale is.
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** Where the committed value is stored. */
    public enum For {
        TRIGGER_TYPE, TRIGGER_TARGET, REQUIRES, REWARD
    }

    public final Kind kind;
    public final For target;
    /** Multi-slot row/stage index. */
    public final int index;
    /** Multi-select vs single-select. */
    public final boolean multi;

    /** In-progress selection. */
    public List<String> selection = new ArrayList<>();
    /** Focused entry id. */
    public String focus;
    /** Search text and current tab key. */
    public String query = "";
    /**
     * An empty tab makes PickModel.filter show every tab.
     */
    public String tab = "";
    /** 0-based page within the filtered catalogue. */
    public int page;
    /** True when the next render should push the search text to the UI. */
    public boolean pushQuery = true;

    public PickState(Kind kind, For target, int index, boolean multi) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.multi = multi;
    }

    /** Multi-select and lootbag pickers require an explicit confirm; single-select commits directly. */
    public boolean confirms() {
        // A lootbag pick needs a confirm even in single-select mode.
        return multi || kind == Kind.LOOTBAG;
    }
}
