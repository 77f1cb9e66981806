/*
 * Renders the middle pane for one category: header and toolbar text, a filtered and sorted row
 * list, an empty-state label, a tracking note, and then the selected entry through DetailPane.
 * render reads filter, query, sort and the per-category selection from the shared BookState, and
 * writes the chosen selection back. It compares the new row keys with the previous Rendered
 * snapshot. If they differ or a rebuild is asked for, the rows are cleared and re-appended;
 * otherwise only the highlight moves and each row is refreshed in place. The returned Rendered
 * keeps the row keys, the selected key and DetailPane's track id for the next comparison.
 */
package com.talmevia.achievements.ui.book;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.achievements.book.CategoryView;
import com.talmevia.achievements.book.EntryState;
import com.talmevia.achievements.book.EntryView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Middle pane: the category's toolbar (search, filter pills, sort) plus the row list,
 * and it hands the selected row to {@link DetailPane}.
 */
public final class ListPane {

    /** The row template. */
    public static final String ROW_UI = "Pages/Achievements/AchievementBookRow.ui";

    /**
     * Inner width handed to Ui.fill for each row's progress bar, so the fill is drawn as this
     * width scaled by the row's fraction.
     */
    private static final int ROW_BAR_INNER = 118;

    /**
     * Supplies the shared BookState, the achievement service, the player uuid and the player ref
     * used by this pane and the DetailPane it creates.
     */
    private final BookContext ctx;

    public ListPane(BookContext ctx) {
        this.ctx = ctx;
    }

    /** @param category the category to show, {@code null} before one arrives */
    public BookState.Rendered render(UICommandBuilder ui, CategoryView category, boolean rebuild,
                                     BookState.Rendered mem, BookState.Rendered next) {
        final BookState st = ctx.state();
        renderHeader(ui, category);

        // With a null category, catId is null and entries is empty, so the list shows its empty
        // state and no selection is stored.
        final String catId = category != null ? category.id() : null;
        final List<EntryView> entries = catId != null
                ? ctx.service().entries(ctx.uuid(), catId) : java.util.List.of();

        // Rows carry only display data, so byKey lets later steps go from a shown row back to its
        // full EntryView; a duplicate key keeps the last entry.
        final Map<String, EntryView> byKey = new HashMap<>();
        final List<BookModel.Row> rows = new ArrayList<>();
        for (EntryView e : entries) {
            byKey.put(e.key(), e);
            rows.add(row(e));
        }
        final List<BookModel.Row> shown = BookModel.sort(BookModel.filter(rows, st.filter, st.query), st.sort);
        // The stored selection for this category is offered to pickSelection along with the
        // filtered, sorted rows; the result may be null, for example when no rows are shown.
        final String selected = BookModel.pickSelection(shown, catId != null ? st.selection.get(catId) : null);
        // A null pick is not written, so the last stored selection for the category stays in
        // BookState.
        if (catId != null && selected != null) {
            st.selection.put(catId, selected);
        }

        final List<String> keys = new ArrayList<>();
        for (BookModel.Row r : shown) keys.add(r.key());
        // Equality needs the same keys in the same order, so a change of sort alone still forces a
        // full rebuild.
        final boolean sameRows = mem != null && mem.rowKeys().equals(keys);

        // The cheap path relies on the existing row widgets matching keys index by index; any
        // change in membership or order takes the rebuild branch.
        if (rebuild || !sameRows) {
            renderRows(ui, shown, byKey, selected);
        } else {
            moveSelection(ui, keys, mem.selectedKey(), selected);
            // Values inside rows, such as progress or tracked state, can change while the keys
            // stay the same, so every row's state is rewritten even without a rebuild.
            for (int i = 0; i < shown.size(); i++) {
                rowState(ui, "#RowList[" + i + "]", byKey.get(shown.get(i).key()));
            }
        }
        ui.set("#ListEmpty.Visible", shown.isEmpty());
        if (shown.isEmpty()) {
            // A non-blank query picks the search-specific empty text; a null or blank query uses
            // the plain one.
            ui.set("#ListEmptyLabel.Text", BookText.t(
                    st.query != null && !st.query.isBlank() ? "list.empty_search" : "list.empty"));
        }

        final int tracked = ctx.service().tracked(ctx.uuid()).size();
        final int max = ctx.service().hudPrefs(ctx.uuid()).maxTracked();
        // The shown limit is raised to at least 1, so a stored max of 0 displays as 1.
        ui.set("#ListNote.Text", BookText.t("list.note", tracked, Math.max(1, max)));

        final EntryView sel = selected != null ? byKey.get(selected) : null;
        // DetailPane is rendered even when sel is null, and its return value is recorded as the
        // track id in the snapshot.
        final String trackId = new DetailPane(ctx).render(ui, sel, category);

        // Only nav categories, row keys, selection and track id apply to this view; the other
        // lists are empty and the flags false.
        return new BookState.Rendered(next.navCategories(), keys, selected, trackId,
                java.util.List.of(), java.util.List.of(), java.util.List.of(),
                java.util.List.of(), java.util.List.of(), false, false, false, false);
    }

