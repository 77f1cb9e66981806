package com.talmevia.achievements.ui.aadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.TriggerCatalog;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.config.Trigger;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.editor.model.RewardEdits;
import com.talmevia.achievements.ui.aadmin.editor.model.TargetList;
import com.talmevia.achievements.ui.aadmin.editor.pick.PickModel;
import com.talmevia.achievements.ui.aadmin.editor.pick.PickState;
import com.talmevia.achievements.ui.book.Items;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Renderer and event handling for the editor's modal picker: header /
 * (sub-tabs) / tile grid / detail pane / footer.
 *
 * <p>The tile grid is only rebuilt (clear + re-append) when the set of tiles on
 * the page changes; everything else ({@code .Text}/{@code .Visible}) is set in
 * place on every render.</p>
 */
final class PickerView {

    static final String DOC = "Pages/AchievementAdmin/AaEditorPicker.ui";
    static final String ROW = "Pages/AchievementAdmin/AaEditorPickRow.ui";
    static final String TILE = "Pages/AchievementAdmin/AaEditorPickTile.ui";
    static final String FILL = "Pages/AchievementAdmin/AaEditorPickFill.ui";

    /** Layout of the sub-tab bar: three pills per row, at most five rows. Only
     *  the first {@code rows} get a visible {@code PkTabGap} row, so a kind with
     *  no tabs keeps no blank band. */
    private static final EdUi.Grid TABS = new EdUi.Grid("#PkTabRow", "#PkTab", 3, 5, 618, 50, 24);

    /** Total height available to the picker body. */
    private static final int BODY = 538;

    /** Height taken by the strip when it shows. */
    private static final int STRIP = 42;

    /** The picker's own fixed chrome around the grid. */
    private static final int FIXED = 124;

    private static final int TAB_ROW = 28;
    private static final int NEW_ROW = 44;

    private PickerView() {}

    static void render(UICommandBuilder ui, UIEventBuilder ev, Ed e, PickState p,
            boolean push) {
        List<PickModel.Entry> all = PickSources.entries(e, p);
        List<String> tabs = PickSources.tabs(p.kind);
        // A tab left over from another kind, or one that no longer exists, falls back to the first
        // tab. A kind with no tabs filters with a null tab.
        if (!tabs.isEmpty() && !tabs.contains(p.tab)) p.tab = tabs.get(0);

        List<PickModel.Entry> hits = PickModel.filter(all, p.query,
                tabs.isEmpty() ? null : p.tab);
        String fresh = typed(p);
        // The typed button only offers an id not already among all entries. It checks the full
        // list, not just the hits, so an existing id stays reachable through its tile.
        if (fresh != null && PickModel.indexOf(all, fresh) >= 0) fresh = null;

        // The rows the sub-tabs and the "use what I typed" button spend come
        // straight off the tile grid.
        int tabRows = tabs(ui, ev, e, p, tabs);
        // Worked example: with the strip, two tab rows and the typed button all showing, 538 - 42
        // - 124 - 56 - 44 leaves 272 for the grid. With none of them it leaves 414.
        int room = BODY - (HeadView.hasStrip(e) ? STRIP : 0) - FIXED - TAB_ROW * tabRows
                - (fresh != null ? NEW_ROW : 0);
        int rows = PickModel.rowsFor(room);
        int cols = p.kind.cols();
        // The page is clamped before the page count and slice are taken. "next" increments it
        // without a bound, and a narrower filter can shrink the hit list under it.
        p.page = PickModel.clampPage(p.page, hits.size(), cols, rows);
        int pages = PickModel.pages(hits.size(), cols, rows);
        List<PickModel.Entry> page = PickModel.slice(hits, p.page, cols, rows);

        // --- header ---
        String forLabel = e.t("aadmin.editor.pk.for." + p.target.name()
                .toLowerCase(Locale.ROOT), p.index + 1);
        ui.set("#PkTitle.Text", forLabel + " \u00b7 "
                + e.t("aadmin.editor.pk.kind." + p.kind.key()));
        ui.set("#PkSub.Text", e.t("aadmin.editor.pk.sub." + p.kind.key()));
        EdUi.click(ev, "#PkClose", "pk:close");

        // --- search (the value is only pushed when asked, so typing is not fought) ---
        if (p.pushQuery || push) {
            ui.set("#PkQ.Value", p.query);
            p.pushQuery = false;
        }
        ui.set("#PkQ.PlaceholderText", e.t("aadmin.editor.pk.search"));
        EdUi.input(ev, "#PkQ", "pk.q");
        ui.set("#PkCount.Text", e.t(hits.size() == 1 ? "aadmin.editor.pk.hits_one"
                : "aadmin.editor.pk.hits", hits.size()));

        // --- tile grid ---
        tiles(ui, ev, e, p, page, cols);

        // --- "use what I typed" ---
        ui.set("#PkNew.Visible", fresh != null);
        if (fresh != null) {
            ui.set("#PkNewLabel.Text", e.t(p.kind == PickState.Kind.TRIGGER
                    ? "aadmin.editor.pk.new_type" : "aadmin.editor.pk.new_id", fresh));
            EdUi.click(ev, "#PkNew", "pk:new");
        }
        ui.set("#PkNone.Visible", hits.isEmpty() && fresh == null);
        ui.set("#PkNone.Text", e.t(all.isEmpty() ? "aadmin.editor.pk.none_"
                + p.kind.key() : "aadmin.editor.pk.no_hits", p.query));

        // --- detail (lootbag contents) ---
        detail(ui, e, p);

        // --- footer ---
        footer(ui, ev, e, p, pages);
    }

