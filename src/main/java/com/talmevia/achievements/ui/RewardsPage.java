/*
 * Lists a player's pending achievement rewards five per page and lets them collect items and
 * commands, open lootbags, or collect everything on the current page. build appends the layout,
 * binds every button to an event carrying a "Button" string, and fills the list. handleDataEvent
 * gets that string through PageEventData.CODEC, runs the action and calls refreshUI, which resends
 * the bindings and the rebuilt list. Each action reads the pending list afresh from the service
 * and turns a slot number into a list index using currentPage, so that field must still match the
 * page the player sees. After a collection leaves no pending rewards, the page closes itself.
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
import com.talmevia.achievements.config.LootbagDefinition;
import com.talmevia.achievements.data.PendingReward;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.kslang.KsLang;
import com.talmevia.achievements.service.AchievementService;
import com.talmevia.achievements.service.RewardCollectionService;
import com.kyuubisoft.core.util.ItemUtils;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * UI page for viewing and collecting pending rewards.
 *
 * Shows list of pending rewards with collect buttons.
 * Lootbags show an "Open" button instead.
 * Supports pagination for large lists.
 */
public class RewardsPage extends InteractiveCustomUIPage<RewardsPage.PageEventData> {

    /**
     * Page size and slot count in one number: the bindings, buildList and the index maths all use
     * it, addressing slots #RewardEntry0 through #RewardEntry4. Changing it changes both the page
     * size and which slot selectors are expected.
     */
    private static final int MAX_REWARDS_DISPLAYED = 5;

    private final AchievementService achievementService;
    private final RewardCollectionService rewardService;
    private final Player player;

    /**
     * Zero-based page index. buildList clamps it to getMaxPage, and the collect and open handlers
     * multiply it by the page size to turn a slot number into a list index.
     */
    private int currentPage = 0;

    /**
     * The services are fetched once from the plugin. player is used for data lookups, localization
     * and chat messages, and playerRef goes to the superclass.
     */
    public RewardsPage(AchievementPlugin plugin, Player player, PlayerRef playerRef) {
        // The lifetime lets the player dismiss the page, and the codec turns each incoming event
        // payload into a PageEventData.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.achievementService = plugin.getService();
        this.rewardService = plugin.getRewardCollectionService();
        this.player = player;
    }

    @Override
    public void build(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull UICommandBuilder uiCommandBuilder,
            @Nonnull UIEventBuilder uiEventBuilder,
            @Nonnull Store<EntityStore> store
    ) {
        KsLang.run(playerRef, () -> {
        // The layout is appended first so the selectors set below exist in the page.
        uiCommandBuilder.append("Pages/Achievements/RewardsPage.ui");

        // Set localized title
        uiCommandBuilder.set("#Title #TitleLabel.Text", achievementService.getLocalized(player, "rewards.ui.title"));

        // Navigation buttons
        uiEventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#PrevButton",
                EventData.of("Button", "prev_page"),
                false
        );

        // Each binding sends a "Button" value that PageEventData.CODEC reads into button. These
        // values must match the cases in handleDataEvent's switch.
        uiEventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#NextButton",
                EventData.of("Button", "next_page"),
                false
        );

        // Collect All button
        uiEventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#CollectAllBtn",
                EventData.of("Button", "collect_all_visible"),
                false
        );

        // Per-entry buttons for all 5 visible slots
        for (int i = 0; i < MAX_REWARDS_DISPLAYED; i++) {
            // Both buttons are bound for all five slots, even ones buildList hides. A value like
            // "collect_3" is parsed back to slot 3 by stripping the eight-character "collect_"
            // prefix.
            uiEventBuilder.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    "#RewardList #RewardEntry" + i + " #CollectBtn",
                    EventData.of("Button", "collect_" + i),
                    false
            );

