/*
 * Renders the achievement book and turns every click into an action string of the form "verb" or
 * "verb:arg". The page first renders through BookView into a BookState.Rendered snapshot, then
 * bindEvents reads that snapshot to decide which buttons get which action. When an event arrives,
 * handleDataEvent routes it to dispatch. Dispatch changes the shared BookState and reports whether
 * the list must be rebuilt, and refresh then renders and binds again. Because binding depends on
 * the last render, render must always run before bindEvents.
 */
package com.talmevia.achievements.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.book.BookService;
import com.talmevia.achievements.book.CollectResult;
import com.talmevia.achievements.book.EntryView;
import com.talmevia.achievements.book.TrackResult;
import com.talmevia.achievements.data.PlayerAchievementData.AchievementHudSettings;
import com.talmevia.achievements.hud.AchievementHudService;
import com.talmevia.achievements.kslang.KsLang;
import com.talmevia.achievements.settings.AchievementKsSettings;
import com.talmevia.achievements.ui.book.BookContext;
import com.talmevia.achievements.ui.book.BookModel;
import com.talmevia.achievements.ui.book.BookState;
import com.talmevia.achievements.ui.book.BookText;
import com.talmevia.achievements.ui.book.BookView;
import com.talmevia.achievements.ui.book.Ui;