    /** The kind's category sub-tabs. Shows only as many gap rows as the pills
     *  use and returns that row count, so the caller can take it off the grid's
     *  height budget. */
    private static int tabs(UICommandBuilder ui, UIEventBuilder ev, Ed e,
            PickState p, List<String> tabs) {
        ui.set("#PkTabs.Visible", !tabs.isEmpty());
        ui.set("#PkTabsGap.Visible", !tabs.isEmpty());
        if (tabs.isEmpty()) return 0;

        // While searching, no tab is shown as selected.
        boolean searching = p.query != null && !p.query.isBlank();

        int rows = EdUi.pillGrid(ui, ev, TABS, tabs,
                t -> PickSources.tabLabel(e, p.kind, t),
                t -> !searching && t.equals(p.tab), "pk:tab:");
        // Gap rows start at 1 and sit between pill rows, so only the gaps below a used row show.
        // With 2 rows, only PkTabGap1 is visible.
        for (int r = 1; r < TABS.rows(); r++) {
            ui.set("#PkTabGap" + r + ".Visible", r < rows);
        }
        // Example: 2 rows give a height of 52.
        AaUi.height(ui, "#PkTabs", TAB_ROW * rows - 4);
        return rows;
    }

    /** What "use what I typed" would add for the current query, or null when
     *  the kind does not accept typed ids or the query is not a valid one. */
    private static String typed(PickState p) {
        String q = p.query == null ? "" : p.query.trim();
        if (q.isEmpty()) return null;
        return switch (p.kind) {
            case TRIGGER -> {
                TriggerCatalog.TriggerType type = TriggerCatalog.get(q.toLowerCase(Locale.ROOT));
                // Only dynamic trigger types can be typed. The catalog's id is returned rather
                // than the raw query, so case differences are normalised.
                yield type != null && type.dynamic() ? type.id() : null;
            }
            // A plain block or mob id is not offered here; only patterns or "group:" references
            // are.
            case BLOCK, MOB -> TargetList.isTypable(q)
                    && (TargetList.isPattern(q) || q.startsWith("group:")) ? q : null;
            // Allows 1 to 64 characters from letters, digits, underscore, hyphen and dot.
            case NPC, DIALOG -> q.matches("[A-Za-z0-9_\\-.]{1,64}") ? q : null;
            default -> null;
        };
    }

