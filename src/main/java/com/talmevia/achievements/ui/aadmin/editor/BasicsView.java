/*
 * Renders the Basics tab of the achievement editor and handles its events. The tab covers the id
 * with its rename prompt, a paged category pill grid, difficulty choices, the icon, the hidden
 * toggle and where the entry is stored. render writes UI commands from the Ed context. handle and
 * input change the definition or the EditorState, which render reads from again. During a rename,
 * "ren" opens the prompt and input keeps renameText current. renameProblem checks the typed id on
 * every render and again on "renok" before the draft rename runs.
 */
package com.talmevia.achievements.ui.aadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.AchDraft;
import com.talmevia.achievements.admin.CategoryInfo;
import com.talmevia.achievements.admin.Outcome;
import com.talmevia.achievements.admin.Severity;
import com.talmevia.achievements.admin.Source;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.ItemPick;
import com.talmevia.achievements.ui.aadmin.Tone;
import com.talmevia.achievements.ui.aadmin.editor.model.IdRules;
import com.talmevia.achievements.ui.aadmin.editor.model.OptionPage;
import com.talmevia.achievements.ui.book.Items;

import java.util.ArrayList;
import java.util.List;

/**
 * The achievement's identity and where it sits. Renaming happens in a
 * separate row with Confirm and Cancel, never as a direct edit of the id.
 */
final class BasicsView {

    /** Paged grid of category pills. */
    private static final EdUi.Grid CATS = new EdUi.Grid("#BsCatRow", "#BsCat", 3, 6, 610, 60, 26);

    /**
     * Only static helpers; never instantiated.
     */
    private BasicsView() {}

    /**
     * push asks for a full refresh, so the rename box is reloaded from state. Without it, the box
     * is reloaded only when pushRename is set.
     */
    static void render(UICommandBuilder ui, UIEventBuilder ev, Ed e, boolean push) {
        AchievementDefinition def = e.def;
        EdUi.section(ui, "#BsSec", e.t("aadmin.editor.bs.sec"));

        id(ui, ev, e, push);
        categories(ui, ev, e, def);
        difficulty(ui, ev, e, def);
        icon(ui, ev, e, def);
        EdUi.toggle(ui, "#BsHidden", def.isHidden(), e.t("aadmin.editor.bs.hidden"),
                e.t("aadmin.editor.bs.hidden_sub"));
        EdUi.click(ev, "#BsHidden", "bs:hidden");
        source(ui, e);
        ui.set("#BsGone.Text", e.t("aadmin.editor.bs.untouched"));
    }

    // --- identity -----------------------------------------------------------

