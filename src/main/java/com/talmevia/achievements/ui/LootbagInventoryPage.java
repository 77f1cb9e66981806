/*
 * Shows a player's pending lootbags five to a page, opens one through the lootbag service and
 * lists the resolved rewards in a dialog of up to six rows. The player can collect rows one at a
 * time or all together. Once every reward is collected, the bag is removed from the player's data,
 * and the page closes when no bags remain. The four mutable fields are shared state: button events
 * pass through handleDataEvent, which changes that state and redraws through refreshUI. refreshUI
 * re-sends the bindings and rebuilds the list, and the dialog with it, from that state.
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
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.kslang.KsLang;
import com.talmevia.achievements.service.AchievementService;
import com.talmevia.achievements.service.LootbagService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A custom page whose events decode into PageEventData; all of its content is recomputed from the
 * player's data on each redraw.
 */
public class LootbagInventoryPage extends InteractiveCustomUIPage<LootbagInventoryPage.PageEventData> {
    /**
     * Number of list slots, matching the LootbagEntry0 to LootbagEntry4 ids bound in build and
     * rebindEvents; it is also the page size used for paging math.
     */
    private static final int MAX_LOOTBAGS_DISPLAYED = 5;
    /**
     * Number of dialog rows; resolved items past the sixth get no row but still count for
     * collect-all and the all-collected check.
     */
    private static final int MAX_ITEMS_DISPLAYED = 6;

    private final AchievementPlugin plugin;
    private final AchievementService achievementService;
    private final LootbagService lootbagService;
    private final Player player;

    /**
     * Zero-based page index, kept within 0..getMaxPage() by the navigation checks and the clamp in
     * finalizeLootbagCollection.
     */
    private int currentPage = 0;
    /**
     * Index into the whole pending list, not a display slot; -1 means no bag is open.
     */
    private int selectedLootbagIndex = -1;
    /**
     * Null while no dialog is open; the collected flags of these items are set in place as rewards
     * are handed out.
     */
    private List<LootbagService.ResolvedItem> currentResolvedItems = null;
    private boolean isOpenDialogVisible = false;

    public LootbagInventoryPage(AchievementPlugin plugin, Player player, PlayerRef playerRef) {
        // The codec turns each client event into a PageEventData carrying the pressed button's
        // name.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageEventData.CODEC);
        this.plugin = plugin;
        this.achievementService = plugin.getService();
        this.lootbagService = plugin.getLootbagService();
        this.player = player;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder uiCommandBuilder, @Nonnull UIEventBuilder uiEventBuilder, @Nonnull Store<EntityStore> store) {
        KsLang.run(this.playerRef, () -> {
        uiCommandBuilder.append("Pages/Achievements/LootbagInventory.ui");
        // Everything below sends ids only, so the slot and button ids here must exist in the
        // appended layout.
        uiCommandBuilder.set("#Title #TitleLabel.Text", achievementService.getLocalized(player, "lootbag.ui.title"));

        // Page navigation
        uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#PrevButton", EventData.of("Button", "prev_page"), false);
        uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NextButton", EventData.of("Button", "next_page"), false);

        // Lootbag entry open buttons
        for (int i = 0; i < MAX_LOOTBAGS_DISPLAYED; i++) {
            // Each slot sends "open_" plus its display position 0 to 4; openLootbag adds the page
            // offset to reach the list index.
            uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#LootbagList #LootbagEntry" + i + " #OpenBtn", EventData.of("Button", "open_" + i), false);
        }

        // Open dialog buttons
        uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#OpenDialog #CollectAllBtn", EventData.of("Button", "collect_all"), false);
        uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#OpenDialog #CloseDialogBtn", EventData.of("Button", "close_dialog"), false);

        // Individual item collect buttons
        for (int i = 0; i < MAX_ITEMS_DISPLAYED; i++) {
            // Each row sends "collect_item_" plus its row index, which is used directly as an
            // index into currentResolvedItems.
            uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#OpenDialog #ItemList #Item" + i + " #CollectBtn", EventData.of("Button", "collect_item_" + i), false);
        }

        // The content comes from the current state, so a fresh page shows page 0 with no dialog
        // open.
        buildList(uiCommandBuilder);
        }); // end KsLang.run
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull PageEventData data) {
        KsLang.run(this.playerRef, () -> {
        // The superclass handler runs first; the state changes and redraws follow it.
        super.handleDataEvent(ref, store, data);

        if (data.button != null) {
            switch (data.button) {
                case "prev_page" -> {
                    // On page 0 the press is ignored and no update is sent.
                    if (currentPage > 0) {
                        currentPage--;
                        refreshUI();
                    }
                }
                case "next_page" -> {
                    // The limit is recomputed from the live bag count, e.g. 11 bags give ceil(2.2)
                    // = 3 pages, so the max index is 2.
                    int maxPage = getMaxPage();
                    if (currentPage < maxPage) {
                        currentPage++;
                        refreshUI();
                    }
                }
                case "collect_all" -> collectAllItems();
                case "close_dialog" -> closeOpenDialog();
                default -> {
                    if (data.button.startsWith("open_")) {
                        try {
                            // substring(5) strips "open_", so "open_3" gives slot 3; a non-numeric
                            // suffix only redraws.
                            int index = Integer.parseInt(data.button.substring(5));
                            openLootbag(index);
                        } catch (NumberFormatException ignored) {
                            refreshUI();
                        }
                    } else if (data.button.startsWith("collect_item_")) {
                        try {
                            // substring(13) strips the 13 characters of "collect_item_", so
                            // "collect_item_4" gives row 4.
                            int itemIndex = Integer.parseInt(data.button.substring(13));
                            collectSingleItem(itemIndex);
                        } catch (NumberFormatException ignored) {
                            refreshUI();
                        }
                    } else {
                        // Unknown button names only redraw the page.
                        refreshUI();
                    }
                }
            }
        } else {
            // Events without a Button field also just redraw.
            refreshUI();
        }
        }); // end KsLang.run
    }

