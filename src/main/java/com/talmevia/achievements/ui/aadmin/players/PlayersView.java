/*
 * Renders the Players admin tab into a UI command builder and an event builder: a filterable,
 * paged player list on the left and a detail card with four sub-tabs on the right. render draws
 * the list first and then the card, and both read only the PlayersTab state and its loaded
 * snapshot. Each row section builds a signature of its visible ids and compares it with the
 * matching Shown field kept on the tab. It clears and re-appends row templates only when that
 * signature differs, but it rewrites every row's contents and rebinds its click on every render.
 * Each click is bound as a "players" action whose text starts with a verb prefix such as "sel:" or
 * "apage:". The achievement, reward and log page numbers are clamped and written back into the tab
 * while drawing.
 */
package com.talmevia.achievements.ui.aadmin.players;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.service.players.AuditEntry;
import com.talmevia.achievements.service.players.PlayerHit;
import com.talmevia.achievements.service.players.PlayerSnapshot;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.AdminCtx;
import com.talmevia.achievements.ui.aadmin.Bind;
import com.talmevia.achievements.ui.aadmin.editor.model.Pack;
import com.talmevia.achievements.ui.book.Items;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Renderer for the Players tab: the searchable, paged player list on the left and
 * the tabbed detail card on the right, drawn from the tab's current state and snapshot.
 */
final class PlayersView {
    /**
     * Private constructor: the class has only static members and is never instantiated.
     */
    private PlayersView() {}

    /**
     * Row templates appended once per visible entry; each appended copy is then addressed by
     * index, as in "#PlRows[2] ".
     */
    private static final String ROW = "Pages/AchievementAdmin/AaPlayersRow.ui";
    private static final String ACH_ROW = "Pages/AchievementAdmin/AaPlayersAch.ui";
    private static final String REW_ROW = "Pages/AchievementAdmin/AaPlayersRew.ui";
    private static final String LOG_ROW = "Pages/AchievementAdmin/AaPlayersLog.ui";

    /**
     * Status dot textures: on and off mark player presence, while done, open and gone mark an
     * achievement row as unlocked, still locked or not known.
     */
    private static final String DOT_ON = "Achievements/dot-ok.png";
    private static final String DOT_OFF = "Achievements/dot-common.png";
    private static final String DOT_DONE = "Achievements/dot-gold.png";
    private static final String DOT_OPEN = "Achievements/dot-slate.png";
    private static final String DOT_GONE = "Achievements/dot-danger.png";

    /**
     * Row background colours, the second used for the currently selected row in every list.
     */
    private static final String FILL = "#0f141dff";
    private static final String FILL_SEL = "#151c27ff";

    // Number of stat rows the stat panel holds.
    private static final int STAT_SLOTS = 18;

    // Widths available to the filter pills and the detail card's label strip.
    private static final int LIST_WIDTH = 280;
    /**
     * CARD_WIDTH bounds the info strip beside the sub-tab pills, which gets CARD_WIDTH minus the
     * summed pill widths minus 10.
     */
    private static final int CARD_WIDTH = 668;
    /**
     * Pills per filter row; at most two rows are drawn, so slots #PlF0 to #PlF5 are the only
     * filter slots touched.
     */
    private static final int FILTER_SLOTS = 3;

    /** What is on screen right now, so a repaint that did not change the rows leaves them alone. */
    static final class Shown {
        /**
         * Each field holds the signature the matching container's rows were last built from; null
         * never equals a computed signature, so the next render rebuilds that container.
         */
        String list, ach, rew, log;
        /**
         * Clearing all four fields makes the next render of every section clear and re-append its
         * rows.
         */
        void reset() { list = ach = rew = log = null; }
    }

