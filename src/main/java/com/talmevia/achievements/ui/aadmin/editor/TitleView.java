/*
 * Renders and edits the optional reward title of the achievement open in the editor: an on/off
 * toggle, an id field confirmed separately from typing, a color field with swatches and a preview,
 * and per-language texts stored under the title's own translation key. render writes labels,
 * messages and event bindings, and overwrites field values only when push is true. handle runs
 * click verbs and input stores typed values; they set flags on EditorState such as pushFields so
 * the next render refreshes the fields. A typed id waits in st.titleIdText until the "idok" verb
 * applies it.
 */
package com.talmevia.achievements.ui.aadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.AchDraft;
import com.talmevia.achievements.admin.Severity;
import com.talmevia.achievements.admin.TranslationDraft;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.config.Title;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.Bind;
import com.talmevia.achievements.ui.aadmin.editor.model.IdRules;
import com.talmevia.achievements.ui.aadmin.editor.model.TitleColors;

import java.util.ArrayList;
import java.util.List;

/**
 * The optional reward title of an achievement: its id, color and texts. A title id may be shared by
 * several achievements; the others using it are listed, and the text note changes to say so.
 */
final class TitleView {

    private TitleView() {
    }

    /**
     * The title counts as on only with a non-blank id; when off, only the header, toggle and off
     * note are written. With push false the input Values are left alone, so text the user is
     * typing is not overwritten by a re-render.
     */
    static void render(UICommandBuilder ui, UIEventBuilder ev, Ed e, boolean push) {
        AchievementDefinition def = e.def;
        Title title = def.getTitle();
        boolean on = title != null && title.getId() != null && !title.getId().isBlank();

        EdUi.section(ui, "#TtSec", e.t("aadmin.editor.ti.sec"));
        EdUi.toggle(ui, "#TtOn", on, e.t("aadmin.editor.ti.on"), e.t("aadmin.editor.ti.on_sub"));
        EdUi.click(ev, "#TtOn", "ti:toggle");
        ui.set("#TtBody.Visible", on);
        ui.set("#TtOffNote.Visible", !on);
        ui.set("#TtOffNote.Text", e.t("aadmin.editor.ti.off_note"));
        if (!on) return;

        String titleId = title.getId();
        EditorState st = e.st;

        // id — confirmed like achievement ids; renaming carries the texts along.
        // The field value is only written when fields are pushed.
        ui.set("#TtIdLabel.Text", e.t("aadmin.editor.ti.id"));
        ui.set("#TtId.PlaceholderText", e.t("aadmin.editor.ti.id_ph"));
        // Prefers the unconfirmed typed id, so a pushed refresh does not discard it.
        if (push) ui.set("#TtId.Value", st.titleIdText != null ? st.titleIdText : titleId);
        EdUi.input(ev, "#TtId", "ti.id");
        Bind.enter(ev, "#TtId", EdUi.a("ti:idok"));
        EdUi.fieldBox(ui, "#TtIdBox", e.worst("title.id"), e.focused("title.id"));
        // An id is pending when the trimmed typed text differs from the stored id. The OK button
        // is enabled and clickable only for a valid pending id; Enter is always bound, but the
        // "idok" verb in handle checks validity again.
        String typed = st.titleIdText == null ? null : st.titleIdText.trim();
        boolean pending = typed != null && !typed.equals(titleId);
        boolean typedOk = pending && IdRules.valid(typed);
        AaUi.button(ui, "#TtIdOk", e.t("aadmin.editor.ti.id_ok"), typedOk);
        if (typedOk) EdUi.click(ev, "#TtIdOk", "ti:idok");

        // who else uses this title id — count and names
        List<String> others = new ArrayList<>(e.d.titleUsers(titleId));
        // Copied because remove changes the list; it drops this achievement so only the other
        // users are counted.
        others.remove(e.id);
        String idIssue = e.issueText("title.id");
        String msg;
        Severity sev = null;
        // Message precedence: pending typed id, then a validation issue, then the sharing warning,
        // then the plain hint. For example, typing "Gold Star" is pending and invalid, so the
        // error message shows the sanitized form "gold_star".
        if (pending) {
            msg = typedOk ? e.t("aadmin.editor.ti.id_pending", typed)
                    : e.t("aadmin.editor.ti.id_invalid", IdRules.sanitize(typed));
            sev = typedOk ? null : Severity.ERROR;
        } else if (idIssue != null) {
            msg = idIssue;
            sev = e.worst("title.id");
        } else if (!others.isEmpty()) {
            msg = e.t("aadmin.editor.ti.shared", others.size(), names(e, others));
            sev = Severity.WARNING;
        } else {
            msg = e.t("aadmin.editor.ti.id_hint");
        }
        ui.set("#TtIdMsg.Text", AaUi.ellipsis(msg, 200));
        ui.set("#TtIdMsg.Style.TextColor", sev != null ? EdUi.color(sev) : "#5f6470ff");
        ui.set("#TtIdDotErr.Visible", sev == Severity.ERROR);
        ui.set("#TtIdDotWarn.Visible", sev == Severity.WARNING);
        // No severity and INFO both show the muted dot.
        ui.set("#TtIdDotMuted.Visible", sev == null || sev == Severity.INFO);

        // color — text field, swatches and a live preview of the title
        ui.set("#TtColorLabel.Text", e.t("aadmin.editor.ti.color"));
        ui.set("#TtColor.PlaceholderText", "#FFFFFF");
        if (push) ui.set("#TtColor.Value", title.getColor());
        EdUi.input(ev, "#TtColor", "ti.color");
        EdUi.fieldBox(ui, "#TtColorBox", e.worst("title.color"), e.focused("title.color"));
        // Swatch k is bound to "ti:sw:k", which the "sw" verb in handle maps back to the same
        // SWATCHES index.
        for (int k = 0; k < TitleColors.SWATCHES.size(); k++) {
            String c = TitleColors.SWATCHES.get(k);
            AaUi.color(ui, "#TtSw" + k + "Fill", TitleColors.ui(c));
            EdUi.click(ev, "#TtSw" + k, "ti:sw:" + k);
        }
        // The preview shows the title text cut to 28 characters, in brackets and in a readable
        // version of the chosen color.
        String text = Names.title(e, titleId, e.lang);
        ui.set("#TtPreview.Text", "[" + AaUi.ellipsis(text, 28) + "]");
        ui.set("#TtPreview.Style.TextColor", TitleColors.readable(title.getColor()));
        String colorIssue = e.issueText("title.color");
        // The fallback text is the color hint or the invalid-color text, chosen by whether the
        // stored color is valid.
        EdUi.message(ui, "#TtColorMsg", colorIssue, e.worst("title.color"),
                TitleColors.valid(title.getColor()) ? e.t("aadmin.editor.ti.color_hint")
                        : e.t("aadmin.editor.ti.color_invalid"));

        // text — the title's own translation key, not the achievement's
        TranslationDraft tr = e.d.translations();
        // Texts are keyed by the title id, so every achievement sharing that id also shares these
        // texts.
        String key = AchDraft.titleKey(titleId);
        List<String> langs = tr.languages();
        String cur = TextsView.current(e, langs);
        EdUi.section(ui, "#TtTextSec", e.t("aadmin.editor.ti.text_sec"));
        ui.set("#TtCount.Text", e.t("aadmin.editor.tx.count", tr.translatedCount(key), langs.size()));
        TextsView.rows(ui, ev, e, tr, langs, cur, key, null, "#TtRows", "ti:lang:");
        ui.set("#TtTextLabel.Text", e.t("aadmin.editor.ti.text", TextsView.language(e, cur)));
        ui.set("#TtText.PlaceholderText", TextsView.placeholder(e, tr, cur, key));
        if (push) {
            String v = tr.get(key, cur);
            ui.set("#TtText.Value", v == null ? "" : v);
        }
        EdUi.input(ev, "#TtText", "ti.text");
        EdUi.fieldBox(ui, "#TtTextBox", e.worst("title.text"), e.focused("title.text"));
        String textIssue = e.issueText("title.text");
        String pack = tr.packOverride(key, cur);
        // Note precedence: a validation issue, then a pack override for this language, then the
        // shared-title warning, then the default note. The muted color is used only when the text
        // is neither overridden nor shared.
        String note = textIssue != null ? textIssue
                : pack != null ? e.t("aadmin.editor.tx.pack", pack)
                : !others.isEmpty() ? e.t("aadmin.editor.ti.text_shared", others.size())
                : e.t("aadmin.editor.ti.text_note");
        ui.set("#TtNote.Text", note);
        ui.set("#TtNote.Style.TextColor", textIssue != null ? EdUi.color(e.worst("title.text"))
                : pack == null && others.isEmpty() ? "#5f6470ff" : "#e0a23cff");

        TranslationDraft.Origin o = tr.origin(key, cur);
        // Removal is offered only for CUSTOM or DRAFT texts.
        boolean removable = o == TranslationDraft.Origin.CUSTOM || o == TranslationDraft.Origin.DRAFT;
        ui.set("#TtRemoveRow.Visible", removable);
        ui.set("#TtRemoveLabel.Text", e.t("aadmin.editor.tx.remove"));
        if (removable) EdUi.click(ev, "#TtRemove", "ti:remove");
    }

