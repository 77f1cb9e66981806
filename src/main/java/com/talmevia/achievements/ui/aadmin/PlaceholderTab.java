package com.talmevia.achievements.ui.aadmin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.util.ShowcaseCompat;

/**
 * Placeholder view for tabs without a view of their own: shows a short
 * pointer text and, where it applies, a button back to the list.
 */
final class PlaceholderTab implements AdminTab {

    static final String DOC = "Pages/AchievementAdmin/AaWindowPlaceholder.ui";
    /** Text key that switches the view to the showcase hidden title and text. */
    static final String SHOWCASE_HIDDEN = "showcase.hidden";

    private final String id;
    /** Catalog key of the display text (default: generic placeholder). */
    private final String textKey;

    PlaceholderTab(String id) {
        this(id, "aadmin.placeholder");
    }

    PlaceholderTab(String id, String textKey) {
        this.id = id;
        this.textKey = textKey;
    }

    @Override
    public String id() {
        return id;
    }

    /** "editor" and "check" belong to the list's nav card. */
    @Override
    public String navId() {
        // These two tabs have no nav card of their own and highlight the list card instead.
        return "editor".equals(id) || "check".equals(id) ? "list" : id;
    }

    @Override
    public void mount(UICommandBuilder ui, AdminCtx c) {
        ui.append("#TabBody", DOC);
    }

    @Override
    public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        // The showcase view returns early, so the back button and the text key are never set for
        // it.
        if (SHOWCASE_HIDDEN.equals(textKey)) {
            ui.set("#AaPhTitle.Visible", true);
            ui.set("#AaPhTitle.Text", ShowcaseCompat.hiddenTitle(c.playerRef()));
            ui.set("#AaPhText.Text", ShowcaseCompat.hiddenText(c.playerRef()));
            return;
        }
        ui.set("#AaPhText.Text", c.t(textKey));
        // Back button only when this view sits under the "list" nav card
        // without being the list itself.
        boolean back = !"list".equals(id) && "list".equals(navId());
        ui.set("#AaPhBack.Visible", back);
        if (back) {
            ui.set("#AaPhBack.Text", c.t("aadmin.back_to_list"));
            Bind.click(ev, "#AaPhBack", Bind.action(id, "back"));
        }
    }

    @Override
    public boolean handle(String action, String value, AdminCtx c) {
        if ("back".equals(action)) {
            c.openTab("list", null);
        }
        // Every action counts as handled, including ones other than "back".
        return true;
    }
}
