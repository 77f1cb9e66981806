/*
 * Builds and drives the Texts tab for an achievement's name and description keys in the
 * TranslationDraft. render counts translated languages, paints one row per language through rows,
 * and fills the edit boxes, pack warning and remove button for the language that current picks.
 * handle switches that language or removes its texts, and input writes typed text for it, so all
 * three act on the language current returns. handle sets e.st.pushFields after a change, while
 * render writes box values only when called with push true, so the boxes otherwise keep what was
 * typed.
 */
package com.talmevia.achievements.ui.aadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.AchDraft;
import com.talmevia.achievements.admin.TranslationDraft;
import com.talmevia.achievements.ui.aadmin.AaUi;

import java.util.List;
import java.util.Locale;

/**
 * <b>Texts</b> - an achievement's name and description per language.
 *
 * <p>Each row names a language, shows its text or the fallback, and a chip
 * saying where the text comes from. Clicking a row opens that language in the
 * edit boxes below.
 */
final class TextsView {

    /**
     * Row template appended once per language into the host element.
     */
    static final String ROW = "Pages/AchievementAdmin/AaEditorLangRow.ui";

    private TextsView() {
    }

    // ------------------------------------------------------------------------
    // Tab content.
    // ------------------------------------------------------------------------

    static void render(UICommandBuilder ui, UIEventBuilder ev, Ed e, boolean push) {
        TranslationDraft tr = e.d.translations();
        String nameKey = AchDraft.nameKey(e.id);
        String descKey = AchDraft.descKey(e.id);
        List<String> langs = tr.languages();
        String cur = current(e, langs);

        // ---- Languages ----------------------------------------------------
        EdUi.section(ui, "#TxSec", e.t("aadmin.editor.tx.sec"));
        // Languages whose name key counts as translated, out of all languages the draft lists.
        ui.set("#TxCount.Text", e.t("aadmin.editor.tx.count",
                tr.translatedCount(nameKey), langs.size()));

        rows(ui, ev, e, tr, langs, cur, nameKey, descKey, "#TxRows", "tx:lang:");

        // ---- This language ------------------------------------------------
        EdUi.section(ui, "#TxLangSec", language(e, cur).toUpperCase(Locale.ROOT));
        ui.set("#TxFile.Text", "localization/custom_" + cur + ".json");
        ui.set("#TxNameLabel.Text", e.t("aadmin.editor.tx.name"));
        ui.set("#TxDescLabel.Text", e.t("aadmin.editor.tx.desc"));
        ui.set("#TxName.PlaceholderText", placeholder(e, tr, cur, nameKey));
        ui.set("#TxDesc.PlaceholderText", placeholder(e, tr, cur, descKey));
        // Only with push are the box values overwritten; a null text clears the box.
        if (push) {
            String n = tr.get(nameKey, cur);
            String d = tr.get(descKey, cur);
            ui.set("#TxName.Value", n == null ? "" : n);
            ui.set("#TxDesc.Value", d == null ? "" : d);
        }
        EdUi.fieldBox(ui, "#TxNameBox", e.worst("name"), e.focused("name"));
        EdUi.fieldBox(ui, "#TxDescBox", e.worst("description"), e.focused("description"));
        EdUi.input(ev, "#TxName", "tx.name");
        EdUi.input(ev, "#TxDesc", "tx.desc");

        // A name issue takes precedence over a description issue.
        String issue = e.issueText("name");
        if (issue == null) {
            issue = e.issueText("description");
        }
        // Without an issue, the note differs for shipped and custom achievements.
        ui.set("#TxNote.Text", issue != null ? issue
                : e.t(e.d.isStandardId(e.id) ? "aadmin.editor.tx.note_shipped"
                        : "aadmin.editor.tx.note_custom", cur));
        // The colour follows the name's worst severity when it has one, else the description's;
        // grey when there is no issue.
        ui.set("#TxNote.Style.TextColor", issue != null
                ? EdUi.color(e.worst("name") != null ? e.worst("name") : e.worst("description"))
                : "#5f6470ff");

        // ---- The pack wins over us ----------------------------------------
        String pack = tr.packOverride(nameKey, cur);
        if (pack == null) {
            pack = tr.packOverride(descKey, cur);
        }
        ui.set("#TxPack.Visible", pack != null);
        ui.set("#TxPackGap.Visible", pack != null);
        if (pack != null) {
            ui.set("#TxPackText.Text", e.t("aadmin.editor.tx.pack", pack));
        }

        // ---- Remove -------------------------------------------------------
        boolean removable = removable(tr.origin(nameKey, cur))
                || removable(tr.origin(descKey, cur));
        ui.set("#TxRemoveRow.Visible", removable);
        ui.set("#TxRemoveLabel.Text", e.t("aadmin.editor.tx.remove"));
        if (removable) {
            EdUi.click(ev, "#TxRemove", "tx:remove");
        }
    }

