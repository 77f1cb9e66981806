/*
 * Renders the achievement admin list tab by writing values into a UI command builder and binding
 * events to actions under the "list" tab. render runs five steps: the search and filter bar, the
 * source and status pills with a result count, the column heads, one templated row per entry on
 * the current page, and the footer. The ListTab instance carries state across renders. That state
 * is the pending search push, the filter, the page, the revealed entry and two cached signature
 * strings. The signatures let the dropdowns and the row templates be resent only when they
 * actually change.
 */
package com.talmevia.achievements.ui.aadmin.list;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.TriggerCatalog;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.AdminCtx;
import com.talmevia.achievements.ui.aadmin.Bind;
import com.talmevia.achievements.ui.aadmin.ShellText;
import com.talmevia.achievements.ui.aadmin.editor.model.Pack;
import com.talmevia.achievements.ui.book.BookModel;

import java.util.ArrayList;
import java.util.List;

final class ListView {

    /**
     * Passed as the tab name to every Bind.action call in this class.
     */
    private static final String TAB = "list";

    /** Working width of one row. */
    private static final int ROW = 960 + 2;

    /**
     * The array index of each constant forms its pill slot id (#LiS0, #LiF0 and so on), so
     * reordering an enum moves labels between slots.
     */
    private static final ListModel.SourceFilter[] SOURCES = ListModel.SourceFilter.values();
    private static final ListModel.StatusFilter[] STATUS = ListModel.StatusFilter.values();

    /**
     * Only static rendering methods, so no instances.
     */
    private ListView() {
    }