    /** Rows are only rebuilt (clear + re-append) when the tiles on the page
     *  change; otherwise their content is patched in place. */
    private static void tiles(UICommandBuilder ui, UIEventBuilder ev, Ed e,
            PickState p, List<PickModel.Entry> page, int cols) {
        // Ceiling division: 7 tiles in 3 columns take 3 rows, and an empty page takes 0.
        int rows = (page.size() + cols - 1) / cols;
        // The signature includes the column count, so the same ids laid out in different columns
        // still force a rebuild. Example: "3:a,b,c,".
        StringBuilder sig = new StringBuilder(cols + ":");
        for (PickModel.Entry x : page) sig.append(x.id()).append(',');
        if (e.st.rebuild("#PkGrid", sig.toString())) {
            ui.clear("#PkGrid");
            for (int r = 0; r < rows; r++) {
                ui.append("#PkGrid", ROW);
                for (int c = 0; c < cols; c++) {
                    int i = r * cols + c;
                    // The last row is padded with fill cells so every row keeps exactly cols
                    // children.
                    ui.append("#PkGrid[" + r + "]", i < page.size() ? TILE : FILL);
                }
            }
        }
        // The grid keeps at least one row of height, even when empty. For example, 3 rows give
        // 171.
        AaUi.height(ui, "#PkGrid", Math.max(1, rows) * PickModel.ROW_HEIGHT);

        for (int i = 0; i < page.size(); i++) {
            PickModel.Entry x = page.get(i);
            String s = "#PkGrid[" + (i / cols) + "][" + (i % cols) + "]";
            // Multi mode marks every selected tile, while single mode marks only the focused one.
            boolean picked = p.multi ? p.selection.contains(x.id()) : x.id().equals(p.focus);
            ui.set(s + " #KtOn.Visible", picked);
            String icon = Items.valid(x.icon());
            ui.set(s + " #KtIcon.Visible", icon != null);
            if (icon != null) ui.set(s + " #KtIcon.ItemId", icon);
            // The icon takes priority, then the initial; the diamond shows only when neither
            // applies.
            boolean ini = icon == null && x.initial() != null;
            ui.set(s + " #KtIni.Visible", ini);
            if (ini) ui.set(s + " #KtIni.Text", x.initial());
            ui.set(s + " #KtDia.Visible", icon == null && !ini);
            // Fewer columns leave more room for the name.
            int max = cols == 1 ? 54 : cols == 2 ? 30 : 20;
            // A block whose id is its own item shows the item's display name.
            if (p.kind == PickState.Kind.BLOCK && icon != null && x.id().equals(icon)) {
                // Set as spans from the item name, so no length limit is applied to this name.
                ui.set(s + " #KtName.TextSpans", Ed.itemName(icon));
            } else {
                ui.set(s + " #KtName.Text", AaUi.ellipsis(x.name(), max));
            }
            ui.set(s + " #KtSub.Text", AaUi.ellipsis(x.sub(), cols == 1 ? 70 : cols == 2 ? 36 : 24));
            boolean chip = !x.chip().isEmpty();
            ui.set(s + " #KtChipGap.Visible", chip);
            EdUi.chip(ui, s + " #KtChip", chip ? x.chip() : null, tone(x.chipTone()), line(x.chipTone()), 15, 0);
            ui.set(s + " #KtTick.Visible", p.multi);
            if (p.multi) {
                ui.set(s + " #KtTickOn.Visible", picked);
                ui.set(s + " #KtTickOff.Visible", !picked);
            }
            ui.set(s + " #KtDim.Visible", x.disabled());
            // Disabled tiles get no click binding, and handle rechecks pickability as well.
            if (!x.disabled()) EdUi.click(ev, s + " #KtBtn", "pk:t:" + x.id());
        }
    }

    private static String tone(String tone) {
        // Concrete colour values for the chip text.
        if (tone != null && tone.startsWith("rarity:")) return EdUi.rarityColor(tone.substring(7));
        // A null or unknown tone falls back to grey. tone and line must keep the same set of keys.
        return switch (tone == null ? "" : tone) { case "ok" -> "#43c98bff"; case "warn" -> "#e0a23cff";
            case "bad" -> "#f18da0ff"; case "gold" -> "#e9d3a0ff"; case "info" -> "#7fb8f0ff"; default -> "#938f86ff"; };
    }

