/*
 * Builds the admin shell's global search results and opens a chosen hit. hits first checks that
 * the query is active, then gathers achievement, category and title candidates from the draft. It
 * adds player accounts and setting hits, each source in its own try block, so a failure is only
 * logged at fine level and the other hits still come back. GlobalSearch.search then ranks and
 * groups all candidates, and open maps a hit's kind to a tab, passing the hit id as the tab
 * argument.
 */
package com.talmevia.achievements.ui.aadmin;

import com.talmevia.achievements.admin.AchDraft;
import com.talmevia.achievements.admin.CategoryInfo;
import com.talmevia.achievements.admin.TitleInfo;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.service.players.PlayerAdminService;
import com.talmevia.achievements.service.players.PlayerHit;
import com.talmevia.achievements.ui.aadmin.settings.SettingsSearch;
import com.talmevia.achievements.ui.book.Items;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Shell glue of the global search: collects the searchable objects from the
 * current draft and opens a chosen hit. The ranking itself is done by
 * {@link GlobalSearch}.
 */
final class ShellSearch {

    private static final Logger LOGGER = Logger.getLogger("Achievement Admin");

    private ShellSearch() {}

    /** Ranked hits grouped by kind; empty when the query is not active. */
    static List<GlobalSearch.Group> hits(AdminShell c, String raw) {
        // Returns before the draft or any service is touched, so an inactive query does no lookup
        // work.
        if (!GlobalSearch.active(raw)) return List.of();
        // candidates returns a new mutable ArrayList, which the player and setting loops below
        // append to.
        List<GlobalSearch.Hit> cand = candidates(c);
        // Player accounts, but only when the viewer may administer them.
        try {
            PlayerAdminService players = c.plugin().getPlayerAdminService();
            // A null service or a viewer without admin rights quietly leaves out player hits.
            if (players != null && c.mayAdmin()) {
                // Capped per kind (Kind.limit).
                for (PlayerHit h : players.search(raw, PlayerAdminService.Filter.ALL,
                        GlobalSearch.Kind.PLAYER.limit())) {
                    // The UUID string becomes the hit id that open later passes to the players
                    // tab; Math.max shows a negative unlocked count as 0.
                    cand.add(new GlobalSearch.Hit(GlobalSearch.Kind.PLAYER, h.uuid().toString(),
                            h.name(),
                            c.t(h.online() ? "aadmin.search.player_online" : "aadmin.search.player_offline",
                                    Math.max(0, h.unlocked())),
                            null));
                }
            }
        } catch (RuntimeException | LinkageError e) {
            LOGGER.fine("Achievement admin search: players unavailable: " + e);
        }
        // Setting hits from the settings search.
        try {
            for (SettingsSearch.Hit h : SettingsSearch.find(raw, key -> c.t(key))) {
                // Tab and path are joined with '|' so open can split them again; tab "general"
                // with path "a.b" gives the id "general|a.b".
                cand.add(new GlobalSearch.Hit(GlobalSearch.Kind.SETTING,
                        h.tab() + "|" + h.path(), h.label(), h.sub(), null));
            }
        } catch (RuntimeException e) {
            LOGGER.fine("Achievement admin search: settings search failed: " + e);
        }
        return GlobalSearch.search(raw, cand);
    }

    /** The searchable objects: every achievement, every category, every title. */
    private static List<GlobalSearch.Hit> candidates(AdminShell c) {
        AchDraft draft = c.draft();
        String lang = c.language();
        List<GlobalSearch.Hit> out = new ArrayList<>();
        for (AchievementDefinition def : draft.achievements()) {
            String id = def.getId();
            // The subtitle combines the category display name with the raw achievement id, and the
            // icon goes through Items.valid first.
            out.add(new GlobalSearch.Hit(GlobalSearch.Kind.ACHIEVEMENT, id,
                    draft.displayName(id, lang),
                    c.t("aadmin.search.ach_sub", ShellText.categoryName(c, def.getCategory()), id),
                    Items.valid(def.getIconItem())));
        }
        for (CategoryInfo cat : draft.categories()) {
            out.add(new GlobalSearch.Hit(GlobalSearch.Kind.CATEGORY, cat.id(),
                    ShellText.categoryName(c, cat.id()),
                    c.t("aadmin.search.cat_sub", cat.count(), cat.id()), null));
        }
        for (TitleInfo title : draft.titles()) {
            out.add(new GlobalSearch.Hit(GlobalSearch.Kind.TITLE, title.titleId(),
                    ShellText.titleText(c, title.titleId()),
                    c.t("aadmin.search.title_sub", title.achievements().size(), title.titleId()), null));
        }
        return out;
    }

    /** Opens the tab matching the kind of the hit. */
    static boolean open(AdminShell c, GlobalSearch.Hit h) {
        switch (h.kind()) {
            case ACHIEVEMENT -> c.openTab("editor", h.id());
            case CATEGORY -> c.openTab("categories", h.id());
            case TITLE -> c.openTab("titles", h.id());
            case PLAYER -> c.openTab("players", h.id());
            case SETTING -> {
                // id packs "tab|path" of the settings search.
                int bar = h.id().indexOf('|');
                // Splits at the first '|': "general|a.b" opens tab "general" with "a.b",
                // "general|" opens it with null, and an id without '|' is used whole as the tab.
                String tab = bar < 0 ? h.id() : h.id().substring(0, bar);
                String path = bar < 0 ? "" : h.id().substring(bar + 1);
                c.openTab(tab, path.isEmpty() ? null : path);
            }
            // Any other kind opens nothing, yet the method still reports the hit as handled.
            default -> { }
        }
        return true;
    }
}
