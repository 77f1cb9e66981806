package com.talmevia.achievements.ui.aadmin.stats;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.service.players.PlayerAdminService;
import com.talmevia.achievements.service.players.StatsReport;
import com.talmevia.achievements.ui.aadmin.AdminCtx;
import com.talmevia.achievements.ui.aadmin.AdminTab;
import com.talmevia.achievements.ui.aadmin.Tone;

/**
 * Admin-panel Stats section. The last {@link StatsReport scan} is taken from
 * the player admin service, which also runs the scan asynchronously.
 *
 * <p>Player-data views ({@code top}, {@code recent}, {@code pending}) need the
 * admin permission.
 */
public final class StatsTab implements AdminTab {

    static final String ID = "stats";
    static final String DOC = "Pages/AchievementAdmin/AaStats.ui";

    /**
     * View and page live on the tab across renders. Every successful view change resets the page
     * to 0.
     */
    StatsModel.View view = StatsModel.View.RARE;
    int page;

    /** Last rendered list fingerprint - skips the row rebuild when nothing changed. */
    String shown;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void open(String arg, AdminCtx c) {
        // A null argument keeps both view and page. An unknown name is ignored, and only a valid
        // name resets the page.
        if (arg != null) {
            try {
                this.view = StatsModel.View.valueOf(arg);
                this.page = 0;
            } catch (IllegalArgumentException ignored) {
                // unknown view name - keep the current view
            }
        }
    }

    @Override
    public void mount(UICommandBuilder ui, AdminCtx c) {
        ui.append("#TabBody", DOC);
        // Forces the next render to rebuild the row slots inside the freshly appended document.
        shown = null;
    }

    @Override
    public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        StatsView.render(ui, ev, c, this);
    }

    @Override
    public boolean handle(String action, String value, AdminCtx c) {
        // Actions have the form "verb:arg". Only the first colon splits, so the argument may
        // itself contain colons.
        int colon = action.indexOf(':');
        String verb = colon < 0 ? action : action.substring(0, colon);
        String arg = colon < 0 ? null : action.substring(colon + 1);
        switch (verb) {
            case "view" -> {
                try {
                    this.view = StatsModel.View.valueOf(arg);
                } catch (IllegalArgumentException | NullPointerException e) {
                    // Unlike open(), a missing or unknown view name falls back to RARE here
                    // instead of keeping the current view.
                    this.view = StatsModel.View.RARE;
                }
                this.page = 0;
                return true;
            }
            case "page" -> {
                int size = StatsView.size(c, this);
                // Any argument other than next or prev keeps the page, but the result is still
                // clamped to the current row count.
                int p = "next".equals(arg) ? page + 1 : "prev".equals(arg) ? page - 1 : page;
                this.page = StatsModel.clampPage(p, size);
                return true;
            }
            case "scan" -> {
                // The permission is checked here as well as in the view, which only disables the
                // button.
                if (!c.mayAdmin()) {
                    return false;
                }
                scan(c);
                return true;
            }
            case "ach" -> {
                // cross-links achievement rows into the editor
                if (arg != null && c.plugin().getAchievementConfig().getAchievement(arg) != null) {
                    c.openTab("editor", arg);
                    return true;
                }
                return false;
            }
            case "player" -> {
                if (arg != null) {
                    // Always reports the action as handled, even when there is no player argument.
                    c.openTab("players", arg);
                }
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** The last scan, null when none ran or the service is missing. */
    StatsReport report(AdminCtx c) {
        PlayerAdminService s = c.plugin().getPlayerAdminService();
        return s != null ? s.lastReport() : null;
    }

    /** Whether a scan is in flight - drives the button + placeholder state. */
    boolean scanning(AdminCtx c) {
        PlayerAdminService s = c.plugin().getPlayerAdminService();
        return s != null && s.isScanning();
    }

    private void scan(AdminCtx c) {
        PlayerAdminService s = c.plugin().getPlayerAdminService();
        if (s == null) {
            return;
        }
        // Only a null report is acted on, by showing a failure status. A non-null report is not
        // handled here.
        c.whenDone(
                s.scanAsync(),
                report -> {
                    if (report == null) {
                        c.status(c.t("aadmin.stats.scan_failed"), Tone.BAD);
                    }
                });
    }
}
