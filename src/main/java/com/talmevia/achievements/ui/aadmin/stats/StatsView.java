/*
 * Builds every UI command for the Stats section from the plugin's server records, achievement
 * config and player admin service, plus the view and page held by StatsTab. render fills five
 * summary tiles, one chip per View constant, the list header, the current page of rows and the
 * scan footer, in that order. rows builds the full list for the selected view; render and size
 * both use it, so the pager in StatsTab.handle counts the same rows that are drawn. render writes
 * back into the tab: it clamps tab.page and stores a fingerprint in tab.shown so row templates are
 * only re-appended when the page's shape changes. Non-admins get empty player-data lists and never
 * see the scan report.
 */
package com.talmevia.achievements.ui.aadmin.stats;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.service.ServerRecords;
import com.talmevia.achievements.service.players.PlayerAdminService;
import com.talmevia.achievements.service.players.StatsReport;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.AdminCtx;
import com.talmevia.achievements.ui.aadmin.Bind;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Renderer of the Stats section: summary tiles, view chips, a paged list of
 * rows with an optional rate bar, and the scan footer.
 *
 * <p>Views served from {@link ServerRecords} are real-time; the player-data
 * views ({@code top}, {@code recent}, {@code pending}) read the last
 * {@link StatsReport} scan.
 */
final class StatsView {

