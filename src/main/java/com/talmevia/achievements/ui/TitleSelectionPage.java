/*
 * Builds and drives a paged title picker: build loads the layout, sets static labels, binds the
 * clear, prev, next and per-slot select buttons, then calls buildList to fill the current page
 * from the player's unlocked titles. Each button press arrives in handleDataEvent as a
 * PageEventData whose button string picks an action. Actions that change anything update the
 * player's achievement data or currentPage, then send a fresh command set from buildList together
 * with the bindings from rebindEvents. currentPage is the only state kept between events, and both
 * slot rendering and select-by-slot resolution turn it into list positions over the same
 * unlocked-title list.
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
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.kslang.KsLang;
import com.talmevia.achievements.service.AchievementService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Title selection page for the achievement system.
 * Allows players to choose which unlocked title to display.
 */
public class TitleSelectionPage extends InteractiveCustomUIPage<TitleSelectionPage.PageEventData> {

    /**
     * Number of TitleEntry slots in the layout and also the page size, so slot i on page p shows
     * list element p * 5 + i.
     */
    private static final int MAX_TITLES_DISPLAYED = 5;

    private final AchievementPlugin plugin;
    private final AchievementConfig config;
    private final AchievementService service;
    private final Player player;
    /**
     * Zero-based page into the unlocked-title list; only the prev and next events change it, and
     * it is read both when rendering and when resolving a select button back to a title.
     */
    private int currentPage = 0;

    /**
     * Config and service are fetched from the plugin once here; PageEventData.CODEC is passed so
     * incoming event payloads decode into PageEventData.
     */
    public TitleSelectionPage(AchievementPlugin plugin, Player player, PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.config = plugin.getAchievementConfig();
        this.service = plugin.getService();
        this.player = player;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder uiCommandBuilder,
                      @Nonnull UIEventBuilder uiEventBuilder, @Nonnull Store<EntityStore> store) {
        KsLang.run(playerRef, () -> {
            // Load the base UI layout
            uiCommandBuilder.append("Pages/Achievements/TitleSelection.ui");

            // Translate all static labels
            uiCommandBuilder.set("#Title #TitleLabel.Text", service.getLocalized(player, "achievements.ui.select_title"));
            uiCommandBuilder.set("#CurrentTitle #CurrentLabel.Text", service.getLocalized(player, "achievements.ui.current"));
            uiCommandBuilder.set("#CurrentTitle #CurrentTitleDisplay #CurrentTitleNone.Text", service.getLocalized(player, "achievements.ui.no_title"));
            uiCommandBuilder.set("#CurrentTitle #ClearButton.TooltipText", service.getLocalized(player, "achievements.ui.tooltip.clear_title"));
            uiCommandBuilder.set("#Footer #PrevButton.TooltipText", service.getLocalized(player, "achievements.ui.nav.prev"));
            uiCommandBuilder.set("#Footer #NextButton.TooltipText", service.getLocalized(player, "achievements.ui.nav.next"));

            // Set tooltips for select buttons in the title list.
            String selectTitleTooltip = service.getLocalized(player, "achievements.ui.tooltip.select_title");
            // Tooltips go on all five slots up front, including slots that buildList later hides
            // because the page has fewer titles.
            for (int i = 0; i < MAX_TITLES_DISPLAYED; i++) {
                String prefix = "#TitleList #TitleEntry" + i;
                uiCommandBuilder.set(prefix + " #Actions #SelectBtn.TooltipText", selectTitleTooltip);
            }

            // Bind events to the page elements by their IDs.
            uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ClearButton",
                    EventData.of("Button", "clear_title"), false);

            // Bind pagination controls
            uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#PrevButton",
                    EventData.of("Button", "prev_page"), false);
            uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NextButton",
                    EventData.of("Button", "next_page"), false);

