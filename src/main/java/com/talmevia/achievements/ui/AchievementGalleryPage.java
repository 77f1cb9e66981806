/*
 * Builds a paged, filterable achievement gallery for one player as an interactive custom UI page.
 * build sends the layout, localized labels and all event bindings, then calls buildList. Later
 * events reach handleDataEvent, which changes the category, page or search text and calls
 * refreshUI to resend the list with the same bindings. buildList gets its rows from
 * buildDisplayItems, which filters, groups chains by numeric suffix or by single requires links,
 * and sorts them, then fills five fixed slots. Paging and track buttons index into displayItems as
 * last built.
 */
package com.talmevia.achievements.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.config.AdditionalInfo;
import com.talmevia.achievements.config.Reward;
import com.talmevia.achievements.config.Trigger;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.kslang.KsLang;
import com.talmevia.achievements.service.AchievementService;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Generic on PageEventData, so every incoming UI event is decoded by that type's CODEC, which the
 * constructor hands to the base class.
 */
public class AchievementGalleryPage extends InteractiveCustomUIPage<AchievementGalleryPage.PageEventData> {

    /**
     * Number of entry slots. The selectors "#ItemList #Entry", "#TrackBtn" and "#UntrackBtn" are
     * built from 0 up to this value. handleTrackButton reads the slot from only the last character
     * of a button id, so the value must stay at 10 or below for each slot to map back correctly.
     */
    private static final int ITEMS_PER_PAGE = 5;
    /**
     * Matches ids ending in an underscore and one digit from 1 to 9. Group 1 is the chain prefix
     * and group 2 is the step. For example, "miner_3" gives "miner" and 3. "a_b_2" gives "a_b" and
     * 2 because the first group is greedy. "miner_10" does not match at all.
     */
    private static final Pattern CHAIN_PATTERN = Pattern.compile("^(.+)_([1-9])$");

    private final AchievementPlugin plugin;
    private final AchievementConfig config;
    private final AchievementService service;
    private final Player player;
    private final PlayerRef playerRef;

    /**
     * Zero-based page index. It is reset to 0 on every category or search change and is bounded by
     * getMaxPage when advancing.
     */
    private int currentPage = 0;
    /**
     * Holds "all", "completed", or a value compared with equals against
     * AchievementDefinition.getCategory().
     */
    private String currentCategory = "all";
    /**
     * Stored trimmed and lower-cased, so matchesSearch can compare it with contains against
     * lower-cased field text.
     */
    private String searchQuery = "";
    /**
     * Replaced on each buildList call. handleTrackButton and getMaxPage read the list as last
     * rendered, not a freshly computed one.
     */
    private List<DisplayItem> displayItems = new ArrayList<>();

    /**
     * Takes the config and service from the plugin once. PageEventData.CODEC decodes every event
     * the page receives.
     */
    public AchievementGalleryPage(AchievementPlugin plugin, Player player, PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.config = plugin.getAchievementConfig();
        this.service = plugin.getService();
        this.player = player;
        this.playerRef = playerRef;
    }

