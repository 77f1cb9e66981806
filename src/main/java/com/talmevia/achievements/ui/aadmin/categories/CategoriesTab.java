/*
 * Keeps the editing state of the categories tab of the admin screen, turns it into UI commands and
 * event bindings on each render, and applies the bound actions in handle. Mount appends the tab
 * document and resets the row signature and the push flag. Render then settles the selection and
 * page, and draws the ordered grid, the create form and the detail panel of the selected category.
 * Handle routes each action string to the draft and reports the Outcome of a create, rename, icon
 * or delete through the create message or the status line. Field values are written into inputs
 * only on a full render while pushFields is set, so later partial renders do not overwrite what
 * the user is typing.
 */
package com.talmevia.achievements.ui.aadmin.categories;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.AchDraft;
import com.talmevia.achievements.admin.CategoryInfo;
import com.talmevia.achievements.admin.Change;
import com.talmevia.achievements.admin.JumpTarget;
import com.talmevia.achievements.admin.Kind;
import com.talmevia.achievements.admin.Outcome;
import com.talmevia.achievements.admin.TranslationDraft;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.AdminCtx;
import com.talmevia.achievements.ui.aadmin.AdminTab;
import com.talmevia.achievements.ui.aadmin.Bind;
import com.talmevia.achievements.ui.aadmin.ItemPick;
import com.talmevia.achievements.ui.aadmin.LangChips;
import com.talmevia.achievements.ui.aadmin.ShellText;
import com.talmevia.achievements.ui.aadmin.Tone;
import com.talmevia.achievements.ui.book.Items;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The "Categories" tab.
 * <p>
 * A paged list of every category, ordered and reorderable, with a detail panel for the
 * selected one: its name per language, its icon, renaming and deletion. A form above creates
 * new categories. The achievements themselves are handed to the list tab.
 */
public final class CategoriesTab implements AdminTab {

    /**
     * DOC is appended into #TabBody on mount; ROW is appended once per visible row into #CaRows.
     */
    static final String DOC = "Pages/AchievementAdmin/AaCat.ui";
    static final String ROW = "Pages/AchievementAdmin/AaCatRow.ui";
    private static final String TAB = "categories";

    /**
     * Can name a category that no longer exists; render replaces it with the first existing id,
     * but leaves it unchanged when there are no categories, which hides the detail.
     */
    private String selected;       // category id whose detail shows
    private String lang;           // language selected in the detail
    /**
     * Zero-based page index, clamped on every render and on every page step.
     */
    private int page;
    private String newId = "";
    private String newName = "";
    private String renameId = "";
    private String iconText = "";
    /** Last create message. Null once the text field changes. */
    private String newMsg;
    /**
     * Turns the create message red, but only while newMsg is non-null.
     */
    private boolean newMsgBad;
    /** Field VALUES still to push. Set on mount and on selection; cleared after a push. */
    private boolean pushFields = true;
    /**
     * Comma-joined ids of the rows last appended, e.g. "a,b," for rows a and b; null forces a
     * rebuild.
     */
    private String shownRows;

    /** Field to highlight. Set by a jump target; cleared on the next action. */
    private String focusField;

    @Override public String id() { return TAB; }

    /**
     * The language is defaulted only once and is then kept across later opens.
     */
    @Override public void open(String arg, AdminCtx ctx) {
        if (arg != null && !arg.isEmpty()) select(arg, ctx);
        if (lang == null) lang = ctx.language();
    }

    /**
     * The field is stored even when the target names no object; it lasts until the next handled
     * action or until the tab is left.
     */
    @Override public void focus(JumpTarget target, AdminCtx ctx) {
        if (target == null) return;
        if (target.objectId() != null) select(target.objectId(), ctx);
        this.focusField = target.field();
    }

    /**
     * Re-appending the document drops the rows and input values, so both markers are reset to
     * force a row rebuild and a field push.
     */
    @Override public void mount(UICommandBuilder ui, AdminCtx ctx) {
        ui.append("#TabBody", DOC);
        shownRows = null;
        pushFields = true;
    }

    /**
     * Selection, page and typed text survive leaving the tab; only the highlight and the create
     * message are dropped.
     */
    @Override public void leave(AdminCtx ctx) { focusField = null; newMsg = null; }