    /** The id row: the value, or the pending rename prompt over it. */
    private static void id(UICommandBuilder ui, UIEventBuilder ev, Ed e, boolean push) {
        ui.set("#BsIdLabel.Text", e.t("aadmin.editor.bs.id"));
        ui.set("#BsIdText.Text", e.id);

        // Standard ids cannot be renamed: their rename button is hidden and gets no click binding.
        boolean shipped = e.d.isStandardId(e.id);
        EditorState st = e.st;
        // While renaming, the rename row replaces the plain id row.
        ui.set("#BsIdRow.Visible", !st.renaming);
        ui.set("#BsRen.Visible", st.renaming);

        ui.set("#BsIdRen.Text", e.t("aadmin.editor.bs.rename"));
        ui.set("#BsIdRen.Visible", !shipped);
        if (!shipped) EdUi.click(ev, "#BsIdRen", "bs:ren");
        EdUi.fieldBox(ui, "#BsIdBox", e.worst("id"), e.focused("id"));

        String msg;
        Severity sev = null;
        boolean gold = false;

        if (st.renaming) {
            ui.set("#BsRenField.PlaceholderText", e.t("aadmin.editor.bs.rename_ph"));
            // The typed text is written into the field only on a push or right after "ren".
            // Clearing pushRename stops later renders from overwriting what the user is typing.
            if (push || st.pushRename) {
                ui.set("#BsRenField.Value", st.renameText);
                st.pushRename = false;
            }
            EdUi.input(ev, "#BsRenField", "bs.ren");

            // A null buffer counts as empty. Trimming matches "renok", so "  abc " is checked and
            // committed as "abc".
            String typed = st.renameText == null ? "" : st.renameText.trim();
            String problem = renameProblem(e, typed);
            boolean ok = problem == null;
            // Confirm gets a click binding only when renameProblem returns null.
            AaUi.button(ui, "#BsRenOk", e.t("aadmin.editor.bs.rename_ok"), ok);
            if (ok) EdUi.click(ev, "#BsRenOk", "bs:renok");
            ui.set("#BsRenCancel.Text", e.t("aadmin.editor.cancel"));
            EdUi.click(ev, "#BsRenCancel", "bs:rencancel");

            ui.set("#BsRenMigOn.Visible", st.renameMoves);
            ui.set("#BsRenMigOff.Visible", !st.renameMoves);
            ui.set("#BsRenMigText.Text", e.t(e.d.isNew(e.id)
                    ? "aadmin.editor.bs.rename_moves_new" : "aadmin.editor.bs.rename_moves"));
            EdUi.click(ev, "#BsRenMig", "bs:renmig");

            // A valid name shows the hint naming the typed id, in gold with no severity. Otherwise
            // the problem text is shown as an error.
            msg = ok ? e.t("aadmin.editor.bs.rename_hint", typed) : problem;
            sev = ok ? null : Severity.ERROR;
            gold = ok;
        } else {
            String issue = e.issueText("id");
            if (issue != null) {
                msg = issue;
                sev = e.worst("id");
            } else {
                // Keys are tried in order: shipped, renamed with progress moving, renamed, then
                // plain hint. Each one gets the saved id as its argument. Gold marks an unshipped
                // id that differs from its saved id.
                msg = e.t(shipped ? "aadmin.editor.bs.id_shipped"
                        : e.d.movesProgress(e.id) ? "aadmin.editor.bs.id_renamed_moves"
                        : !e.id.equals(e.d.savedIdOf(e.id)) ? "aadmin.editor.bs.id_renamed"
                        : "aadmin.editor.bs.id_hint", e.d.savedIdOf(e.id));
                gold = !shipped && !e.id.equals(e.d.savedIdOf(e.id));
            }
        }

        ui.set("#BsIdMsg.Text", msg);
        // Colour precedence is the issue severity, then gold, then muted grey.
        ui.set("#BsIdMsg.Style.TextColor",
                sev != null ? EdUi.color(sev) : gold ? "#e9d3a0ff" : "#5f6470ff");
        ui.set("#BsIdDotErr.Visible", sev == Severity.ERROR);
        // The gold dot never shows together with the error dot.
        ui.set("#BsIdDotGold.Visible", sev != Severity.ERROR && gold);
    }

    /** Why the typed rename is unusable, or null if it can be committed. */
    private static String renameProblem(Ed e, String typed) {
        // Checks run in order: empty, unchanged, invalid (the message offers the sanitized form),
        // then taken.
        if (typed.isEmpty()) return e.t("aadmin.editor.bs.rename_empty");
        if (typed.equals(e.id)) return e.t("aadmin.editor.bs.rename_same");
        if (!IdRules.valid(typed)) return e.t("aadmin.editor.bs.rename_invalid", IdRules.sanitize(typed));
        // Typing back the saved id passes even if isIdFree rejects it, so a draft rename can be
        // undone. For example, with saved "a" and current "b", typing "a" is allowed.
        if (!typed.equals(e.d.savedIdOf(e.id)) && !e.d.isIdFree(typed))
            return e.t("aadmin.editor.bs.rename_taken", typed);
        return null;
    }

    // --- categories ---------------------------------------------------------

    /**
     * One page of the category list, selected category named. The current
     * category is always among the listed ids, even if no known category has it.
     */
    private static void categories(UICommandBuilder ui, UIEventBuilder ev,
            Ed e, AchievementDefinition def) {
        ui.set("#BsCatLabel.Text", e.t("aadmin.editor.bs.category"));

        List<String> ids = new ArrayList<>();
        for (CategoryInfo ci : e.d.categories()) ids.add(ci.id());
        // the current category may be unknown: keep it offered
        String cur = def.getCategory();
        // The unknown category is appended, so it lands on the last page.
        if (cur != null && !ids.contains(cur)) ids.add(cur);

        OptionPage.Page page = EdUi.page(CATS, ids, cur, c -> Names.category(e, c), e.st.catPage);
        // The page EdUi.page settled on is stored back, so the next "catpage" step starts from the
        // page actually shown.
        e.st.catPage = page.page();
        EdUi.pillGrid(ui, ev, CATS, page.items(), c -> Names.category(e, c),
                c -> c.equals(cur), "bs:cat:");
        EdUi.pager(ui, ev, "#BsCat", page, "bs:catpage");
        // The count includes any appended unknown category.
        ui.set("#BsCatPageHint.Text", page.paged()
                ? e.t("aadmin.editor.bs.category_paged", ids.size()) : "");

        String issue = e.issueText("category");
        ui.set("#BsCatNote.Text", issue != null ? issue : e.t("aadmin.editor.bs.category_note"));
        ui.set("#BsCatNote.Style.TextColor",
                issue != null ? EdUi.color(e.worst("category")) : "#5f6470ff");
    }