import java.util.List;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * The achievement book — overview + search + titles + rewards. Refreshes via
 * {@link #sendUpdate(UICommandBuilder, UIEventBuilder, boolean)} after every action.
 */
public class AchievementBookPage extends InteractiveCustomUIPage<AchievementBookPage.PageEventData> {

    private static final Logger LOGGER = Logger.getLogger("Example Achievements");
    /**
     * Upper bound on stored search text, applied after trimming; for example, a 40-character query
     * keeps only its first 32 characters.
     */
    private static final int QUERY_MAX = 32;

    private final AchievementPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;

    /** All mutable view state (tab, selection, filters, prefs draft) lives here. */
    private final BookState state = new BookState();
    /** Rendered view model from the last build — the bind pass reads it. */
    private BookState.Rendered rendered = BookState.Rendered.empty();

    public AchievementBookPage(AchievementPlugin plugin, Player player, PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
    }

    /** AFTER construction: open on a specific tab ({@code "category:<id>"} opens a detail). */
    public AchievementBookPage withTab(String tab) {
        // A category id is only taken from the tab string when it parses to CATEGORY; every other
        // tab leaves state.categoryId untouched.
        state.tab = BookModel.Tab.parse(tab);
        if (state.tab == BookModel.Tab.CATEGORY) {
            state.categoryId = BookModel.Tab.categoryOf(tab);
        }
        return this;
    }

    /**
     * This can return null before the service exists, so render and handleDataEvent check it;
     * dispatch and its helpers rely on handleDataEvent having closed the page in that case.
     */
    private BookService service() {
        return plugin.getBookService();
    }

    /**
     * A new context is built on each call, but it wraps the same state object, so views always
     * read the latest tab, filters and draft.
     */
    private BookContext context() {
        return new BookContext(plugin, player, playerRef, service(), state);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        // Render in the player's language.
        KsLang.run(playerRef, () -> {
            // The layout is appended only in the initial build; later refreshes send updates
            // against this already-loaded document.
            ui.append("Pages/Achievements/AchievementBook.ui");
            render(ui, true);
            bindEvents(events);
        });
    }

    /**
     * Render must come before bindEvents, because binding reads the rendered snapshot that render
     * has just replaced.
     */
    private void refresh(boolean rebuildList) {
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        render(ui, rebuildList);
        bindEvents(events);
        sendUpdate(ui, events, false);
    }

    private void render(UICommandBuilder ui, boolean rebuildList) {
        // Without a service only the subtitle is set and the rendered snapshot stays as it was, so
        // bindings use the previous (initially empty) lists.
        if (service() == null) {
            ui.set("#Subtitle.Text", BookText.t("loading"));
            return;
        }
        // The previous snapshot is handed to the view and the result replaces it, which becomes
        // the input for binding and for the next render.
        rendered = new BookView(context())
            .render(ui, rebuildList, rendered);
    }

    private void bindEvents(UIEventBuilder events) {
        Ui.bind(events, "#CloseBtn", "close");
        Ui.bind(events, "#SettingsBtn", "settings");

        Ui.bind(events, "#NavOverview", "tab:overview");
        Ui.bind(events, "#NavTitles", "tab:titles");
        Ui.bind(events, "#NavRewards", "tab:rewards");
        // Button ids are positional, so the i-th nav category is bound to #NavCat i; the count
        // follows whatever the last render listed.
        List<String> nav = rendered.navCategories();
        for (int i = 0; i < nav.size(); i++) {
            Ui.bind(events, "#NavCat" + i, "cat:" + nav.get(i));
        }

        // Only the current tab's elements are bound, and the lists used here are the ones render
        // produced for that tab.
        switch (state.tab) {
            case OVERVIEW -> {
                List<String> cats = rendered.overviewCategories();
                for (int i = 0; i < cats.size(); i++) {
                    Ui.bind(events, "#OvCatList[" + i + "] #CrBtn", "cat:" + cats.get(i));
                }
                List<String> near = rendered.nearTargets();
                for (int i = 0; i < near.size(); i++) {
                    Ui.bind(events, "#OvNearList[" + i + "] #MrBtn", "go:" + near.get(i));
                }
                List<String> recent = rendered.recentTargets();
                for (int i = 0; i < recent.size(); i++) {
                    Ui.bind(events, "#OvRecentList[" + i + "] #MrBtn", "go:" + recent.get(i));
                }
            }
            case CATEGORY -> {
                List<String> rows = rendered.rowKeys();
                for (int i = 0; i < rows.size(); i++) {
                    Ui.bind(events, "#RowList[" + i + "] #RowBtn", "sel:" + rows.get(i));
                }
                Ui.bind(events, "#PillAll", "filter:all");
                Ui.bind(events, "#PillOpen", "filter:open");
                Ui.bind(events, "#PillDone", "filter:done");
                Ui.bind(events, "#SortBtn", "sort");
                if (rendered.trackId() != null) {
                    Ui.bind(events, "#DTrackBtn", "track:" + rendered.trackId());
                }
                // The search field sends on every value change, and the "@Search" key carries the
                // input's value into PageEventData.search.
                events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#SearchInput",
                    EventData.of("Action", "search").append("@Search", "#SearchInput.Value"), false);
            }
            case TITLES -> {
                Ui.bind(events, "#TPillAll", "tfilter:all");
                Ui.bind(events, "#TPillUnlocked", "tfilter:unlocked");
                Ui.bind(events, "#TPillLocked", "tfilter:locked");
                // Prev and next are bound together whenever at least one other page exists.
                if (rendered.hasPrevPage() || rendered.hasNextPage()) {
                    Ui.bind(events, "#TiPrev", "tpage:prev");
                    Ui.bind(events, "#TiNext", "tpage:next");
                }
                if (rendered.canClearTitle()) {
                    Ui.bind(events, "#TiClearBtn", "title:clear");
                }
                List<String> titles = rendered.pageTitles();
                for (int i = 0; i < titles.size(); i++) {
                    Ui.bind(events, "#TC" + i + "Pick", "title:" + titles.get(i));
                }
            }
            case REWARDS -> {
                if (rendered.canCollectAll()) {
                    Ui.bind(events, "#RwAllBtn", "collectall");
                }
                List<String> actions = rendered.pendingActions();
                for (int i = 0; i < actions.size(); i++) {
                    // The pending entries are already complete action strings, so they go straight
                    // to dispatch without a prefix.
                    Ui.bind(events, "#RwPendList[" + i + "] #PrBtn", actions.get(i));
                }
            }
            default -> { }
        }

        // The modal controls are bound on every tab, so the settings modal works wherever it is
        // opened; toggles 0–3 and max 1–3 match the cases in changeSetting.
        Ui.bind(events, "#ModalCloseBtn", "modal:close");
        for (int i = 0; i < 4; i++) {
            Ui.bind(events, "#MST" + i, "set:toggle:" + i);
        }
        for (int n = 1; n <= 3; n++) {
            Ui.bind(events, "#MSM" + n, "set:max:" + n);
        }
        Ui.bind(events, "#MSDefaultBtn", "set:default");
        Ui.bind(events, "#MSSaveBtn", "set:save");
        Ui.bind(events, "#MSLangBtn", "set:language");
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        super.onDismiss(ref, store);
        // After the book closes, the HUD is redrawn so that tracking or settings changes made here
        // show up.
        AchievementHudService.refresh(playerRef.getUuid());
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull PageEventData event) {
        // Handle the event in the player's language.
        KsLang.run(playerRef, () -> {
        try {
            super.handleDataEvent(ref, store, event);
            String action = event.action;
            // An event without an action changes nothing and only sends an empty update.
            if (action == null) {
                sendUpdate(new UICommandBuilder(), false);
                return;
            }
            // A missing service closes the window, since every later action needs it.
            if ("close".equals(action) || service() == null) {
                close();
                return;
            }

            // The language button hands off to the settings window; if that
            // cannot be opened, the action is handled like any other setting.
            if ("set:language".equals(action) && state.settingsOpen) {
                // When the hand-off succeeds the book sends no refresh of its own; when it fails,
                // the action falls through to the normal "set" handling below.
                if (openLanguagePage(ref, store)) return;
            }

            // Ignored actions still cause a full refresh; for example, "tab:titles" sent while the
            // modal is open skips dispatch and calls refresh(true).
            boolean rebuild = true;
            // While the settings modal is open, only settings and modal actions are handled.
            if (!state.settingsOpen || action.startsWith("set:") || action.startsWith("modal:")) {
                rebuild = dispatch(action, event.search);
            }
            refresh(rebuild);
        } catch (Exception e) {
            // Any failure is logged, and an empty update is sent so the client is not left
            // waiting.
            LOGGER.severe("Achievement book event failed: " + e.getMessage());
            e.printStackTrace();
            // Best effort: send an empty update so the window stays usable.
            sendUpdate(new UICommandBuilder(), false);
        }
        });
    }

    /** @return true when the list must be rebuilt (navigation / selection changed). */
    private boolean dispatch(String action, String search) {
        // The string is split at the first colon only, so "set:toggle:2" gives the verb "set" and
        // the argument "toggle:2", while "close" gives the verb "close" and an empty argument.
        int colon = action.indexOf(':');
        String verb = colon < 0 ? action : action.substring(0, colon);
        String arg = colon < 0 ? "" : action.substring(colon + 1);
        switch (verb) {
            case "tab" -> {
                state.tab = BookModel.Tab.parse(arg);
                state.clearStatus();
                return true;
            }
            case "cat" -> {
                openCategory(arg, null);
                return true;
            }
            case "go" -> {
                // arg is "categoryId/key", or "/key" for an entry looked up by key
                int slash = arg.indexOf('/');
                // "cat1/key" opens cat1 with key selected, and "/key" resolves the category from
                // the entry; without a slash nothing opens, but a rebuild is still reported.
                if (slash > 0) {
                    openCategory(arg.substring(0, slash), arg.substring(slash + 1));
                } else if (slash == 0) {
                    openEntry(arg.substring(1));
                }
                return true;
            }
            case "sel" -> {
                if (state.categoryId != null) {
                    // The selection is remembered per category; this returns false because only
                    // the selection changed and the list itself stays as it is.
                    state.selection.put(state.categoryId, arg);
                }
                state.clearStatus();
                return false;
            }
            case "filter" -> {
                state.filter = BookModel.Filter.parse(arg);
                return true;
            }
            case "sort" -> {
                // Each press moves the sort to whatever the next sort mode is.
                state.sort = state.sort.next();
                return true;
            }
            case "search" -> {
                // A search only updates the query and returns false, so the list is not rebuilt.
                String q = search == null ? "" : search.trim();
                if (q.length() > QUERY_MAX) {
                    q = q.substring(0, QUERY_MAX);
                }
                state.query = q;
                return false;
            }
            case "track" -> {
                track(arg);
                return false;
            }
            case "tfilter" -> {
                state.titleFilter = BookModel.TitleFilter.parse(arg);
                // The title page goes back to 0 on a filter change, because the old page number
                // may not exist under the new filter.
                state.titlePage = 0;
                return true;
            }
            case "tpage" -> {
                // Any argument other than "next" moves one page back.
                state.titlePage += "next".equals(arg) ? 1 : -1;
                return true;
            }
            case "title" -> {
                pickTitle(arg);
                return true;
            }
            case "collect" -> {
                collect(arg);
                return true;
            }
            case "open" -> {
                openLootbag(arg);
                return true;
            }
            case "collectall" -> {
                collectAll();
                return true;
            }
            case "settings" -> {
                // The draft is copied from the saved HUD prefs, so edits stay local until
                // "set:save".
                state.draft = BookState.Draft.of(service().hudPrefs(playerRef.getUuid()));
                state.settingsSaved = false;
                state.settingsOpen = true;
                return false;
            }
            case "modal" -> {
                state.settingsOpen = false;
                return false;
            }
            case "set" -> {
                changeSetting(arg);
                return false;
            }
            default -> {
                // Unknown actions are only logged at fine level, and a rebuild is still reported.
                LOGGER.fine("Achievement book: unknown action " + action);
                return true;
            }
        }
    }

    private void openCategory(String categoryId, String key) {
        if (categoryId == null || categoryId.isBlank()) {
            return;
        }
        state.tab = BookModel.Tab.CATEGORY;
        state.categoryId = categoryId;
        state.filter = BookModel.Filter.ALL;
        // This flag must be set before the query is cleared, since it records whether a query
        // existed.
        state.pushQuery = !state.query.isEmpty();
        state.query = "";
        state.clearStatus();
        if (key != null && !key.isBlank()) {
            // A key that belongs to a chain is stored as the chain's key; when keyOf returns null,
            // the raw key is stored instead.
            String chainKey = service().chains().keyOf(key);
            state.selection.put(categoryId, chainKey != null ? chainKey : key);
        }
    }

    private void openEntry(String key) {
        // Nothing happens when the entry is unknown or has no category.
        EntryView e = service().entry(playerRef.getUuid(), key);
        if (e != null && e.category() != null) {
            openCategory(e.category(), e.key());
        }
    }

    private void track(String achievementId) {
        EntryView e = service().entry(playerRef.getUuid(), achievementId);
        // The display name comes from the entry's achievement id when the entry exists, and
        // otherwise from the raw id.
        String name = BookText.name(e != null ? e.achievementId() : achievementId);
        TrackResult result = service().toggleTrack(playerRef.getUuid(), achievementId);
        switch (result) {
            case TRACKED -> state.status(BookText.t("status.tracked", name), true);
            case UNTRACKED -> state.status(BookText.t("status.untracked", name), true);
            case FULL -> {
                // The "full" message includes the player's current track limit from their saved
                // HUD prefs.
                int max = service().hudPrefs(playerRef.getUuid()).maxTracked();
                state.status(BookText.t("status.track_full", max), false);
            }
            case NOT_TRACKABLE -> state.status(BookText.t("status.not_trackable"), false);
        }
        AchievementHudService.refresh(playerRef.getUuid());
    }

    private void pickTitle(String titleId) {
        boolean clear = "clear".equals(titleId);
        // Clearing passes a null title to the service.
        boolean ok = service().setActiveTitle(player, clear ? null : titleId);
        if (clear) {
            state.status(BookText.t(ok ? "status.title_cleared" : "status.title_failed"), ok);
        } else {
            state.status(ok ? BookText.t("status.title_set", BookText.title(titleId))
                : BookText.t("status.title_failed"), ok);
        }
    }

    private void collect(String uid) {
        result(service().collect(player, uid));
    }

    private void openLootbag(String uid) {
        result(service().openLootbag(player, uid));
    }

    private void collectAll() {
        result(service().collectAll(player));
    }

    private void result(CollectResult r) {
        if (r == null) {
            return;
        }
        // Without a message key the text is empty, and an empty or blank text is stored as a null
        // status.
        String text = r.messageKey() != null ? BookText.named(BookText.raw(r.messageKey()), r.args()) : "";
        // Success requires both counts to be zero; for example, failed=0 with partial=1 gives
        // ok=false.
        boolean ok = r.failed() == 0 && r.partial() == 0;
        state.status(text.isBlank() ? null : text, ok);
        AchievementHudService.refresh(playerRef.getUuid());
    }

    private void changeSetting(String what) {
        BookState.Draft d = state.draft;
        // Any change marks the draft as unsaved, including a save; the save branch sets the flag
        // back to true.
        state.settingsSaved = false;
        if (what.startsWith("toggle:")) {
            switch (what.substring("toggle:".length())) {
                case "0" -> d.enabled = !d.enabled;
                case "1" -> d.showProgress = !d.showProgress;
                case "2" -> d.autoTrackNext = !d.autoTrackNext;
                case "3" -> d.hideWhenEmpty = !d.hideWhenEmpty;
                default -> { }
            }
        } else if (what.startsWith("max:")) {
            try {
                // The value is clamped to the range 1 to MAX_TRACKED_LIMIT; for example, "max:0"
                // becomes 1, and text that is not a number falls back to the limit.
                d.maxTracked = Math.max(1, Math.min(AchievementHudSettings.MAX_TRACKED_LIMIT, Integer.parseInt(what.substring("max:".length()))));
            } catch (NumberFormatException e) {
                d.maxTracked = AchievementHudSettings.MAX_TRACKED_LIMIT;
            }
        } else if ("default".equals(what)) {
            // The draft is replaced with a fresh default Draft; the local d still points to the
            // old draft, but it is not used after this.
            state.draft = new BookState.Draft();
        } else if ("save".equals(what)) {
            // The saved prefs are written from the current draft, and the HUD is then redrawn with
            // them.
            service().saveHudPrefs(playerRef.getUuid(), d.toPrefs());
            state.settingsSaved = true;
            AchievementHudService.refresh(playerRef.getUuid());
        }
    }

    /**
     * Hand off to the KS settings window on its language section.
     *
     * @return false when that window could not be opened
     */
    private boolean openLanguagePage(Ref<EntityStore> ref, Store<EntityStore> store) {
        try {
            AchievementKsSettings.open(
                player, playerRef, ref, store, "language");
            return true;
        } catch (LinkageError | RuntimeException e) {
            LOGGER.warning("Achievement book: could not open the KS settings window: " + e);
            return false;
        }
    }

    public static class PageEventData {
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(
                PageEventData.class, PageEventData::new)
            .addField(new KeyedCodec<>("Action", Codec.STRING),
                (d, v) -> d.action = v, d -> d.action)
            .addField(new KeyedCodec<>("@Search", Codec.STRING),
                (d, v) -> d.search = v, d -> d.search)
            .build();

        private String action;
        private String search;
    }
}