    /** Category head, count and the filter/sort toolbar. */
    private void renderHeader(UICommandBuilder ui, CategoryView category) {
        final BookState st = ctx.state();
        // A null category blanks both the heading and the count.
        ui.set("#CatHead.Text", category != null ? BookText.category(category.id()) : "");
        ui.set("#CatCount.Text", category == null ? "" : BookText.t("list.count",
                BookText.n(category.unlocked()), BookText.n(category.total()),
                BookModel.percent(category.unlocked(), category.total())));

        ui.set("#SearchInput.PlaceholderText", BookText.t("list.search"));
        // pushQuery acts once: the stored query is written into the input and the flag cleared, so
        // later renders leave the input's value untouched.
        if (st.pushQuery) {
            ui.set("#SearchInput.Value", st.query);
            st.pushQuery = false;
        }

        pill(ui, "#PillAll", BookText.t("list.filter_all"), st.filter == BookModel.Filter.ALL);
        pill(ui, "#PillOpen", BookText.t("list.filter_open"), st.filter == BookModel.Filter.OPEN);
        pill(ui, "#PillDone", BookText.t("list.filter_done"), st.filter == BookModel.Filter.DONE);

        // The sort label key is built from the sort's id, so each sort needs a matching
        // "list.sort_" text.
        ui.set("#SortLabel.Text", BookText.t("list.sort_" + st.sort.id()));
    }

    /**
     * The on state switches the label color, the underline and the fill together between the
     * highlighted and muted palettes.
     */
    static void pill(UICommandBuilder ui, String id, String label, boolean on) {
        ui.set(id + "Label.Text", label);
        ui.set(id + "Label.Style.TextColor", on ? Ui.CHAMPAGNE : Ui.MUTED);
        Ui.background(ui, id + "Line", on ? Ui.GOLD_LINE : Ui.LINE);
        Ui.background(ui, id + "Fill", on ? Ui.SLOT_ON : Ui.SLOT);
    }

    /**
     * Hidden entries get no name and zero progress, unlocked ones full progress, and the rest
     * BookModel.fraction(have, need); rowState computes the same fraction for display.
     */
    private static BookModel.Row row(EntryView e) {
        final boolean hidden = e.state() == EntryState.HIDDEN;
        final boolean done = e.state() == EntryState.UNLOCKED;
        final String name = hidden ? null : BookText.name(e.achievementId());
        final double progress = done ? 1.0 : hidden ? 0.0 : BookModel.fraction(e.have(), e.need());
        return new BookModel.Row(e.key(), name, hidden, done, progress, e.unlockedAtMillis());
    }

    /** Clear the list, append one row per entry and fill each row. */
    private void renderRows(UICommandBuilder ui, List<BookModel.Row> rows,
                            Map<String, EntryView> byKey, String selected) {
        // All row templates are appended before any is filled, so the selector "#RowList[i]"
        // addresses the i-th row in the same order as rows.
        ui.clear("#RowList");
        for (int i = 0; i < rows.size(); i++) {
            ui.append("#RowList", ROW_UI);
        }
        for (int i = 0; i < rows.size(); i++) {
            final EntryView e = byKey.get(rows.get(i).key());
            final String s = "#RowList[" + i + "]";
            final boolean hidden = e.state() == EntryState.HIDDEN;
            // Hidden rows show the question mark and skip the icon and difficulty ring.
            if (hidden) {
                ui.set(s + " #RowQuestion.Visible", true);
            } else {
                Ui.icon(ui, s + " #RowIcon", e.iconItem());
                Ui.ringOn(ui, s + " #RowRar", BookModel.ring(e.difficulty()));
            }
            ui.set(s + " #RowSel.Visible", e.key().equals(selected));
            rowState(ui, s, e);
        }
    }