    // --- difficulty ---------------------------------------------------------

    private static void difficulty(UICommandBuilder ui, UIEventBuilder ev,
            Ed e, AchievementDefinition def) {
        ui.set("#BsDiffLabel.Text", e.t("aadmin.editor.bs.difficulty"));
        // Row i uses the element ids "#BsDiff" + i, so the order of DIFFICULTIES must match the
        // layout's rows. The row whose key equals cur is marked and drawn in gold.
        String cur = EdUi.difficultyKey(def.getDifficulty());
        ui.set("#BsPts.Text", e.t("aadmin.editor.bs.points_now", e.d.points(cur)));

        for (int i = 0; i < EdUi.DIFFICULTIES.length; i++) {
            String d = EdUi.DIFFICULTIES[i];
            String pre = "#BsDiff" + i;
            ui.set(pre + "On.Visible", d.equals(cur));
            ui.set(pre + "Label.Text", e.t("achievements.book.diff." + d));
            ui.set(pre + "Label.Style.TextColor", d.equals(cur) ? "#e9d3a0ff" : "#eef0f4ff");
            ui.set(pre + "Sub.Text", e.t("aadmin.editor.bs.points", e.d.points(d)));
            EdUi.click(ev, pre, "bs:diff:" + d);
        }
        String issue = e.issueText("difficulty");
        EdUi.message(ui, "#BsDiffHint", issue, e.worst("difficulty"),
                e.t("aadmin.editor.bs.points_hint"));
    }

    // --- icon ---------------------------------------------------------------

    private static void icon(UICommandBuilder ui, UIEventBuilder ev, Ed e, AchievementDefinition def) {
        ui.set("#BsIconLabel.Text", e.t("aadmin.editor.bs.icon"));
        String raw = def.getIconItem();
        // Items.valid decides if the icon can be drawn. A null result hides the slot.
        String icon = Items.valid(raw);
        // the icon is shown only while it is a real item; otherwise the slot stays empty
        ui.set("#BsIcon.Visible", icon != null);
        if (icon != null) ui.set("#BsIcon.ItemId", icon);

        // The raw id is named even if it is not a valid item, so a broken icon is still visible
        // with its raw id below.
        if (raw != null && !raw.isBlank())
            ui.set("#BsIconName.TextSpans", Ed.itemName(raw));
        else
            ui.set("#BsIconName.Text", e.t("aadmin.editor.bs.icon_none"));
        ui.set("#BsIconId.Text", raw == null ? "" : raw);

        AaUi.color(ui, "#BsIconSlot", e.focused("icon") ? "#c9a45cff" : "#00000000");

        // Without an item picker, the pick button is hidden and unbound, and the message falls
        // back to the no-picker text.
        boolean picker = e.c.hasItemPicker();
        ui.set("#BsIconPick.Visible", picker);
        ui.set("#BsIconPick.Text", e.t(raw == null ? "aadmin.editor.choose" : "aadmin.editor.change"));
        if (picker) EdUi.click(ev, "#BsIconPick", "bs:icon");
        // Clear is offered whenever any icon string is set, even a blank one.
        ui.set("#BsIconClear.Visible", raw != null);
        ui.set("#BsIconClearLabel.Text", e.t("aadmin.editor.bs.icon_clear"));
        if (raw != null) EdUi.click(ev, "#BsIconClear", "bs:iconclear");

        String issue = e.issueText("icon");
        EdUi.message(ui, "#BsIconMsg", issue, e.worst("icon"),
                picker ? "" : e.t("aadmin.editor.bs.icon_nopicker"));
    }

    // --- source -------------------------------------------------------------