    private void select(String id, AdminCtx ctx) {
        // Returning early on a repeated click keeps the typed rename and icon text and avoids
        // pushing field values again.
        if (id.equals(this.selected)) return;
        this.selected = id;
        this.renameId = "";
        this.iconText = "";
        this.pushFields = true;
        List<String> ids = ids(ctx);
        int i = ids.indexOf(id);
        // The page follows the selection, e.g. index 23 gives page 2 with ten rows per page; an
        // unknown id leaves the page as it is.
        if (i >= 0) page = CategoryModel.pageOfIndex(i);
    }

    /**
     * Builds the ids in the draft's current order on each call, so indexes reflect a move or a
     * create that just happened.
     */
    private static List<String> ids(AdminCtx ctx) {
        List<String> out = new ArrayList<>();
        for (CategoryInfo ci : ctx.draft().categories()) out.add(ci.id());
        return out;
    }

    @Override public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx ctx, boolean full) {
        AchDraft d = ctx.draft();
        List<CategoryInfo> cats = d.categories();
        List<String> ids = new ArrayList<>();
        for (CategoryInfo ci : cats) ids.add(ci.id());

        // pick keeps the selection if it still exists, otherwise falls back to the first id.
        String sel = CategoryModel.pick(ids, selected);
        if (sel != null && !sel.equals(selected)) {
            selected = sel;
            pushFields = true;
        }
        if (lang == null) lang = ctx.language();
        // Clamping keeps the page valid after categories are removed, e.g. page 3 with 21
        // categories (three pages) becomes page 2.
        page = CategoryModel.clampPage(page, cats.size());

        order(ui, ev, ctx, d, cats);
        create(ui, ev, ctx, full);

        // Detail for the selected category.
        CategoryInfo info = null;
        // The scan leaves info null when nothing matches, which hides the detail panel.
        for (CategoryInfo ci : cats) if (ci.id().equals(selected)) { info = ci; }
        ui.set("#CaDetail.Visible", info != null);
        // The position passed on is the 1-based index in the full order, not on the page.
        if (info != null) detail(ui, ev, ctx, d, info, ids.indexOf(info.id()) + 1, full);

        // Cleared only after a full render, because the create form and the detail write values
        // only when full is true; a partial render leaves the push pending.
        if (full) pushFields = false;
    }

    // ===================================================================================
    // The grid
    // ===================================================================================

    private void order(UICommandBuilder ui, UIEventBuilder ev, AdminCtx ctx, AchDraft d, List<CategoryInfo> cats) {
        // A non-empty configured order counts as custom; only then is the reset button enabled and
        // bound.
        boolean custom = !d.configuredCategoryOrder().isEmpty();
        ui.set("#CaOrderCap.Text", ctx.t("aadmin.cat.order"));
        ui.set("#CaOrderNote.Text", ctx.t(custom ? "aadmin.cat.order_custom" : "aadmin.cat.order_builtin"));
        AaUi.button(ui, "#CaOrderReset", ctx.t("aadmin.cat.order_reset"), custom);
        if (custom) Bind.click(ev, "#CaOrderReset", Bind.action(TAB, "order:reset"));

        List<CategoryInfo> pageRows = CategoryModel.page(cats, page);
        StringBuilder sig = new StringBuilder();
        for (CategoryInfo ci : pageRows) sig.append(ci.id()).append(',');
        // Rows are cleared and re-appended only when the ids on the page change; otherwise the
        // existing row elements are just updated.
        if (!sig.toString().equals(shownRows)) {
            ui.clear("#CaRows");
            for (int i = 0; i < pageRows.size(); i++) ui.append("#CaRows", ROW);
            shownRows = sig.toString();
        }
        // Offset of the page in the full list, e.g. row 0 on page 1 shows position 11.
        int base = page * CategoryModel.PAGE_SIZE;
        for (int i = 0; i < pageRows.size(); i++) {
            CategoryInfo ci = pageRows.get(i);
            String p = "#CaRows[" + i + "] ";
            boolean on = ci.id().equals(selected);
            ui.set(p + "#CrOn.Visible", on);
            ui.set(p + "#CrPos.Text", String.valueOf(base + i + 1));
            // The icon is drawn when a valid one is set, the placeholder otherwise.
            String icon = Items.valid(ci.icon());
            ui.set(p + "#CrIcon.Visible", icon != null);
            if (icon != null) ui.set(p + "#CrIcon.ItemId", icon);
            ui.set(p + "#CrDia.Visible", icon == null);
            ui.set(p + "#CrName.Text", AaUi.ellipsis(ShellText.categoryName(ctx, ci.id()), 28));
            ui.set(p + "#CrName.Style.TextColor", on ? "#e9d3a0ff" : "#eef0f4ff");
            ui.set(p + "#CrSub.Text", ci.disabled() > 0
                ? ctx.t("aadmin.cat.row_sub_off", ci.count(), ci.disabled(), ci.id())
                : ctx.t("aadmin.cat.row_sub", ci.count(), ci.id()));
            // New categories get a gold "new" chip, built-in ones an empty chip, and all others a
            // blue "own" chip.
            String chip = ci.isNew() ? ctx.t("aadmin.chip.new") : ci.builtIn() ? "" : ctx.t("aadmin.cat.own");
            AaUi.chip(ui, p + "#CrChip", chip, ci.isNew() ? "#e9d3a0ff" : "#7fb8f0ff",
                ci.isNew() ? "#8a7444ff" : "#1f4a73ff");
            ui.set(p + "#CrDot.Visible", changed(ctx, ci.id()));

            Bind.click(ev, p + "#CrBtn", Bind.action(TAB, "sel:" + ci.id()));
            // The arrows are hidden only at the first and last position overall, not at page
            // edges; a down move from the last row of a page carries the row onto the next page.
            ui.set(p + "#CrUp.Visible", base + i > 0);
            ui.set(p + "#CrDown.Visible", base + i < cats.size() - 1);
            Bind.click(ev, p + "#CrUp", Bind.action(TAB, "up:" + ci.id()));
            Bind.click(ev, p + "#CrDown", Bind.action(TAB, "down:" + ci.id()));
        }

        ui.set("#CaCount.Text", ctx.t("aadmin.cat.count", cats.size()));
        int pages = CategoryModel.pages(cats.size());
        // With a single page the pager is hidden and its buttons are left unbound.
        ui.set("#CaPager.Visible", pages > 1);
        if (pages > 1) {
            ui.set("#CaPage.Text", ctx.t("aadmin.page", page + 1, pages));
            Bind.click(ev, "#CaPrev", Bind.action(TAB, "page:prev"));
            Bind.click(ev, "#CaNext", Bind.action(TAB, "page:next"));
        }
    }

    /**
     * Does this category carry an unpublished change? Its own name edited, or a recorded
     * category change for its id. Drawn as a dot on the row.
     */
    private static boolean changed(AdminCtx ctx, String id) {
        TranslationDraft tr = ctx.draft().translations();
        if (tr.isEdited(AchDraft.categoryKey(id))) return true;
        // Every recorded change is scanned for each row drawn.
        for (Change ch : ctx.changes()) {
            if (ch.kind() == Kind.CATEGORY && id.equals(ch.objectId())) return true;
        }
        return false;
    }

    // ===================================================================================
    // Create
    // ===================================================================================

    private void create(UICommandBuilder ui, UIEventBuilder ev, AdminCtx ctx, boolean full) {
        ui.set("#CaNewCap.Text", ctx.t("aadmin.cat.new"));
        if (full) {
            // Placeholders and field values are only pushed on a full render.
            ui.set("#CaNewId.PlaceholderText", ctx.t("aadmin.cat.new_id"));
            ui.set("#CaNewName.PlaceholderText", ctx.t("aadmin.cat.new_name", ctx.languageName(ctx.language())));
            if (pushFields) {
                ui.set("#CaNewId.Value", newId);
                ui.set("#CaNewName.Value", newName);
            }
        }
        // Create needs both fields non-blank and edit rights; createCategory checks the view-only
        // flag again.
        boolean can = !ctx.viewOnly() && !newId.isBlank() && !newName.isBlank();
        AaUi.button(ui, "#CaNewOk", ctx.t("aadmin.cat.new_ok"), can);
        if (can) Bind.click(ev, "#CaNewOk", Bind.action(TAB, "create"));
        // Input bindings are always registered, so typing is tracked even while the button is
        // disabled.
        Bind.input(ev, "#CaNewId", Bind.action(TAB, "in:newid"));
        Bind.input(ev, "#CaNewName", Bind.action(TAB, "in:newname"));
        // Without a message from the last create, the standing hint is shown in grey.
        ui.set("#CaNewMsg.Text", newMsg != null ? newMsg : ctx.t("aadmin.cat.new_hint"));
        ui.set("#CaNewMsg.Style.TextColor", newMsg != null && newMsgBad ? "#f18da0ff" : "#5f6470ff");
    }

    // ===================================================================================
    // Detail
    // ===================================================================================

    private void detail(UICommandBuilder ui, UIEventBuilder ev, AdminCtx ctx, AchDraft d,
                        CategoryInfo ci, int position, boolean full) {
        String name = ShellText.categoryName(ctx, ci.id());
        ui.set("#CaDName.Text", name);
        ui.set("#CaDSub.Text", ctx.t("aadmin.cat.detail_sub", ci.id(), ci.count(), position));

        String icon = Items.valid(ci.icon());
        ui.set("#CaDIcon.Visible", icon != null);
        if (icon != null) ui.set("#CaDIcon.ItemId", icon);
        ui.set("#CaDDia.Visible", icon == null);

        String chip = ci.isNew() ? ctx.t("aadmin.chip.new") : ci.builtIn() ? ctx.t("aadmin.cat.builtin") : ctx.t("aadmin.cat.own");
        AaUi.chip(ui, "#CaDChip", chip, ci.builtIn() ? "#938f86ff" : "#7fb8f0ff",
            ci.builtIn() ? "#2a3240ff" : "#1f4a73ff");

        TranslationDraft tr = d.translations();
        String key = AchDraft.categoryKey(ci.id());
        List<String> langs = LangChips.languages(ctx);
        // If the chosen language is no longer offered, it falls back to the first offered one, or
        // to the editor's language when none are offered.
        if (!langs.contains(lang)) lang = langs.isEmpty() ? ctx.language() : langs.get(0);

        // --- name, per language ---
        ui.set("#CaNameCap.Text", ctx.t("aadmin.cat.name"));
        // The rule turns gold when a jump target asked for the name field.
        AaUi.color(ui, "#CaNameRule", "name".equals(focusField) ? "#c9a45cff" : "#18202cff");
        LangChips.render(ui, ev, "#CaLang", langs, lang, LangChips.of(tr, key),
            Bind.action(TAB, "lang:"));
        String own = tr.get(key, lang);
        String fallback = tr.fallback(key, lang);
        // The own text, or an empty string, goes into the field; the fallback serves only as a
        // placeholder.
        if (full && pushFields) {
            ui.set("#CaName.Value", own != null ? own : "");
            ui.set("#CaName.PlaceholderText", fallback != null ? fallback : ctx.t("aadmin.cat.name_ph"));
        }
        Bind.input(ev, "#CaName", Bind.action(TAB, "in:name"));
        String pack = tr.packOverride(key, lang);
        // The hint is chosen in order: pack override, then non-blank own text, then fallback, then
        // none; e.g. a blank own text with fallback "Mining" gives the missing-name hint.
        String hint = pack != null
            ? ctx.t("aadmin.cat.name_pack", pack)
            : own != null && !own.isBlank() ? ctx.t("aadmin.cat.name_hint", ctx.languageName(lang))
            : fallback != null ? ctx.t("aadmin.cat.name_missing", ctx.languageName(lang), fallback)
            : ctx.t("aadmin.cat.name_none");
        ui.set("#CaNameHint.Text", hint);
        ui.set("#CaNameHint.Style.TextColor", pack != null ? "#e0a23cff" : "#5f6470ff");

        // --- icon ---
        ui.set("#CaIconCap.Text", ctx.t("aadmin.cat.icon"));
        AaUi.color(ui, "#CaIconRule", "icon".equals(focusField) ? "#c9a45cff" : "#18202cff");
        // With an item picker a pick button is shown; otherwise a free-text id field is shown.
        boolean picker = ctx.hasItemPicker();
        ui.set("#CaIconPickBox.Visible", picker);
        ui.set("#CaIconField.Visible", !picker);
        if (picker) {
            ui.set("#CaIconPick.Text", ctx.t("aadmin.cat.icon_pick"));
            Bind.click(ev, "#CaIconPick", Bind.action(TAB, "icon"));
        } else {
            // On a push, iconText is reloaded from the saved icon so the field shows the stored
            // value.
            if (full && pushFields) { iconText = ci.icon() != null ? ci.icon() : ""; ui.set("#CaIconField.Value", iconText); }
            Bind.enter(ev, "#CaIconField", Bind.action(TAB, "iconset"));
            Bind.input(ev, "#CaIconField", Bind.action(TAB, "in:icon"));
        }
        // The raw icon is tested, not its validity, so an icon that does not draw can still be
        // cleared.
        boolean hasIcon = ci.icon() != null;
        AaUi.button(ui, "#CaIconClear", ctx.t("aadmin.cat.icon_clear"), hasIcon);
        if (hasIcon) Bind.click(ev, "#CaIconClear", Bind.action(TAB, "iconclear"));
        ui.set("#CaIconNote.Text", ctx.t(hasIcon ? "aadmin.cat.icon_own" : "aadmin.cat.icon_builtin"));

        // --- rename ---
        ui.set("#CaRename.Visible", ci.canRename());
        if (ci.canRename()) {
            ui.set("#CaRenameCap.Text", ctx.t("aadmin.cat.rename"));
            if (full && pushFields) { ui.set("#CaRenameId.Value", renameId); ui.set("#CaRenameId.PlaceholderText", ci.id()); }
            Bind.input(ev, "#CaRenameId", Bind.action(TAB, "in:rename"));
            // The check compares the trimmed text as typed; lowercasing happens only in
            // renameCategory.
            boolean can = !renameId.isBlank() && !renameId.equals(ci.id());
            AaUi.button(ui, "#CaRenameOk", ctx.t("aadmin.cat.rename_ok"), can);
            if (can) Bind.click(ev, "#CaRenameOk", Bind.action(TAB, "rename"));
            ui.set("#CaRenameHint.Text", ctx.t("aadmin.cat.rename_hint", ci.count()));
        }

        // --- foot: show in the list, and delete ---
        ui.set("#CaFootNote.Text", ci.builtIn()
            ? ctx.t("aadmin.cat.builtin_note")
            : ci.canDelete() ? ctx.t("aadmin.cat.delete_hint") : ctx.t("aadmin.cat.not_empty", ci.count()));
        ui.set("#CaShow.Text", ctx.t("aadmin.cat.show", ci.count()));
        Bind.click(ev, "#CaShow", Bind.action(TAB, "show"));
        // The button only asks for confirmation; deletion runs on the delete:ok action.
        boolean del = ci.canDelete() && !ctx.viewOnly();
        AaUi.button(ui, "#CaDelete", ctx.t("aadmin.cat.delete"), del);
        if (del) Bind.click(ev, "#CaDelete", Bind.action(TAB, "delete"));
    }

    /**
     * Returns true for every action it handles and false for unknown ones; the highlight is
     * cleared first, so it lasts only until the next action.
     */
    @Override public boolean handle(String action, String value, AdminCtx ctx) {
        AchDraft d = ctx.draft();
        // A null value is treated as empty text.
        String v = value == null ? "" : value;
        this.focusField = null;
        switch (action) {
            // The typed name goes straight into the draft's translations, and the draft is marked
            // edited on every keystroke.
            case "in:name" -> { if (selected != null) d.translations().set(AchDraft.categoryKey(selected), lang, v); d.markEdited(); return true; }
            // Typing drops the last create message, as its field comment states.
            case "in:newid" -> { newId = v.trim(); newMsg = null; return true; }
            case "in:newname" -> { newName = v; newMsg = null; return true; }
            case "in:rename" -> { renameId = v.trim(); return true; }
            case "in:icon" -> { iconText = v.trim(); return true; }
            case "order:reset" -> { d.resetCategoryOrder(); ctx.status(ctx.t("aadmin.cat.order_reset_done"), Tone.GOLD); return true; }
            case "page:prev", "page:next" -> {
                // Stepping is clamped at both ends, e.g. prev on page 0 computes -1 and stays at
                // 0.
                page = CategoryModel.clampPage(page + ("page:next".equals(action) ? 1 : -1), d.categories().size());
                return true;
            }
            case "create" -> { createCategory(ctx); return true; }
            case "icon" -> { pickIcon(ctx); return true; }
            case "iconset" -> {
                // The submitted value wins when non-blank, otherwise the last typed text is used;
                // blank text clears the icon.
                if (!v.isBlank()) iconText = v.trim();
                outcome(ctx, d.setCategoryIcon(selected, iconText.isBlank() ? null : iconText));
                return true;
            }
            // pushFields makes the next full render write the emptied icon field.
            case "iconclear" -> { outcome(ctx, d.setCategoryIcon(selected, null)); iconText = ""; pushFields = true; return true; }
            case "rename" -> { renameCategory(ctx); return true; }
            case "delete" -> {
                ctx.confirm(ctx.t("aadmin.cat.delete"),
                    ctx.t("aadmin.cat.delete_ask", ShellText.categoryName(ctx, selected)),
                    ctx.t("aadmin.cat.delete"), Bind.action(TAB, "delete:ok"), true);
                return true;
            }
            case "delete:ok" -> {
                Outcome o = d.deleteCategory(selected);
                outcome(ctx, o);
                // On success the selection is dropped, so the next render falls back to the first
                // category.
                if (o.ok()) { selected = null; pushFields = true; }
                return true;
            }
            case "show" -> { ctx.openTab("list", "cat:" + selected); return true; }
            default -> {
                // The rest of the action after the prefix is the category id.
                if (action.startsWith("sel:")) { select(action.substring(4), ctx); return true; }
                // Pushing fields makes the name input show the text stored for the new language.
                if (action.startsWith("lang:")) { lang = action.substring(5); pushFields = true; return true; }
                if (action.startsWith("up:") || action.startsWith("down:")) {
                    boolean up = action.startsWith("up:");
                    String id = action.substring(up ? 3 : 5);
                    d.moveCategory(id, up ? -1 : 1);
                    // The selection and the page follow the moved row to its new index.
                    this.selected = id; // follow the moved row
                    int i = ids(ctx).indexOf(id);
                    if (i >= 0) page = CategoryModel.pageOfIndex(i);
                    return true;
                }
                // False lets the caller deal with an action this tab does not know.
                return false;
            }
        }
    }

    private void createCategory(AdminCtx ctx) {
        if (ctx.viewOnly()) return;
        // The id is trimmed and lowercased, e.g. " Mining " becomes "mining".
        String id = newId.trim().toLowerCase(java.util.Locale.ROOT);
        // The name is stored as a translation in the editor's own language.
        Outcome o = ctx.draft().createCategory(id, ctx.language(), newName.trim());
        // The message comes from the outcome key and arguments, for both success and failure.
        newMsg = ctx.t(o.key(), o.args());
        newMsgBad = !o.ok();
        // On failure the typed text is kept so it can be corrected.
        if (!o.ok()) return;
        newId = "";
        newName = "";
        // A new category becomes the selection, and the page moves to where it sits.
        this.selected = id;
        pushFields = true;
        int i = ids(ctx).indexOf(id);
        if (i >= 0) page = CategoryModel.pageOfIndex(i);
    }

    private void renameCategory(AdminCtx ctx) {
        String to = renameId.trim().toLowerCase(java.util.Locale.ROOT);
        Outcome o = ctx.draft().renameCategory(selected, to);
        outcome(ctx, o);
        // On failure the typed target id stays in the field and the selection is unchanged.
        if (!o.ok()) return;
        this.selected = to;
        renameId = "";
        pushFields = true;
    }

    private void pickIcon(AdminCtx ctx) {
        // The id is captured now, so the picker callback changes the category that was selected
        // when the picker opened, even if the selection changes meanwhile.
        String id = selected;
        if (id == null) return;
        CategoryInfo info = null;
        for (CategoryInfo ci : ctx.draft().categories()) if (ci.id().equals(id)) { info = ci; }
        String current = info == null ? null : info.icon();
        ctx.pickItem(ItemPick.Request.single(ctx.t("aadmin.cat.icon_pick_title", ShellText.categoryName(ctx, id)),
                ctx.t("aadmin.cat.icon_pick_sub"), current)
            .withClear(ctx.t("aadmin.cat.icon_clear")),
            r -> {
                // A pick with an id sets the icon, a clear removes it, and any other result kind
                // is ignored.
                if (r.kind() == ItemPick.Kind.PICKED && r.id() != null) outcome(ctx, ctx.draft().setCategoryIcon(id, r.id()));
                if (r.kind() == ItemPick.Kind.CLEARED) outcome(ctx, ctx.draft().setCategoryIcon(id, null));
            });
    }

    /**
     * Success shows the message in gold, failure in the bad tone.
     */
    private static void outcome(AdminCtx ctx, Outcome o) {
        ctx.status(ctx.t(o.key(), o.args()), o.ok() ? Tone.GOLD : Tone.BAD);
    }
}