            // The "open_" prefix is five characters, so handleDataEvent recovers the slot with
            // substring(5).
            uiEventBuilder.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    "#RewardList #RewardEntry" + i + " #OpenBtn",
                    EventData.of("Button", "open_" + i),
                    false
            );
        }

            // This is the same list fill that refreshUI uses, so the first render and later
            // updates share one layout logic.
            buildList(uiCommandBuilder);
        });
    }

    @Override
    public void handleDataEvent(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull PageEventData data
    ) {
        KsLang.run(playerRef, () -> {
        super.handleDataEvent(ref, store, data);

        if (data.button != null) {
            switch (data.button) {
                case "prev_page":
                    // The guard keeps the page from going below 0, and no refresh is sent when
                    // nothing changes.
                    if (currentPage > 0) {
                        currentPage--;
                        refreshUI();
                    }
                    break;

                case "next_page":
                    // The limit is recomputed from the live reward count. For example, 12 rewards
                    // give ceil(12/5)-1 = 2, so pages 0 to 2 are reachable.
                    int maxPage = getMaxPage();
                    if (currentPage < maxPage) {
                        currentPage++;
                        refreshUI();
                    }
                    break;

                case "collect_all_visible":
                    // The refresh redraws with the removed entries gone, and buildList pulls
                    // currentPage back if the page is now past the end.
                    collectAllVisibleRewards();
                    refreshUI();
                    break;

                default:
                    // "collect_all_visible" also starts with "collect_", but its own case above
                    // catches it first, so only per-slot values reach here.
                    if (data.button.startsWith("collect_")) {
                        try {
                            // A non-numeric suffix is silently ignored. A numeric one that is out
                            // of range is rejected by the bounds check in collectReward.
                            int index = Integer.parseInt(data.button.substring(8));
                            collectReward(index);
                        } catch (NumberFormatException ignored) {}
                    } else if (data.button.startsWith("open_")) {
                        try {
                            int index = Integer.parseInt(data.button.substring(5));
                            collectLootbag(index);
                        } catch (NumberFormatException ignored) {}
                    }

                    // Always refresh after action, even failed ones
                    refreshUI();
                    break;
            }
        } else {
            // An event with no button value just redraws the current state.
            this.refreshUI();
        }
        });
    }

    /**
     * Refresh the entire UI to reflect changes.
     */
    private void refreshUI() {
        // Fresh builders are used so the update carries only the rebuilt list values and the
        // bindings from rebindEvents, not the layout append.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        // Rebind all events along with the updated list
        rebindEvents(eventBuilder);
        buildList(commandBuilder);
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    /**
     * Rebind all event handlers for current UI state.
     * Uses addEventBinding with a separate UIEventBuilder.
     */
    private void rebindEvents(UIEventBuilder eventBuilder) {
        // Repeats the bindings made in build with identical selectors and values, so a change to
        // one set must be copied to the other.
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#PrevButton",
                EventData.of("Button", "prev_page"),
                false
        );

        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#NextButton",
                EventData.of("Button", "next_page"),
                false
        );

        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#CollectAllBtn",
                EventData.of("Button", "collect_all_visible"),
                false
        );

        for (int i = 0; i < MAX_REWARDS_DISPLAYED; i++) {
            eventBuilder.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    "#RewardList #RewardEntry" + i + " #CollectBtn",
                    EventData.of("Button", "collect_" + i),
                    false
            );

            eventBuilder.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    "#RewardList #RewardEntry" + i + " #OpenBtn",
                    EventData.of("Button", "open_" + i),
                    false
            );
        }
    }

    /**
     * Build the rewards list based on current state.
     */
    private void buildList(UICommandBuilder builder) {
        // With no player data, nothing in the list is updated.
        PlayerAchievementData data = achievementService.getPlayerData(player);
        if (data == null) return;

        List<PendingReward> rewards = data.getPendingRewards();

        // Update stats
        String statsText = achievementService.getLocalized(player, "rewards.ui.pending_count")
                .replace("{0}", String.valueOf(rewards.size()));
        // The count replaces the "{0}" placeholder in the localized text.
        builder.set("#Stats.Text", statsText);

        // Update Collect All button visibility
        builder.set("#CollectAllBtn.Visible", !rewards.isEmpty());

        // Update reward entries for current page
        currentPage = Math.min(currentPage, getMaxPage());
        // currentPage is clamped first so that removals can't leave it past the end. For example,
        // with 6 rewards the player is on page 1; after collecting one, 5 remain, the max page
        // becomes 0, and startIndex becomes 0.
        int startIndex = currentPage * MAX_REWARDS_DISPLAYED;

        for (int i = 0; i < MAX_REWARDS_DISPLAYED; i++) {
            String prefix = "#RewardList #RewardEntry" + i;
            int actualIndex = startIndex + i;

            // Slots beyond the end of the list are hidden rather than cleared.
            if (actualIndex < rewards.size()) {
                PendingReward reward = rewards.get(actualIndex);
                updateRewardEntry(builder, prefix, reward);
                builder.set(prefix + ".Visible", true);
            } else {
                builder.set(prefix + ".Visible", false);
            }
        }

        // Update page info
        int totalPages = (int) Math.ceil(rewards.size() / (double) MAX_REWARDS_DISPLAYED);
        // An empty list still reads as page 1/1 instead of 1/0.
        if (totalPages == 0) totalPages = 1;
        // The page number is shown one-based, so currentPage 0 appears as 1.
        builder.set("#Footer #PageInfo.Text", achievementService.getLocalized(player, "achievements.ui.page") + " " + (currentPage + 1) + "/" + totalPages);
    }

    /**
     * Update a single reward entry.
     */
    private void updateRewardEntry(UICommandBuilder builder, String prefix, PendingReward reward) {
        // Icon - set ItemId based on reward type
        String itemId = getRewardItemId(reward);
        // The icon comes from getRewardItemId, which always returns a non-empty fallback for items
        // with no id.
        builder.set(prefix + " #IconContainer #Icon.ItemId", itemId);

        // Type badge hidden; the type is shown through the name color
        builder.set(prefix + " #TypeBadge.Visible", false);

        // Type color for the name
        String typeColor = getTypeColor(reward);

        // Name with localized reward name and type color
        builder.set(prefix + " #Info #Name.Text", getLocalizedRewardName(reward));
        // The colour comes from getTypeColor: fixed for items and commands, taken from the
        // definition's rarity for lootbags.
        builder.set(prefix + " #Info #Name.Style.TextColor", typeColor);

        // Description (item amount, command preview or lootbag hint)
        builder.set(prefix + " #Info #Description.Text", getLocalizedRewardDescription(reward));

        // Source achievement
        String achievementName = achievementService.getLocalizedName(player, reward.getSourceAchievement());
        // The source achievement's localized name fills the "{0}" placeholder in the "from" text.
        String sourceText = achievementService.getLocalized(player, "rewards.ui.from").replace("{0}", achievementName);
        builder.set(prefix + " #Info #Source.Text", sourceText);

        // Button visibility and text
        if (reward.isLootbag()) {
            // Lootbags show only the Open button. collectReward also refuses lootbags, so they can
            // only go through collectLootbag or collect-all.
            builder.set(prefix + " #CollectBtn.Visible", false);
            builder.set(prefix + " #OpenBtn.Visible", true);
            builder.set(prefix + " #OpenBtn.Text", achievementService.getLocalized(player, "rewards.ui.open"));
        } else {
            builder.set(prefix + " #CollectBtn.Visible", true);
            builder.set(prefix + " #OpenBtn.Visible", false);
            builder.set(prefix + " #CollectBtn.Text", achievementService.getLocalized(player, "rewards.ui.collect"));
        }
    }

    /**
     * Get the item ID to display for a reward's icon.
     */
    private String getRewardItemId(PendingReward reward) {
        // Types are tested in the order item, command, lootbag, and the first match wins. A reward
        // matching none gets the last fallback.
        if (reward.isItem()) {
            // Use the actual item being rewarded
            String itemId = reward.getItemId();
            if (itemId != null && !itemId.isEmpty()) {
                return itemId;
            }
            return "Chest_Wood"; // Fallback
        } else if (reward.isCommand()) {
            return "Scroll_Blank"; // Generic item for command rewards
        } else if (reward.isLootbag()) {
            // Try to get icon from lootbag config
            LootbagDefinition def = rewardService.getLootbagConfig().getLootbag(reward.getLootbagId());
            // An unknown lootbag id has no definition and falls back to a fixed icon.
            return def != null ? def.getIcon() : "Chest_Gold";
        }
        return "Chest_Wood"; // Default fallback
    }

    /**
     * Get localized reward name using ItemUtils for item name formatting.
     */
    private String getLocalizedRewardName(PendingReward reward) {
        // Item rewards use ItemUtils formatting of the item id rather than a localized key.
        if (reward.isItem()) {
            // Use ItemUtils to format the item ID into a display name
            return ItemUtils.formatItemName(reward.getItemId());
        } else if (reward.isCommand()) {
            return achievementService.getLocalized(player, "rewards.ui.type.command");
        } else if (reward.isLootbag()) {
            LootbagDefinition def = rewardService.getLootbagConfig().getLootbag(reward.getLootbagId());
            return getLocalizedLootbagName(def, reward.getLootbagId());
        }
        return achievementService.getLocalized(player, "rewards.ui.type.reward");
    }

    /**
     * Get localized lootbag name using nameKey if available.
     */
    private String getLocalizedLootbagName(LootbagDefinition definition, String lootbagId) {
        // With no definition, a generic localized lootbag label is used.
        if (definition == null) return achievementService.getLocalized(player, "rewards.ui.type.lootbag");

        // Try localized nameKey first
        String nameKey = definition.getNameKey();
        if (nameKey != null) {
            String localized = achievementService.getLocalized(player, nameKey);
            // A result equal to the key is treated as a missing translation, and the configured
            // raw name is used instead.
            if (!localized.equals(nameKey)) {
                return localized;
            }
        }

        // Fallback to raw name from config
        return definition.getName();
    }

    /**
     * Get localized reward description using ItemUtils for item name formatting.
     */
    private String getLocalizedRewardDescription(PendingReward reward) {
        if (reward.isItem()) {
            // Use ItemUtils to format the item name
            return reward.getAmount() + "x " + ItemUtils.formatItemName(reward.getItemId());
        } else if (reward.isCommand()) {
            String cmd = reward.getCommand();
            // Long commands are cut to 30 characters in total. A 40-character command keeps its
            // first 27 characters and gains "...", while one of exactly 30 is shown whole.
            String preview = cmd.length() > 30 ? cmd.substring(0, 27) + "..." : cmd;
            return achievementService.getLocalized(player, "rewards.ui.executes").replace("{0}", preview);
        } else if (reward.isLootbag()) {
            return achievementService.getLocalized(player, "rewards.ui.open_to_reveal");
        }
        // Unknown reward types get an empty description.
        return "";
    }

    /**
     * Get the name color for a reward type.
     */
    private String getTypeColor(PendingReward reward) {
        if (reward.isItem()) {
            return "#55FF55"; // Green for items
        } else if (reward.isCommand()) {
            return "#55FFFF"; // Cyan for commands
        } else if (reward.isLootbag()) {
            LootbagDefinition def = rewardService.getLootbagConfig().getLootbag(reward.getLootbagId());
            // The colour is the lootbag's configured rarity colour, or orange when the id has no
            // definition.
            return def != null ? def.getRarityColor() : "#FFAA00";
        }
        return "#FFFFFF";
    }

    /**
     * Collect a single reward.
     */
    private void collectReward(int displayIndex) {
        // Converts a visible slot to a list index. For example, page 2 slot 3 gives 2*5+3 = 13.
        int actualIndex = (currentPage * MAX_REWARDS_DISPLAYED) + displayIndex;

        PlayerAchievementData data = achievementService.getPlayerData(player);
        if (data == null) return;

        List<PendingReward> rewards = data.getPendingRewards();
        // The bounds check drops clicks on slots whose index is negative or past the end of the
        // current list.
        if (actualIndex < 0 || actualIndex >= rewards.size()) return;

        PendingReward reward = rewards.get(actualIndex);

        // Skip if it's a lootbag (should use open instead)
        if (reward.isLootbag()) return;

        // The reward is removed from pending only on success. On failure it stays listed and an
        // error message is sent.
        boolean success = rewardService.collectReward(player, reward);
        if (success) {
            // Removal is by index, so nothing may change the list between the lookup above and
            // this call.
            data.removePendingReward(actualIndex);
            player.getPlayerRef().sendMessage(
                Message.raw(achievementService.getLocalized(player, "rewards.ui.reward_collected")).color("#55FF55")
            );

            // This may close the page if that was the last pending reward.
            checkEmpty(data);
        } else {
            player.getPlayerRef().sendMessage(
                Message.raw(achievementService.getLocalized(player, "rewards.ui.collect_failed")).color("#FF5555")
            );
        }
    }

    /**
     * Open a lootbag and collect its contents.
     */
    private void collectLootbag(int displayIndex) {
        int actualIndex = (currentPage * MAX_REWARDS_DISPLAYED) + displayIndex;

        PlayerAchievementData data = achievementService.getPlayerData(player);
        if (data == null) return;

        List<PendingReward> rewards = data.getPendingRewards();
        if (actualIndex < 0 || actualIndex >= rewards.size()) return;

        PendingReward reward = rewards.get(actualIndex);
        if (!reward.isLootbag()) return;

        // Open the lootbag (resolve items)
        boolean opened = rewardService.openLootbag(reward);
        // If opening fails, the lootbag stays pending and nothing is collected.
        if (!opened) {
            player.getPlayerRef().sendMessage(
                Message.raw(achievementService.getLocalized(player, "rewards.ui.open_failed")).color("#FF5555")
            );
            return;
        }

        // Collect the opened lootbag
        boolean allCollected = rewardService.collectOpenedLootbag(player, reward);
        // Removal happens only when collectOpenedLootbag reports everything collected. Otherwise
        // the lootbag stays in the list and a warning is sent.
        if (allCollected) {
            // All items collected, remove from pending
            data.removePendingReward(actualIndex);

            LootbagDefinition def = rewardService.getLootbagConfig().getLootbag(reward.getLootbagId());
            String lootbagName = getLocalizedLootbagName(def, reward.getLootbagId());
            player.getPlayerRef().sendMessage(
                Message.raw(achievementService.getLocalized(player, "rewards.ui.lootbag_opened").replace("{0}", lootbagName)).color("#55FF55")
            );

            // Show what was collected
            List<PendingReward.ResolvedLootItem> items = reward.getResolvedItems();
            // The resolved items are still read from the reward object held locally, even though
            // it was just removed from the pending list.
            if (items != null && !items.isEmpty()) {
                StringBuilder contents = new StringBuilder();
                for (int i = 0; i < items.size(); i++) {
                    PendingReward.ResolvedLootItem item = items.get(i);
                    // Builds a comma-separated summary such as "2x Name, 1x Other", with a
                    // separator added before every item except the first.
                    if (i > 0) contents.append(", ");
                    // Use ItemUtils.formatItemName() for clean item names
                    contents.append(item.getAmount()).append("x ")
                            .append(ItemUtils.formatItemName(item.getItemId()));
                }
                player.getPlayerRef().sendMessage(
                    Message.raw(achievementService.getLocalized(player, "rewards.ui.lootbag_contents").replace("{0}", contents.toString())).color("#AAFFAA")
                );
            }

            checkEmpty(data);
        } else {
            player.getPlayerRef().sendMessage(
                Message.raw(achievementService.getLocalized(player, "rewards.ui.some_not_collected")).color("#FFAA00")
            );
        }
    }

    /**
     * Collect all visible rewards on current page.
     * Handles both regular rewards and lootbags.
     */
    private void collectAllVisibleRewards() {
        PlayerAchievementData data = achievementService.getPlayerData(player);
        if (data == null) return;

        List<PendingReward> rewards = data.getPendingRewards();
        int startIndex = currentPage * MAX_REWARDS_DISPLAYED;

        int collected = 0;

        // Collect in reverse order to avoid index shifting
        for (int i = Math.min(MAX_REWARDS_DISPLAYED - 1, rewards.size() - startIndex - 1); i >= 0; i--) {
            // The loop walks from the last visible slot down to 0, so removing a higher index
            // never shifts an entry not yet visited. For example, with 7 rewards on page 1,
            // startIndex is 5, i starts at min(4, 1) = 1, and indices 6 then 5 are visited. If the
            // page lies past the end, the start is negative and the loop does not run.
            int actualIndex = startIndex + i;
            if (actualIndex < rewards.size()) {
                PendingReward reward = rewards.get(actualIndex);

                boolean success = false;
                // A lootbag counts as collected only if it both opens and is fully collected.
                // Failures of either type stay pending without a per-item message.
                if (reward.isLootbag()) {
                    // Open and collect lootbag
                    boolean opened = rewardService.openLootbag(reward);
                    if (opened) {
                        success = rewardService.collectOpenedLootbag(player, reward);
                    }
                } else {
                    // Regular reward
                    success = rewardService.collectReward(player, reward);
                }

                if (success) {
                    data.removePendingReward(actualIndex);
                    collected++;
                }
            }
        }

        // The summary is sent only when at least one reward was removed.
        if (collected > 0) {
            player.getPlayerRef().sendMessage(
                Message.raw(achievementService.getLocalized(player, "rewards.ui.collected_count").replace("{0}", String.valueOf(collected))).color("#55FF55")
            );
        }

        // checkEmpty runs even when nothing was collected, so an already empty list also closes
        // the page.
        checkEmpty(data);
    }

    /**
     * Check if all rewards collected and close page if empty.
     */
    private void checkEmpty(PlayerAchievementData data) {
        // Sends the all-collected message and closes the page once the data reports no pending
        // rewards.
        if (!data.hasPendingRewards()) {
            player.getPlayerRef().sendMessage(
                Message.raw(achievementService.getLocalized(player, "rewards.ui.all_collected")).color("#55FF55")
            );
            this.close();
        }
    }

    /**
     * Returns the last zero-based page index. For example, 10 rewards give ceil(2.0)-1 = 1, while
     * 0 rewards or no data give 0 because of the max with 0.
     */
    private int getMaxPage() {
        PlayerAchievementData data = achievementService.getPlayerData(player);
        if (data == null) return 0;

        int total = data.getPendingRewardCount();
        return Math.max(0, (int) Math.ceil(total / (double) MAX_REWARDS_DISPLAYED) - 1);
    }

    /**
     * Event data for UI interactions.
     */
    public static class PageEventData {
        /**
         * Only the "Button" key is decoded, into button; other keys in the payload are not read.
         */
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.<PageEventData>builder(
                        PageEventData.class, PageEventData::new)
                .addField(new KeyedCodec<>("Button", Codec.STRING), (data, value) -> data.button = value, data -> data.button)
                .build();

        /**
         * This is null when an event carries no Button value, and handleDataEvent then just
         * refreshes.
         */
        private String button;
    }
}