    /**
     * Sends the full initial page: the layout file, localized static texts and icons, every event
     * binding, then the entry list. The MMO skills and RPG leveling filters are hidden unless both
     * the config flag and the integration's isAvailable are true. Their bindings are registered
     * either way.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder uiCommandBuilder,
                      @Nonnull UIEventBuilder uiEventBuilder, @Nonnull Store<EntityStore> store) {
        // All of the page building runs inside the KsLang.run callback for this player ref, as
        // does the event handling in handleDataEvent.
        KsLang.run(this.playerRef, () -> {
            uiCommandBuilder.append("Pages/Achievements/AchievementGallery.ui");

            // Localize header
            uiCommandBuilder.set("#Title #TitleLabel.Text",
                    service.getLocalized(player, "achievements.ui.achievements").toUpperCase());
            uiCommandBuilder.set("#SearchBox.PlaceholderText",
                    service.getLocalized(player, "achievements.ui.search"));

            // Set button tooltips
            uiCommandBuilder.set("#TitlesButton.TooltipText", service.getLocalized(player, "achievements.ui.tooltip.select_title"));
            uiCommandBuilder.set("#RewardsButton.TooltipText", service.getLocalized(player, "achievements.ui.tooltip.collect_rewards"));
            uiCommandBuilder.set("#SettingsButton.TooltipText", service.getLocalized(player, "achievements.ui.tooltip.settings"));
            uiCommandBuilder.set("#Footer #PrevButton.TooltipText", service.getLocalized(player, "achievements.ui.nav.prev"));
            uiCommandBuilder.set("#Footer #NextButton.TooltipText", service.getLocalized(player, "achievements.ui.nav.next"));

            // Set filter button icons and tooltips
            uiCommandBuilder.set("#FilterAll #Icon.ItemId", "Ore_Gold");
            uiCommandBuilder.set("#FilterAll.TooltipText", service.getLocalized(player, "achievements.ui.filter_all"));

            uiCommandBuilder.set("#FilterCombat #Icon.ItemId", "Weapon_Longsword_Iron");
            uiCommandBuilder.set("#FilterCombat.TooltipText", service.getLocalized(player, "achievements.ui.filter_combat"));

            uiCommandBuilder.set("#FilterProgression #Icon.ItemId", "Tool_Pickaxe_Iron");
            uiCommandBuilder.set("#FilterProgression.TooltipText", service.getLocalized(player, "achievements.ui.filter_progression"));

            uiCommandBuilder.set("#FilterExploration #Icon.ItemId", "Deco_Map");
            uiCommandBuilder.set("#FilterExploration.TooltipText", service.getLocalized(player, "achievements.ui.filter_exploration"));

            uiCommandBuilder.set("#FilterSocial #Icon.ItemId", "Deco_Scroll");
            uiCommandBuilder.set("#FilterSocial.TooltipText", service.getLocalized(player, "achievements.ui.filter_social"));

            // Show/hide MMO skills filter button based on config and availability
            boolean mmoAvailable = plugin.getMmoIntegration() != null && plugin.getMmoIntegration().isAvailable();
            if (config.isMmoAchievementsEnabled() && mmoAvailable) {
                uiCommandBuilder.set("#FilterMMO #Icon.ItemId", "Tool_Pickaxe_Cobalt");
                uiCommandBuilder.set("#FilterMMO.TooltipText", service.getLocalized(player, "achievements.ui.filter_mmo_skills"));
            } else {
                uiCommandBuilder.set("#FilterMMO.Visible", false);
            }

            // Show/hide RPG Leveling filter button based on config and availability
            boolean rpgAvailable = plugin.getRpgLevelingIntegration() != null && plugin.getRpgLevelingIntegration().isAvailable();
            if (config.isRpgLevelingAchievementsEnabled() && rpgAvailable) {
                uiCommandBuilder.set("#FilterRPGLeveling #Icon.ItemId", "Weapon_Sword_Cobalt");
                uiCommandBuilder.set("#FilterRPGLeveling.TooltipText", service.getLocalized(player, "achievements.ui.filter_rpg_leveling"));
            } else {
                uiCommandBuilder.set("#FilterRPGLeveling.Visible", false);
            }

            uiCommandBuilder.set("#FilterCompleted #Icon.ItemId", "Ore_Prisma");
            uiCommandBuilder.set("#FilterCompleted.TooltipText", service.getLocalized(player, "achievements.ui.filter_completed"));

            // Bind filters
            uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#FilterAll", EventData.of("Button", "filter_all"), false);
            uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#FilterCombat", EventData.of("Button", "filter_combat"), false);
            uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#FilterProgression", EventData.of("Button", "filter_progression"), false);
            uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#FilterExploration", EventData.of("Button", "filter_exploration"), false);
            uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#FilterSocial", EventData.of("Button", "filter_social"), false);
            uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#FilterMMO", EventData.of("Button", "filter_mmo_skills"), false);
            uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#FilterRPGLeveling", EventData.of("Button", "filter_rpg_leveling"), false);
            uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#FilterCompleted", EventData.of("Button", "filter_completed"), false);

            // Bind navigation
            uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#PrevButton", EventData.of("Button", "prev_page"), false);
            uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NextButton", EventData.of("Button", "next_page"), false);

            // Bind search
            uiEventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, "#SearchBox", EventData.of("@Search", "#SearchBox.Value"), false);

            // Bind settings button
            uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SettingsButton", EventData.of("Button", "settings"), false);

            // Bind titles button (Action event)
            uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#TitlesButton", EventData.of("Action", "open_titles"), false);

            // Bind rewards button (Action event)
            uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RewardsButton", EventData.of("Action", "open_rewards"), false);

            // Bind track/untrack buttons for each entry
            for (int i = 0; i < ITEMS_PER_PAGE; i++) {
                uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#TrackBtn" + i, EventData.of("Button", "track_" + i), false);
                uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#UntrackBtn" + i, EventData.of("Button", "untrack_" + i), false);
            }

            // Runs last, so the per-entry texts and visibility are written after the layout and
            // the static labels.
            buildList(uiCommandBuilder);
        }); // end KsLang.run
    }

    /**
     * Handles one decoded event in a fixed order of precedence. A non-null search ends handling;
     * next, a known action opens another page; next, a button changes state. An event that matches
     * none of these, or a button id not listed, falls back to the parameterless sendUpdate instead
     * of a rebuild.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull PageEventData data) {
        KsLang.run(this.playerRef, () -> {
            // The base handler runs before any state of this page is changed.
            super.handleDataEvent(ref, store, data);

            if (data.search != null) {
                // Normalized the same way as searchQuery; for example, "  Iron " becomes "iron".
                String newQuery = data.search.trim().toLowerCase();
                // Only a real change resets to page 0 and rebuilds. An unchanged query still
                // returns below, so nothing else in the same event is handled.
                if (!newQuery.equals(this.searchQuery)) {
                    this.searchQuery = newQuery;
                    this.currentPage = 0;
                    refreshUI();
                }
                return;
            }

            // Handle Action events (from buttons with EventData.of("Action", ...))
            if (data.action != null) {
                switch (data.action) {
                    case "open_titles": {
                        // Opens the title selection page through the player's page manager. Only
                        // the plugin and player references are passed, not the gallery's filter,
                        // search or page state.
                        TitleSelectionPage titlesPage = new TitleSelectionPage(plugin, this.player, this.playerRef);
                        this.player.getPageManager().openCustomPage(ref, store, titlesPage);
                        return;
                    }
                    case "open_rewards": {
                        RewardsPage rewardsPage = new RewardsPage(plugin, this.player, this.playerRef);
                        this.player.getPageManager().openCustomPage(ref, store, rewardsPage);
                        return;
                    }
                }
            }

            // Handle Button events (from buttons with EventData.of("Button", ...))
            if (data.button != null) {
                switch (data.button) {
                    // Each filter goes through setCategory, which also resets to the first page.
                    // The strings must equal the category values in the config, except "all" and
                    // "completed", which buildDisplayItems treats specially.
                    case "filter_all":
                        setCategory("all");
                        break;
                    case "filter_combat":
                        setCategory("combat");
                        break;
                    case "filter_progression":
                        setCategory("progression");
                        break;
                    case "filter_exploration":
                        setCategory("exploration");
                        break;
                    case "filter_social":
                        setCategory("social");
                        break;
                    case "filter_mmo_skills":
                        setCategory("mmo_skills");
                        break;
                    case "filter_rpg_leveling":
                        setCategory("rpg_leveling");
                        break;
                    case "filter_completed":
                        setCategory("completed");
                        break;
                    case "prev_page":
                        // Ignored on the first page, so the index never goes below 0.
                        if (this.currentPage > 0) {
                            this.currentPage--;
                            refreshUI();
                        }
                        break;
                    case "next_page":
                        // Bounded by the list from the last build. For example, 12 items give a
                        // max page of 2, so a third press of Next does nothing.
                        int maxPage = getMaxPage();
                        if (this.currentPage < maxPage) {
                            this.currentPage++;
                            refreshUI();
                        }
                        break;
                    case "settings": {
                        // Opens the settings page the same way the titles and rewards pages are
                        // opened, with only the plugin and player references.
                        AchievementSettingsPage settingsPage = new AchievementSettingsPage(plugin, this.player, this.playerRef);
                        this.player.getPageManager().openCustomPage(ref, store, settingsPage);
                        break;
                    }
                    default:
                        // Track ids have the form "track_N" or "untrack_N". Any other unknown
                        // button id only calls sendUpdate.
                        if (data.button.startsWith("track_") || data.button.startsWith("untrack_")) {
                            handleTrackButton(data.button);
                        } else {
                            sendUpdate();
                        }
                        break;
                }
            } else {
                sendUpdate();
            }
        }); // end KsLang.run
    }

    /**
     * Turns a slot click into a track or an untrack of one achievement id, then re-renders the
     * page and refreshes the HUD. For a chain entry the id is the chain's next locked member, the
     * same one updateTrackButtons used when it showed the button. Each early exit still calls
     * refreshUI, so the page reflects current data.
     */
    private void handleTrackButton(String buttonId) {
        // "untrack_N" does not start with "track_", so the two kinds of button id cannot be
        // confused.
        boolean isTrack = buttonId.startsWith("track_");
        // Only the last character is read; for example, "untrack_3" gives 3. On page 2 this maps
        // to index 2 * 5 + 3 = 13 in displayItems.
        int idx = Character.getNumericValue(buttonId.charAt(buttonId.length() - 1));
        int actualIndex = (this.currentPage * ITEMS_PER_PAGE) + idx;

        // A slot past the end of the list only triggers a redraw.
        if (actualIndex >= displayItems.size()) {
            refreshUI();
            return;
        }

        PlayerAchievementData playerData = service.getPlayerData(player);
        if (playerData == null) {
            refreshUI();
            return;
        }

        DisplayItem item = displayItems.get(actualIndex);
        String achievementId;

        // A chain tracks the member the player is currently working on; a single entry tracks its
        // own id.
        if (item.isChain) {
            AchievementDefinition next = item.getNextInChain(playerData);
            if (next == null) {
                refreshUI();
                return;
            }
            achievementId = next.getId();
        } else {
            achievementId = item.singleAchievement.getId();
        }

        if (isTrack) {
            // At most 3 achievements can be tracked at once
            boolean success = playerData.trackAchievement(achievementId, PlayerAchievementData.AchievementHudSettings.MAX_TRACKED_LIMIT);
            if (!success) {
                player.getPlayerRef().sendMessage(
                        Message.raw(
                                service.getLocalized(player, "achievements.hud.max_tracked")));
            }
        } else {
            playerData.untrackAchievement(achievementId);
        }

        // The page is redrawn before the HUD. The HUD refresh is skipped when the plugin has no
        // tracker manager.
        refreshUI();
        if (plugin.getAchievementTrackerManager() != null) {
            plugin.getAchievementTrackerManager().refreshHud(player.getUuid());
        }
    }

    /**
     * Any category click, including reselecting the current category, returns to the first page
     * and rebuilds the list.
     */
    private void setCategory(String category) {
        this.currentCategory = category;
        this.currentPage = 0;
        refreshUI();
    }

    /**
     * Sends a partial update built from fresh command and event builders. The list is rebuilt from
     * current player data each time, so unlocks and progress since the last render show up.
     */
    private void refreshUI() {
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        // The bindings are sent in the same update as the list changes.
        rebindEvents(eventBuilder);
        buildList(commandBuilder);
        this.sendUpdate(commandBuilder, eventBuilder, false);
    }