            // Bind select buttons for each potential slot.
            for (int i = 0; i < MAX_TITLES_DISPLAYED; i++) {
                // Each select button carries only its slot number, such as "select_3", not a title
                // id; handleDataEvent resolves it against currentPage when it is pressed.
                uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#TitleList #TitleEntry" + i + " #SelectBtn",
                        EventData.of("Button", "select_" + i), false);
            }

            // Populate the list with actual data.
            buildList(uiCommandBuilder);
        });
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull PageEventData data) {
        KsLang.run(playerRef, () -> {
            // The base handler runs first, before the button value is dispatched below.
            super.handleDataEvent(ref, store, data);

            if (data.button != null) {
                switch (data.button) {
                    // Clearing changes the player's data and the displayed title through
                    // removeTitle, then resends the list so the current-title box and the active
                    // markers reflect that no title is set.
                    case "clear_title" -> {
                        removeTitle();
                        // Every partial update builds new builders and adds the bindings from
                        // rebindEvents next to the list commands from buildList before sending.
                        UICommandBuilder cmdBuilder = new UICommandBuilder();
                        UIEventBuilder evtBuilder = new UIEventBuilder();
                        rebindEvents(evtBuilder);
                        buildList(cmdBuilder);
                        this.sendUpdate(cmdBuilder, evtBuilder, false);
                    }
                    case "prev_page" -> {
                        // On page 0 the press is ignored and nothing is sent.
                        if (currentPage > 0) {
                            currentPage--;
                            UICommandBuilder commandBuilder = new UICommandBuilder();
                            UIEventBuilder eventBuilder = new UIEventBuilder();
                            rebindEvents(eventBuilder);
                            buildList(commandBuilder);
                            this.sendUpdate(commandBuilder, eventBuilder, false);
                        }
                    }
                    case "next_page" -> {
                        // getMaxPage rereads the player's data each time; with 12 unlocked titles
                        // it gives ceil(12 / 5) - 1 = 2, so pages 0 to 2 are reachable and a press
                        // on page 2 sends nothing.
                        int maxPage = getMaxPage();
                        if (currentPage < maxPage) {
                            currentPage++;
                            UICommandBuilder commandBuilder = new UICommandBuilder();
                            UIEventBuilder eventBuilder = new UIEventBuilder();
                            rebindEvents(eventBuilder);
                            buildList(commandBuilder);
                            this.sendUpdate(commandBuilder, eventBuilder, false);
                        }
                    }
                    case "close" -> {
                        // Do nothing, just let the page close.
                    }
                    default -> {
                        if (data.button.startsWith("select_")) {
                            try {
                                // The text after "select_" becomes the slot, so "select_3" gives
                                // 3; a suffix that is not an integer falls into the catch, which
                                // only refreshes.
                                int index = Integer.parseInt(data.button.substring("select_".length()));
                                selectTitleByIndex(index);
                                UICommandBuilder cb = new UICommandBuilder();
                                UIEventBuilder eb = new UIEventBuilder();
                                rebindEvents(eb);
                                buildList(cb);
                                this.sendUpdate(cb, eb, false);
                            } catch (NumberFormatException e) {
                                this.sendUpdate(); // Just refresh
                            }
                        } else {
                            this.sendUpdate(); // Just refresh if the button is unknown
                        }
                    }
                }
            } else {
                // Refresh
                this.sendUpdate();
            }
        });
    }

    /**
     * Repeats exactly the bindings set up in build, clear, prev, next and one select per slot; any
     * button added or renamed in build has to be mirrored here, or it will not be bound in the
     * updates sent from handleDataEvent.
     */
    private void rebindEvents(UIEventBuilder eventBuilder) {
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ClearButton",
                EventData.of("Button", "clear_title"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#PrevButton",
                EventData.of("Button", "prev_page"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NextButton",
                EventData.of("Button", "next_page"), false);

        for (int i = 0; i < MAX_TITLES_DISPLAYED; i++) {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#TitleList #TitleEntry" + i + " #SelectBtn",
                    EventData.of("Button", "select_" + i), false);
        }
    }

    /**
     * Writes the parts that change: the current title box, the unlocked-of-total stats, the five
     * slots for currentPage and the page footer. When the player has no data it writes nothing, so
     * the page keeps whatever the layout and earlier updates showed.
     */
    private void buildList(UICommandBuilder builder) {
        PlayerAchievementData data = service.getPlayerData(player);
        if (data == null) {
            return;
        }

        List<AchievementDefinition> unlockedTitles = getUnlockedTitles(data);
        String activeTitle = data.getActiveTitle();

        // Update current title display
        if (activeTitle != null) {
            // activeTitle holds an achievement id, not a title id; if that achievement is missing
            // from config or has no title, the box falls back to the "none" label as if nothing
            // were selected.
            AchievementDefinition activeDef = config.getAchievement(activeTitle);
            if (activeDef != null && activeDef.getTitle() != null) {
                String titleName = service.getLocalizedTitle(player, activeDef.getTitle().getId());
                builder.set("#CurrentTitle #CurrentTitleDisplay #CurrentTitleNone.Visible", false);
                builder.set("#CurrentTitle #CurrentTitleDisplay #CurrentTitleColored.Visible", true);
                builder.set("#CurrentTitle #CurrentTitleDisplay #CurrentTitleColored.Text", titleName);
            } else {
                builder.set("#CurrentTitle #CurrentTitleDisplay #CurrentTitleNone.Visible", true);
                builder.set("#CurrentTitle #CurrentTitleDisplay #CurrentTitleColored.Visible", false);
            }
        } else {
            builder.set("#CurrentTitle #CurrentTitleDisplay #CurrentTitleNone.Visible", true);
            builder.set("#CurrentTitle #CurrentTitleDisplay #CurrentTitleColored.Visible", false);
        }

        // Update stats - count all titles defined in achievements
        int totalTitlesAvailable = countTotalTitles();
        // The localized text's {0} takes the unlocked count and {1} the total, so 3 unlocked of 10
        // defined puts 3 and 10 in those places.
        String statsText = service.getLocalized(player, "achievements.ui.titles_unlocked")
                .replace("{0}", String.valueOf(unlockedTitles.size()))
                .replace("{1}", String.valueOf(totalTitlesAvailable));
        builder.set("#UnlockedStats.Text", statsText);

        // Populate title slots.
        int startIndex = currentPage * MAX_TITLES_DISPLAYED;
        // With 7 unlocked titles on page 1, startIndex is 5, slots 0 and 1 show list entries 5 and
        // 6, and slots 2 to 4 are hidden.
        for (int i = 0; i < MAX_TITLES_DISPLAYED; i++) {
            String prefix = "#TitleList #TitleEntry" + i;
            int actualIndex = startIndex + i;
            if (actualIndex < unlockedTitles.size()) {
                AchievementDefinition def = unlockedTitles.get(actualIndex);
                updateTitleEntry(builder, prefix, def, activeTitle);
                builder.set(prefix + ".Visible", true);
            } else {
                builder.set(prefix + ".Visible", false);
            }
        }

        // Update page info
        int totalPages = (int) Math.ceil((double) unlockedTitles.size() / MAX_TITLES_DISPLAYED);
        // With no unlocked titles the ceiling gives 0, which is raised to 1 so the footer reads
        // 1/1 instead of 1/0.
        if (totalPages == 0) totalPages = 1;
        builder.set("#Footer #PageInfo.Text", service.getLocalized(player, "achievements.ui.page") + " " + (currentPage + 1) + "/" + totalPages);
    }

    /**
     * Counts every configured achievement that grants a title, unlocked or not; this is the total
     * in the stats line.
     */
    private int countTotalTitles() {
        int count = 0;
        for (AchievementDefinition def : config.getAchievements()) {
            if (def.getTitle() != null) {
                count++;
            }
        }
        return count;
    }

    private void updateTitleEntry(UICommandBuilder builder, String prefix, AchievementDefinition def, String activeTitle) {
        // The stored active value is an achievement id, so it is compared against def.getId(); a
        // null activeTitle simply compares unequal.
        boolean isActive = def.getId().equals(activeTitle);
        // Falls back to the achievement id when there is no title, though getUnlockedTitles only
        // yields definitions that have one.
        String titleId = def.getTitle() != null ? def.getTitle().getId() : def.getId();
        // Gold is the bar color when the title sets none.
        String titleColor = "#ffd700";
        if (def.getTitle() != null && def.getTitle().getColor() != null) {
            titleColor = def.getTitle().getColor();
        }

        builder.set(prefix + " #ColorBar.Background", titleColor);
        String titleName = service.getLocalizedTitle(player, titleId);
        builder.set(prefix + " #Info #Name.Text", titleName);
        String achievementName = service.getLocalizedName(player, def.getId());
        String fromText = service.getLocalized(player, "achievements.ui.from").replace("{0}", achievementName);
        builder.set(prefix + " #Info #Source.Text", fromText);
        // The indicator text is written for every slot, but it is made visible only on the active
        // one below.
        builder.set(prefix + " #Actions #ActiveIndicator.Text", service.getLocalized(player, "achievements.ui.active").toUpperCase());

        // The active slot swaps its select button for the indicator, so the current title cannot
        // be selected again.
        if (isActive) {
            builder.set(prefix + " #Actions #SelectBtn.Visible", false);
            builder.set(prefix + " #Actions #ActiveIndicator.Visible", true);
        } else {
            builder.set(prefix + " #Actions #SelectBtn.Visible", true);
            builder.set(prefix + " #Actions #ActiveIndicator.Visible", false);
        }
    }

    /**
     * Keeps the order of data.getUnlocked(), dropping ids unknown to config and achievements
     * without a title; buildList, getMaxPage and selectTitleByIndex each rebuild this list, so a
     * slot maps to the title it displayed only while that order and content stay the same.
     */
    private List<AchievementDefinition> getUnlockedTitles(PlayerAchievementData data) {
        List<AchievementDefinition> result = new ArrayList<>();
        for (String achievementId : data.getUnlocked()) {
            AchievementDefinition def = config.getAchievement(achievementId);
            if (def != null && def.getTitle() != null) {
                result.add(def);
            }
        }
        return result;
    }

    private int getMaxPage() {
        PlayerAchievementData data = service.getPlayerData(player);
        if (data == null) return 0;
        int total = getUnlockedTitles(data).size();
        // For 0 titles the ceiling gives 0 and minus one gives -1, which the max clamps back to
        // page 0.
        return Math.max(0, (int) Math.ceil((double) total / MAX_TITLES_DISPLAYED) - 1);
    }

    private void selectTitleByIndex(int index) {
        PlayerAchievementData data = service.getPlayerData(player);
        if (data == null) return;

        List<AchievementDefinition> unlockedTitles = getUnlockedTitles(data);
        // Turns the slot back into a list position with the same formula buildList uses, so page 2
        // slot 4 gives 14.
        int actualIndex = (currentPage * MAX_TITLES_DISPLAYED) + index;

        // A position past the end, for example after the list shrank, leaves the active title
        // unchanged.
        if (actualIndex >= 0 && actualIndex < unlockedTitles.size()) {
            AchievementDefinition def = unlockedTitles.get(actualIndex);
            String achievementId = def.getId();
            data.setActiveTitle(achievementId);
            // The achievement id is stored as active, then the title shown for the player is
            // refreshed.
            plugin.getTitleDisplayManager().refreshTitle(player);
        }
    }

    /**
     * Clears the stored title and refreshes what is shown; without player data nothing happens.
     */
    private void removeTitle() {
        PlayerAchievementData data = service.getPlayerData(player);
        if (data == null) return;
        data.removeTitle();
        plugin.getTitleDisplayManager().refreshTitle(player);
    }

    /**
     * Event data class for page interactions.
     */
    public static class PageEventData {
        /**
         * The "Button" value sent by the UI event bindings.
         */
        private String button;

        /**
         * Maps the "Button" key set by every EventData.of("Button", ...) binding onto the button
         * field; an event without that key leaves it null, which handleDataEvent treats as a plain
         * refresh.
         */
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(PageEventData.class, PageEventData::new)
                .addField(new KeyedCodec<>("Button", Codec.STRING),
                        (data, value) -> data.button = value, data -> data.button)
                .build();

        public PageEventData() {}
    }
}