    /** "A, B, C …" — the names of up to three achievements sharing the title. */
    private static String names(Ed e, List<String> ids) {
        List<String> out = new ArrayList<>();
        // With five sharing ids, this gives the first three names joined by commas, followed by "
        // …".
        for (int i = 0; i < Math.min(3, ids.size()); i++) out.add(e.nameOf(ids.get(i)));
        String s = String.join(", ", out);
        return ids.size() > 3 ? s + " …" : s;
    }

    /**
     * Returns false only for unknown verbs. Every known verb returns true, even when a guard
     * ignores it. Verbs that change something fall through to e.edited(); "lang" returns before
     * that because it only changes which language is shown.
     */
    static boolean handle(String verb, String arg, Ed e) {
        AchievementDefinition def = e.def;
        EditorState st = e.st;
        Title title = def.getTitle();
        switch (verb) {
            case "toggle" -> {
                if (title != null && title.getId() != null && !title.getId().isBlank()) {
                    // Toggling off keeps the title in st.lastTitle so toggling on restores its id
                    // and color. Without one, toggling on creates a title from the achievement id
                    // in white.
                    st.lastTitle = title;
                    def.setTitle(null);
                } else {
                    def.setTitle(st.lastTitle != null ? st.lastTitle : new Title(e.id, "#FFFFFF"));
                }
                // Clears any pending typed id, so the field shows the stored id after the push.
                st.titleIdText = null;
                st.pushFields = true;
                st.dropCaches();
            }
            case "sw" -> {
                int k = EdUi.parse(arg);
                // An out-of-range swatch index or a missing title is ignored.
                if (title == null || k < 0 || k >= TitleColors.SWATCHES.size()) return true;
                title.setColor(TitleColors.SWATCHES.get(k));
                st.pushFields = true;
            }
            case "idok" -> {
                if (title == null || st.titleIdText == null) return true;
                String typed = st.titleIdText.trim();
                if (!IdRules.valid(typed) || typed.equals(title.getId())) return true;
                // moveTexts gets the old id before setId replaces it.
                moveTexts(e, title.getId(), typed);
                title.setId(typed);
                st.titleIdText = null;
                st.pushFields = true;
                st.dropCaches();
            }
            case "lang" -> {
                // Only languages the translations know are accepted.
                if (arg == null || !e.d.translations().languages().contains(arg)) return true;
                st.textLang = arg;
                st.pushFields = true;
                return true;
            }
            case "remove" -> {
                if (title == null) return true;
                TranslationDraft tr = e.d.translations();
                // Removes only the text for the language currently shown.
                tr.remove(AchDraft.titleKey(title.getId()), TextsView.current(e, tr.languages()));
                st.pushFields = true;
            }
            default -> {
                return false;
            }
        }
        e.edited();
        return true;
    }