    /**
     * Repeats exactly the bindings made in build, so each refresh carries the full set. A binding
     * added in only one of the two places would differ between the first render and later ones.
     */
    private void rebindEvents(UIEventBuilder eventBuilder) {
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#FilterAll", EventData.of("Button", "filter_all"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#FilterCombat", EventData.of("Button", "filter_combat"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#FilterProgression", EventData.of("Button", "filter_progression"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#FilterExploration", EventData.of("Button", "filter_exploration"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#FilterSocial", EventData.of("Button", "filter_social"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#FilterMMO", EventData.of("Button", "filter_mmo_skills"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#FilterRPGLeveling", EventData.of("Button", "filter_rpg_leveling"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#FilterCompleted", EventData.of("Button", "filter_completed"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#PrevButton", EventData.of("Button", "prev_page"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NextButton", EventData.of("Button", "next_page"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, "#SearchBox", EventData.of("@Search", "#SearchBox.Value"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SettingsButton", EventData.of("Button", "settings"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#TitlesButton", EventData.of("Action", "open_titles"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RewardsButton", EventData.of("Action", "open_rewards"), false);
        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#TrackBtn" + i, EventData.of("Button", "track_" + i), false);
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#UntrackBtn" + i, EventData.of("Button", "untrack_" + i), false);
        }
    }

    /**
     * Rebuilds displayItems, then writes the header stats, the text and visibility of every slot
     * on the current page, and the page footer. All five slots are written on each call, so slots
     * left over from a fuller earlier page are hidden. Without player data it returns before
     * touching displayItems or the builder.
     */
    private void buildList(UICommandBuilder builder) {
        PlayerAchievementData data = service.getPlayerData(player);
        if (data == null) return;

        // Build display items
        displayItems = buildDisplayItems(data);
        // Never fewer than one page, so the footer never shows a total of 0. For example, 12 items
        // give ceil(2.4) = 3 pages, and 0 items give 1.
        int totalPages = Math.max(1, (int) Math.ceil(displayItems.size() / (double) ITEMS_PER_PAGE));

        // Calculate stats based on filtered items (not all achievements)
        int totalInCategory = 0;
        int unlockedInCategory = 0;
        for (DisplayItem item : displayItems) {
            totalInCategory += item.getTotalCount();
            unlockedInCategory += item.getUnlockedCount(data);
        }
        builder.set("#Header #Stats.Text", unlockedInCategory + "/" + totalInCategory + " " +
                service.getLocalized(player, "achievements.ui.unlocked"));

        // Localize status labels
        String statusUnlocked = service.getLocalized(player, "achievements.ui.unlocked").toUpperCase();
        String statusInProgress = service.getLocalized(player, "achievements.ui.in_progress").toUpperCase();
        String statusLocked = service.getLocalized(player, "achievements.ui.locked").toUpperCase();

        // Set track/untrack button tooltips
        String trackTooltip = service.getLocalized(player, "achievements.ui.tooltip.track");
        String untrackTooltip = service.getLocalized(player, "achievements.ui.tooltip.untrack");
        // Tooltips are set for every slot, including empty ones whose buttons are hidden further
        // down.
        for (int j = 0; j < ITEMS_PER_PAGE; j++) {
            builder.set("#TrackBtn" + j + ".TooltipText", trackTooltip);
            builder.set("#UntrackBtn" + j + ".TooltipText", untrackTooltip);
        }

        // Index of the first item on this page; for example, page 1 starts at item 5.
        int startIndex = this.currentPage * ITEMS_PER_PAGE;

        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            String prefix = "#ItemList #Entry" + i;
            int actualIndex = startIndex + i;

            // All three status labels are written in every slot; updateChainEntry and
            // updateSingleEntry then choose which one is visible.
            builder.set(prefix + " #Status #StatusUnlocked.Text", statusUnlocked);
            builder.set(prefix + " #Status #StatusProgress.Text", statusInProgress);
            builder.set(prefix + " #Status #StatusLocked.Text", statusLocked);

            // Filled slots get their entry text and track buttons. Empty slots hide the entry and
            // both buttons.
            if (actualIndex < displayItems.size()) {
                DisplayItem item = displayItems.get(actualIndex);
                updateDisplayEntry(builder, prefix, item, data);
                builder.set(prefix + ".Visible", true);
                updateTrackButtons(builder, i, item, data);
            } else {
                builder.set(prefix + ".Visible", false);
                builder.set("#TrackBtn" + i + ".Visible", false);
                builder.set("#UntrackBtn" + i + ".Visible", false);
            }
        }

        // Shown one-based after the localized page word; for example, page index 0 of 3 pages
        // reads "1/3".
        builder.set("#Footer #PageInfo.Text", service.getLocalized(player, "achievements.ui.page") + " " +
                (currentPage + 1) + "/" + totalPages);
    }

    /**
     * Builds the list of display items for the current category and search query.
     * Groups chain achievements together.
     * Sorted by: 1. Completion status (completed, in progress, not started), 2. Unlock date for completed, 3. Config order
     */
    private List<DisplayItem> buildDisplayItems(PlayerAchievementData data) {
        // The completed view and the other views take separate paths. Completed lists only
        // unlocked achievements, each on its own and in config order. The other views drop
        // unlocked achievements, group chains, and sort by status. Each item keeps its config
        // position as an integer, so the final sort can fall back to it.
        List<DisplayItem> items = new ArrayList<>();

        // Handle "completed" category - show only unlocked achievements
        if (currentCategory.equals("completed")) {
            // orderIndex advances for every config entry, matched or not, so it is the position in
            // the full config list.
            int orderIndex = 0;
            for (AchievementDefinition def : config.getAchievements()) {
                if (data.hasUnlocked(def.getId())) {
                    if (matchesSearch(def)) {
                        DisplayItem item = new DisplayItem(def);
                        item.definitionOrder = orderIndex;
                        items.add(item);
                    }
                }
                orderIndex++;
            }
            // Sort by original order in config
            items.sort((a, b) -> Integer.compare(a.definitionOrder, b.definitionOrder));
            return items;
        }

        // Step 1: Filter by category and availability (excluding unlocked)
        List<AchievementDefinition> filtered = new ArrayList<>();
        // Track original order in config
        Map<String, Integer> originalOrder = new HashMap<>();
        // Counts config positions the same way as the completed branch and records them per id in
        // originalOrder, for the groups built later.
        int orderIndex = 0;
        for (AchievementDefinition def : config.getAchievements()) {
            // Category "all" accepts every category; any other category needs equality with
            // def.getCategory(). shouldShowAchievement drops unlocked achievements and numbered
            // steps whose previous step is still locked.
            if ((currentCategory.equals("all") || currentCategory.equals(def.getCategory())) &&
                shouldShowAchievement(def, data) &&
                matchesSearch(def)) {
                filtered.add(def);
                originalOrder.put(def.getId(), orderIndex);
            }
            orderIndex++;
        }

        // Step 2: Separate chain achievements (ending in _1, _2, etc.) from standalone
        Map<String, List<AchievementDefinition>> chains = new LinkedHashMap<>();
        List<AchievementDefinition> standalone = new ArrayList<>();
        // Track first occurrence order for each chain
        Map<String, Integer> chainFirstOccurrence = new HashMap<>();

        // Track which achievements were processed (by requires-based chains)
        Set<String> processedIds = new HashSet<>();
        // filteredIds lets the requires-chain search tell which chain members are visible in this
        // view.
        Set<String> filteredIds = new HashSet<>();
        for (AchievementDefinition def : filtered) {
            filteredIds.add(def.getId());
        }

        // Step 2a: Find requires-based chains (where requires points to another achievement)
        Map<String, ChainData> requiresChains = findRequiresBasedChains(config.getAchievements(), filteredIds);
        for (ChainData chainData : requiresChains.values()) {
            for (AchievementDefinition def : chainData.fullChain) {
                processedIds.add(def.getId());
            }
        }

        // Step 2b: Process numbered chains (_1, _2, etc.)
        for (AchievementDefinition def : filtered) {
            // Skip if already processed by requires-based chain
            if (processedIds.contains(def.getId())) continue;

            Matcher matcher = CHAIN_PATTERN.matcher(def.getId());
            if (matcher.matches()) {
                // Numbered grouping uses only the prefix; for example, "miner_2" and "miner_3"
                // both go under "miner".
                String prefix = matcher.group(1);
                // Record first occurrence position
                if (!chains.containsKey(prefix)) {
                    // Records the config position of the earliest filtered member. filtered is in
                    // config order, so the first member seen is the earliest.
                    chainFirstOccurrence.put(prefix, originalOrder.get(def.getId()));
                }
                chains.computeIfAbsent(prefix, k -> new ArrayList<>()).add(def);
            } else {
                standalone.add(def);
            }
        }

        // Step 2c: Create display items from requires-based chains
        for (Map.Entry<String, ChainData> entry : requiresChains.entrySet()) {
            ChainData chainData = entry.getValue();
            // Keyed by "requires_" plus the root id. The display list holds only the filtered
            // members; the full list holds every member.
            DisplayItem chainItem = new DisplayItem("requires_" + entry.getKey(), chainData.displayChain, chainData.fullChain);
            // Use order of first achievement in the chain's position
            chainItem.definitionOrder = originalOrder.getOrDefault(chainData.displayChain.get(0).getId(), 0);
            items.add(chainItem);
        }

        // Step 3: Add numbered chains as display items (only if > 1 achievement)
        for (Map.Entry<String, List<AchievementDefinition>> entry : chains.entrySet()) {
            List<AchievementDefinition> members = entry.getValue();
            // A prefix with a single filtered member is shown on its own. shouldShowAchievement
            // drops unlocked steps and steps whose predecessor is locked. So with only miner_1
            // unlocked, miner_2 passes and miner_3 does not, and the group becomes a standalone
            // entry.
            if (members.size() > 1) {
                // Sort chain by number
                members.sort((a, b) -> {
                    Matcher ma = CHAIN_PATTERN.matcher(a.getId());
                    Matcher mb = CHAIN_PATTERN.matcher(b.getId());
                    ma.matches();
                    mb.matches();
                    return Integer.compare(Integer.parseInt(ma.group(2)), Integer.parseInt(mb.group(2)));
                });
                DisplayItem chainItem = new DisplayItem(entry.getKey(), members);
                // Use first occurrence position for sorting
                chainItem.definitionOrder = chainFirstOccurrence.get(entry.getKey());
                items.add(chainItem);
            } else {
                // Single item in chain, add as standalone
                standalone.add(members.get(0));
            }
        }

        // Step 4: Add standalone achievements
        for (AchievementDefinition def : standalone) {
            DisplayItem standaloneItem = new DisplayItem(def);
            standaloneItem.definitionOrder = originalOrder.get(def.getId());
            items.add(standaloneItem);
        }

        // Step 5: Sort - Completed first, then In Progress, then Not Started
        // Within each group: sorted by order in config
        items.sort((a, b) -> {
            int aUnlocked = a.getUnlockedCount(data);
            int bUnlocked = b.getUnlockedCount(data);
            int aTotal = a.getTotalCount();
            int bTotal = b.getTotalCount();

            // Determine completion status (0=not started, 1=in progress, 2=completed)
            int aStatus = (aUnlocked == aTotal) ? 2 : (aUnlocked > 0) ? 1 : 0;
            int bStatus = (bUnlocked == bTotal) ? 2 : (bUnlocked > 0) ? 1 : 0;

            if (aStatus != bStatus) {
                // Higher status value sorts first
                return Integer.compare(bStatus, aStatus);
            }

            // For completed items: sort by unlock date (newest first)
            if (aStatus == 2) {
                long aTimestamp = a.getLatestUnlockTimestamp(data);
                long bTimestamp = b.getLatestUnlockTimestamp(data);
                if (aTimestamp != bTimestamp) {
                    // Higher timestamp (later unlock) = first
                    return Long.compare(bTimestamp, aTimestamp);
                }
            }

            // For non-completed items or items with same timestamp: sort by order in config
            return Integer.compare(a.definitionOrder, b.definitionOrder);
        });

        return items;
    }

    /**
     * Checks if an achievement matches the current search query.
     * Searches in: localized name, description, ID, and category.
     */
    private boolean matchesSearch(AchievementDefinition def) {
        // An empty query matches everything. Otherwise the query is tested with contains against
        // the localized name, the description, the id and the category, in that order, and the
        // first hit returns. Later lookups run only when the earlier ones miss. For example,
        // "iron" matches the id "iron_age_1" even if the localized name differs.
        if (searchQuery == null || searchQuery.isEmpty()) {
            return true;
        }

        // Search in localized name
        String name = service.getLocalizedName(player, def.getId()).toLowerCase();
        if (name.contains(searchQuery)) {
            return true;
        }

        // Search in localized description
        String desc = service.getLocalizedDesc(player, def.getId()).toLowerCase();
        if (desc.contains(searchQuery)) {
            return true;
        }

        // Search in ID
        if (def.getId().toLowerCase().contains(searchQuery)) {
            return true;
        }

        // Search in category
        if (def.getCategory().toLowerCase().contains(searchQuery)) {
            return true;
        }

        return false;
    }

    /**
     * Holds chain data with both full chain (for completion count) and displayed chain.
     */
    private static class ChainData {
        final List<AchievementDefinition> fullChain;     // All achievements in chain (for count)
        final List<AchievementDefinition> displayChain;   // Only filtered achievements (for display)

        /**
         * Keeps references to both lists as given.
         */
        ChainData(List<AchievementDefinition> fullChain, List<AchievementDefinition> displayChain) {
            this.fullChain = fullChain;
            this.displayChain = displayChain;
        }
    }

    /**
     * Finds achievement chains where achievements require the previous one (using "requires" field).
     * Returns map of chain ID -> ChainData with full chain and displayed chain.
     */
    private Map<String, ChainData> findRequiresBasedChains(List<AchievementDefinition> allAchievements, Set<String> filteredIds) {
        // Builds linear chains from single requires links. An achievement with exactly one
        // requirement, naming an id in the config, links to that id. Roots are required
        // achievements that require nothing themselves, and each chain is walked forward from its
        // root. Roots come from a HashSet, so the returned order is not config order; the final
        // position comes from the sort in buildDisplayItems.
        Map<String, ChainData> result = new LinkedHashMap<>();

        // Build a map of achievement ID -> achievement for quick lookup
        Map<String, AchievementDefinition> byId = new HashMap<>();
        for (AchievementDefinition def : allAchievements) {
            byId.put(def.getId(), def);
        }

        // Chain structure: A requires nothing -> B requires A -> C requires B
        // We want to group all of these together

        // First, find all "requires" relationships
        Set<String> hasSuccessor = new HashSet<>(); // IDs that have achievements requiring them
        Map<String, String> requiresMap = new HashMap<>(); // achievement ID -> what it requires

        for (AchievementDefinition def : allAchievements) {
            List<String> requiresList = def.getRequiresList();
            // Achievements with zero or several requirements form no link, and a requirement
            // naming an id not in the config is ignored.
            if (requiresList.size() == 1) {
                String requires = requiresList.get(0);
                if (byId.containsKey(requires)) {
                    requiresMap.put(def.getId(), requires);
                    hasSuccessor.add(requires);
                }
            }
        }

        // Find chain roots: achievements that have successors but don't require anyone
        Set<String> chainRoots = new HashSet<>();
        // For example, with B requiring A and C requiring B, hasSuccessor is {A, B} and
        // requiresMap holds B and C, so only A is a root.
        for (String id : hasSuccessor) {
            if (!requiresMap.containsKey(id)) {
                // This ID is required by others but doesn't require anyone - it's a root
                chainRoots.add(id);
            }
        }

        // Build chains from roots
        for (String rootId : chainRoots) {
            List<AchievementDefinition> fullChain = new ArrayList<>();
            List<AchievementDefinition> displayChain = new ArrayList<>();
            AchievementDefinition current = byId.get(rootId);
            if (current == null) continue;

            fullChain.add(current);
            if (filteredIds.contains(rootId)) {
                displayChain.add(current);
            }

            // Follow the chain
            String currentId = rootId;
            // Each step scans requiresMap for an achievement that requires the current one, and
            // only the first one found is followed. When two achievements require the same one,
            // HashMap iteration order decides which one joins this chain, and the other does not.
            while (true) {
                String nextId = null;
                for (Map.Entry<String, String> entry : requiresMap.entrySet()) {
                    if (entry.getValue().equals(currentId)) {
                        nextId = entry.getKey();
                        break;
                    }
                }
                if (nextId == null) break;

                AchievementDefinition next = byId.get(nextId);
                if (next != null) {
                    fullChain.add(next);
                    if (filteredIds.contains(nextId)) {
                        displayChain.add(next);
                    }
                    currentId = nextId;
                } else {
                    break;
                }
            }

            // Only add multi-member chains (at least 2 in full chain, at least 1 displayed)
            if (fullChain.size() > 1 && !displayChain.isEmpty()) {
                result.put(rootId, new ChainData(fullChain, displayChain));
            }
        }

        return result;
    }

    /**
     * Checks if an achievement should be shown based on chain progression.
     * Chain achievements (id ends with _1, _2, etc.) are only shown if the previous one is unlocked.
     */
    private boolean shouldShowAchievement(AchievementDefinition def, PlayerAchievementData data) {
        // Check if it's already unlocked - don't show unlocked achievements in gallery
        if (data.hasUnlocked(def.getId())) {
            return false;
        }

        // Check if it's a chain achievement (ends with _1, _2, _3, etc.)
        Matcher matcher = CHAIN_PATTERN.matcher(def.getId());
        if (!matcher.matches()) {
            // Not a chain achievement, always show
            return true;
        }

        String prefix = matcher.group(1);
        int thisNumber = Integer.parseInt(matcher.group(2));

        // Chain _1 is always available
        if (thisNumber == 1) {
            return true;
        }

        // For _2 and higher, check if previous is unlocked
        String previousId = prefix + "_" + (thisNumber - 1);
        return data.hasUnlocked(previousId);
    }

    private void updateDisplayEntry(UICommandBuilder builder, String prefix, DisplayItem item, PlayerAchievementData data) {
        // Chain and single entries write the same slot elements, so either kind can occupy any
        // slot.
        if (item.isChain) {
            updateChainEntry(builder, prefix, item, data);
        } else {
            updateSingleEntry(builder, prefix, item.singleAchievement, data);
        }
    }

    /**
     * Fills a chain slot from two members. The representative (the last unlocked displayed member,
     * else the first) supplies the icon, name and additional info. The next locked member supplies
     * the task text, progress and reward. When nothing is left to unlock, the slot shows the
     * localized chain-complete text and an unlocked/total count.
     */
    private void updateChainEntry(UICommandBuilder builder, String prefix, DisplayItem item, PlayerAchievementData data) {
        int unlocked = item.getUnlockedCount(data);
        int total = item.getTotalCount();
        boolean isComplete = (unlocked == total);

        // Get representative achievement (highest unlocked or first in chain)
        AchievementDefinition representative = item.getRepresentative(data);
        AchievementDefinition next = item.getNextInChain(data);

        // Difficulty color - use highest difficulty from the chain
        String highestDifficulty = "normal";
        // Keeps the highest difficulty seen, ranked legendary over epic over hard over normal. For
        // example, normal, hard and epic give "epic". Any other value leaves the current rank
        // unchanged.
        for (AchievementDefinition def : item.chainMembers) {
            String diff = def.getDifficulty();
            if ("legendary".equals(diff)) {
                highestDifficulty = "legendary";
            } else if ("epic".equals(diff) && !"legendary".equals(highestDifficulty)) {
                highestDifficulty = "epic";
            } else if ("hard".equals(diff) && !"epic".equals(highestDifficulty) && !"legendary".equals(highestDifficulty)) {
                highestDifficulty = "hard";
            }
        }
        builder.set(prefix + " #DifficultyBar.Background", getDifficultyColor(highestDifficulty));

        // Icon
        String iconItemId = representative.getIconItem();
        // A null or empty icon id leaves the icon element unset in this update.
        if (iconItemId != null && !iconItemId.isEmpty()) {
            builder.set(prefix + " #IconContainer #Icon.ItemId", iconItemId);
        }

        // Name with chain indicator
        String chainName = service.getLocalizedName(player, representative.getId());
        // Remove chain number from name if present (e.g., "Iron Age I" -> "Iron Age")
        chainName = chainName.replaceAll("\\s*[IVX]+$|\\s*\\d+$", "").trim();
        String progressIndicator = item.getProgressIndicator(data);
        builder.set(prefix + " #Info #Name.Text", chainName + " " + progressIndicator);

        // Description shows current task
        if (next != null) {
            String nextDesc = getTriggerDescription(next.getTrigger());
            builder.set(prefix + " #Info #Description.Text",
                    service.getLocalized(player, "achievements.ui.current_task") + ": " + nextDesc);
        } else {
            builder.set(prefix + " #Info #Description.Text", service.getLocalized(player, "achievements.ui.chain_complete"));
        }

        // Progress - show progress towards next in chain
        if (next != null) {
            int currentProgress = getCurrentProgress(next, data);
            // A missing trigger, or a count of zero or less, is treated as 1, so the progress text
            // never ends in "/0".
            int requiredProgress = next.getTrigger() != null ? next.getTrigger().getCount() : 1;
            if (requiredProgress <= 0) requiredProgress = 1;
            builder.set(prefix + " #Info #Progress.Text", formatProgressText(currentProgress, requiredProgress, next));
        } else {
            builder.set(prefix + " #Info #Progress.Text", unlocked + "/" + total + " " + service.getLocalized(player, "achievements.ui.completed"));
        }

        // Status
        if (isComplete) {
            builder.set(prefix + " #Status #StatusUnlocked.Visible", true);
            builder.set(prefix + " #Status #StatusProgress.Visible", false);
            builder.set(prefix + " #Status #StatusLocked.Visible", false);
        } else if (unlocked > 0) {
            builder.set(prefix + " #Status #StatusUnlocked.Visible", false);
            builder.set(prefix + " #Status #StatusProgress.Visible", true);
            builder.set(prefix + " #Status #StatusLocked.Visible", false);
        } else {
            builder.set(prefix + " #Status #StatusUnlocked.Visible", false);
            builder.set(prefix + " #Status #StatusProgress.Visible", false);
            builder.set(prefix + " #Status #StatusLocked.Visible", true);
        }

        // Reward (with item/amount) - show for the next achievement in chain
        AchievementDefinition rewardSource = next != null ? next : item.chainMembers.get(item.chainMembers.size() - 1);
        updateRewardLine(builder, prefix, rewardSource, false);

        // Additional info
        updateAdditionalInfo(builder, prefix, representative, false);
    }

    /**
     * The hidden flag masks an entry only while it is locked; once unlocked it shows normally.
     * Unlocked entries show full progress regardless of the stored count; for example, a stored 7
     * of 10 shows 10/10.
     */
    private void updateSingleEntry(UICommandBuilder builder, String prefix, AchievementDefinition def, PlayerAchievementData data) {
        boolean isUnlocked = data.hasUnlocked(def.getId());
        boolean isHidden = def.isHidden() && !isUnlocked;

        // Get progress - use live data for playtime
        int currentProgress = getCurrentProgress(def, data);
        int requiredProgress = def.getTrigger().getCount();
        // Counts of zero or less become 1, as in the chain entry.
        if (requiredProgress <= 0) requiredProgress = 1;
        if (isUnlocked) currentProgress = requiredProgress;

        // Difficulty color
        String difficultyColor = getDifficultyColor(def.getDifficulty());
        builder.set(prefix + " #DifficultyBar.Background", difficultyColor);

        // Icon
        String iconItemId = def.getIconItem();
        if (iconItemId != null && !iconItemId.isEmpty() && !isHidden) {
            builder.set(prefix + " #IconContainer #Icon.ItemId", iconItemId);
        }

        // Name & Description
        if (isHidden) {
            // Hidden entries show a fixed "???" name and "0/???" progress. They also skip the
            // icon, the reward item and the additional info.
            builder.set(prefix + " #Info #Name.Text", "???");
            builder.set(prefix + " #Info #Description.Text", service.getLocalized(player, "achievements.ui.hidden"));
            builder.set(prefix + " #Info #Progress.Text", "0/???");
        } else {
            builder.set(prefix + " #Info #Name.Text", service.getLocalizedName(player, def.getId()));
            builder.set(prefix + " #Info #Description.Text", service.getLocalizedDesc(player, def.getId()));
            builder.set(prefix + " #Info #Progress.Text", formatProgressText(currentProgress, requiredProgress, def));
        }

        // Status
        if (isUnlocked) {
            builder.set(prefix + " #Status #StatusUnlocked.Visible", true);
            builder.set(prefix + " #Status #StatusProgress.Visible", false);
            builder.set(prefix + " #Status #StatusLocked.Visible", false);
            // Show unlock date
            long timestamp = data.getUnlockTimestamp(def.getId());
            // A timestamp of 0 or less hides the date label instead of showing empty text.
            if (timestamp > 0) {
                builder.set(prefix + " #Status #UnlockedDate.Text", formatUnlockDate(timestamp));
                builder.set(prefix + " #Status #UnlockedDate.Visible", true);
            } else {
                builder.set(prefix + " #Status #UnlockedDate.Visible", false);
            }
        } else if (currentProgress > 0) {
            builder.set(prefix + " #Status #StatusUnlocked.Visible", false);
            builder.set(prefix + " #Status #StatusProgress.Visible", true);
            builder.set(prefix + " #Status #StatusLocked.Visible", false);
            builder.set(prefix + " #Status #UnlockedDate.Visible", false);
        } else {
            builder.set(prefix + " #Status #StatusUnlocked.Visible", false);
            builder.set(prefix + " #Status #StatusProgress.Visible", false);
            builder.set(prefix + " #Status #StatusLocked.Visible", true);
            builder.set(prefix + " #Status #UnlockedDate.Visible", false);
        }

        // Reward (with item/amount)
        updateRewardLine(builder, prefix, def, isHidden);

        // Additional info
        updateAdditionalInfo(builder, prefix, def, isHidden);
    }

    /**
     * Updates the reward line showing title and/or item icon with amount.
     */
    private void updateRewardLine(UICommandBuilder builder, String prefix, AchievementDefinition def, boolean isHidden) {
        // Builds one line: the localized prefix, then the quoted title name, then ", " and the
        // item amount with "x ", then the item's icon. isHidden suppresses only the item part, so
        // a title reward still shows for a hidden entry. For example, a title and 3 items give the
        // prefix, Title "name", 3x, followed by the icon.
        boolean hasTitle = def.getTitle() != null && def.getTitle().getId() != null && !def.getTitle().getId().isEmpty();
        Reward itemReward = isHidden ? null : getFirstItemReward(def);
        boolean hasItem = itemReward != null && itemReward.getItemId() != null;

        if (!hasTitle && !hasItem) {
            builder.set(prefix + " #Info #RewardLine.Visible", false);
            return;
        }

        // Build reward text (title and/or item)
        StringBuilder rewardText = new StringBuilder(service.getLocalized(player, "achievements.ui.reward_prefix"));

        if (hasTitle) {
            String titleName = service.getLocalizedTitle(player, def.getTitle().getId());
            rewardText.append("Title \"").append(titleName).append("\"");
        }

        if (hasItem) {
            if (hasTitle) {
                rewardText.append(", ");
            }
            int amount = itemReward.getAmount();
            // An amount of zero or less is shown as 1.
            if (amount <= 0) amount = 1;
            rewardText.append(amount).append("x ");
        }

        builder.set(prefix + " #Info #RewardLine.Visible", true);
        builder.set(prefix + " #Info #RewardLine #RewardText.Text", rewardText.toString());

        // Set item icon if present
        if (hasItem) {
            // Icon visibility is written in both branches, so a slot that last showed an item does
            // not keep its icon.
            builder.set(prefix + " #Info #RewardLine #RewardItemIcon.Visible", true);
            builder.set(prefix + " #Info #RewardLine #RewardItemIcon.ItemId", itemReward.getItemId());
        } else {
            builder.set(prefix + " #Info #RewardLine #RewardItemIcon.Visible", false);
        }
    }

    /**
     * Gets the first item reward from an achievement's rewards list.
     */
    private Reward getFirstItemReward(AchievementDefinition def) {
        // Returns the first reward whose type equals "item", in list order, or null when there is
        // none. Other reward types are ignored for this line.
        for (Reward reward : def.getRewards()) {
            if ("item".equals(reward.getType())) {
                return reward;
            }
        }
        return null;
    }

    /**
     * Updates the additional info line if configured.
     */
    private void updateAdditionalInfo(UICommandBuilder builder, String prefix, AchievementDefinition def, boolean isHidden) {
        // Visibility is written in both branches, so a slot that last showed info hides it when
        // the new entry has none or is hidden.
        if (!isHidden && def.hasAdditionalInfo()) {
            AdditionalInfo info = def.getAdditionalInfo();
            builder.set(prefix + " #Info #AdditionalInfo.Text", info.getText());
            builder.set(prefix + " #Info #AdditionalInfo.Visible", true);
        } else {
            builder.set(prefix + " #Info #AdditionalInfo.Visible", false);
        }
    }

    /**
     * Updates the track/untrack buttons visibility.
     * Shows Track button if not tracked, Untrack button if tracked.
     */
    private void updateTrackButtons(UICommandBuilder builder, int slotIndex, DisplayItem item, PlayerAchievementData data) {
        // At most one of the slot's Track and Untrack buttons is visible. Neither shows for
        // finished chains, unlocked singles or hidden locked singles. For chains the tracked id is
        // the next locked member, so the button state follows that member as the chain advances.
        String trackId;
        boolean canTrack;

        if (item.isChain) {
            // For chains, track the next achievement to unlock
            AchievementDefinition next = item.getNextInChain(data);
            if (next == null) {
                // Chain complete, no tracking needed
                builder.set("#TrackBtn" + slotIndex + ".Visible", false);
                builder.set("#UntrackBtn" + slotIndex + ".Visible", false);
                return;
            }
            trackId = next.getId();
            canTrack = true;
        } else {
            // Single achievement
            trackId = item.singleAchievement.getId();
            boolean isUnlocked = data.hasUnlocked(trackId);
            boolean isHidden = item.singleAchievement.isHidden() && !isUnlocked;

            // Can't track unlocked or hidden achievements
            canTrack = !isUnlocked && !isHidden;
        }

        if (canTrack) {
            // A tracked achievement shows Untrack; an untracked one shows Track.
            boolean isTracked = data.isTracked(trackId);
            builder.set("#TrackBtn" + slotIndex + ".Visible", !isTracked);
            builder.set("#UntrackBtn" + slotIndex + ".Visible", isTracked);
        } else {
            builder.set("#TrackBtn" + slotIndex + ".Visible", false);
            builder.set("#UntrackBtn" + slotIndex + ".Visible", false);
        }
    }

    /**
     * Null and unrecognized difficulties get the same color as "normal", and "epic" shares the
     * "legendary" color.
     */
    private String getDifficultyColor(String difficulty) {
        if (difficulty == null) {
            return "#8B4513";
        }
        switch (difficulty) {
            case "hard":
                return "#C0C0C0"; // Silver
            case "legendary":
            case "epic":
                return "#FFD700"; // Gold
            case "normal":
            default:
                return "#8B4513"; // Bronze
        }
    }

    /**
     * Describes a chain's current task from its trigger by filling the {0} and {1} placeholders of
     * localized templates with String.replace. A target of "any" (or "any_mob" for kills) uses the
     * generic template without a target name. A null trigger or an unknown type falls back to the
     * generic challenge text.
     */
    private String getTriggerDescription(Trigger trigger) {
        if (trigger == null) {
            return service.getLocalized(player, "achievements.trigger.complete_challenge");
        }

        String type = trigger.getType();
        String target = trigger.getTarget();
        int count = trigger.getCount();

        switch (type) {
            case "blocks_mined":
                if (target != null && !target.equals("any")) {
                    return service.getLocalized(player, "achievements.trigger.mine_target")
                        .replace("{0}", String.valueOf(count))
                        .replace("{1}", formatTargetName(target));
                }
                return service.getLocalized(player, "achievements.trigger.mine_blocks")
                    .replace("{0}", String.valueOf(count));

            case "blocks_placed":
                if (target != null && !target.equals("any")) {
                    return service.getLocalized(player, "achievements.trigger.place_target")
                        .replace("{0}", String.valueOf(count))
                        .replace("{1}", formatTargetName(target));
                }
                return service.getLocalized(player, "achievements.trigger.place_blocks")
                    .replace("{0}", String.valueOf(count));

            case "kills":
                if (target != null && !target.equals("any_mob")) {
                    return service.getLocalized(player, "achievements.trigger.defeat_target")
                        .replace("{0}", String.valueOf(count))
                        .replace("{1}", formatTargetName(target));
                }
                return service.getLocalized(player, "achievements.trigger.defeat_enemies")
                    .replace("{0}", String.valueOf(count));

            case "player_kills":
                return service.getLocalized(player, "achievements.trigger.defeat_players")
                    .replace("{0}", String.valueOf(count));

            case "items_crafted":
                if (target != null && !target.equals("any")) {
                    return service.getLocalized(player, "achievements.trigger.craft_target")
                        .replace("{0}", String.valueOf(count))
                        .replace("{1}", formatTargetName(target));
                }
                return service.getLocalized(player, "achievements.trigger.craft_items")
                    .replace("{0}", String.valueOf(count));

            case "zones_discovered":
                return service.getLocalized(player, "achievements.trigger.discover_zones")
                    .replace("{0}", String.valueOf(count));

            case "chat_messages":
                return service.getLocalized(player, "achievements.trigger.send_messages")
                    .replace("{0}", String.valueOf(count));

            case "playtime_minutes":
                // Shows whole hours by integer division; for example, 150 minutes shows 2. Below
                // 60 it shows minutes.
                if (count >= 60) {
                    return service.getLocalized(player, "achievements.trigger.play_hours")
                        .replace("{0}", String.valueOf(count / 60));
                }
                return service.getLocalized(player, "achievements.trigger.play_minutes")
                    .replace("{0}", String.valueOf(count));

            case "distance_walked":
                // Divides by 1000 with integer division; for example, 2500 gives the walk_km text
                // with 2. Below 1000 it shows the block count.
                if (count >= 1000) {
                    return service.getLocalized(player, "achievements.trigger.walk_km")
                        .replace("{0}", String.valueOf(count / 1000));
                }
                return service.getLocalized(player, "achievements.trigger.walk_blocks")
                    .replace("{0}", String.valueOf(count));

            case "full_armor_set":
                return service.getLocalized(player, "achievements.trigger.wear_armor")
                    .replace("{0}", formatArmorSetName(target));

            case "equip_item":
                return service.getLocalized(player, "achievements.trigger.equip_item")
                    .replace("{0}", formatTargetName(target));

            case "manual":
                return service.getLocalized(player, "achievements.trigger.special");

            case "auto_on_prerequisites":
                return service.getLocalized(player, "achievements.trigger.complete_requirements");

            case "skill_level":
                // Format: "SKILL_NAME:level" (e.g., "mining:10", "total:100")
                if (target != null && target.contains(":")) {
                    String[] parts = target.split(":");
                    String skillName = parts[0];
                    String level = parts.length > 1 ? parts[1] : "?";
                    if ("total".equalsIgnoreCase(skillName)) {
                        return service.getLocalized(player, "achievements.trigger.total_skill_level")
                            .replace("{0}", level);
                    }
                    // Capitalizes the first letter and lower-cases the rest.
                    String formattedSkill = skillName.substring(0, 1).toUpperCase() + skillName.substring(1).toLowerCase();
                    return service.getLocalized(player, "achievements.trigger.skill_level")
                        .replace("{0}", level)
                        .replace("{1}", formattedSkill);
                }
                return service.getLocalized(player, "achievements.trigger.complete_challenge");

            case "rpg_level":
                // Uses the target text when present, otherwise the count.
                String levelTarget = target != null ? target : String.valueOf(count);
                return service.getLocalized(player, "achievements.trigger.rpg_level")
                    .replace("{0}", levelTarget);

            case "rpg_xp":
                return service.getLocalized(player, "achievements.trigger.rpg_xp")
                    .replace("{0}", String.valueOf(count));

            default:
                return service.getLocalized(player, "achievements.trigger.complete_challenge");
        }
    }

    /**
     * Turns a target id into readable words by stripping a known prefix. For example, "Ore_Iron"
     * becomes "Iron Ore", "Wood_Oak" becomes "Oak Wood", "Rock_Basalt" becomes "Basalt" and
     * "Ingredient_Bar_Iron" becomes "Bar Iron". The remainders after Ore_, Rock_ and Wood_ keep
     * their underscores, while the other cases replace them with spaces. Null gives an empty
     * string, and only the first matching prefix applies.
     */
    private String formatTargetName(String target) {
        if (target == null) return "";

        // Remove trailing underscore for categories like "Weapon_", "Tool_"
        if (target.endsWith("_")) {
            target = target.substring(0, target.length() - 1);
        }

        // Handle category targets
        if (target.startsWith("Ore_")) {
            return target.substring(4) + " Ore";
        }
        if (target.startsWith("Rock_")) {
            return target.substring(5);
        }
        if (target.startsWith("Wood_")) {
            return target.substring(5) + " Wood";
        }
        if (target.startsWith("Weapon_")) {
            String weapon = target.substring(7);
            return weapon.isEmpty() ? "weapons" : weapon.replace("_", " ");
        }
        if (target.startsWith("Tool_")) {
            String tool = target.substring(5);
            return tool.isEmpty() ? "tools" : tool.replace("_", " ");
        }
        if (target.startsWith("Ingredient_")) {
            return target.substring(11).replace("_", " ");
        }

        // Default: just replace underscores
        return target.replace("_", " ");
    }

    /**
     * Capitalizes a material name; for example, "iron" or "IRON" becomes "Iron". Null gives
     * "complete".
     */
    private String formatArmorSetName(String material) {
        if (material == null) return "complete";
        return material.substring(0, 1).toUpperCase() + material.substring(1).toLowerCase();
    }

    /**
     * Gets the current progress for an achievement.
     * Uses live data for playtime_minutes trigger.
     */
    private int getCurrentProgress(AchievementDefinition def, PlayerAchievementData data) {
        // Playtime comes live from the plugin's social tracker, cast to int, so the value shown is
        // current at each rebuild. Every other trigger, including a null trigger, uses the stored
        // progress.
        String triggerType = def.getTrigger() != null ? def.getTrigger().getType() : "";

        // Use live playtime for playtime_minutes achievements
        if ("playtime_minutes".equals(triggerType)) {
            return (int) AchievementPlugin.getInstance().getSocialTracker().getLivePlaytimeMinutes(player.getUuid());
        }

        return data.getProgress(def.getId());
    }

    /**
     * Formats the progress text with appropriate units.
     */
    private String formatProgressText(int current, int required, AchievementDefinition def) {
        // Three trigger types get a spaced form with a unit, such as "45 / 60" followed by the
        // localized minutes unit. All others, including a null trigger, give a bare form such as
        // "3/10".
        String triggerType = def.getTrigger() != null ? def.getTrigger().getType() : "";

        switch (triggerType) {
            case "playtime_minutes":
                return current + " / " + required + " " + service.getLocalized(player, "achievements.ui.unit_minutes");
            case "distance_walked":
                return current + " / " + required + " " + service.getLocalized(player, "achievements.ui.unit_blocks");
            case "chat_messages":
                return current + " / " + required + " " + service.getLocalized(player, "achievements.ui.unit_messages");
            default:
                return current + "/" + required;
        }
    }

    /**
     * Returns the zero-based last page from the size of displayItems as last built. For example,
     * 12 items give ceil(2.4) - 1 = 2, and an empty list gives 0.
     */
    private int getMaxPage() {
        // Use displayItems.size() which is calculated in buildList
        int total = displayItems.size();
        return Math.max(0, (int) Math.ceil(total / (double) ITEMS_PER_PAGE) - 1);
    }

    /**
     * Formats a timestamp as a date string (german format: dd.MM.yyyy, english: MM/dd/yyyy).
     */
    private String formatUnlockDate(long timestamp) {
        // Formats epoch milliseconds in the server's default time zone. The pattern is chosen from
        // the configured language, not the player's: any language starting with "de" gets the
        // day-first pattern, and every other language gets the month-first one. Non-positive
        // timestamps and any formatting exception give an empty string.
        if (timestamp <= 0) {
            return "";
        }
        try {
            Instant instant = Instant.ofEpochMilli(timestamp);
            ZoneId zone = ZoneId.systemDefault();
            String lang = config.getLanguage();

            // German format: dd.MM.yyyy, English format: MM/dd/yyyy
            DateTimeFormatter formatter;
            if (lang != null && lang.startsWith("de")) {
                formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMAN);
            } else {
                formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
            }

            return instant.atZone(zone).format(formatter);
        } catch (Exception e) {
            return "";
        }
    }

    public static class PageEventData {
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(PageEventData.class, PageEventData::new)
                .addField(new KeyedCodec<>("Button", Codec.STRING), (data, value) -> data.button = value, data -> data.button)
                .addField(new KeyedCodec<>("@Search", Codec.STRING), (data, value) -> data.search = value, data -> data.search)
                .addField(new KeyedCodec<>("Action", Codec.STRING), (data, value) -> data.action = value, data -> data.action)
                .build();

        private String button;
        private String search;
        private String action;
    }

    /**
     * Represents a display item - either a single achievement or a chain of achievements.
     */
    private static class DisplayItem {
        /**
         * A row is either a single achievement (isChain false, with only singleAchievement set) or
         * a chain (isChain true, with the member lists set and singleAchievement null). Every
         * method checks isChain first.
         */
        final boolean isChain;
        /**
         * The group key: the numbered prefix, or "requires_" plus the root id.
         */
        final String chainPrefix;
        final List<AchievementDefinition> chainMembers;      // Filtered members for display
        final List<AchievementDefinition> fullChainMembers;  // All members for count (may be null = use chainMembers)
        final AchievementDefinition singleAchievement;
        /**
         * Set by buildDisplayItems after construction; the constructors leave it at 0.
         */
        int definitionOrder; // Order in the original config

        DisplayItem(AchievementDefinition achievement) {
            this.isChain = false;
            this.singleAchievement = achievement;
            this.chainPrefix = null;
            this.chainMembers = null;
            this.fullChainMembers = null;
            this.definitionOrder = 0;
        }

        /**
         * Numbered chains display and count the same list.
         */
        DisplayItem(String prefix, List<AchievementDefinition> members) {
            this(prefix, members, members);
        }

        DisplayItem(String prefix, List<AchievementDefinition> displayMembers, List<AchievementDefinition> fullMembers) {
            this.isChain = true;
            this.chainPrefix = prefix;
            this.chainMembers = displayMembers;
            this.fullChainMembers = fullMembers;
            this.singleAchievement = null;
            this.definitionOrder = 0;
        }

        /**
         * Gets the representative achievement to display (highest unlocked, or first if none).
         */
        AchievementDefinition getRepresentative(PlayerAchievementData data) {
            // Scans in list order and keeps the last unlocked member; for example, with steps 1
            // and 2 of 3 unlocked it gives step 2. With none unlocked it gives the first member.
            // Only displayed members are considered.
            if (!isChain) return singleAchievement;

            AchievementDefinition highest = null;
            for (AchievementDefinition def : chainMembers) {
                if (data.hasUnlocked(def.getId())) {
                    highest = def;
                }
            }
            return highest != null ? highest : chainMembers.get(0);
        }

        /**
         * Gets the next achievement to unlock in the chain.
         */
        AchievementDefinition getNextInChain(PlayerAchievementData data) {
            // Returns the first locked member in list order. It returns null for single items and
            // when every displayed member is unlocked.
            if (!isChain) return null;

            for (AchievementDefinition def : chainMembers) {
                if (!data.hasUnlocked(def.getId())) {
                    return def;
                }
            }
            return null; // All unlocked
        }

        /**
         * Gets the count of unlocked achievements in the chain.
         * Uses fullChainMembers for accurate count (includes filtered-out achievements).
         */
        int getUnlockedCount(PlayerAchievementData data) {
            // A single item counts as 1 or 0. A chain counts over the full list when present, so
            // members outside the current filter still count.
            if (!isChain) return data.hasUnlocked(singleAchievement.getId()) ? 1 : 0;

            // Use fullChainMembers if available for accurate count
            List<AchievementDefinition> countList = (fullChainMembers != null) ? fullChainMembers : chainMembers;
            int count = 0;
            for (AchievementDefinition def : countList) {
                if (data.hasUnlocked(def.getId())) {
                    count++;
                }
            }
            return count;
        }

        int getTotalCount() {
            if (!isChain) return 1;
            // For example, a requires chain of 4 members with 2 displayed gives 4.
            return fullChainMembers != null ? fullChainMembers.size() : chainMembers.size();
        }

        String getProgressIndicator(PlayerAchievementData data) {
            // Single items return null; only updateChainEntry calls this.
            if (!isChain) return null;
            int unlocked = getUnlockedCount(data);
            int total = getTotalCount();
            // For example, "[1/3]".
            return "[" + unlocked + "/" + total + "]";
        }

        /**
         * Gets the unlock timestamp of the last (most recent) unlocked achievement in the chain.
         * Returns 0 if nothing is unlocked.
         */
        long getLatestUnlockTimestamp(PlayerAchievementData data) {
            // Returns the largest timestamp among the unlocked members of the full list. It gives
            // 0 when nothing is unlocked or every stored timestamp is 0 or less. The status sort
            // in buildDisplayItems uses it to put completed items newest first.
            if (!isChain) {
                if (data.hasUnlocked(singleAchievement.getId())) {
                    return data.getUnlockTimestamp(singleAchievement.getId());
                }
                return 0;
            }

            long maxTimestamp = 0;
            List<AchievementDefinition> checkList = (fullChainMembers != null) ? fullChainMembers : chainMembers;
            for (AchievementDefinition def : checkList) {
                if (data.hasUnlocked(def.getId())) {
                    long ts = data.getUnlockTimestamp(def.getId());
                    if (ts > maxTimestamp) {
                        maxTimestamp = ts;
                    }
                }
            }
            return maxTimestamp;
        }
    }
}
