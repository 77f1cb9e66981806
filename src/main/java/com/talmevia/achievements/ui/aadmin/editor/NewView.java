/*
 * Runs the create-achievement wizard, whose fields live on EditorState. start seeds them from a
 * template or from an existing achievement to copy. render draws the form and binds its events,
 * input follows live typing, and handle reacts to clicks. start must run before the first render,
 * because its pushNew flag makes that render write the name and id boxes once. After that, render
 * only rewrites a box when asked, so the player's typing is not overwritten. On ok, handle either
 * duplicates the source or builds from the template, stores the typed name as a translation and
 * opens the editor on the new id.
 */
package com.talmevia.achievements.ui.aadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.AchDraft;
import com.talmevia.achievements.admin.AchTemplates;
import com.talmevia.achievements.admin.CategoryInfo;
import com.talmevia.achievements.admin.Outcome;
import com.talmevia.achievements.admin.Source;
import com.talmevia.achievements.admin.TranslationDraft;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.AdminCtx;
import com.talmevia.achievements.ui.aadmin.Tone;
import com.talmevia.achievements.ui.aadmin.editor.model.IdRules;
import com.talmevia.achievements.ui.aadmin.editor.model.OptionPage;
import com.talmevia.achievements.ui.book.Items;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Create achievement: pick a template (or copy an existing one), give it a readable name and
 * an id, pick its category and which file it lands in.
 *
 * <p>The id is derived from the name live until it is typed in directly, and it is checked for
 * validity and for being free while it is typed.
 */
final class NewView {

    static final String DOC = "Pages/AchievementAdmin/AaEditorNew.ui";

    /**
     * Layout shared by EdUi.page for paging and EdUi.pillGrid for drawing, so both work from the
     * same grid when splitting the categories into pages.
     */
    private static final EdUi.Grid CATS = new EdUi.Grid("#NwCatRow", "#NwCat", 3, 4, 352, 60, 26);

    /**
     * The only files a new achievement can land in. The array index also names the pill element,
     * so FILES[1] is drawn as #NwFile1, and handle accepts only these enum names.
     */
    private static final Source[] FILES = {Source.CUSTOM, Source.CUSTOM_MMO, Source.CUSTOM_RPG};

    private NewView() {
    }

    /**
     * Resets every wizard field except newTemplate, so the last picked template stays selected.
     * copyOf is kept only when the draft still has that id; otherwise the wizard falls back to
     * template mode with copyOf cleared.
     */
    static void start(EditorState st, AdminCtx c, String copyOf) {
        st.creating = true;
        st.copyOf = copyOf;
        st.picker = null; // don't orphan an open picker behind the wizard
        st.newName = "";
        st.newIdTouched = false;
        st.newFile = Source.CUSTOM;
        st.newCatPage = 0;
        st.pushNew = true;
        AchDraft d = c.draft();

        if (copyOf != null && d.has(copyOf)) {
            AchievementDefinition src = d.achievement(copyOf);
            st.newCategory = src.getCategory();
            // The suggestion starts from the source id plus _copy, so copying kill_boss asks the
            // draft for an id based on kill_boss_copy.
            st.newId = d.suggestId(copyOf + "_copy");
            // Copy into the file the source came from.
            Source s = d.source(copyOf);
            // Only the MMO and RPG custom files are carried over; any other source, null included,
            // maps to CUSTOM.
            st.newFile = (s == Source.CUSTOM_MMO || s == Source.CUSTOM_RPG) ? s : Source.CUSTOM;
        } else {
            st.copyOf = null;
            // This build uses the placeholder id "x" and is only read for the template's default
            // category.
            AchievementDefinition tpl = AchTemplates.build(
                    AchTemplates.Template.byId(st.newTemplate), "x");
            st.newCategory = tpl.getCategory();
            st.newId = d.suggestId("achievement");
        }
    }