    /** Where this entry lives, with overrides highlighted. */
    private static void source(UICommandBuilder ui, Ed e) {
        Source s = e.source();
        String file = e.d.sourceFile(e.id);
        // String.valueOf turns a null file into the text "null" instead of throwing. STANDARD also
        // names the override file that Source.overrideFileFor derives from it.
        String text = switch (s) {
            case STANDARD -> e.t("aadmin.editor.bs.src_standard", String.valueOf(file), Source.overrideFileFor(file));
            case OVERRIDE -> e.t("aadmin.editor.bs.src_override", String.valueOf(file));
            case NEW -> e.t("aadmin.editor.bs.src_new", String.valueOf(file));
            default -> e.t("aadmin.editor.bs.src_custom", String.valueOf(file));
        };
        ui.set("#BsSrcText.Text", text);
        // Gold covers NEW and any source whose isOwn is true. Warn marks overrides, and muted
        // marks standard entries.
        ui.set("#BsSrcDotGold.Visible", s == Source.NEW || s.isOwn());
        ui.set("#BsSrcDotWarn.Visible", s == Source.OVERRIDE);
        ui.set("#BsSrcDotMuted.Visible", s == Source.STANDARD);
        AaUi.color(ui, "#BsSrc", e.focused("source") ? "#c9a45cff"
                : s == Source.OVERRIDE ? "#1f4a73ff" : "#2a3240ff");
    }

    // --- events -------------------------------------------------------------

    /** @return true if handled. */
    static boolean handle(String verb, String arg, Ed e) {
        AchievementDefinition def = e.def;
        EditorState st = e.st;
        switch (verb) {
            // A missing argument is ignored but still reported as handled, so the verb doesn't
            // fall through to other handlers.
            case "diff" -> { if (arg == null) return true; def.setDifficulty(EdUi.difficultyKey(arg)); e.edited(); }
            case "hidden" -> { def.setHidden(!def.isHidden()); e.edited(); }
            case "cat" -> { if (arg == null || arg.isBlank()) return true; def.setCategory(arg); e.edited(); }
            // This only keeps the page from going below 0. categories() stores whatever page EdUi.page
            // settles on at the next render.
            case "catpage" -> { st.catPage = Math.max(0, st.catPage + EdUi.step(arg)); return true; }
            case "icon" -> pickIcon(e);
            case "iconclear" -> { def.setIconItem(null); e.edited(); }

            // Opens the prompt filled with the current id, with progress migration on. pushRename
            // makes the next render load that text into the field.
            case "ren" -> { st.renaming = true; st.renameText = e.id; st.renameMoves = true; st.pushRename = true; }
            // Cancel leaves renameText as it is, because the next "ren" resets it.
            case "rencancel" -> st.renaming = false;
            case "renmig" -> st.renameMoves = !st.renameMoves;
            case "renok" -> {
                String typed = st.renameText == null ? "" : st.renameText.trim();
                // Validation runs again here because the Confirm binding comes from an earlier
                // render and the state may have changed since.
                if (renameProblem(e, typed) != null) return true;
                Outcome out = e.d.rename(e.id, typed, st.renameMoves);
                // The outcome is reported either way. On failure the prompt stays open with the
                // typed text.
                e.c.status(e.t(out.key(), out.args()), out.ok() ? Tone.OK : Tone.BAD);
                if (!out.ok()) return true;
                st.renaming = false;
                // Once the rename succeeds, cached state is dropped and focus cleared, and the
                // prompt closes.
                st.achId = typed; // the rename re-keys; the open editor follows it
                st.dropCaches();
                st.focus = null;
            }

            // Unknown verbs return false so the caller can send them to another tab.
            default -> { return false; }
        }
        return true;
    }

    /** The rename box is the only text field on this tab. */
    static void input(String field, String value, Ed e) {
        // A null value is stored as empty text, which renameProblem then reports as empty.
        if ("bs.ren".equals(field)) e.st.renameText = value == null ? "" : value;
    }

    /** Opens the item picker and applies a picked item as the icon. */
    private static void pickIcon(Ed e) {
        if (!e.c.hasItemPicker()) return;
        // The id and draft are captured now because the picker answers later. The callback looks
        // the definition up again by this id.
        String achId = e.id;
        EditorState st = e.st;
        AchDraft d = e.d;
        ItemPick.Request req = ItemPick.Request.single(e.t("aadmin.editor.bs.icon_pick"),
                e.t("aadmin.editor.bs.icon_pick_sub"), e.def.getIconItem());
        e.c.pickItem(req, res -> {
            AchievementDefinition def = d.achievement(achId);
            // If the achievement is gone or was renamed meanwhile, or the pick was cancelled or
            // empty, nothing changes.
            if (def == null || res == null || res.kind() != ItemPick.Kind.PICKED || res.id() == null) return;
            def.setIconItem(res.id());
            // The draft is marked edited directly, and cached state and focus are reset as after
            // other edits.
            d.markEdited();
            st.focus = null;
            st.dropCaches();
        });
    }
}