    private static String line(String tone) {
        return switch (tone == null ? "" : tone) { case "ok" -> "#24513cff"; case "warn" -> "#5a4420ff";
            case "bad" -> "#9a3346ff"; case "gold" -> "#8a7444ff"; case "info" -> "#1f4a73ff"; default -> "#2a3240ff"; };
    }

    private static void detail(UICommandBuilder ui, Ed e, PickState p) {
        // The detail pane appears only for a lootbag picker that has a focused bag.
        RewardsView.Contents bag = p.kind == PickState.Kind.LOOTBAG && p.focus != null
                ? RewardsView.contents(p.focus) : null;
        boolean show = bag != null;
        ui.set("#PkDetail.Visible", show);
        ui.set("#PkDetailGap.Visible", show);
        if (!show) return;
        ui.set("#PkDSec.Text", e.t("aadmin.editor.pk.contents"));
        ui.set("#PkDName.Text", Names.lootbag(e, p.focus));
        EdUi.chip(ui, "#PkDRar", e.t("aadmin.editor.rarity." + bag.rarity()),
                EdUi.rarityColor(bag.rarity()), "#2a3240ff", 17, 0);
        ui.set("#PkDId.Text", p.focus);

        // Fixed contents: at most five cells, the rest counted.
        ui.set("#PkDFixLabel.Text", e.t(bag.fixed().isEmpty()
                ? "aadmin.editor.pk.fix_none" : "aadmin.editor.pk.fix"));
        RewardsView.cells(ui, "#PkFix", bag.fixed(), 5);
        // Example: 8 fixed entries show 5 cells and a count of 3 more.
        ui.set("#PkDFixMore.Text", bag.fixed().size() > 5
                ? e.t("aadmin.editor.pk.more", bag.fixed().size() - 5) : "");
        // Pool contents; hidden entirely for a bag without a pool.
        ui.set("#PkDPoolLabel.Visible", !bag.pool().isEmpty());
        ui.set("#PkPool.Visible", !bag.pool().isEmpty());
        // A pick below 1 is shown as 1.
        ui.set("#PkDPoolLabel.Text", e.t("aadmin.editor.rw.lb_pool",
                Math.max(1, bag.pick())));
        RewardsView.cells(ui, "#PkPool", bag.pool(), 5);
        ui.set("#PkDPoolMore.Text", bag.pool().size() > 5
                ? e.t("aadmin.editor.pk.more", bag.pool().size() - 5) : "");
        ui.set("#PkDNote.Text", e.t("aadmin.editor.pk.lootbag_note"));
    }

    private static void footer(UICommandBuilder ui, UIEventBuilder ev, Ed e,
            PickState p, int pages) {
        String foot;
        if (p.multi) {
            foot = e.t("aadmin.editor.pk.foot_multi",
                    p.selection.isEmpty() ? "-" : String.join(", ", p.selection));
        } else if (p.kind == PickState.Kind.LOOTBAG) {
            foot = e.t(p.focus != null ? "aadmin.editor.pk.foot_lootbag"
                    : "aadmin.editor.pk.foot_lootbag_pick");
        } else if (p.kind == PickState.Kind.TRIGGER) {
            foot = e.t("aadmin.editor.pk.foot_type");
        } else {
            foot = e.t("aadmin.editor.pk.foot_single");
        }
        ui.set("#PkFoot.Text", AaUi.ellipsis(foot, 110));

        ui.set("#PkPages.Visible", pages > 1);
        if (pages > 1) {
            ui.set("#PkPage.Text", (p.page + 1) + " / " + pages);
            EdUi.click(ev, "#PkPrev", "pk:prev");
            EdUi.click(ev, "#PkNext", "pk:next");
        }

        // OK only where it does something: multi applies toggles, a confirming
        // single pick stages then confirms; otherwise a pick applies+closes directly.
        boolean confirms = p.confirms();
        // Multi mode is always ready, even with an empty selection.
        boolean ready = p.multi || p.focus != null;
        ui.set("#PkOkGap.Visible", confirms);
        ui.set("#PkOk.Visible", confirms && ready);
        ui.set("#PkOkOff.Visible", confirms && !ready);
        String label = p.multi ? e.t("aadmin.editor.pk.ok_n", p.selection.size())
                : e.t("aadmin.editor.pk.ok_lootbag");
        if (confirms) {
            ui.set("#PkOk.Text", label);
            ui.set("#PkOkOffLabel.Text", label);
            if (ready) EdUi.click(ev, "#PkOk", "pk:ok");
        }
    }

