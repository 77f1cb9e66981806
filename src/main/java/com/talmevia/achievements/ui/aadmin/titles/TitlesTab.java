/*
 * Builds and drives the Titles admin tab by rebuilding title rows on every render from the draft
 * titles, their translations, server unlock records and active-title counts, then filtering and
 * paging them through TitleModel. Each render draws the toolbar, the current page of rows and the
 * detail pane of the selected title, while handle() only changes tab state or writes title text
 * into the translation draft for the next render to show. Input boxes are written only on push
 * renders when pushFields or pushSearch is set, and mount resets those flags and the row signature
 * so a freshly appended document gets fully populated.
 */
package com.talmevia.achievements.ui.aadmin.titles;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.AchDraft;
import com.talmevia.achievements.admin.JumpTarget;
import com.talmevia.achievements.admin.TitleInfo;
import com.talmevia.achievements.admin.TranslationDraft;
import com.talmevia.achievements.service.ServerRecords;
import com.talmevia.achievements.service.players.PlayerAdminService;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.AdminCtx;
import com.talmevia.achievements.ui.aadmin.AdminTab;
import com.talmevia.achievements.ui.aadmin.Bind;
import com.talmevia.achievements.ui.aadmin.LangChips;
import com.talmevia.achievements.ui.book.BookModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The Titles tab -- one row per title. Achievements that grant the same title sit on one row,
 * blank text is flagged at the row and edited in the detail pane, and the detail lists the
 * achievements using the title.
 */
public final class TitlesTab implements AdminTab {

    /**
     * Appended into #TabBody on mount; ROW is appended once per row on the current page.
     */
    static final String DOC = "Pages/AchievementAdmin/AaTitle.ui";
    static final String ROW = "Pages/AchievementAdmin/AaTitleRow.ui";

    private static final String TAB = "titles";
    private static final Logger LOGGER = Logger.getLogger("Achievement Admin");
    /**
     * Slot index follows declaration order, so ALL, SHARED and MISSING land in #TiF0, #TiF1 and
     * #TiF2.
     */
    private static final TitleModel.Filter[] FILTERS = TitleModel.Filter.values();
    /** Number of granting achievements listed in the detail pane. */
    private static final int USERS = 4;

    /** Swatch colour used when a title has no valid colour. */
    private static final String DEFAULT_COLOR = "#ffd700ff";

    private TitleModel.Filter filter = TitleModel.Filter.ALL;
    private String query = "";
    private int page;
    /**
     * Title shown in the detail pane; it may be hidden by the current filter, and render replaces
     * it only when no title with this id exists at all.
     */
    private String selected;
    /**
     * Language edited in the detail pane, kept apart from c.language(), which the row list uses.
     */
    private String lang;

    /**
     * Set when the selection or edit language changes so the next push render writes the text box;
     * cleared after any push render.
     */
    private boolean pushFields = true;
    private boolean pushSearch = true;
    /**
     * Comma-joined ids of the rows currently appended under #TiRows; null forces a rebuild.
     */
    private String shownRows;
    /**
     * Set by a jump aimed at the "text" field and used only to tint the hint; leave and every
     * handled action clear it.
     */
    private boolean focusText;

    @Override public String id() { return TAB; }

    @Override public void open(String arg, AdminCtx c) {
        // A non-empty argument selects that title and moves filter, search and page so it becomes
        // visible.
        if (arg != null && !arg.isEmpty()) { selected = arg; pushFields = true; reveal(c); }
        if (lang == null) lang = c.language();
    }

    @Override public void focus(JumpTarget target, AdminCtx c) {
        if (target == null) return;
        if (target.objectId() != null) open(target.objectId(), c);
        focusText = "text".equals(target.field());
    }

    @Override public void mount(UICommandBuilder ui, AdminCtx c) {
        ui.append("#TabBody", DOC);
        // The newly appended document has no rows or values yet, so the row signature and both
        // push flags are reset.
        shownRows = null;
        pushFields = true;
        pushSearch = true;
    }

    @Override public void leave(AdminCtx c) { focusText = false; }

    /**
     * If the selected title is hidden by the filter or search, both reset to ALL and empty; then
     * the page is set to the one holding it, e.g. index 17 with PAGE_SIZE 8 gives page 2; an
     * unknown id leaves the page unchanged.
     */
    private void reveal(AdminCtx c) {
        List<TitleModel.Row> all = rows(c);
        if (TitleModel.indexOf(TitleModel.filter(all, filter, query), selected) < 0) {
            filter = TitleModel.Filter.ALL; query = ""; pushSearch = true;
        }
        int i = TitleModel.indexOf(TitleModel.filter(all, filter, query), selected);
        if (i >= 0) page = i / TitleModel.PAGE_SIZE;
    }