    /** Paint the language rows. */
    static void rows(UICommandBuilder ui, UIEventBuilder ev, Ed e, TranslationDraft tr,
            List<String> langs, String cur, String mainKey, String secondKey,
            String host, String verb) {
        // The rows are cleared and appended again only when e.st.rebuild reports a change for the
        // language-count string; otherwise the existing rows are refilled in place by index.
        if (e.st.rebuild(host, String.valueOf(langs.size()))) {
            ui.clear(host);
            for (int i = 0; i < langs.size(); i++) {
                ui.append(host, ROW);
            }
        }
        // 33 per row, e.g. 5 languages give a height of 165.
        AaUi.height(ui, host, langs.size() * 33);

        for (int i = 0; i < langs.size(); i++) {
            String l = langs.get(i);
            String s = host + "[" + i + "]";
            String value = tr.get(mainKey, l);
            boolean hasMain = value != null && !value.isBlank();
            // A null second key is not checked and counts as present.
            boolean hasSecond = secondKey == null || tr.has(secondKey, l);

            ui.set(s + " #LwCode.Text", code(l));
            ui.set(s + " #LwLang.Text", language(e, l));
            ui.set(s + " #LwOn.Visible", l.equals(cur));

            if (hasMain) {
                ui.set(s + " #LwVal.Text", AaUi.ellipsis(value, 46));
                ui.set(s + " #LwVal.Style.TextColor", "#eef0f4ff");
            } else {
                // No own text: show the fallback, marked as such.
                String ph = tr.fallback(mainKey, l);
                ui.set(s + " #LwVal.Text", e.t("aadmin.editor.tx.fallback",
                        AaUi.ellipsis(ph != null && !ph.isBlank() ? ph : "-", 36)));
                ui.set(s + " #LwVal.Style.TextColor", "#5f6470ff");
            }

            String[] chip = status(e, tr.origin(mainKey, l), hasMain, hasSecond);
            ui.set(s + " #LwChipLabel.Text", chip[0]);
            ui.set(s + " #LwChipLabel.Style.TextColor", chip[1]);
            AaUi.color(ui, s + " #LwChip", chip[2]);

            // The action carries the language tag, e.g. "tx:lang:de-DE".
            EdUi.click(ev, s + " #LwBtn", verb + l);
        }
    }

    /** The language to put in the boxes: the selected one, else the UI's, else the first. */
    static String current(Ed e, List<String> langs) {
        if (langs.contains(e.textLang())) {
            return e.textLang();
        }
        if (langs.contains(e.lang)) {
            return e.lang;
        }
        // For an empty list this returns e.lang even though it is not among the languages.
        return langs.isEmpty() ? e.lang : langs.get(0);
    }

    private static boolean removable(TranslationDraft.Origin o) {
        return o == TranslationDraft.Origin.CUSTOM || o == TranslationDraft.Origin.DRAFT;
    }

    // ------------------------------------------------------------------------
    // Formatting helpers.
    // ------------------------------------------------------------------------