    /**
     * Template appended once per visible row into #StRows; row() then addresses each copy by index
     * with a prefix such as "#StRows[0] ".
     */
    private static final String ROW = "Pages/AchievementAdmin/AaStatsRow.ui";
    /**
     * Shared by first unlocks, recent rows and the scan note; times are shown in the server's
     * default zone, not the viewer's.
     */
    private static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault());

    /** Visible width of the rate bar inside the row. */
    private static final int BAR_WIDTH = 178;

    /** One rendered row in the currently selected view. */
    record Row(String action, String name, String sub, String value,
               /** Permille for the bar, -1 when the view has none. */
               int permille,
               /** Style.TextColor of the value. */
               String valueColor) {
    }

    private StatsView() {
    }

    /**
     * Order matters: report is read first, then nulled for non-admins, so every later use of
     * report (pending tile, empty text, scan label, note) treats a non-admin as if no scan had
     * run.
     */
    static void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, StatsTab tab) {
        String id = StatsTab.ID;
        AchievementPlugin plugin = c.plugin();
        ServerRecords records = plugin.getServerRecords();
        PlayerAdminService service = plugin.getPlayerAdminService();
        StatsReport report = tab.report(c);
        AchievementConfig config = plugin.getAchievementConfig();

        // --- the five tiles -------------------------------------------------
        int players = records != null ? records.getTotalPlayers() : 0;
        // The sum is kept in a long so that adding up every achievement's count does not wrap past
        // Integer.MAX_VALUE.
        long unlocks = 0L;
        if (records != null) {
            for (int n : records.unlockCounts().values()) {
                unlocks += n;
            }
        }
        // The subtitle says the records are still building whenever records are null or not yet
        // ready, even though the player count is still shown.
        tile(ui, 0, c.t("aadmin.stats.tile.players"), n(c, players),
                records != null && records.isReady()
                        ? c.t("aadmin.stats.tile.players_sub")
                        : c.t("aadmin.stats.tile.records_building"));
        tile(ui, 1, c.t("aadmin.stats.tile.unlocks"), n(c, unlocks),
                c.t("aadmin.stats.tile.unlocks_sub",
                        n(c, config.getActiveAchievements().size())));
        // Locale.ROOT always uses a dot, e.g. 25 unlocks over 10 players gives "2.5"; zero players
        // gives "0" instead of dividing by zero.
        String avg = players > 0
                ? String.format(Locale.ROOT, "%.1f", (double) unlocks / players)
                : "0";
        tile(ui, 2, c.t("aadmin.stats.tile.avg"), avg, c.t("aadmin.stats.tile.avg_sub"));

        // Read once here and reused for the scan button and the empty-list text below.
        boolean admin = c.mayAdmin();
        // the scan report stays hidden from non-admins
        if (!admin) {
            report = null;
        }
        tile(ui, 3, c.t("aadmin.stats.tile.pending"),
                report != null ? n(c, report.pendingTotal()) : "-",
                report != null
                        ? c.t("aadmin.stats.tile.pending_sub",
                        n(c, report.playersWithPending()), n(c, report.consolePending()))
                        : c.t("aadmin.stats.tile.no_scan"));
        // Falls back to 0 queued when the player admin service is missing.
        tile(ui, 4, c.t("aadmin.stats.tile.queue"),
                n(c, service != null ? service.queuedCount() : 0),
                c.t("aadmin.stats.tile.queue_sub"));

        // --- view chips -----------------------------------------------------
        StatsModel.View[] views = StatsModel.View.values();
        // Chips follow the enum's declaration order, so slot #StP0 is RARE and #StP7 is PENDING;
        // reordering View reorders the chips and their actions.
        for (int i = 0; i < views.length; i++) {
            String slot = "#StP" + i;
            AaUi.slot(ui, slot,
                    c.t("aadmin.stats.view." + views[i].name().toLowerCase(Locale.ROOT)),
                    tab.view == views[i], 60);
            // The action is "view:" plus the constant name, e.g. "view:FIRSTS", which
            // StatsTab.handle splits at the first colon and passes to View.valueOf.
            Bind.click(ev, slot + " #P", Bind.action(id, "view:" + views[i].name()));
        }
        // The hint key comes from the lower-case view name, e.g. RARE gives
        // "aadmin.stats.hint.rare".
        ui.set("#StHint.Text", c.t("aadmin.stats.hint."
                + tab.view.name().toLowerCase(Locale.ROOT)));

        // --- list header (column names differ per view) ---------------------
        ui.set("#StHName.Text", c.t(isPlayerView(tab.view)
                ? "aadmin.stats.head.player" : "aadmin.stats.head.achievement"));
        // Only RARE and COMMON rows carry a permille, so only they get a share heading; other
        // views leave the column blank.
        ui.set("#StHBar.Text", hasBar(tab.view) ? c.t("aadmin.stats.head.share") : "");
        ui.set("#StHValue.Text",
                c.t("aadmin.stats.head.value." + tab.view.name().toLowerCase(Locale.ROOT)));

        // --- rows -----------------------------------------------------------
        List<Row> all = rows(c, tab);
        // Written back so a page left beyond the end after the list shrinks is pulled in, e.g.
        // page 3 with 20 rows (2 pages) becomes page 1.
        tab.page = StatsModel.clampPage(tab.page, all.size());
        List<Row> visible = StatsModel.page(all, tab.page);

        // Fingerprint of the page's shape, e.g. "RARE|0|11|ach:foo"; row texts are rewritten on
        // every render below, so only the template structure is cached.
        String sig = tab.view + "|" + tab.page + "|" + visible.size()
                + "|" + (visible.isEmpty() ? "" : visible.get(0).action());
        // mount resets shown to null, so a freshly mounted body always gets its row templates
        // appended.
        if (!sig.equals(tab.shown)) {
            ui.clear("#StRows");
            for (int i = 0; i < visible.size(); i++) {
                ui.append("#StRows", ROW);
            }
            tab.shown = sig;
        }
        // Ranks continue across pages: on the second page (page 1) the first row is rank 1 * 11 +
        // 0 + 1 = 12.
        int rank = tab.page * StatsModel.PER_PAGE;
        for (int i = 0; i < visible.size(); i++) {
            row(ui, ev, visible.get(i), rank + i + 1, "#StRows[" + i + "] ");
        }
        // Shown exactly when the current page has no rows; its text is chosen below.
        ui.set("#StEmpty.Visible", visible.isEmpty());
        if (visible.isEmpty()) {
            String empty;
            // Checked in order: a non-admin on a player-data view, then a missing scan (running or
            // never run), then the view's own empty message.
            if (playerData(tab.view) && !admin) {
                empty = c.t("aadmin.stats.admin_only");
            } else if (playerData(tab.view) && report == null) {
                // distinguishes "still scanning" from "never ran"
                empty = c.t(tab.scanning(c) ? "aadmin.stats.scanning" : "aadmin.stats.tile.no_scan");
            } else {
                empty = c.t("aadmin.stats.empty."
                        + tab.view.name().toLowerCase(Locale.ROOT));
            }
            ui.set("#StEmpty.Text", empty);
        }
        // pages() never returns less than 1, so an empty list reads "1 / 1".
        ui.set("#StPage.Text", (tab.page + 1) + " / " + StatsModel.pages(all.size()));
        // Both buttons are always bound; StatsTab.handle clamps the result, so "next" on the last
        // page stays where it is.
        Bind.click(ev, "#StPrev", Bind.action(id, "page:prev"));
        Bind.click(ev, "#StNext", Bind.action(id, "page:next"));

        // --- footer ---------------------------------------------------------
        boolean scanning = tab.scanning(c);
        // without a report the button offers the first scan
        String scanLabel = scanning ? "aadmin.stats.scanning"
                : report == null ? "aadmin.stats.scan_first" : "aadmin.stats.scan";
        // Disabled for non-admins and while a scan runs, and the click is only bound in that same
        // case.
        AaUi.button(ui, "#StScan", c.t(scanLabel), admin && !scanning);
        if (admin && !scanning) {
            Bind.click(ev, "#StScan", Bind.action(id, "scan"));
        }
        // Without a report the note describes the live records; with one, the capped flag picks
        // the text, filled with the scan time and the scanned and known counts.
        ui.set("#StNote.Text", report == null
                ? c.t("aadmin.stats.note_records")
                : c.t(report.capped() ? "aadmin.stats.note_capped" : "aadmin.stats.note_scan",
                DATE_TIME.format(Instant.ofEpochMilli(report.at())),
                n(c, report.scanned()), n(c, report.known())));
    }

    /** Row count for the pager. */
    static int size(AdminCtx c, StatsTab tab) {
        // Rebuilds the whole list just to count it, so paging uses exactly the rows render would
        // show.
        return rows(c, tab).size();
    }

    /**
     * Returns rows in display order; a missing records object or report yields an empty list
     * rather than an error.
     */
    private static List<Row> rows(AdminCtx c, StatsTab tab) {
        if (playerData(tab.view) && !c.mayAdmin()) {
            return List.of(); // player data is for admins only
        }
        AchievementPlugin plugin = c.plugin();
        AchievementConfig config = plugin.getAchievementConfig();
        ServerRecords records = plugin.getServerRecords();
        StatsReport report = tab.report(c);
        // Any language not starting with "en" gets a decimal comma, e.g. "de" with permille 125
        // gives "12,5 %"; a null language keeps the dot.
        boolean comma = c.language() != null && !c.language().startsWith("en");
        List<Row> out = new ArrayList<>();

        switch (tab.view) {
            case RARE, NEVER, COMMON -> {
                if (records == null) {
                    return out;
                }
                // Only active achievements are scored; an id absent from the counts map counts as
                // 0 unlocks.
                List<StatsModel.Rate> rates = StatsModel.rates(config.getActiveAchievements(),
                        records.unlockCounts(), records.getTotalPlayers());
                List<StatsModel.Rate> list = tab.view == StatsModel.View.RARE
                        ? StatsModel.rare(rates)
                        : tab.view == StatsModel.View.NEVER
                                ? StatsModel.never(rates) : StatsModel.common(rates);
                for (StatsModel.Rate r : list) {
                    AchievementDefinition d = config.getAchievement(r.id());
                    String sub = r.id() + (d != null
                            ? " \u00b7 " + category(c, d.getCategory()) : "");
                    // NEVER rows carry permille -1, so row() hides their bar, and they get a
                    // dimmer value colour.
                    String value = tab.view == StatsModel.View.NEVER
                            ? c.t("aadmin.stats.value.never")
                            : c.t("aadmin.stats.value.rate", n(c, r.count()),
                            StatsModel.percent(r.permille(), comma));
                    out.add(new Row("ach:" + r.id(), name(c, r.id()), sub, value,
                            tab.view == StatsModel.View.NEVER ? -1 : r.permille(),
                            tab.view == StatsModel.View.NEVER ? "#5f6470ff" : "#c9c4baff"));
                }
            }
            case FIRSTS -> {
                if (records == null) {
                    return out;
                }
                // Firsts of achievements no longer in the config are dropped, so every row here
                // links to an existing achievement.
                for (Map.Entry<String, ServerRecords.FirstUnlock> e
                        : StatsModel.firsts(records.firsts(), id -> config.getAchievement(id) != null)) {
                    ServerRecords.FirstUnlock f = e.getValue();
                    out.add(new Row("ach:" + e.getKey(), name(c, e.getKey()),
                            c.t("aadmin.stats.value.first_by",
                                    f.playerName != null ? f.playerName : "?"),
                            DATE_TIME.format(Instant.ofEpochMilli(f.at)), -1, "#d4af6aff"));
                }
            }
            case DEAD -> {
                // Each mod counts as loaded only when its integration exists and reports itself
                // available; StatsModel.deadReason uses these flags for mod-specific trigger
                // types.
                StatsModel.Mods mods = new StatsModel.Mods(
                        plugin.getRpgLevelingIntegration() != null
                                && plugin.getRpgLevelingIntegration().isAvailable(),
                        plugin.getMmoIntegration() != null
                                && plugin.getMmoIntegration().isAvailable(),
                        plugin.getEndlessLevelingIntegration() != null
                                && plugin.getEndlessLevelingIntegration().isAvailable(),
                        plugin.getLevelingCoreIntegration() != null
                                && plugin.getLevelingCoreIntegration().isAvailable());
                // Scans all configured achievements, not only active ones; disabled ones are
                // skipped and manual ones come last, coloured differently from the rest.
                for (StatsModel.Dead d : StatsModel.dead(config.getAchievements(),
                        config::isCategoryActive, config::isDisabled, mods)) {
                    out.add(new Row("ach:" + d.id(), name(c, d.id()),
                            d.id() + " \u00b7 " + (d.type() != null ? d.type() : "-"),
                            c.t("aadmin.stats.dead." + d.reason()), -1,
                            "manual".equals(d.reason()) ? "#938f86ff" : "#e0a23cff"));
                }
            }
            case TOP -> {
                if (report == null) {
                    return out;
                }
                for (StatsReport.TopRow r : report.topPoints()) {
                    // Player rows link with "player:" plus the uuid, which StatsTab.handle opens
                    // in the players tab.
                    out.add(new Row("player:" + r.uuid(), r.name(),
                            c.t("aadmin.stats.value.unlocked", n(c, r.unlocked())),
                            c.t("aadmin.stats.value.points", n(c, r.points())), -1, "#d4af6aff"));
                }
            }
            case RECENT -> {
                if (report == null) {
                    return out;
                }
                for (StatsReport.RecentRow r : report.recent()) {
                    out.add(new Row("ach:" + r.achievementId(), name(c, r.achievementId()),
                            c.t("aadmin.stats.value.by", r.name()),
                            DATE_TIME.format(Instant.ofEpochMilli(r.at())), -1, "#c9c4baff"));
                }
            }
            case PENDING -> {
                if (report == null) {
                    return out;
                }
                for (StatsReport.PendingRow r : report.pending()) {
                    // The subtitle is left blank unless the player has queued console commands.
                    String sub = r.commands() > 0
                            ? c.t("aadmin.stats.value.console_cmds", n(c, r.commands())) : "";
                    out.add(new Row("player:" + r.uuid(), r.name(), sub,
                            c.t("aadmin.stats.value.pending", n(c, r.count())), -1, "#c9c4baff"));
                }
            }
        }
        return out;
    }

    /**
     * b is the indexed selector prefix with its trailing space, so every set targets one row copy.
     */
    private static void row(UICommandBuilder ui, UIEventBuilder ev, Row r, int rank, String b) {
        ui.set(b + "#SrRank.Text", String.valueOf(rank));
        // Names are cut at 52 characters and subtitles at 80.
        ui.set(b + "#SrName.Text", AaUi.ellipsis(r.name(), 52));
        ui.set(b + "#SrSub.Text", AaUi.ellipsis(r.sub(), 80));
        ui.set(b + "#SrValue.Text", r.value());
        ui.set(b + "#SrValue.Style.TextColor", r.valueColor());

        // A negative permille means no bar. For example, permille 250 over BAR_WIDTH 178 gives
        // round(44.5) = 45 px, and a width of 0 hides the fill but keeps the track.
        boolean bar = r.permille() >= 0;
        ui.set(b + "#SrTrack.Visible", bar);
        if (bar) {
            int w = StatsModel.bar(r.permille(), BAR_WIDTH);
            ui.set(b + "#SrFill.Visible", w > 0);
            Anchor a = new Anchor();
            a.setLeft(Value.of(1));
            a.setTop(Value.of(1));
            a.setWidth(Value.of(Math.max(0, w)));
            a.setHeight(Value.of(5));
            ui.setObject(b + "#SrFill.Anchor", a);
        }
        // The click is bound only when the row has an action.
        if (r.action() != null) {
            Bind.click(ev, b + "#SrBtn", Bind.action(StatsTab.ID, r.action()));
        }
    }

    /**
     * Tile index i selects the #StK, #StV and #StS labels with that suffix; a null subtitle
     * becomes an empty string.
     */
    private static void tile(UICommandBuilder ui, int i, String key, String value, String sub) {
        ui.set("#StK" + i + ".Text", key);
        ui.set("#StV" + i + ".Text", value);
        ui.set("#StS" + i + ".Text", sub == null ? "" : sub);
    }

    /**
     * RECENT is player data but is listed by achievement, so only TOP and PENDING get the player
     * column heading.
     */
    private static boolean isPlayerView(StatsModel.View v) {
        return v == StatsModel.View.TOP || v == StatsModel.View.PENDING;
    }

    private static boolean playerData(StatsModel.View v) {
        return v == StatsModel.View.TOP || v == StatsModel.View.RECENT
                || v == StatsModel.View.PENDING;
    }

    private static boolean hasBar(StatsModel.View v) {
        return v == StatsModel.View.RARE || v == StatsModel.View.COMMON;
    }

    /**
     * A null, blank or echoed-key result from c.t counts as a missing translation.
     */
    private static String name(AdminCtx c, String achievementId) {
        // falls back to the id when no translation exists
        String key = "achievements.name." + achievementId;
        String t = c.t(key);
        return t == null || t.isBlank() || t.equals(key) ? achievementId : t;
    }

    /**
     * A null category gives an empty string; an untranslated one shows its raw name.
     */
    private static String category(AdminCtx c, String category) {
        if (category == null) {
            return "";
        }
        String key = "achievements.book.cat." + category;
        String t = c.t(key);
        return t == null || t.isBlank() || t.equals(key) ? category : t;
    }

    /**
     * Digits are grouped by the viewer's language. Any RuntimeException, such as
     * Locale.forLanguageTag rejecting a null language, falls back to plain digits.
     */
    private static String n(AdminCtx c, long value) {
        try {
            return NumberFormat.getIntegerInstance(Locale.forLanguageTag(c.language()))
                    .format(value);
        } catch (RuntimeException e) {
            return String.valueOf(value);
        }
    }
}