    private List<TitleModel.Row> rows(AdminCtx c) {
        AchDraft d = c.draft();
        TranslationDraft tr = d.translations();
        String l = c.language();
        ServerRecords records = c.plugin().getServerRecords();
        boolean ready = records != null && records.isReady();
        Map<String, Integer> wearing = Map.of();
        // A failing player service, including a linkage error, leaves every active count at zero
        // instead of breaking the tab.
        try {
            PlayerAdminService players = c.plugin().getPlayerAdminService();
            if (players != null) wearing = players.activeTitleCounts();
        } catch (RuntimeException | LinkageError e) {
            LOGGER.fine("Achievement admin: active titles unavailable: " + e);
        }
        List<TitleModel.Row> out = new ArrayList<>();
        for (TitleInfo t : d.titles()) {
            String key = t.textKey();
            String text = tr.get(key, l);
            // Blank text in the list language falls back to tr.fallback, which may still be null
            // and then flags the row as missing.
            if (text == null || text.isBlank()) text = tr.fallback(key, l);
            int owners = 0;
            int active = 0;
            for (String ach : t.achievements()) {
                // While records are not ready owners stays 0 and the row gets -1, which the list
                // shows as "-".
                owners += ready ? records.getUnlockCount(ach) : 0;
                active += wearing.getOrDefault(ach, 0);
            }
            out.add(new TitleModel.Row(t.titleId(), text, t.color(), t.achievements(),
                    ready ? owners : -1, active, tr.isEdited(key)));
        }
        return out;
    }