    // --- interaction ---

    /** Handles a {@code pk:} event; returns false for an unknown verb. */
    static boolean handle(String verb, String arg, Ed e) {
        PickState p = e.st.picker;
        // When no picker is open, the event is treated as handled, so a late picker event is not
        // reported as unknown.
        if (p == null) return true;
        switch (verb) {
            case "close" -> close(e);
            // Choosing a tab clears the search and pushes the empty value back to the field.
            case "tab" -> { p.tab = arg == null ? "" : arg; p.page = 0; p.query = ""; p.pushQuery = true; }
            case "prev" -> p.page = Math.max(0, p.page - 1);
            case "next" -> p.page++;
            case "t" -> {
                // Entries are rebuilt here, so an id that is no longer offered or is disabled is
                // ignored.
                if (arg != null && PickModel.pickable(PickSources.entries(e, p), arg)) pick(e, p, arg);
            }
            // The typed id is recomputed from the current query rather than taken from the event.
            case "new" -> { String fresh = typed(p); if (fresh != null) pick(e, p, fresh); }
            case "ok" -> {
                // apply receives its own copy of the selection, made before close discards the
                // picker.
                if (p.multi) { apply(e, p, null, new ArrayList<>(p.selection)); close(e); }
                else if (p.focus != null) { apply(e, p, p.focus, null); close(e); }
            }
            default -> { return false; }
        }
        return true;
    }

    /** A tile click: apply+close directly, or just focus (+ enable OK) when OK
     *  confirms. Multi toggles membership. */
    private static void pick(Ed e, PickState p, String id) {
        if (p.multi) {
            p.selection = p.target == PickState.For.TRIGGER_TARGET
                    ? TargetList.toggle(p.selection, id) : PickModel.toggle(p.selection, id);
            return; // stays open
        }
        // A confirming single pick only focuses the id; OK applies it later.
        if (p.confirms()) { p.focus = id; return; }
        apply(e, p, id, null);
        close(e);
    }

    /**
     * Setting pushFields makes the editor re-send its field values after the modal closes.
     */
    static void close(Ed e) { e.st.picker = null; e.st.pushFields = true; }

    /** Reads the picker's search field. */
    static void input(String field, String value, Ed e) {
        PickState p = e.st.picker;
        if (p == null) return;
        if ("pk.q".equals(field)) {
            p.query = value == null ? "" : value;
            // The query is not pushed back, because the field already holds it.
            p.page = 0; // a new filter reopens page one
        }
    }

    /**
     * Writes the picked id (single) or ids (multi) into the definition for the
     * picker's target, if the definition exists and may be edited.
     */
    static void apply(Ed e, PickState p, String id, List<String> ids) {
        AchievementDefinition def = e.def;
        // Without a definition or edit rights, nothing changes and edited() is not called.
        if (def == null) return;
        if (!e.mayEdit()) return;
        switch (p.target) {
            // This branch returns before e.edited() is reached.
            case TRIGGER_TYPE -> { if (id != null) TriggerView.setType(e, id); return; }
            case TRIGGER_TARGET -> {
                Trigger tg = TriggerView.trigger(def);
                // A list of ids wins over a single id. With neither, an empty target is written.
                tg.setTarget(TargetList.join(ids != null ? ids : id != null ? List.of(id) : List.of()));
            }
            case REQUIRES -> ReqsView.set(def, ids != null ? ids : id != null ? List.of(id) : List.of());
            case REWARD -> RewardEdits.lootbag(def, p.index, id);
            default -> { }
        }
        e.edited();
    }
}
