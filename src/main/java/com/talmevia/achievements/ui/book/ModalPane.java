/*
 * Renders the settings popup from the draft held in BookState. Visibility follows settingsOpen,
 * and when open the pane fills the four toggles, the max-tracked picker, the language row with the
 * player's current language, the saved notice and the button labels.
 */
package com.talmevia.achievements.ui.book;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.achievements.kslang.KsLang;

/**
 * The settings popup layer: display/behaviour toggles, the max-tracked picker, the language row,
 * and the saved status row. The draft it reads lives in {@link BookState}.
 */
public final class ModalPane {

    private final BookContext ctx;

    public ModalPane(BookContext ctx) {
        this.ctx = ctx;
    }

    public void render(UICommandBuilder ui) {
        final BookState st = ctx.state();
        ui.set("#ModalLayer.Visible", st.settingsOpen);
        // When the popup is closed only its visibility is written; the other elements keep what an
        // earlier render set.
        if (!st.settingsOpen) return;

        final BookState.Draft d = st.draft;
        ui.set("#ModalTitle.Text", BookText.t("set.title"));
        ui.set("#MSDisplayHead.Text", BookText.t("set.display"));

        // Toggle indexes 0 to 3 select the "#MST0" to "#MST3" elements in the layout.
        toggle(ui, 0, "set.show_tracker", d.enabled);
        toggle(ui, 1, "set.show_progress", d.showProgress);
        toggle(ui, 2, "set.auto_next", d.autoTrackNext);
        toggle(ui, 3, "set.hide_empty", d.hideWhenEmpty);

        ui.set("#MSMaxLabel.Text", BookText.t("set.max_tracked"));
        // The picker offers 1, 2 and 3; a draft maxTracked outside that range highlights none of
        // them.
        for (int n = 1; n <= 3; n++) {
            final boolean on = n == d.maxTracked;
            ui.set("#MSM" + n + "On.Visible", on);
            ui.set("#MSM" + n + "Label.Style.TextColor", on ? Ui.CHAMPAGNE : Ui.MUTED);
        }

        ui.set("#MSLangLabel.Text", BookText.t("set.language"));
        final String lang = KsLang.getPlayerLanguage(ctx.playerRef());
        // A language code missing from the supported map is shown as the raw code.
        ui.set("#MSLangValue.Text", KsLang.getSupportedLanguages().getOrDefault(lang, lang));
        ui.set("#MSLangBtn.Text", BookText.t("set.language_change"));

        ui.set("#MSSaved.Visible", st.settingsSaved);
        ui.set("#MSSavedLabel.Text", BookText.t("set.saved"));
        ui.set("#MSDefaultBtn.Text", BookText.t("set.default"));
        ui.set("#MSSaveBtn.Text", BookText.t("set.save"));
    }

    /**
     * Exactly one of the On and Off markers is visible for each toggle.
     */
    private static void toggle(UICommandBuilder ui, int i, String key, boolean on) {
        ui.set("#MST" + i + "Label.Text", BookText.t(key));
        ui.set("#MST" + i + "On.Visible", on);
        ui.set("#MST" + i + "Off.Visible", !on);
    }
}