    @Override public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        if (lang == null) lang = c.language();
        List<TitleModel.Row> all = rows(c);
        List<TitleModel.Row> rows = TitleModel.filter(all, filter, query);
        // Clamped after filtering because the filtered list may now have fewer pages than the
        // stored page.
        page = TitleModel.clampPage(page, rows.size());
        // Checked against all rows, not the filtered ones, so narrowing the filter keeps the
        // detail pane; only a vanished title falls back to the first filtered row or none.
        if (selected == null || TitleModel.indexOf(all, selected) < 0) {
            selected = rows.isEmpty() ? null : rows.get(0).titleId();
            pushFields = true;
        }
        top(ui, ev, c, all, rows, push);
        list(ui, ev, c, rows);
        TitleModel.Row sel = null;
        for (TitleModel.Row r : all) if (r.titleId().equals(selected)) sel = r;
        ui.set("#TiDetail.Visible", sel != null);
        if (sel != null) detail(ui, ev, c, sel, push);
        // Cleared only on push renders, so a non-push render keeps a pending field write for
        // later.
        if (push) pushFields = false;
    }

    private void top(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                     List<TitleModel.Row> all, List<TitleModel.Row> rows, boolean push) {
        if (push) ui.set("#TiSearch.PlaceholderText", c.t("aadmin.title.search"));
        // Written once per pushSearch so renders after each keystroke do not reset what is being
        // typed.
        if (push && pushSearch) { ui.set("#TiSearch.Value", query); pushSearch = false; }
        Bind.input(ev, "#TiSearch", Bind.action(TAB, "in:search"));

        for (int i = 0; i < FILTERS.length; i++) {
            String slot = "#TiF" + i;
            AaUi.slot(ui, slot, c.t("aadmin.title.f." + FILTERS[i].name().toLowerCase(Locale.ROOT)),
                    filter == FILTERS[i], 60);
            // The action name is read back by Filter.parse, which turns any unknown name into ALL.
            Bind.click(ev, slot + " #P", Bind.action(TAB, "f:" + FILTERS[i].name()));
        }

        int shared = 0;
        for (TitleModel.Row r : all) if (r.shared()) shared++;
        ui.set("#TiCount.Text", c.t("aadmin.title.count", rows.size(), all.size(), shared));

        ui.set("#TiHTitle.Text", c.t("aadmin.title.h.title"));
        ui.set("#TiHBy.Text", c.t("aadmin.title.h.by"));
        ui.set("#TiHOwners.Text", c.t("aadmin.title.h.owners"));
        ui.set("#TiHActive.Text", c.t("aadmin.title.h.active"));
    }

    private void list(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, List<TitleModel.Row> rows) {
        List<TitleModel.Row> pageRows = TitleModel.page(rows, page);
        StringBuilder sig = new StringBuilder();
        for (TitleModel.Row r : pageRows) sig.append(r.titleId()).append(',');
        // Row elements are rebuilt only when the ids on the page change; otherwise the existing
        // rows are updated in place, keeping #TiRows[i] aligned with pageRows.
        if (!sig.toString().equals(shownRows)) {
            ui.clear("#TiRows");
            for (int i = 0; i < pageRows.size(); i++) ui.append("#TiRows", ROW);
            shownRows = sig.toString();
        }
        AchDraft d = c.draft();
        for (int i = 0; i < pageRows.size(); i++) {
            TitleModel.Row r = pageRows.get(i);
            String p = "#TiRows[" + i + "] ";
            boolean on = r.titleId().equals(selected);
            ui.set(p + "#TrOn.Visible", on);

            String color = AaUi.colorOrNull(r.color());
            AaUi.color(ui, p + "#TrSwatch", color != null ? color : DEFAULT_COLOR);
            ui.set(p + "#TrName.Text",
                    AaUi.ellipsis(r.missingText() ? c.t("aadmin.title.no_text") : r.text(), 34));
            // Missing text is greyed; otherwise the title colour goes through readable, which also
            // covers a null colour.
            ui.set(p + "#TrName.Style.TextColor",
                    r.missingText() ? "#5f6470ff" : readable(color));
            ui.set(p + "#TrSub.Text", r.titleId());

            String first = r.achievements().isEmpty() ? ""
                    : d.displayName(r.achievements().get(0), c.language());
            // A shared title names its first achievement plus how many others grant it, e.g. three
            // achievements give the first name and 2.
            ui.set(p + "#TrBy.Text", AaUi.ellipsis(r.shared()
                    ? c.t("aadmin.title.by_more", first, r.achievements().size() - 1) : first, 38));

            ui.set(p + "#TrOwners.Text", r.owners() < 0 ? "-"
                    : BookModel.formatNumber(r.owners(), BookModel.localeOf(c.language())));
            ui.set(p + "#TrActive.Text",
                    BookModel.formatNumber(r.active(), BookModel.localeOf(c.language())));

            ui.set(p + "#TrShared.Visible", r.shared());
            if (r.shared()) {
                ui.set(p + "#TrSharedLabel.Text",
                        c.t("aadmin.title.shared", r.achievements().size()));
            }

            ui.set(p + "#TrDot.Visible", r.edited());
            Bind.click(ev, p + "#TrBtn", Bind.action(TAB, "sel:" + r.titleId()));
        }

        boolean empty = pageRows.isEmpty();
        ui.set("#TiEmpty.Visible", empty);
        if (empty) ui.set("#TiEmpty.Text", c.t("aadmin.title.empty"));

        ServerRecords records = c.plugin().getServerRecords();
        boolean ready = records != null && records.isReady();
        ui.set("#TiRecords.Text", ready
                ? c.t("aadmin.title.records", records.getTotalPlayers())
                : c.t("aadmin.title.records_wait"));

        ui.set("#TiPage.Text", c.t("aadmin.page", page + 1, TitleModel.pages(rows.size())));
        Bind.click(ev, "#TiPrev", Bind.action(TAB, "page:prev"));
        Bind.click(ev, "#TiNext", Bind.action(TAB, "page:next"));
    }

    /** Dark or unparsable title colours fall back to a light text colour so the name stays legible. */
    private static String readable(String color) {
        if (color == null) return "#e9d3a0ff";
        try {
            int r = Integer.parseInt(color.substring(1, 3), 16);
            int g = Integer.parseInt(color.substring(3, 5), 16);
            int b = Integer.parseInt(color.substring(5, 7), 16);
            double lum = 0.2126 * r + 0.7152 * g + 0.0722 * b;
            return lum < 90 ? "#e9d3a0ff" : color;
        } catch (RuntimeException e) {
            return "#e9d3a0ff";
        }
    }

    // ------------------------------------------------------------------
    // Detail pane
    // ------------------------------------------------------------------

    private void detail(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                        TitleModel.Row r, boolean push) {
        AchDraft d = c.draft();
        TranslationDraft tr = d.translations();
        // Key comes from AchDraft.titleKey on the title id, the same key handle() writes text
        // under.
        String key = AchDraft.titleKey(r.titleId());

        String color = AaUi.colorOrNull(r.color());
        AaUi.color(ui, "#TiDSwatch", color != null ? color : DEFAULT_COLOR);
        ui.set("#TiDName.Text", r.missingText() ? r.titleId() : r.text());
        ui.set("#TiDSub.Text", c.t("aadmin.title.detail_sub", r.titleId(),
                r.color() != null ? r.color() : "-"));

        // ---- text ------------------------------------------------------
        List<String> langs = LangChips.languages(c);
        // If the edit language is no longer offered, the first available one is used, or the
        // context language when none are listed.
        if (!langs.contains(lang)) lang = langs.isEmpty() ? c.language() : langs.get(0);
        LangChips.render(ui, ev, "#TiLang", langs, lang, LangChips.of(tr, key), Bind.action(TAB, "lang:"));

        String own = tr.get(key, lang);
        String fallback = tr.fallback(key, lang);
        // Only push renders with pushFields overwrite the box, so text being typed is not replaced
        // by the render its own input triggers.
        if (push && pushFields) {
            ui.set("#TiText.Value", own != null ? own : "");
            ui.set("#TiText.PlaceholderText", fallback != null ? fallback : c.t("aadmin.title.text_ph"));
        }
        Bind.input(ev, "#TiText", Bind.action(TAB, "in:text"));

        String pack = tr.packOverride(key, lang);
        String hint;
        // Hint precedence: pack override first, then shared warning, then own text present, then
        // fallback available, then nothing at all.
        if (pack != null) {
            hint = c.t("aadmin.title.text_pack", pack);
        } else if (r.shared()) {
            hint = c.t("aadmin.title.text_shared", r.achievements().size());
        } else if (own != null && !own.isBlank()) {
            hint = c.t("aadmin.title.text_hint", c.languageName(lang));
        } else if (fallback != null) {
            hint = c.t("aadmin.title.text_missing", c.languageName(lang), fallback);
        } else {
            hint = c.t("aadmin.title.text_none");
        }
        ui.set("#TiTextHint.Text", hint);
        // A shared or pack-owned text is shown as a warning.
        ui.set("#TiTextHint.Style.TextColor", pack != null || r.shared()
                ? "#e0a23cff"
                : (focusText ? "#d4af6aff" : "#5f6470ff"));

        // ---- users -----------------------------------------------------
        ui.set("#TiUsersCap.Text", c.t("aadmin.title.users", r.achievements().size()));
        // At most USERS achievements get a row; e.g. six granting achievements show four and
        // report 2 more in #TiUMore.
        for (int i = 0; i < USERS; i++) {
            String s = "#TiU" + i;
            boolean show = i < r.achievements().size();
            ui.set(s + ".Visible", show);
            if (!show) continue;
            String ach = r.achievements().get(i);
            ui.set(s + "Name.Text", AaUi.ellipsis(
                    d.displayName(ach, c.language()) + "  (" + ach + ")", 46));
            ui.set(s + "Go.Text", c.t("aadmin.title.open"));
            Bind.click(ev, s, Bind.action(TAB, "go:" + ach));
        }
        int more = r.achievements().size() - USERS;
        ui.set("#TiUMore.Text", more > 0 ? c.t("aadmin.title.users_more", more) : "");

        ui.set("#TiNote.Text", c.t("aadmin.title.note"));
    }

    /**
     * Returns true for every recognised action prefix and false otherwise; all state changes take
     * effect in the following render.
     */
    @Override public boolean handle(String action, String value, AdminCtx c) {
        String v = value == null ? "" : value;
        focusText = false;
        if (action.equals("in:search")) {
            query = v; page = 0; return true;
        }
        if (action.equals("in:text")) {
            // Text is stored under the selected title's key in the edit language, and the draft is
            // marked edited even when nothing is selected.
            if (selected != null) c.draft().translations().set(AchDraft.titleKey(selected), lang, v);
            c.draft().markEdited(); return true;
        }
        if (action.startsWith("f:")) { filter = TitleModel.Filter.parse(action.substring(2)); page = 0; return true; }
        // Selecting a row keeps the current page and only requests a rewrite of the detail fields.
        if (action.startsWith("sel:")) { selected = action.substring(4); pushFields = true; return true; }
        if (action.startsWith("lang:")) { lang = action.substring(5); pushFields = true; return true; }
        if (action.startsWith("go:")) {
            String ach = action.substring(3);
            // Jumps only to achievements the draft still has, aiming at their title text field.
            if (c.draft().has(ach)) c.jump(JumpTarget.achievement(ach, "title.text"));
            return true;
        }
        // The page may leave its range here; the next render's clampPage pulls it back, e.g. prev
        // on page 0 gives -1, then 0.
        if (action.startsWith("page:")) { page += "page:next".equals(action) ? 1 : -1; return true; }
        return false;
    }
}