    /** Move the highlight between the previous and next row without rebuilding. */
    private static void moveSelection(UICommandBuilder ui, List<String> keys, String oldKey, String newKey) {
        // An index is -1 when the key is null or not among the shown keys; equal indexes,
        // including both -1, leave the highlight as it is.
        final int oldIndex = oldKey != null ? keys.indexOf(oldKey) : -1;
        final int newIndex = newKey != null ? keys.indexOf(newKey) : -1;
        if (oldIndex == newIndex) return;
        if (oldIndex >= 0) {
            ui.set("#RowList[" + oldIndex + "] #RowSel.Visible", false);
        }
        if (newIndex >= 0) {
            ui.set("#RowList[" + newIndex + "] #RowSel.Visible", true);
        }
    }

    /** Name, stage, sub line, pin, progress and status chip for one row, for rebuild and refresh both. */
    private void rowState(UICommandBuilder ui, String s, EntryView e) {
        final EntryState state = e.state();
        final boolean hidden = state == EntryState.HIDDEN;
        final boolean done = state == EntryState.UNLOCKED;
        // An entry counts as a chain only with more than one stage; a null stage list or a single
        // stage shows no stage label.
        final boolean chain = e.stages() != null && e.stages().size() > 1;

        ui.set(s + " #RowName.Text", hidden ? "???" : BookText.name(e.achievementId()));
        ui.set(s + " #RowName.Style.TextColor", hidden ? Ui.FAINT : Ui.TEXT);

        ui.set(s + " #RowStage.Visible", chain && !hidden);
        if (chain && !hidden) {
            // stageIndex is zero-based, so index 1 of three stages is passed as 2 and 3.
            ui.set(s + " #RowStage.Text", BookText.t("stage_of", e.stageIndex() + 1, e.stages().size()));
        }

        final double f = done ? 1.0 : hidden ? 0.0 : BookModel.fraction(e.have(), e.need());
        Ui.fill(ui, s + " #RowFill", f, ROW_BAR_INNER);
        Ui.background(ui, s + " #RowFill", done ? Ui.GOLD : Ui.OK);

        ui.set(s + " #RowSub.Text", sub(e, chain));
        final String[] chip = chip(e);
        Ui.chip(ui, s + " #RowChip", s + " #RowChipLabel", chip[0], chip[1], chip[2]);
        // The chip width comes from its label text, capped at 86, with a fixed height of 18.
        Ui.size(ui, s + " #RowChip", Math.min(86, BookModel.chipWidth(chip[0])), 18);

        // The pin text is shown only for tracked entries that are not hidden.
        ui.set(s + " #RowPin.Text", e.tracked() && !hidden ? BookText.t("row.tracked") : "");
    }

    /**
     * Unlocked chains show a chain-done text instead of the unlock time; open entries show
     * prerequisites only when auto-unlocking from a non-empty prereq list.
     */
    private static String sub(EntryView e, boolean chain) {
        return switch (e.state()) {
            case HIDDEN -> BookText.t("row.hidden");
            case UNLOCKED -> chain ? BookText.t("row.chain_done") : BookText.when(e.unlockedAtMillis());
            case SPECIAL -> BookText.t("row.special");
            case OPEN -> {
                if (e.autoFromPrereqs() && e.prereqs() != null && !e.prereqs().isEmpty()) {
                    final long met = e.prereqs().stream().filter(p -> p.met()).count();
                    yield BookText.t("row.prereqs", met, e.prereqs().size());
                }
                // have is capped at need for display, so have 12 and need 10 shows "10 / 10".
                yield BookText.n(Math.min(e.have(), e.need())) + " / " + BookText.n(e.need());
            }
        };
    }

    /** Status chip for one row: label, text color, line color. Open rows show the difficulty. */
    static String[] chip(EntryView e) {
        // The returned array is label, text color and line color in the order Ui.chip takes them;
        // as an exhaustive enum switch with no default, it must list every EntryState constant.
        return switch (e.state()) {
            case HIDDEN -> new String[]{BookText.t("chip.hidden"), Ui.MUTED, Ui.LINE};
            case UNLOCKED -> new String[]{BookText.t("chip.done"), Ui.OK, Ui.OK_LINE};
            case SPECIAL -> new String[]{BookText.t("chip.special"), "#c9a45cff", "#6a5428ff"};
            case OPEN -> new String[]{BookText.difficulty(e.difficulty()),
                    BookModel.difficultyColor(e.difficulty()), BookModel.difficultyLine(e.difficulty())};
        };
    }
}