    /**
     * What to show in an empty box: the fallback text when the key has no own
     * value in this language, else nothing.
     */
    static String placeholder(Ed e, TranslationDraft tr, String lang, String key) {
        // Only a MISSING or REMOVED key shows the fallback; any other origin leaves the box with
        // no placeholder.
        TranslationDraft.Origin o = tr.origin(key, lang);
        if (o != TranslationDraft.Origin.MISSING && o != TranslationDraft.Origin.REMOVED) {
            return "";
        }
        String ph = tr.fallback(key, lang);
        return ph != null && !ph.isBlank()
                ? e.t("aadmin.editor.tx.fallback_ph", AaUi.ellipsis(ph, 60))
                : e.t("aadmin.editor.tx.empty_ph");
    }

    /** {@code [label, label colour, chip fill]} for one row. */
    static String[] status(Ed e, TranslationDraft.Origin o, boolean hasMain, boolean hasSecond) {
        // DRAFT and PACK win before the text checks; then a missing main text, a missing second
        // key, BUNDLED, and finally OK. For example, BUNDLED with a name but no description gives
        // the name-only chip.
        if (o == TranslationDraft.Origin.DRAFT) {
            return new String[]{e.t("aadmin.editor.tx.st_draft"), "#e9d3a0ff", "#8a7444ff"};
        }
        if (o == TranslationDraft.Origin.PACK) {
            return new String[]{e.t("aadmin.editor.tx.st_pack"), "#e0a23cff", "#5a4420ff"};
        }
        if (!hasMain) {
            return new String[]{e.t("aadmin.editor.tx.st_missing"), "#e0a23cff", "#5a4420ff"};
        }
        if (!hasSecond) {
            return new String[]{e.t("aadmin.editor.tx.st_name_only"), "#e0a23cff", "#5a4420ff"};
        }
        if (o == TranslationDraft.Origin.BUNDLED) {
            return new String[]{e.t("aadmin.editor.tx.st_file"), "#43c98bff", "#24513cff"};
        }
        return new String[]{e.t("aadmin.editor.tx.st_ok"), "#43c98bff", "#24513cff"};
    }

    /** {@code en-US} is {@code EN}. */
    static String code(String lang) {
        // A dash at position 0 is not treated as a separator: "-x" gives "-X", while "en-US" gives
        // "EN".
        if (lang == null || lang.isEmpty()) {
            return "?";
        }
        int dash = lang.indexOf('-');
        return (dash > 0 ? lang.substring(0, dash) : lang).toUpperCase(Locale.ROOT);
    }

    /** The language's own name if the catalogue has one, else its tag. */
    static String language(Ed e, String lang) {
        String n = e.c.languageName(lang);
        return n != null && !n.isBlank() ? n : lang;
    }

    // ------------------------------------------------------------------------
    // Behaviour.
    // ------------------------------------------------------------------------

    static boolean handle(String verb, String arg, Ed e) {
        TranslationDraft tr = e.d.translations();
        switch (verb) {
            case "lang" -> {
                // Push the boxes so they show the new language's text.
                if (arg != null && tr.languages().contains(arg)) {
                    e.st.textLang = arg;
                    e.st.pushFields = true;
                }
                return true;
            }
            case "remove" -> {
                // Removes both keys for the language the boxes currently show.
                String lang = current(e, tr.languages());
                tr.remove(AchDraft.nameKey(e.id), lang);
                tr.remove(AchDraft.descKey(e.id), lang);
                e.st.pushFields = true;
                e.edited();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** Two boxes, one per key: the field name picks the key. */
    static void input(String field, String value, Ed e) {
        TranslationDraft tr = e.d.translations();
        String lang = current(e, tr.languages());
        // Any field other than "tx.name" writes the description key.
        String key = "tx.name".equals(field) ? AchDraft.nameKey(e.id) : AchDraft.descKey(e.id);
        tr.set(key, lang, value);
        e.editedText();
    }
}