    /**
     * Copy the title's texts to its new id — only when no other achievement uses the old id, so a
     * shared title's texts stay where they are.
     */
    private static void moveTexts(Ed e, String oldId, String newId) {
        // Texts are copied only when the old id is non-blank, no other achievement uses it, and
        // the new key has no texts yet. Blank values are skipped, and the old key's texts are left
        // in place.
        if (oldId == null || oldId.isBlank()) return;
        List<String> users = new ArrayList<>(e.d.titleUsers(oldId));
        users.remove(e.id);
        if (!users.isEmpty()) return;
        TranslationDraft tr = e.d.translations();
        String from = AchDraft.titleKey(oldId);
        String to = AchDraft.titleKey(newId);
        // Leave texts that already exist on the new id untouched.
        if (tr.translatedCount(to) > 0) return;
        for (String lang : tr.languages()) {
            String v = tr.get(from, lang);
            if (v != null && !v.isBlank()) tr.set(to, lang, v);
        }
    }

    /** Handles a typed value in one of the title fields. */
    static void input(String field, String value, Ed e) {
        // Without a title, input is ignored. A typed id is only stored, not applied; a color is
        // normalized and marks the draft edited; a text is written for the language currently
        // shown.
        Title title = e.def.getTitle();
        if (title == null) return;
        switch (field) {
            case "ti.id" -> e.st.titleIdText = value == null ? "" : value;
            case "ti.color" -> {
                title.setColor(TitleColors.normalize(value));
                e.edited();
            }
            case "ti.text" -> {
                TranslationDraft tr = e.d.translations();
                tr.set(AchDraft.titleKey(title.getId()), TextsView.current(e, tr.languages()), value);
                e.editedText();
            }
            default -> {
            }
        }
    }
}