    private void refreshUI() {
        // A redraw uses fresh builders, so every binding and every value the page needs must be
        // added again here.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();

        // Re-bind all page buttons
        rebindEvents(eventBuilder);

        buildList(commandBuilder);
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    /**
     * Repeats the bindings made in build; a button added there must also be added here, or it has
     * no binding after the first refresh.
     */
    private void rebindEvents(UIEventBuilder eventBuilder) {
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#PrevButton", EventData.of("Button", "prev_page"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NextButton", EventData.of("Button", "next_page"), false);

        for (int i = 0; i < MAX_LOOTBAGS_DISPLAYED; i++) {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#LootbagList #LootbagEntry" + i + " #OpenBtn", EventData.of("Button", "open_" + i), false);
        }

        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#OpenDialog #CollectAllBtn", EventData.of("Button", "collect_all"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#OpenDialog #CloseDialogBtn", EventData.of("Button", "close_dialog"), false);

        for (int i = 0; i < MAX_ITEMS_DISPLAYED; i++) {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#OpenDialog #ItemList #Item" + i + " #CollectBtn", EventData.of("Button", "collect_item_" + i), false);
        }
    }

    /**
     * With no player data nothing is written, so the client keeps whatever it showed before.
     */
    private void buildList(UICommandBuilder builder) {
        PlayerAchievementData data = achievementService.getPlayerData(player);
        if (data == null) return;

        List<PlayerAchievementData.PendingLootbag> lootbags = data.getPendingLootbags();

        // Stats
        String statsText = achievementService.getLocalized(player, "lootbag.ui.bags_waiting").replace("{0}", String.valueOf(lootbags.size()));
        // The {0} placeholder is replaced with the total number of pending bags, not the count on
        // this page.
        builder.set("#Stats.Text", statsText);

        // Lootbag entries
        int startIndex = currentPage * MAX_LOOTBAGS_DISPLAYED;
        // Slot i shows list index page*5+i; on page 2 that is indices 10 to 14, and slots past the
        // end of the list are hidden.
        for (int i = 0; i < MAX_LOOTBAGS_DISPLAYED; i++) {
            String prefix = "#LootbagList #LootbagEntry" + i;
            int actualIndex = startIndex + i;

            if (actualIndex < lootbags.size()) {
                PlayerAchievementData.PendingLootbag pending = lootbags.get(actualIndex);
                updateLootbagEntry(builder, prefix, pending);
                builder.set(prefix + ".Visible", true);
            } else {
                builder.set(prefix + ".Visible", false);
            }
        }

        // Page Info
        int totalPages = (int) Math.ceil(lootbags.size() / (double) MAX_LOOTBAGS_DISPLAYED);
        // Zero bags give zero pages, which is forced to 1 so the footer reads "1/1"; with 11 bags
        // on page index 1 it reads "2/3".
        if (totalPages == 0) totalPages = 1;
        builder.set("#Footer #PageInfo.Text", achievementService.getLocalized(player, "achievements.ui.page") + " " + (currentPage + 1) + "/" + totalPages);

        // Dialog visibility
        builder.set("#OpenDialog.Visible", isOpenDialogVisible);

        // Rebuild dialog items if visible
        if (isOpenDialogVisible && currentResolvedItems != null) {
            // Visibility is set on every redraw, but the dialog's contents are only rewritten
            // while a bag is open.
            buildOpenDialog(builder);
        }
    }

    private void updateLootbagEntry(UICommandBuilder builder, String prefix, PlayerAchievementData.PendingLootbag pending) {
        // The definition is null when the bag's id is missing from the config, and each value
        // below then takes a fixed fallback.
        LootbagDefinition definition = lootbagService.getLootbagConfig().getLootbag(pending.getLootbagId());

        String name = getLocalizedLootbagName(definition, pending.getLootbagId());
        String rarity = definition != null ? definition.getRarity() : "common";
        String rarityColor = definition != null ? definition.getRarityColor() : "#AAAAAA";
        String description = getContentDescription(definition);

        // Fall back to the raw rarity when no translation exists
        String rarityLabel = achievementService.getLocalized(player, "lootbag.rarity." + rarity.toLowerCase());
        // A lookup that still begins with the key prefix is treated as untranslated, and the raw
        // rarity in upper case is shown instead.
        if (rarityLabel.startsWith("lootbag.rarity.")) {
            rarityLabel = rarity.toUpperCase();
        }

        // Icon
        String icon = definition != null ? definition.getIcon() : "Chest_Wood";
        // The texture path is built from the icon name, e.g. icon "Chest_Wood" gives
        // "UI/Items/Chest_Wood.png".
        builder.set(prefix + " #Icon.TexturePath", "UI/Items/" + icon + ".png");

        // Info
        builder.set(prefix + " #Info #Name.Text", name);
        builder.set(prefix + " #Info #Name.Style.Color", rarityColor);
        builder.set(prefix + " #RarityBadge.Text", "[" + rarityLabel.toUpperCase() + "]");
        builder.set(prefix + " #RarityBadge.Style.Color", rarityColor);
        // {0} becomes the source achievement stored with the pending bag.
        String sourceText = achievementService.getLocalized(player, "lootbag.ui.from").replace("{0}", pending.getSourceAchievement());
        builder.set(prefix + " #Info #Source.Text", sourceText);
        builder.set(prefix + " #Info #Content.Text", description);

        // Button
        builder.set(prefix + " #OpenBtn.Text", achievementService.getLocalized(player, "lootbag.ui.open"));
    }

    /**
     * The name is resolved in order: the bare id when there is no definition, then the translated
     * name key if the lookup differs from the key, then the definition's plain name.
     */
    private String getLocalizedLootbagName(LootbagDefinition definition, String lootbagId) {
        if (definition == null) {
            return lootbagId;
        }
        String nameKey = definition.getNameKey();
        if (nameKey != null) {
            String localized = achievementService.getLocalized(player, nameKey);
            if (!localized.equals(nameKey)) {
                return localized;
            }
        }
        return definition.getName();
    }

    /**
     * Uses the same order as the name lookup, with an empty string in place of a missing
     * definition or description.
     */
    private String getLocalizedLootbagDescription(LootbagDefinition definition) {
        if (definition == null) {
            return "";
        }
        String descKey = definition.getDescriptionKey();
        if (descKey != null) {
            String localized = achievementService.getLocalized(player, descKey);
            if (!localized.equals(descKey)) {
                return localized;
            }
        }
        return definition.getDescription() != null ? definition.getDescription() : "";
    }

    /**
     * Summarizes the contents by mode: fixed counts its items, random shows the pick count, and
     * hybrid shows both, e.g. 2 guaranteed and a pick count of 3 give "2 <guaranteed> + 3
     * <random>"; no definition or no known mode gives "???".
     */
    private String getContentDescription(LootbagDefinition definition) {
        if (definition == null) {
            return "???";
        }

        if (definition.isFixedItems()) {
            int count = definition.getItems().size();
            return count + " " + achievementService.getLocalized(player, "lootbag.ui.guaranteed_items");
        } else if (definition.isRandomPool()) {
            return definition.getPickCount() + " " + achievementService.getLocalized(player, "lootbag.ui.random_items");
        } else if (definition.isHybrid()) {
            int guaranteed = definition.getGuaranteedItems().size();
            return guaranteed + " " + achievementService.getLocalized(player, "lootbag.ui.guaranteed") + " + " + definition.getPickCount() + " " + achievementService.getLocalized(player, "lootbag.ui.random");
        }

        return "???";
    }

    private void buildOpenDialog(UICommandBuilder builder) {
        // Nothing is drawn without an open bag and its resolved items.
        if (selectedLootbagIndex < 0 || currentResolvedItems == null) return;

        PlayerAchievementData data = achievementService.getPlayerData(player);
        if (data == null) return;

        List<PlayerAchievementData.PendingLootbag> lootbags = data.getPendingLootbags();
        // Guards against a pending list that has shrunk below the stored index since the bag was
        // opened.
        if (selectedLootbagIndex >= lootbags.size()) return;

        PlayerAchievementData.PendingLootbag pending = lootbags.get(selectedLootbagIndex);
        LootbagDefinition definition = lootbagService.getLootbagConfig().getLootbag(pending.getLootbagId());

        String name = getLocalizedLootbagName(definition, pending.getLootbagId());
        String rarity = definition != null ? definition.getRarity() : "common";
        String rarityColor = definition != null ? definition.getRarityColor() : "#AAAAAA";

        String rarityLabel = achievementService.getLocalized(player, "lootbag.rarity." + rarity.toLowerCase());
        if (rarityLabel.startsWith("lootbag.rarity.")) {
            rarityLabel = rarity.toUpperCase();
        }

        builder.set("#OpenDialog #DialogTitle.Text", name);
        builder.set("#OpenDialog #DialogTitle.Style.Color", rarityColor);
        builder.set("#OpenDialog #DialogRarity.Text", "[" + rarityLabel.toUpperCase() + "]");
        builder.set("#OpenDialog #DialogRarity.Style.Color", rarityColor);
        builder.set("#OpenDialog #RewardsLabel.Text", achievementService.getLocalized(player, "lootbag.ui.your_rewards"));

        // Populate items
        for (int i = 0; i < MAX_ITEMS_DISPLAYED; i++) {
            String prefix = "#OpenDialog #ItemList #Item" + i;

            // Rows past the resolved list are hidden; items past the sixth stay hidden but remain
            // in the list.
            if (i < currentResolvedItems.size()) {
                LootbagService.ResolvedItem item = currentResolvedItems.get(i);
                builder.set(prefix + ".Visible", true);

                // Icon path: namespace separators ':' become '/'
                String itemIcon = item.getItemId().replace(":", "/");
                builder.set(prefix + " #ItemIcon.TexturePath", "UI/Items/" + itemIcon + ".png");

                builder.set(prefix + " #ItemName.Text", item.getDisplayName());
                builder.set(prefix + " #ItemAmount.Text", "x" + item.getAmount());

                // A collected row swaps its collect button for the collected label, so the same
                // reward cannot be requested from that row again.
                if (item.isCollected()) {
                    builder.set(prefix + " #CollectBtn.Visible", false);
                    builder.set(prefix + " #CollectedLabel.Visible", true);
                    builder.set(prefix + " #CollectedLabel.Text", achievementService.getLocalized(player, "lootbag.ui.collected"));
                } else {
                    builder.set(prefix + " #CollectBtn.Visible", true);
                    builder.set(prefix + " #CollectedLabel.Visible", false);
                    builder.set(prefix + " #CollectBtn.Text", achievementService.getLocalized(player, "lootbag.ui.collect"));
                }
            } else {
                builder.set(prefix + ".Visible", false);
            }
        }

        // Buttons
        builder.set("#OpenDialog #CollectAllBtn.Text", achievementService.getLocalized(player, "lootbag.ui.collect_all"));
        builder.set("#OpenDialog #CloseDialogBtn.Text", achievementService.getLocalized(player, "lootbag.ui.close"));
    }

    private void openLootbag(int displayIndex) {
        // The display slot becomes a list index through the page offset, e.g. slot 2 on page 1 is
        // index 7.
        int actualIndex = currentPage * MAX_LOOTBAGS_DISPLAYED + displayIndex;
        PlayerAchievementData data = achievementService.getPlayerData(player);
        if (data == null) return;

        // Stale or out-of-range slots, such as a hidden slot or a shrunk list, are ignored without
        // a redraw.
        if (actualIndex < 0 || actualIndex >= data.getPendingLootbagCount()) return;

        List<LootbagService.ResolvedItem> items = lootbagService.openLootbag(player, data, actualIndex);
        // An empty result counts as a failed open: the player gets an error message and no dialog
        // opens.
        if (items.isEmpty()) {
            player.getPlayerRef().sendMessage(Message.raw(achievementService.getLocalized(player, "cmd.error.failed_open_lootbag")).color("#FF5555"));
            return;
        }

        selectedLootbagIndex = actualIndex;
        // The items are copied into a new list that this page owns and changes as rewards are
        // collected.
        currentResolvedItems = new ArrayList<>(items);
        isOpenDialogVisible = true; // Show the rewards dialog
        refreshUI();
    }

    private void collectSingleItem(int itemIndex) {
        // Out-of-range rows, rows already collected and presses with no bag open are ignored
        // without a redraw.
        if (currentResolvedItems == null || itemIndex < 0 || itemIndex >= currentResolvedItems.size()) return;

        LootbagService.ResolvedItem item = currentResolvedItems.get(itemIndex);
        if (item.isCollected()) return;

        // A false result leaves the item uncollected, and the player is told their inventory is
        // full.
        boolean success = lootbagService.collectSingleItem(player, item);
        if (success) {
            item.setCollected(true);

            // Check if all items are collected
            boolean allCollected = currentResolvedItems.stream().allMatch(LootbagService.ResolvedItem::isCollected);
            if (allCollected) {
                finalizeLootbagCollection();
            } else {
                refreshUI();
            }
        } else {
            player.getPlayerRef().sendMessage(Message.raw(achievementService.getLocalized(player, "lootbag.ui.inventory_full")).color("#FF5555"));
            refreshUI();
        }
    }

    private void collectAllItems() {
        if (currentResolvedItems == null) return;

        // Collect all uncollected items
        List<LootbagService.ResolvedItem> uncollected = currentResolvedItems.stream()
                .filter(item -> !item.isCollected())
                .toList();

        // The returned count is applied in list order, e.g. 4 uncollected and 3 given mark the
        // first three; the fourth stays open and a warning is shown.
        int given = lootbagService.giveItems(player, uncollected);

        // Mark as collected
        for (int i = 0; i < given && i < uncollected.size(); i++) {
            uncollected.get(i).setCollected(true);
        }

        boolean allCollected = currentResolvedItems.stream().allMatch(LootbagService.ResolvedItem::isCollected);
        if (allCollected) {
            finalizeLootbagCollection();
        } else {
            player.getPlayerRef().sendMessage(Message.raw(achievementService.getLocalized(player, "lootbag.ui.some_items_not_collected")).color("#FFAA00"));
            refreshUI();
        }
    }

    /**
     * The bag must be removed before getMaxPage runs so the clamp sees the new count, e.g. 6 bags
     * on page 1 become 5, which fit on page 0.
     */
    private void finalizeLootbagCollection() {
        PlayerAchievementData data = achievementService.getPlayerData(player);
        if (data != null && selectedLootbagIndex >= 0) {
            data.removePendingLootbag(selectedLootbagIndex);
        }
        currentPage = Math.min(currentPage, getMaxPage());

        // Resets the dialog state and sends a redraw before the page may close.
        closeOpenDialog();

        // Check if any bags left
        if (data != null && !data.hasPendingLootbags()) {
            // All bags collected, close UI
            player.getPlayerRef().sendMessage(Message.raw(achievementService.getLocalized(player, "lootbag.ui.all_collected")).color("#55FF55"));
            // The page closes only after the last pending bag is removed; otherwise the list stays
            // open without the dialog.
            this.close();
        }
    }

    private void closeOpenDialog() {
        // All three fields are cleared together so buildOpenDialog finds nothing to draw.
        isOpenDialogVisible = false;
        selectedLootbagIndex = -1;
        currentResolvedItems = null;
        refreshUI();
    }

    private int getMaxPage() {
        PlayerAchievementData data = achievementService.getPlayerData(player);
        if (data == null) return 0;

        int total = data.getPendingLootbagCount();
        // Zero bags give ceil(0) - 1 = -1, which is raised to 0; 10 bags give 2 - 1 = 1.
        return Math.max(0, (int) Math.ceil(total / (double) MAX_LOOTBAGS_DISPLAYED) - 1);
    }

    /**
     * Decoded from each client event; button stays null when the event has no Button field, which
     * handleDataEvent treats as a plain redraw.
     */
    public static class PageEventData {
        /**
         * Maps the "Button" key of the event payload onto the button field.
         */
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(PageEventData.class, PageEventData::new)
                .addField(new KeyedCodec<>("Button", Codec.STRING), (data, value) -> data.button = value, data -> data.button)
                .build();

        private String button;

        public PageEventData() {}
    }
}