    /**
     * The push flag gates the placeholder and search value writes in top; the other steps write
     * their values on every call.
     */
    static void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                       ListTab tab, ListTab.Data data, List<ListModel.Row> rows, boolean push) {
        top(ui, ev, c, tab, data, push);
        pills(ui, ev, c, tab, data, rows);
        heads(ui, c);
        list(ui, ev, c, tab, data, rows);
        bottom(ui, ev, c, tab, rows);
    }

    // ---------------------------------------------------------------------
    // Search, category, group, create
    // ---------------------------------------------------------------------

    private static void top(UICommandBuilder ui, UIEventBuilder ev,
                            AdminCtx c, ListTab tab, ListTab.Data data, boolean push) {
        // The placeholder text is written only on a push render.
        if (push) {
            ui.set("#LiSearch.PlaceholderText", c.t("aadmin.list.search"));
        }
        // The stored query is written into the field once per pushSearch request and the flag is
        // then cleared, so later renders do not overwrite what the player is typing.
        if (push && tab.pushSearch) {
            ui.set("#LiSearch.Value", tab.filter.query());
            tab.pushSearch = false;
        }
        Bind.input(ev, "#LiSearch", Bind.action(TAB, "in:search"));

        // The dropdowns are resent only when their signature (language,
        // selected category and group, known categories) changes.
        StringBuilder sig = new StringBuilder().append(c.language()).append('|')
                .append(tab.filter.category()).append('|').append(tab.filter.group()).append('|');
        for (String cat : data.categories()) {
            sig.append(cat).append(',');
        }
        // For example, categories [a, b], no category filter and group x give language +
        // "||x|a,b,"; picking category a changes the string and resends both dropdowns.
        if (!sig.toString().equals(tab.shownDrops)) {
            List<AaUi.Option> cats = new ArrayList<>();
            // "*" stands for no filter, and an empty filter value selects it.
            cats.add(new AaUi.Option("*", c.t("aadmin.list.all_categories")));
            for (String cat : data.categories()) {
                cats.add(new AaUi.Option(cat, ShellText.categoryName(c, cat)));
            }
            AaUi.dropdown(ui, "#LiCat", cats,
                    tab.filter.category().isEmpty() ? "*" : tab.filter.category());

            List<AaUi.Option> groups = new ArrayList<>();
            groups.add(new AaUi.Option("*", c.t("aadmin.list.all_groups")));
            // groupIds always offers "other", even when the catalog lacks it.
            for (String g : groupIds()) {
                groups.add(new AaUi.Option(g, c.t(TriggerCatalog.groupKey(g))));
            }
            AaUi.dropdown(ui, "#LiGroup", groups,
                    tab.filter.group().isEmpty() ? "*" : tab.filter.group());

            // The signature is stored only after both dropdowns were sent, so a change is never
            // skipped.
            tab.shownDrops = sig.toString();
        }
        Bind.input(ev, "#LiCat", Bind.action(TAB, "in:cat"));
        Bind.input(ev, "#LiGroup", Bind.action(TAB, "in:group"));

        // In view-only mode the create button is still written, but with canNew false, and it gets
        // no click binding.
        boolean canNew = !c.viewOnly();
        AaUi.button(ui, "#LiNew", c.t("aadmin.list.new"), canNew);
        if (canNew) {
            Bind.click(ev, "#LiNew", Bind.action(TAB, "new"));
        }
    }

    /** The trigger groups from {@link TriggerCatalog#groups()}, with "other"
     *  always offered. */
    static List<String> groupIds() {
        // The catalog's groups are copied into a new list, so appending "other" leaves the
        // catalog's own list untouched; "other" is added at the end and never twice.
        List<String> out = new ArrayList<>(TriggerCatalog.groups());
        if (!out.contains("other")) {
            out.add("other");
        }
        return out;
    }

    // ---------------------------------------------------------------------
    // Source and status pills, with the result count fitted beside them
    // ---------------------------------------------------------------------

    private static void pills(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                              ListTab tab, ListTab.Data data, List<ListModel.Row> rows) {
        // The widths of the captions and pills are summed so the count can be
        // fitted into the room they leave.
        String srcCap = c.t("aadmin.list.source");
        String stCap = c.t("aadmin.list.status");
        // used starts from both caption widths plus fixed gaps; each pill then adds its own width
        // plus 4.
        int used = AaUi.capsWidth(srcCap, 8, 2.0F) + 2 + 18
                + AaUi.capsWidth(stCap, 8, 2.0F) + 2 + 10;

        ui.set("#LiSrcCap.Text", srcCap);
        for (int i = 0; i < SOURCES.length; i++) {
            ListModel.SourceFilter f = SOURCES[i];
            String slot = "#LiS" + i;
            String label = c.t("aadmin.list.src." + f.name().toLowerCase());
            AaUi.slot(ui, slot, label, tab.filter.source() == f, 54);
            used += AaUi.pillWidth(label, 54) + 4;
            Bind.click(ev, slot + " #P", Bind.action(TAB, "src:" + f.name()));
        }

        ui.set("#LiStCap.Text", stCap);
        for (int i = 0; i < STATUS.length; i++) {
            ListModel.StatusFilter f = STATUS[i];
            String slot = "#LiF" + i;
            String label = c.t("aadmin.list.st." + f.name().toLowerCase());
            AaUi.slot(ui, slot, label, tab.filter.status() == f, 54);
            used += AaUi.pillWidth(label, 54) + 4;
            Bind.click(ev, slot + " #P", Bind.action(TAB, "st:" + f.name()));
        }

        // shown counts stages across all filtered rows, while rows.size() counts rows, so a chain
        // of three stages adds 3 here and 1 there.
        int shown = 0;
        for (ListModel.Row r : rows) {
            shown += r.stages().size();
        }
        // The filtered text takes shown stages, the total and the row count; the plain text omits
        // shown.
        String count = tab.filter.active()
                ? c.t("aadmin.list.count_filtered", shown, data.total(), rows.size())
                : c.t("aadmin.list.count", data.total(), rows.size());
        // The count gets the width the pills left; with used at 700, it is fitted into 262 units
        // measured at size 11.
        ui.set("#LiCount.Text", Pack.fit(count, ROW - used, s -> Pack.textWidth(s, 11.0)));
    }

    private static void heads(UICommandBuilder ui, AdminCtx c) {
        ui.set("#LiHName.Text", c.t("aadmin.list.h.name"));
        ui.set("#LiHCat.Text", c.t("aadmin.list.h.category"));
        ui.set("#LiHTrig.Text", c.t("aadmin.list.h.trigger"));
        ui.set("#LiHStages.Text", c.t("aadmin.list.h.stages"));
        ui.set("#LiHSrc.Text", c.t("aadmin.list.h.source"));
        ui.set("#LiHPts.Text", c.t("aadmin.list.h.points"));
    }

    // ---------------------------------------------------------------------
    // The rows
    // ---------------------------------------------------------------------

    private static void list(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                             ListTab tab, ListTab.Data data, List<ListModel.Row> rows) {
        // Only the slice of rows for tab.page is drawn.
        List<ListModel.Row> page = ListModel.page(rows, tab.page);

        // The row set is rebuilt only when the page's row keys or stage counts
        // change; otherwise every value is updated in place.
        StringBuilder sig = new StringBuilder();
        for (ListModel.Row r : page) {
            sig.append(r.key()).append(':').append(r.stages().size()).append(',');
        }
        // When the keys and stage counts match the last render, the existing templates are reused
        // and only their values are rewritten below.
        boolean rebuild = !sig.toString().equals(tab.shownRows);
        if (rebuild) {
            ui.clear("#LiRows");
            for (int i = 0; i < page.size(); i++) {
                // One row template is appended per page entry, so index i in the selector below
                // always matches page.get(i).
                ui.append("#LiRows", "Pages/AchievementAdmin/AaListRow.ui");
            }
            tab.shownRows = sig.toString();
        }
        for (int i = 0; i < page.size(); i++) {
            // The prefix ends in a space so that p + "#LrIcon" addresses a child inside row i.
            row(ui, ev, c, tab, data, "#LiRows[" + i + "] ", page.get(i));
        }

        boolean empty = page.isEmpty();
        ui.set("#LiEmpty.Visible", empty);
        // The empty text differs when a filter is active, since rows may exist but not match.
        if (empty) {
            ui.set("#LiEmpty.Text", c.t(tab.filter.active()
                    ? "aadmin.list.empty_filter" : "aadmin.list.empty"));
        }
    }

    private static void row(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                            ListTab tab, ListTab.Data data, String p, ListModel.Row r) {
        // Name, id, category, trigger and hidden flag all come from the row's first stage.
        ListModel.Entry first = r.first();
        boolean chain = r.chain();

        // The first stage icon found is used; without one, the diamond shows.
        String icon = null;
        // Stages are scanned in order, and the first non-null icon is used.
        for (ListModel.Entry e : r.stages()) {
            if (e.icon() != null) {
                icon = e.icon();
                break;
            }
        }
        ui.set(p + "#LrIcon.Visible", icon != null);
        if (icon != null) {
            ui.set(p + "#LrIcon.ItemId", icon);
        }
        ui.set(p + "#LrDia.Visible", icon == null);

        ui.set(p + "#LrName.Text", AaUi.ellipsis(first.name(), 34));
        // A chained row shows the ids of its first and last stage.
        String sub = chain
                ? c.t("aadmin.list.sub_chain", first.id(), r.last().id())
                : first.id();
        // The hidden marker is appended before ellipsizing, so a long id can cut it off.
        if (first.hidden()) {
            sub = sub + " \u00b7 " + c.t("aadmin.list.hidden");
        }
        ui.set(p + "#LrSub.Text", AaUi.ellipsis(sub, 52));

        ui.set(p + "#LrCat.Text", AaUi.ellipsis(ShellText.categoryName(c, first.category()), 18));

        // tt is null for a trigger type the catalog does not know; the fallback label shows the
        // raw type, "null" if it is missing.
        TriggerCatalog.TriggerType tt = TriggerCatalog.get(first.triggerType());
        String trig = tt != null
                ? c.t(tt.nameKey())
                : c.t("aadmin.list.trigger_unknown", String.valueOf(first.triggerType()));
        ui.set(p + "#LrTrig.Text", AaUi.ellipsis(trig, 22));
        // Unknown or non-firing triggers are tinted red.
        ui.set(p + "#LrTrig.Style.TextColor", tt != null && tt.fires() ? "#938f86ff" : "#f18da0ff");

        // The stage count label appears only for chained rows.
        ui.set(p + "#LrStages.Visible", chain);
        if (chain) {
            ui.set(p + "#LrStagesLabel.Text", c.t("aadmin.list.stages", r.stages().size()));
        }

        source(ui, c, p, r);
        ui.set(p + "#LrPts.Text", String.valueOf(points(data, r)));

        // One light per row, the worst state winning: error, warning, draft,
        // disabled.
        boolean err = r.errors() > 0;
        // Each flag requires all stronger ones to be false; errors 0, warnings 2 and dirty set
        // light only the warning dot.
        boolean warn = !err && r.warnings() > 0;
        boolean draft = !err && !warn && r.dirty();
        boolean off = !err && !warn && !draft && r.allDisabled();
        ui.set(p + "#LrDotErr.Visible", err);
        ui.set(p + "#LrDotWarn.Visible", warn);
        ui.set(p + "#LrDotDraft.Visible", draft);
        ui.set(p + "#LrDotOff.Visible", off);

        // The dim overlay follows allDisabled alone, even when another dot wins over the disabled
        // light.
        ui.set(p + "#LrDim.Visible", r.allDisabled());
        // The bar marks the row holding tab.reveal, and shows nowhere when reveal is null.
        ui.set(p + "#LrBar.Visible", tab.reveal != null && r.contains(tab.reveal));

        // Opening a row targets its first stage id.
        Bind.click(ev, p + "#LrBtn", Bind.action(TAB, "open:" + first.id()));
        // A new stage is added after the row's last stage.
        boolean stage = !c.viewOnly();
        ui.set(p + "#LrStage.Visible", stage);
        if (stage) {
            ui.set(p + "#LrStageLabel.Text", c.t("aadmin.list.add_stage"));
            Bind.click(ev, p + "#LrStage", Bind.action(TAB, "stage:" + r.last().id()));
        }
    }

    /** Labels and tints a row by where its definitions come from. */
    private static void source(UICommandBuilder ui, AdminCtx c, String p, ListModel.Row r) {
        String key;
        String line;
        // A fully disabled row is labelled disabled whatever its origins are.
        if (r.allDisabled()) {
            key = "aadmin.list.src.disabled";
            line = LINE_OFF;
        } else {
            ListModel.Origin o = r.first().origin();
            boolean mixed = false;
            // Any stage whose origin differs from the first marks the row mixed, and a mixed row
            // uses the override tint.
            for (ListModel.Entry e : r.stages()) {
                if (e.origin() != o) {
                    mixed = true;
                }
            }
            if (mixed) {
                key = "aadmin.list.src.mixed";
                line = LINE_OVERRIDE;
            } else {
                // These switch expressions have no default, so a new Origin constant must be added
                // here before the code compiles.
                key = switch (o) {
                    case STANDARD -> "aadmin.list.src.standard";
                    case OVERRIDE -> "aadmin.list.src.override";
                    case OWN -> "aadmin.list.src.own";
                    case NEW -> "aadmin.list.src.new";
                };
                line = switch (o) {
                    case STANDARD -> LINE_STANDARD;
                    case OVERRIDE -> LINE_OVERRIDE;
                    case OWN -> LINE_OWN;
                    case NEW -> LINE_NEW;
                };
            }
        }
        ui.set(p + "#LrSrcLabel.Text", c.t(key));
        AaUi.color(ui, p + "#LrSrc", line);
    }

    private static final String LINE_STANDARD = "#2a3240ff";
    private static final String LINE_OVERRIDE = "#6a5428ff";
    private static final String LINE_OWN = "#1f4a73ff";
    private static final String LINE_NEW = "#8a7444ff";
    private static final String LINE_OFF = "#5a2a36ff";

    /** The points a row awards, each enabled stage at its own difficulty. */
    private static int points(ListTab.Data data, ListModel.Row r) {
        // Disabled stages add nothing. A stage without a definition passes a null difficulty to
        // BookModel.difficultyKey. A key missing from the points map counts 0. Three stages, one
        // disabled, the others worth 10 and 25, sum to 35.
        int sum = 0;
        for (ListModel.Entry e : r.stages()) {
            if (e.disabled()) {
                continue;
            }
            AchievementDefinition def = data.defs().get(e.id());
            String diff = BookModel.difficultyKey(def != null ? def.getDifficulty() : null);
            sum += data.points().getOrDefault(diff, 0);
        }
        return sum;
    }

    // ---------------------------------------------------------------------
    // Footer: legend, check, page keeper
    // ---------------------------------------------------------------------

    private static void bottom(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                               ListTab tab, List<ListModel.Row> rows) {
        ui.set("#LiLegErr.Text", c.t("aadmin.list.leg.error"));
        ui.set("#LiLegWarn.Text", c.t("aadmin.list.leg.warning"));
        ui.set("#LiLegDraft.Text", c.t("aadmin.list.leg.draft"));
        ui.set("#LiLegOff.Text", c.t("aadmin.list.leg.disabled"));

        ui.set("#LiCheck.Text", c.t("aadmin.list.check"));
        Bind.click(ev, "#LiCheck", Bind.action(TAB, "check"));

        // The page count comes from all filtered rows, and the label is one-based: page 0 shows as
        // 1.
        int pages = ListModel.pages(rows.size());
        ui.set("#LiPage.Text", c.t("aadmin.page", tab.page + 1, pages));
        // Prev and next are bound on every page; no bounds are checked here.
        Bind.click(ev, "#LiPrev", Bind.action(TAB, "page:prev"));
        Bind.click(ev, "#LiNext", Bind.action(TAB, "page:next"));
    }
}