    /**
     * push is passed through to both halves and only controls whether the search field values are
     * overwritten from tab state.
     */
    static void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, PlayersTab tab, boolean push) {
        renderList(ui, ev, c, tab, push);
        renderCard(ui, ev, c, tab, push);
    }

    // ---- player list ----

    private static void renderList(UICommandBuilder ui, UIEventBuilder ev,
                                   AdminCtx c, PlayersTab tab, boolean push) {
        // Action namespace passed to Bind.action for every control bound in this method.
        String id = "players";
        ui.set("#PlSearch.PlaceholderText", c.t("aadmin.players.search_ph"));
        // Without push the search box keeps whatever value the client already has, so text being
        // typed is not replaced on each repaint.
        if (push) ui.set("#PlSearch.Value", tab.query);
        Bind.input(ev, "#PlSearch", Bind.action(id, "in:search"));

        // Counts come from all hits, not the filtered list, so the pill numbers stay the same
        // whichever filter is active; for 10 hits with 3 online the pills read All 10, Online 3,
        // Offline 7.
        int online = 0;
        for (PlayerHit h : tab.hits) if (h.online()) online++;
        int all = tab.hits.size();
        filters(ui, ev, tab, new String[] {
            c.t("aadmin.players.filter.all", all),
            c.t("aadmin.players.filter.online", online),
            c.t("aadmin.players.filter.offline", all - online)});

        // The filter is applied first and paging second, so the page count and page label below
        // both reflect the filtered size.
        List<PlayerHit> filtered = tab.filteredHits();
        List<PlayerHit> visible = PlayersModel.page(filtered, tab.page, PlayersModel.PLAYERS_PER_PAGE);

        // The signature is each visible uuid followed by "|", so the same players in the same
        // order reuse the existing rows while any change in membership or order rebuilds them.
        StringBuilder sig = new StringBuilder();
        for (PlayerHit h : visible) sig.append(h.uuid()).append('|');
        if (!sig.toString().equals(tab.shown.list)) {
            ui.clear("#PlRows");
            for (int i = 0; i < visible.size(); i++) ui.append("#PlRows", ROW);
            tab.shown.list = sig.toString();
        }
        // Contents are written on every render, even when rows were reused, so selection, online
        // state, counts and queue badges stay current.
        for (int i = 0; i < visible.size(); i++) {
            playerRow(ui, ev, c, tab, visible.get(i), "#PlRows[" + i + "] ");
        }
        ui.set("#PlEmpty.Visible", visible.isEmpty());
        // The empty message depends on whether a search query is typed, so an empty result from a
        // search reads differently from having no players at all.
        if (visible.isEmpty()) {
            ui.set("#PlEmpty.Text", c.t(tab.query.isBlank()
                ? "aadmin.players.empty" : "aadmin.players.empty_search"));
        }

        int pages = PlayersModel.pages(filtered.size(), PlayersModel.PLAYERS_PER_PAGE);
        // The label shows the clamped page plus one over the page count, e.g. clamped page 0 of 3
        // pages reads "1 / 3"; tab.page itself is not written back here.
        ui.set("#PlPage.Text", PlayersModel.clampPage(tab.page, filtered.size(), PlayersModel.PLAYERS_PER_PAGE)
            + 1 + " / " + pages);
        Bind.click(ev, "#PlPrev", Bind.action(id, "page:prev"));
        Bind.click(ev, "#PlNext", Bind.action(id, "page:next"));

        // A negative known count is shown as 0 through Math.max.
        ui.set("#PlNote.Text", c.t("aadmin.players.note", PlayerText.n(c, Math.max(0, tab.known))));
    }

    private static void playerRow(UICommandBuilder ui, UIEventBuilder ev,
                                  AdminCtx c, PlayersTab tab, PlayerHit h, String b) {
        // The comparison calls equals on the row's uuid, so a null tab.selected simply marks no
        // row as selected.
        boolean sel = h.uuid().equals(tab.selected);
        ui.set(b + "#PrBar.Visible", sel);
        AaUi.color(ui, b + "#PrFill", sel ? FILL_SEL : FILL);
        ui.set(b + "#PrInit.Text", PlayersModel.initial(h.name()));
        // The initial letter is gold for online players and grey for offline ones, matching the
        // subtitle colour below.
        ui.set(b + "#PrInit.Style.TextColor", h.online() ? "#d4af6aff" : "#5f6470ff");
        ui.set(b + "#PrName.Text", AaUi.ellipsis(h.name(), 20));
        AaUi.texture(ui, b + "#PrDot", h.online() ? DOT_ON : DOT_OFF);
        // Subtitle chooses among online with a world name, online without one, or offline with a
        // relative time since last seen.
        ui.set(b + "#PrSub.Text", h.online()
            ? (h.world() != null ? c.t("aadmin.players.online_world", h.world())
                : c.t("aadmin.players.online"))
            : c.t("aadmin.players.offline_ago", PlayerText.ago(c, h.lastSeenMillis())));
        ui.set(b + "#PrSub.Style.TextColor", h.online() ? "#9fd9bcff" : "#5f6470ff");
        // A negative unlocked count leaves the count label empty instead of printing the number.
        ui.set(b + "#PrCount.Text", h.unlocked() >= 0
            ? c.t("aadmin.players.row_unlocked", h.unlocked()) : "");

        // The queue badge is visible only for a positive count of queued operations, and its label
        // is written only in that case.
        ui.set(b + "#PrQ.Visible", h.queuedOps() > 0);
        if (h.queuedOps() > 0) {
            ui.set(b + "#PrQLabel.Text", c.t("aadmin.players.queued_n", h.queuedOps()));
        }
        // Selecting a row sends "sel:" followed by the player's uuid.
        Bind.click(ev, b + "#PrBtn", Bind.action("players", "sel:" + h.uuid()));
    }

    // ---- detail card ----

    private static void renderCard(UICommandBuilder ui, UIEventBuilder ev,
                                   AdminCtx c, PlayersTab tab, boolean push) {
        // The card shows only when a snapshot exists and belongs to the selected uuid, so a
        // snapshot left over from a previously selected player stays hidden until the new one
        // replaces it.
        PlayerSnapshot s = tab.snapshot;
        boolean show = s != null && s.uuid().equals(tab.selected);
        ui.set("#PlDetail.Visible", show);
        ui.set("#PlNone.Visible", !show);
        if (!show) {
            // Placeholder text: no selection gives "none", a selection while loading gives
            // "loading", and a selection with nothing loaded and not loading gives "no_data".
            ui.set("#PlNone.Text", c.t(tab.selected == null ? "aadmin.players.none"
                : tab.loading ? "aadmin.players.loading" : "aadmin.players.no_data"));
            return;
        }
        String id = "players";
        // Write permission gates every mutating button below, both its enabled look and whether
        // any click is bound.
        boolean write = c.mayWrite();

        ui.set("#PlInit.Text", PlayersModel.initial(s.name()));
        ui.set("#PlName.Text", AaUi.ellipsis(s.name(), 24));
        ui.set("#PlUuid.Text", s.uuid().toString());
        AaUi.texture(ui, "#PlStDot", s.online() ? DOT_ON : DOT_OFF);
        ui.set("#PlStText.Text", s.online()
            ? (s.world() != null ? c.t("aadmin.players.online_world", s.world())
                : c.t("aadmin.players.online"))
            : c.t("aadmin.players.offline_since", PlayerText.dateTime(s.lastSeenMillis()),
                PlayerText.ago(c, s.lastSeenMillis())));

        // Reload is always shown and bound, also while loading.
        ui.set("#PlReload.Text", c.t(tab.loading ? "aadmin.players.loading_short"
            : "aadmin.players.reload"));
        Bind.click(ev, "#PlReload", Bind.action(id, "reload"));

        // The offline strip, with the count of queued operations, appears only for offline
        // players.
        ui.set("#PlOff.Visible", !s.online());
        if (!s.online()) {
            ui.set("#PlOffText.Text", c.t("aadmin.players.offline_strip", s.queued().size()));
        }

        // The main figure counts only active achievements the player has, while the sub line
        // counts every unlock; with 40 active, 25 of them held plus 3 inactive unlocks, it reads
        // "25 / 40" over a sub line of 28.
        AchievementConfig config = c.plugin().getAchievementConfig();
        int total = config.getActiveAchievements().size();
        int unlockedActive = 0;
        for (var d : config.getActiveAchievements()) if (s.has(d.getId())) unlockedActive++;
        tile(ui, 0, c.t("aadmin.players.tile.unlocked"),
            PlayerText.n(c, unlockedActive) + " / " + PlayerText.n(c, total),
            c.t("aadmin.players.tile.unlocked_sub", PlayerText.n(c, s.unlocked().size())));
        tile(ui, 1, c.t("aadmin.players.tile.points"), PlayerText.n(c, s.points()),
            c.t("aadmin.players.tile.points_sub"));
        // The active title id is looked up as an achievement, and title text exists only when that
        // achievement is found and defines a title; otherwise the tile shows the no-title text and
        // an empty sub line.
        var titleDef = s.activeTitle() != null ? config.getAchievement(s.activeTitle()) : null;
        String titleText = titleDef != null && titleDef.getTitle() != null
            ? PlayerText.title(c, titleDef.getTitle().getId()) : null;
        tile(ui, 2, c.t("aadmin.players.tile.title"),
            titleText != null ? AaUi.ellipsis(titleText, 18) : c.t("aadmin.players.tile.no_title"),
            titleText != null ? AaUi.ellipsis(PlayerText.name(c, s.activeTitle()), 26) : "");
        // Pending tile: the number of pending rewards, with the delivery history size in its sub
        // line.
        tile(ui, 3, c.t("aadmin.players.tile.pending"), PlayerText.n(c, s.pending().size()),
            c.t("aadmin.players.tile.pending_sub", PlayerText.n(c, s.history().size())));

        // The enabled conditions here and the binding conditions below are the same expressions,
        // so a disabled button never has a click bound; change both together.
        AaUi.button(ui, "#PlGive", c.t("aadmin.players.btn.give"), write);
        AaUi.button(ui, "#PlTake", c.t("aadmin.players.btn.take"), write && s.points() > 0);
        AaUi.button(ui, "#PlClrTitle", c.t("aadmin.players.btn.clear_title"),
            write && s.activeTitle() != null);
        if (write) Bind.click(ev, "#PlGive", Bind.action(id, "give"));
        if (write && s.points() > 0) Bind.click(ev, "#PlTake", Bind.action(id, "take"));
        if (write && s.activeTitle() != null) {
            Bind.click(ev, "#PlClrTitle", Bind.action(id, "cleartitle"));
        }
        ui.set("#PlViewOnly.Text", write ? "" : c.t("aadmin.players.view_only"));

        // Sub-tab pills; their widths are summed so the info strip gets what is left.
        PlayersModel.Sub[] subs = PlayersModel.Sub.values();
        // Labels are indexed by each Sub constant's position, so their order must follow
        // Sub.values(): achievements, rewards, stats, log.
        String[] labels = new String[] {
            c.t("aadmin.players.sub.ach"),
            c.t("aadmin.players.sub.rew", s.pending().size()),
            c.t("aadmin.players.sub.stat"),
            c.t("aadmin.players.sub.log")};
        int pills = 0;
        for (int i = 0; i < subs.length; i++) {
            pill(ui, ev, "#PlT" + i, labels[i], tab.sub == subs[i], "sub:" + subs[i].name());
            // Each pill adds its measured width at a minimum of 60 plus 4 of spacing, and the
            // total is subtracted from CARD_WIDTH for the info strip.
            pills += AaUi.pillWidth(labels[i], 60) + 4;
        }

        // All four panels get a visibility value, but only the active one is redrawn below; hidden
        // panels keep whatever they last showed.
        ui.set("#PlAch.Visible", tab.sub == PlayersModel.Sub.ACH);
        ui.set("#PlRew.Visible", tab.sub == PlayersModel.Sub.REW);
        ui.set("#PlStat.Visible", tab.sub == PlayersModel.Sub.STAT);
        ui.set("#PlLog.Visible", tab.sub == PlayersModel.Sub.LOG);
        switch (tab.sub) {
            case ACH -> renderAch(ui, ev, c, tab, s, push, write);
            case REW -> renderRew(ui, ev, c, tab, s, write);
            case STAT -> renderStat(ui, c, s);
            case LOG -> renderLog(ui, ev, c, tab, write);
        }

        // Info strip beside the pills: only the achievements sub-tab shows a count here,
        // cut to the width the pills leave.
        String info = tab.sub == PlayersModel.Sub.ACH
            ? c.t("aadmin.players.tab_info", PlayerText.n(c, achRows(c, tab).size())) : "";
        ui.set("#PlTabInfo.Text", Pack.fit(info, CARD_WIDTH - pills - 10, text -> Pack.textWidth(text, 11.0)));
    }

    private static void filters(UICommandBuilder ui, UIEventBuilder ev,
                                PlayersTab tab, String[] labels) {
        // Filter order must match the label order built in renderList, since label index i pairs
        // with filters[i].
        PlayersModel.Filter[] filters = {PlayersModel.Filter.ALL,
            PlayersModel.Filter.ONLINE, PlayersModel.Filter.OFFLINE};
        List<Integer> widths = new ArrayList<>(labels.length);
        for (String l : labels) widths.add(AaUi.pillWidth(l, 60) + 4);
        // Pack.rows returns, per row, the label indices that fit in LIST_WIDTH with at most
        // FILTER_SLOTS each; rows beyond the second are not drawn.
        List<List<Integer>> rows = Pack.rows(widths, LIST_WIDTH, FILTER_SLOTS);
        int shown = Math.min(2, rows.size());

        boolean[] used = new boolean[2 * FILTER_SLOTS];
        for (int r = 0; r < shown; r++) {
            List<Integer> row = rows.get(r);
            for (int k = 0; k < row.size(); k++) {
                int i = row.get(k);
                // Slots are numbered row-major, e.g. the first pill of the second row lands in
                // slot 3.
                int slot = r * FILTER_SLOTS + k;
                used[slot] = true;
                pill(ui, ev, "#PlF" + slot, labels[i], tab.filter == filters[i],
                    "filter:" + filters[i].name());
            }
        }
        // Every slot not filled this time is hidden, so a pill from an earlier, different layout
        // does not linger.
        for (int slot = 0; slot < used.length; slot++) {
            if (!used[slot]) ui.set("#PlF" + slot + ".Visible", false);
        }
        ui.set("#PlFGap.Visible", shown > 1);
        ui.set("#PlFRow1.Visible", shown > 1);
        // Filter area height is 52 with two rows, including the gap, and 24 with one.
        AaUi.height(ui, "#PlFilters", shown > 1 ? 52 : 24);
    }

    /**
     * Writes tile i's key, value and sub texts; a null sub is shown as empty.
     */
    private static void tile(UICommandBuilder ui, int i, String key, String value, String sub) {
        ui.set("#PlK" + i + ".Text", key);
        ui.set("#PlV" + i + ".Text", value);
        ui.set("#PlS" + i + ".Text", sub == null ? "" : sub);
    }

    // ---- achievements ----

    /** Rows the Achievements sub-tab shows, after the search and filter are applied. */
    static List<PlayersModel.AchRow> achRows(AdminCtx c, PlayersTab tab) {
        // Without a snapshot there are no rows, which also makes the info strip count zero.
        if (tab.snapshot == null) return List.of();
        AchievementConfig config = c.plugin().getAchievementConfig();
        // Rows are built from all configured achievements, not just active ones, with display
        // names from PlayerText and the disabled flag from the config; filter and query are then
        // applied.
        List<PlayersModel.AchRow> rows = PlayersModel.rows(config.getAchievements(),
            tab.snapshot, id -> PlayerText.name(c, id), config::isDisabled);
        return PlayersModel.filter(rows, tab.achFilter, tab.achQuery);
    }

    private static void renderAch(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                                  PlayersTab tab, PlayerSnapshot s, boolean push, boolean write) {
        String id = "players";
        ui.set("#PlAQ.PlaceholderText", c.t("aadmin.players.ach_search_ph"));
        // As with the player search, the query field is overwritten only when push is set.
        if (push) ui.set("#PlAQ.Value", tab.achQuery);
        Bind.input(ev, "#PlAQ", Bind.action(id, "in:aq"));

        PlayersModel.AchFilter[] filters = PlayersModel.AchFilter.values();
        for (int i = 0; i < filters.length; i++) {
            // Filter pill labels use translation keys built from each lower-cased AchFilter name.
            pill(ui, ev, "#PlA" + i, c.t("aadmin.players.af." + filters[i].name().toLowerCase()),
                tab.achFilter == filters[i], "af:" + filters[i].name());
        }

        List<PlayersModel.AchRow> rows = achRows(c, tab);
        // The clamped page is stored back so that when the filter or query shrinks the list, the
        // shown page and later prev and next clicks start from a valid page.
        tab.achPage = PlayersModel.clampPage(tab.achPage, rows.size(), PlayersModel.ACH_PER_PAGE);
        List<PlayersModel.AchRow> visible = PlayersModel.page(rows, tab.achPage, PlayersModel.ACH_PER_PAGE);
        ui.set("#PlAPage.Text", tab.achPage + 1 + " / "
            + PlayersModel.pages(rows.size(), PlayersModel.ACH_PER_PAGE));
        Bind.click(ev, "#PlAPrev", Bind.action(id, "apage:prev"));
        Bind.click(ev, "#PlANext", Bind.action(id, "apage:next"));

        String sig = sigOf(visible.stream().map(PlayersModel.AchRow::id).toList());
        if (!sig.equals(tab.shown.ach)) {
            ui.clear("#PlARows");
            for (int i = 0; i < visible.size(); i++) ui.append("#PlARows", ACH_ROW);
            tab.shown.ach = sig;
        }
        for (int i = 0; i < visible.size(); i++) {
            achRow(ui, ev, c, tab, s, visible.get(i), "#PlARows[" + i + "] ");
        }
        ui.set("#PlAEmpty.Visible", visible.isEmpty());
        if (visible.isEmpty()) ui.set("#PlAEmpty.Text", c.t("aadmin.players.ach_empty"));

        // The selection is looked up in all filtered rows, not only the visible page, so a
        // selected achievement on another page still drives the action buttons.
        PlayersModel.AchRow sel = PlayersModel.find(rows, tab.achSel);
        PlayersModel.Actions a = PlayersModel.actions(sel, write);
        actionButton(ui, ev, "#PlAGrant", c.t("aadmin.players.btn.grant"), a.grant(), "act:grant");
        actionButton(ui, ev, "#PlARevoke", c.t("aadmin.players.btn.revoke"), a.revoke(), "act:revoke");
        actionButton(ui, ev, "#PlAReset", c.t("aadmin.players.btn.reset"), a.reset(), "act:reset");
        actionButton(ui, ev, "#PlAProg", c.t("aadmin.players.btn.progress"), a.progress(), "act:progress");
        actionButton(ui, ev, "#PlATitle", c.t("aadmin.players.btn.title"), a.title(), "act:title");
    }

    private static void achRow(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                               PlayersTab tab, PlayerSnapshot s, PlayersModel.AchRow r, String b) {
        // The dot shows an unknown achievement first, then unlocked in gold, else still-locked
        // slate.
        boolean sel = r.id().equals(tab.achSel);
        ui.set(b + "#PaBar.Visible", sel);
        AaUi.color(ui, b + "#PaFill", sel ? FILL_SEL : FILL);
        AaUi.texture(ui, b + "#PaDot", !r.known() ? DOT_GONE
            : r.unlocked() ? DOT_DONE : DOT_OPEN);
        ui.set(b + "#PaName.Text", AaUi.ellipsis(r.name(), 42));
        ui.set(b + "#PaName.Style.TextColor", r.unlocked() ? "#eef0f4ff" : "#c9c4baff");
        ui.set(b + "#PaId.Text", r.id());

        // State text precedence: unlocked, with a date only when at is positive, then manual, then
        // a totals row with negative baseline, else progress capped at the count, so progress 12
        // of count 10 reads "10 / 10".
        String state, color = "#938f86ff";
        if (r.unlocked()) {
            state = r.at() > 0
                ? c.t("aadmin.players.ach.unlocked_at", PlayerText.date(r.at()))
                : c.t("aadmin.players.ach.unlocked");
            color = "#d4af6aff";
        } else if (r.manual()) {
            state = c.t("aadmin.players.ach.manual");
        } else if (r.totals() && r.baseline() < 0) {
            state = c.t("aadmin.players.ach.baseline_next");
        } else {
            state = c.t("aadmin.players.ach.progress",
                PlayerText.n(c, Math.min(r.progress(), r.count())), PlayerText.n(c, r.count()));
            // Progress text is brighter once some progress exists; zero progress keeps the default
            // grey.
            if (r.progress() > 0) color = "#c9c4baff";
        }
        ui.set(b + "#PaState.Text", state);
        ui.set(b + "#PaState.Style.TextColor", color);

        // Chip precedence runs gone, then active title, then disabled, then totals; a row matching
        // none passes null.
        String chip = !r.known() ? c.t("aadmin.players.chip.gone")
            : r.activeTitle() ? c.t("aadmin.players.chip.title")
            : r.disabled() ? c.t("aadmin.players.chip.disabled")
            : r.totals() ? c.t("aadmin.players.chip.any") : null;
        // The chip outline is red for unknown achievements and gold for the active title, else
        // neutral.
        String line = !r.known() ? "#9a3346ff" : r.activeTitle() ? "#8a7444ff" : "#2a3240ff";
        AaUi.chip(ui, b + "#PaChip", chip,
            r.activeTitle() ? "#e9d3a0ff" : "#938f86ff", line);

        Bind.click(ev, b + "#PaBtn", Bind.action("players", "asel:" + r.id()));
    }

    // ---- rewards ----

    private static void renderRew(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                                  PlayersTab tab, PlayerSnapshot s, boolean write) {
        String id = "players";
        List<PlayerSnapshot.Pending> all = s.pending();
        ui.set("#PlRHead.Text", c.t("aadmin.players.rew_head", all.size()));
        // The page is clamped and stored back, so delivering or removing the last reward on a page
        // moves the view to a valid page.
        tab.rewPage = PlayersModel.clampPage(tab.rewPage, all.size(), PlayersModel.REW_PER_PAGE);
        List<PlayerSnapshot.Pending> visible = PlayersModel.page(all, tab.rewPage, PlayersModel.REW_PER_PAGE);
        ui.set("#PlRPage.Text", tab.rewPage + 1 + " / "
            + PlayersModel.pages(all.size(), PlayersModel.REW_PER_PAGE));
        Bind.click(ev, "#PlRPrev", Bind.action(id, "rpage:prev"));
        Bind.click(ev, "#PlRNext", Bind.action(id, "rpage:next"));

        // The signature is built from pending uids, so delivering one reward rebuilds the rows.
        String sig = sigOf(visible.stream().map(PlayerSnapshot.Pending::uid).toList());
        if (!sig.equals(tab.shown.rew)) {
            ui.clear("#PlRRows");
            for (int i = 0; i < visible.size(); i++) ui.append("#PlRRows", REW_ROW);
            tab.shown.rew = sig;
        }
        for (int i = 0; i < visible.size(); i++) {
            rewRow(ui, ev, c, tab, visible.get(i), "#PlRRows[" + i + "] ");
        }
        ui.set("#PlREmpty.Visible", visible.isEmpty());
        if (visible.isEmpty()) ui.set("#PlREmpty.Text", c.t("aadmin.players.rew_empty"));

        // Summary of the delivery history, from its first entry.
        PlayerSnapshot.History last = s.history().isEmpty() ? null : s.history().get(0);
        ui.set("#PlRHist.Text", last == null
            ? c.t("aadmin.players.hist_none")
            : c.t("aadmin.players.hist_last", s.history().size(),
                PlayerText.dateTime(last.at()), PlayerText.name(c, last.sourceAchievement())));

        // The selection counts only while that uid is still pending, so after a reload removes it,
        // Deliver and Remove turn off.
        boolean hasSel = s.pendingByUid(tab.rewSel) != null;
        actionButton(ui, ev, "#PlRDeliver", c.t("aadmin.players.btn.deliver"), write && hasSel, "deliver");
        actionButton(ui, ev, "#PlRAll", c.t("aadmin.players.btn.deliver_all"),
            write && !all.isEmpty(), "deliverall");
        actionButton(ui, ev, "#PlRRemove", c.t("aadmin.players.btn.remove"), write && hasSel, "remove");
    }

    private static void rewRow(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                               PlayersTab tab, PlayerSnapshot.Pending p, String b) {
        boolean sel = p.uid().equals(tab.rewSel);
        ui.set(b + "#PwBar.Visible", sel);
        AaUi.color(ui, b + "#PwFill", sel ? FILL_SEL : FILL);

        // Only item rewards can get an icon, and only when Items.valid returns an id; every other
        // case shows the bag instead.
        boolean item = "item".equals(p.type());
        String valid = item ? Items.valid(p.what()) : null;
        ui.set(b + "#PwIcon.Visible", valid != null);
        if (valid != null) ui.set(b + "#PwIcon.ItemId", valid);
        ui.set(b + "#PwBag.Visible", valid == null);

        // Items show their name followed by the amount, loot bags use translated text, and any
        // other type is shown as "/" plus its value.
        if (item) {
            ui.set(b + "#PwName.TextSpans", Message.join(
                Items.name(p.what()), Message.raw("  x" + p.amount())));
        } else if ("lootbag".equals(p.type())) {
            ui.set(b + "#PwName.Text",
                AaUi.ellipsis(c.t("aadmin.players.rew.lootbag", String.valueOf(p.what())), 44));
        } else {
            ui.set(b + "#PwName.Text", AaUi.ellipsis("/" + p.what(), 44));
        }

        String sub = PlayerText.name(c, p.sourceAchievement()) + " · "
            + PlayerText.dateTime(p.earnedAt());
        // Partial collection is appended only when the collected count is positive.
        if (p.collected() > 0) {
            sub += " · " + c.t("aadmin.players.rew.partly", p.collected());
        }
        ui.set(b + "#PwSub.Text", AaUi.ellipsis(sub, 70));

        // Command rewards pick a key by executor, where "player" in any case counts as run by the
        // player and anything else as console; console commands get the orange chip text.
        String chip = "command".equals(p.type())
            ? c.t("player".equalsIgnoreCase(p.executor())
                ? "aadmin.players.rew.type.command_player" : "aadmin.players.rew.type.command_console")
            : c.t("aadmin.players.rew.type." + p.type());
        AaUi.chip(ui, b + "#PwChip", chip,
            "command".equals(p.type()) && !"player".equalsIgnoreCase(p.executor())
                ? "#e0a23cff" : "#938f86ff", "#2a3240ff");
        Bind.click(ev, b + "#PwBtn", Bind.action("players", "rsel:" + p.uid()));
    }

    // ---- stats ----

    private static void renderStat(UICommandBuilder ui, AdminCtx c, PlayerSnapshot s) {
        ui.set("#PlSHead.Text", c.t("aadmin.players.stat_head"));
        // Stats are shown in the totals map's iteration order, filling up to STAT_SLOTS slots;
        // entries past 18 are not shown and unused slots are hidden.
        List<Map.Entry<String, Long>> rows = new ArrayList<>(s.totals().entrySet());
        for (int i = 0; i < STAT_SLOTS; i++) {
            boolean show = i < rows.size();
            ui.set("#PlSt" + i + ".Visible", show);
            if (show) {
                var e = rows.get(i);
                ui.set("#PlSt" + i + "K.Text", c.t("aadmin.players.stat." + e.getKey()));
                ui.set("#PlSt" + i + "V.Text", PlayerText.statValue(c, e.getKey(), e.getValue()));
            }
        }
        ui.set("#PlSNote.Text", c.t("aadmin.players.stat_note"));
    }

    // ---- log ----

    private static void renderLog(UICommandBuilder ui, UIEventBuilder ev,
                                  AdminCtx c, PlayersTab tab, boolean write) {
        String id = "players";
        List<AuditEntry> all = tab.logRows(c);
        // The heading counts all log rows, not just the visible page.
        ui.set("#PlLHead.Text", c.t("aadmin.players.log_head", all.size()));
        // The page is clamped and stored back like the other sub-tabs.
        tab.logPage = PlayersModel.clampPage(tab.logPage, all.size(), PlayersModel.LOG_PER_PAGE);
        List<AuditEntry> visible = PlayersModel.page(all, tab.logPage, PlayersModel.LOG_PER_PAGE);
        ui.set("#PlLPage.Text", tab.logPage + 1 + " / "
            + PlayersModel.pages(all.size(), PlayersModel.LOG_PER_PAGE));
        Bind.click(ev, "#PlLPrev", Bind.action(id, "lpage:prev"));
        Bind.click(ev, "#PlLNext", Bind.action(id, "lpage:next"));

        // The state is part of the signature, so a state change rebuilds the rows.
        StringBuilder sig = new StringBuilder();
        // Each row contributes its id, ":", its state and "|".
        for (AuditEntry r : visible) sig.append(r.id()).append(':').append(r.state()).append('|');
        if (!sig.toString().equals(tab.shown.log)) {
            ui.clear("#PlLRows");
            for (int i = 0; i < visible.size(); i++) ui.append("#PlLRows", LOG_ROW);
            tab.shown.log = sig.toString();
        }
        for (int i = 0; i < visible.size(); i++) {
            logRow(ui, ev, c, tab, visible.get(i), "#PlLRows[" + i + "] ");
        }
        ui.set("#PlLEmpty.Visible", visible.isEmpty());
        if (visible.isEmpty()) ui.set("#PlLEmpty.Text", c.t("aadmin.players.log_empty"));

        AuditEntry sel = null;
        // The whole log is scanned, so a selection on another page still counts, and with
        // duplicate ids the last match wins.
        for (AuditEntry r : all) if (r.id().equals(tab.logSel)) sel = r;
        // Undo needs write permission and PlayersTab.undoable; the button reads Cancel instead of
        // Undo when the selected entry is still queued.
        boolean undo = write && PlayersTab.undoable(sel);
        String label = sel != null && sel.state() == AuditEntry.State.QUEUED
            ? c.t("aadmin.players.btn.cancel_queued") : c.t("aadmin.players.btn.undo");
        actionButton(ui, ev, "#PlLUndo", label, undo, "undo");
        // Hint choice: nothing selected, selected and undoable, or selected but not undoable.
        ui.set("#PlLHint.Text", c.t(sel == null ? "aadmin.players.log_hint"
            : undo ? "aadmin.players.log_hint_undo" : "aadmin.players.log_hint_no"));
    }

    private static void logRow(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                               PlayersTab tab, AuditEntry r, String b) {
        boolean sel = r.id().equals(tab.logSel);
        ui.set(b + "#PgBar.Visible", sel);
        AaUi.color(ui, b + "#PgFill", sel ? FILL_SEL : FILL);
        String text = PlayerText.op(c, r.op());
        // Reverting entries are labelled as such.
        if (r.revertOf() != null) text = c.t("aadmin.players.log_revert_of", text);
        ui.set(b + "#PgText.Text", AaUi.ellipsis(text, 64));
        ui.set(b + "#PgSub.Text", PlayerText.logSub(c, r));
        // The chip's text and both colours all come from the entry's state.
        AaUi.chip(ui, b + "#PgChip", PlayerText.state(c, r.state()),
            PlayerText.stateColor(r.state()), PlayerText.stateLine(r.state()));
        Bind.click(ev, b + "#PgBtn", Bind.action("players", "lsel:" + r.id()));
    }

    // ---- shared ----

    private static void pill(UICommandBuilder ui, UIEventBuilder ev,
                             String slot, String label, boolean on, String action) {
        // The pill's slot is drawn with a minimum width of 60, and the click is bound on its child
        // "#P" rather than on the slot itself.
        AaUi.slot(ui, slot, label, on, 60);
        Bind.click(ev, slot + " #P", Bind.action("players", action));
    }

    private static void actionButton(UICommandBuilder ui, UIEventBuilder ev,
                                     String id, String label, boolean enabled, String action) {
        AaUi.button(ui, id, label, enabled);
        // Clicks are bound only when enabled, so a disabled button sends no action.
        if (enabled) Bind.click(ev, id, Bind.action("players", action));
    }

    private static String sigOf(List<String> ids) {
        // Ids are joined with "|" and the count is appended after "#", e.g. ["a","b"] gives
        // "a|b#2" and an empty list gives "#0", which keeps no ids apart from a single empty id
        // ("#1").
        return String.join("|", ids) + "#" + ids.size();
    }
}