    /**
     * push forces both text boxes to be rewritten. Without it, the name box is written only on the
     * first render after start, and the id box also after input derived a new id.
     */
    static void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                       EditorState st, boolean push) {
        AchDraft d = c.draft();
        boolean copy = st.copyOf != null;

        EdUi.click(ev, "#NwBack", "nw:cancel");
        ui.set("#NwTitle.Text", c.t(copy ? "aadmin.editor.nw.title_copy" : "aadmin.editor.nw.title"));
        ui.set("#NwSub.Text", copy
                ? c.t("aadmin.editor.nw.sub_copy", d.displayName(st.copyOf, c.language()), st.copyOf)
                : c.t("aadmin.editor.nw.sub"));
        EdUi.section(ui, "#NwTplSec", c.t(copy ? "aadmin.editor.nw.copy_sec" : "aadmin.editor.nw.tpl_sec"));
        ui.set("#NwTpls.Visible", !copy);
        ui.set("#NwCopy.Visible", copy);

        // Templates
        AchTemplates.Template[] tpls = AchTemplates.Template.values();
        if (!copy) {
            // The page has six template slots. Slots past the number of templates are hidden, and
            // any template past the sixth has no slot.
            for (int k = 0; k < 6; k++) {
                String p = "#NwT" + k;
                boolean has = k < tpls.length;
                ui.set(p + ".Visible", has);
                if (!has) {
                    continue;
                }
                AchTemplates.Template t = tpls[k];
                // The preview is built only to read the template's icon item.
                AchievementDefinition preview = AchTemplates.build(t, "x");
                String icon = Items.valid(preview.getIconItem());
                ui.set(p + "Icon.Visible", icon != null);
                if (icon != null) {
                    ui.set(p + "Icon.ItemId", icon);
                }
                ui.set(p + "Name.Text", c.t(t.nameKey()));
                ui.set(p + "Desc.Text", c.t(t.descKey()));
                ui.set(p + "On.Visible", t.id().equals(st.newTemplate));
                EdUi.click(ev, p, "nw:tpl:" + t.id());
            }
        } else {
            AchievementDefinition src = d.achievement(st.copyOf);
            // src is null when the copied id has left the draft since start; the icon is then
            // hidden.
            String icon = src != null ? Items.valid(src.getIconItem()) : null;
            ui.set("#NwCopyIcon.Visible", icon != null);
            if (icon != null) {
                ui.set("#NwCopyIcon.ItemId", icon);
            }
            ui.set("#NwCopyName.Text", d.displayName(st.copyOf, c.language()));
            ui.set("#NwCopyDesc.Text", c.t("aadmin.editor.nw.copy_desc", st.copyOf));
        }
        ui.set("#NwNote.Text", c.t(copy ? "aadmin.editor.nw.note_copy" : "aadmin.editor.nw.note"));

        // Form
        ui.set("#NwFormSec.Text", c.t("aadmin.editor.nw.form"));
        ui.set("#NwNameLabel.Text", c.t("aadmin.editor.nw.name", c.languageName(c.language())));
        ui.set("#NwName.PlaceholderText", c.t("aadmin.editor.nw.name_ph"));
        ui.set("#NwIdLabel.Text", c.t("aadmin.editor.bs.id"));
        ui.set("#NwId.PlaceholderText", c.t("aadmin.editor.nw.id_ph"));
        if (push || st.pushNew) {
            ui.set("#NwName.Value", st.newName);
        }
        if (push || st.pushNew || st.pushNewId) {
            ui.set("#NwId.Value", st.newId);
        }
        // Both flags are cleared after every render, so later renders leave what the player typed
        // alone.
        st.pushNew = false;
        st.pushNewId = false;
        EdUi.input(ev, "#NwName", "nw.name");
        EdUi.input(ev, "#NwId", "nw.id");

        // Id verdict
        String problem = idProblem(c, st.newId);
        ui.set("#NwIdMsg.Text", problem != null ? problem : c.t("aadmin.editor.nw.id_ok", st.newId));
        ui.set("#NwIdMsg.Style.TextColor", problem != null ? "#f18da0ff" : "#5f6470ff");
        ui.set("#NwIdDotErr.Visible", problem != null);
        ui.set("#NwIdDotOk.Visible", problem == null);
        // The red border needs a non-empty id. An empty id still shows the error message, but its
        // box stays transparent.
        AaUi.color(ui, "#NwIdBox", problem != null && !st.newId.isEmpty() ? "#9a3346ff" : "#00000000");

        // Category
        ui.set("#NwCatLabel.Text", c.t("aadmin.editor.bs.category"));
        List<String> cats = new ArrayList<>();
        for (CategoryInfo ci : d.categories()) {
            cats.add(ci.id());
        }
        // A category that the draft does not list yet, such as a template default, is appended so
        // it can still show as selected.
        if (st.newCategory != null && !cats.contains(st.newCategory)) {
            cats.add(st.newCategory);
        }
        OptionPage.Page page = EdUi.page(CATS, cats, st.newCategory, id -> category(c, id),
                st.newCatPage);
        // The page EdUi.page returns is stored back, so the next catpage step starts from the page
        // actually shown.
        st.newCatPage = page.page();
        EdUi.pillGrid(ui, ev, CATS, page.items(),
                id -> category(c, id), id -> id.equals(st.newCategory), "nw:cat:");
        EdUi.pager(ui, ev, "#NwCat", page, "nw:catpage");

        // File
        ui.set("#NwFileLabel.Text", c.t("aadmin.editor.nw.file"));
        for (int k = 0; k < FILES.length; k++) {
            // The label key comes from the lower-cased enum name, e.g. CUSTOM_MMO gives
            // aadmin.editor.nw.file.custom_mmo. Locale.ROOT keeps the lower-casing independent of
            // the server locale.
            EdUi.pill(ui, "#NwFile" + k, c.t("aadmin.editor.nw.file." + FILES[k].name().toLowerCase(Locale.ROOT)),
                    FILES[k] == st.newFile, 70, 26);
            EdUi.click(ev, "#NwFile" + k + " #P", "nw:file:" + FILES[k].name());
        }
        ui.set("#NwFileHint.Text", c.t("aadmin.editor.nw.file_hint", st.newFile.customFile()));

        ui.set("#NwCancel.Text", c.t("aadmin.editor.cancel"));
        EdUi.click(ev, "#NwCancel", "nw:cancel");
        // The ok click is bound only when the id is acceptable and the editor is not view-only.
        // handle still checks both again on its own.
        boolean ok = problem == null && !c.viewOnly();
        AaUi.button(ui, "#NwOk", c.t(copy ? "aadmin.editor.nw.ok_copy" : "aadmin.editor.nw.ok"), ok);
        if (ok) {
            EdUi.click(ev, "#NwOk", "nw:ok");
        }
    }

    /**
     * Label lookup order: the translation in the current language, then the translation fallback,
     * then a readable form of the raw id. A blank string counts as missing at each step.
     */
    private static String category(AdminCtx c, String id) {
        String key = AchDraft.categoryKey(id);
        TranslationDraft tr = c.draft().translations();
        String v = tr.get(key, c.language());
        if (v == null || v.isBlank()) {
            v = tr.fallback(key, c.language());
        }
        return v != null && !v.isBlank() ? v : Names.readable(id);
    }

    /** Human verdict for a candidate id, or null when it can be created. */
    private static String idProblem(AdminCtx c, String id) {
        // Checks run in a fixed order: empty, then malformed, then taken. An id of only spaces
        // therefore reports empty and never reaches IdRules. The malformed message shows the
        // sanitized form as a hint.
        String typed = id == null ? "" : id.trim();
        if (typed.isEmpty()) {
            return c.t("aadmin.editor.bs.rename_empty");
        }
        if (!IdRules.valid(typed)) {
            return c.t("aadmin.editor.bs.rename_invalid", IdRules.sanitize(typed));
        }
        if (!c.draft().isIdFree(typed)) {
            return c.t("aadmin.editor.nw.id_taken", typed);
        }
        return null;
    }

    /**
     * Returns true for every verb this view owns, even when nothing changed (unknown template,
     * blank category, unknown file). It returns false only for unknown verbs, so the caller can
     * route those elsewhere.
     */
    static boolean handle(String verb, String arg, AdminCtx c, EditorState st) {
        AchDraft d = c.draft();
        switch (verb) {
            case "tpl" -> {
                AchTemplates.Template t = AchTemplates.Template.byId(arg);
                if (t == null) {
                    return true;
                }
                st.newTemplate = t.id();
                // Picking a template resets the category to that template's default and drops any
                // earlier category pick.
                st.newCategory = AchTemplates.build(t, "x").getCategory();
            }
            case "cat" -> {
                if (arg != null && !arg.isBlank()) {
                    st.newCategory = arg;
                }
            }
            // Moves by the step parsed from arg and clamps at page 0. The upper bound is left to
            // the next render's paging.
            case "catpage" -> st.newCatPage = Math.max(0, st.newCatPage + EdUi.step(arg));
            case "file" -> {
                // A name that matches none of FILES leaves newFile unchanged.
                for (Source s : FILES) {
                    if (s.name().equals(arg)) {
                        st.newFile = s;
                    }
                }
            }
            case "cancel" -> {
                st.creating = false;
                // copyOf is null in template mode, so the list tab then opens without a selection.
                c.openTab("list", st.copyOf);
            }
            case "ok" -> {
                if (c.viewOnly()) {
                    c.status(c.t("aadmin.editor.view_only"), Tone.WARN);
                    return true;
                }
                // The id is validated again because the verdict render drew may be stale. A
                // problem here returns quietly without a status.
                String id = st.newId == null ? "" : st.newId.trim();
                if (idProblem(c, id) != null) {
                    return true;
                }
                Outcome o;
                if (st.copyOf != null) {
                    // The category from the form is applied to the copy only when the duplicate
                    // succeeded and the new id can be looked up.
                    o = d.duplicate(st.copyOf, id, st.newFile);
                    AchievementDefinition made = o.ok() ? d.achievement(id) : null;
                    if (made != null && st.newCategory != null) {
                        made.setCategory(st.newCategory);
                    }
                } else {
                    // Unlike the previews, this build gets the real id.
                    AchievementDefinition def = AchTemplates.build(
                            AchTemplates.Template.byId(st.newTemplate), id);
                    if (st.newCategory != null) {
                        def.setCategory(st.newCategory);
                    }
                    o = d.create(id, def, st.newFile);
                }
                // The typed name becomes the display name in the current language.
                if (o.ok() && st.newName != null && !st.newName.isBlank()) {
                    // The trimmed name is stored under the new id's name key for the current
                    // language only.
                    d.translations().set(AchDraft.nameKey(id), c.language(), st.newName.trim());
                }
                if (o.ok()) {
                    // The draft is marked edited only on success; a failed Outcome only reports
                    // its message.
                    d.markEdited();
                }
                c.status(c.t(o.key(), o.args()), o.ok() ? Tone.OK : Tone.BAD);
                if (o.ok()) {
                    st.creating = false;
                    // The text after # differs by mode: a copy opens as e.g. boss_kill#name, while
                    // a template build opens as boss_kill#trigger.type.
                    c.openTab("editor", id + "#" + (st.copyOf != null ? "name" : "trigger.type"));
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Live typing: the id follows the name until the author touches the id itself. */
    static void input(String field, String value, AdminCtx c, EditorState st) {
        // A null value is treated as empty text.
        String v = value == null ? "" : value;
        if ("nw.name".equals(field)) {
            st.newName = v;
            // A non-blank name derives the id only until the id box is edited. If sanitizing
            // leaves nothing, such as a name made only of punctuation, the previous id stays.
            // pushNewId is raised either way, so the next render writes the id box.
            if (!st.newIdTouched && !v.isBlank()) {
                String base = IdRules.sanitize(v);
                st.newId = base.isEmpty() ? st.newId : c.draft().suggestId(base);
                st.pushNewId = true;
            }
        } else if ("nw.id".equals(field)) {
            // Once the id is typed directly, name changes stop deriving it until start resets
            // newIdTouched.
            st.newId = v.trim();
            st.newIdTouched = true;
        }
    }
}
