package com.talmevia.achievements.service;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.metadata.ItemDisplayMetadata;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.talmevia.achievements.config.LootbagConfig;
import com.talmevia.achievements.config.LootbagDefinition;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.kyuubisoft.core.api.CoreAPI;
import com.kyuubisoft.core.util.PlayerInventoryAccess;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Service for resolving, opening and collecting lootbags,
 * and for building their display metadata.
 */
public class LootbagService {

    private static final Logger LOGGER = Logger.getLogger("SampleSoft Achievements");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final LootbagConfig lootbagConfig;

    public LootbagService(LootbagConfig lootbagConfig) {
        this.lootbagConfig = lootbagConfig;
    }

    // ===== Lootbag resolution =====

    /**
     * Resolves a pending lootbag into concrete items.
     *
     * @param pending The pending lootbag (template ID or inline)
     * @return List of resolved items, or an empty list if the lootbag could not be resolved
     */
    public List<ResolvedItem> resolveLootbag(PlayerAchievementData.PendingLootbag pending) {
        // Only template lootbags get a definition, so any other pending lootbag logs a warning and
        // yields an empty list.
        LootbagDefinition lootbag = getDefinition(pending);
        if (lootbag == null) {
            LOGGER.warning("Could not resolve lootbag: " + pending);
            return Collections.emptyList();
        }

        return resolveLootbag(lootbag);
    }

    /**
     * Resolves a lootbag definition into concrete items.
     */
    public List<ResolvedItem> resolveLootbag(LootbagDefinition lootbag) {
        // Result order is fixed items, then guaranteed items, then random pool picks. A null or
        // empty section adds nothing.
        List<ResolvedItem> resolved = new ArrayList<>();

        // Add fixed items
        if (lootbag.getItems() != null && !lootbag.getItems().isEmpty()) {
            for (LootbagDefinition.LootItem item : lootbag.getItems()) {
                resolved.add(new ResolvedItem(item.getItemId(), item.getAmount()));
            }
        }

        // Add guaranteed items
        if (lootbag.getGuaranteedItems() != null && !lootbag.getGuaranteedItems().isEmpty()) {
            for (LootbagDefinition.LootItem item : lootbag.getGuaranteedItems()) {
                resolved.add(new ResolvedItem(item.getItemId(), item.getAmount()));
            }
        }

        // Random pool picking
        if (lootbag.getPool() != null && !lootbag.getPool().isEmpty() && lootbag.getPickCount() > 0) {
            // Each call rolls the pool again, so resolving the same lootbag twice can give
            // different items.
            List<ResolvedItem> pickedItems = pickRandom(lootbag.getPool(), lootbag.getPickCount(), lootbag.isAllowDuplicates());
            resolved.addAll(pickedItems);
        }

        LOGGER.fine("Resolved lootbag '" + lootbag.getName() + "' to " + resolved.size() + " items");
        return resolved;
    }

    /**
     * Gets the lootbag definition from the config.
     */
    public LootbagDefinition getDefinition(PlayerAchievementData.PendingLootbag pending) {
        if (pending.isTemplate()) {
            return lootbagConfig.getLootbag(pending.getLootbagId());
        } else {
            // Inline lootbags are not supported, so there is no definition.
            LOGGER.warning("Inline lootbags not fully supported in MVP - returning null");
            return null;
        }
    }

    /**
     * Picks random items from a pool based on weights.
     */
    public List<ResolvedItem> pickRandom(List<LootbagDefinition.PoolItem> pool, int count, boolean allowDuplicates) {
        List<ResolvedItem> result = new ArrayList<>();
        // Work on a copy so that removing picked entries never shrinks the configured pool.
        List<LootbagDefinition.PoolItem> availablePool = new ArrayList<>(pool);

        for (int i = 0; i < count && !availablePool.isEmpty(); i++) {
            // Calculate total weight
            int totalWeight = availablePool.stream().mapToInt(LootbagDefinition.PoolItem::getWeight).sum();
            // nextInt needs a positive bound and throws otherwise, so stop drawing instead.
            if (totalWeight <= 0) break;

            // Weighted random selection
            int roll = RANDOM.nextInt(totalWeight);
            int cumulative = 0;
            for (int j = 0; j < availablePool.size(); j++) {
                cumulative += availablePool.get(j).getWeight();
                if (roll < cumulative) {
                    LootbagDefinition.PoolItem picked = availablePool.get(j);
                    result.add(new ResolvedItem(picked.getItemId(), picked.getAmount()));

                    // Remove if no duplicates
                    if (!allowDuplicates) {
                        // Removing at j is safe because the break leaves the inner loop right
                        // away. The next draw sums the weights of the smaller pool again.
                        availablePool.remove(j);
                    }
                    break;
                }
            }
        }

        return result;
    }

    // ===== Reward giving =====

    /**
     * Adds the items to the player's inventory (hotbar first).
     *
     * @return Number of items that were fully added
     */
    public int giveItems(Player player, List<ResolvedItem> items) {
        PlayerInventoryAccess inv = PlayerInventoryAccess.of(player);
        ItemContainer container = inv.getCombinedHotbarFirst();
        int given = 0;

        for (ResolvedItem item : items) {
            try {
                ItemStack itemStack = new ItemStack(item.getItemId(), item.getAmount());
                if (!itemStack.isValid()) {
                    LOGGER.warning("Invalid item: " + item.getItemId());
                    continue;
                }

                ItemStackTransaction transaction = container.addItemStack(itemStack);
                // Only a full add counts: if any remainder is left, the item is not counted in
                // given.
                boolean success = transaction != null
                        && (transaction.getRemainder() == null || transaction.getRemainder().isEmpty());
                if (success) {
                    given++;
                    LOGGER.fine("Gave " + item.getAmount() + "x " + item.getItemId() + " to "
                            + player.getPlayerRef().getUsername());
                } else if (CoreAPI.isDebug()) {
                    LOGGER.info("Inventory full for " + player.getPlayerRef().getUsername() + " - item "
                            + item.getItemId() + " could not be given");
                }
            } catch (Exception e) {
                LOGGER.warning("Failed to give item " + item.getItemId() + ": " + e.getMessage());
            }
        }

        return given;
    }

    /**
     * Resolves the pending lootbag at the given index into its items.
     */
    public List<ResolvedItem> openLootbag(Player player, PlayerAchievementData data, int lootbagIndex) {
        if (lootbagIndex < 0 || lootbagIndex >= data.getPendingLootbagCount()) {
            LOGGER.warning("Invalid lootbag index: " + lootbagIndex);
            return Collections.emptyList();
        }

        PlayerAchievementData.PendingLootbag pending = data.getPendingLootbags().get(lootbagIndex);
        List<ResolvedItem> items = resolveLootbag(pending);
        if (items.isEmpty()) {
            LOGGER.warning("Lootbag resolved to empty items");
            return Collections.emptyList();
        }
        return items;
    }

    /**
     * Gives the items to the player and removes the pending lootbag.
     */
    public int collectLootbag(Player player, PlayerAchievementData data, int lootbagIndex, List<ResolvedItem> items) {
        int given = giveItems(player, items);
        // Removed even when fewer items fit than were resolved. The index must still point at the
        // same lootbag that openLootbag resolved.
        data.removePendingLootbag(lootbagIndex);

        if (CoreAPI.isDebug()) {
            LOGGER.info(player.getPlayerRef().getUsername() + " collected lootbag with " + given + "/" + items.size()
                    + " items");
        }
        return given;
    }

    /**
     * Adds a single item to the player's inventory (hotbar first).
     */
    public boolean collectSingleItem(Player player, ResolvedItem item) {
        PlayerInventoryAccess inv = PlayerInventoryAccess.of(player);
        ItemContainer container = inv.getCombinedHotbarFirst();

        try {
            ItemStack itemStack = new ItemStack(item.getItemId(), item.getAmount());
            if (!itemStack.isValid()) {
                return false;
            }

            ItemStackTransaction transaction = container.addItemStack(itemStack);
            // Same success rule as giveItems: a null transaction or any remainder returns false.
            return transaction != null && (transaction.getRemainder() == null || transaction.getRemainder().isEmpty());
        } catch (Exception e) {
            LOGGER.warning("Failed to give single item: " + e.getMessage());
            return false;
        }
    }

    // ===== Display Metadata Builders =====

    /**
     * Builds an ItemDisplayMetadata for a lootbag, suitable for gallery UI.
     * Returns title + description. Does NOT reveal items inside.
     *
     * @param def The lootbag definition
     * @param sourceAchievementTitle The achievement that earned this lootbag (can be null)
     * @return ItemDisplayMetadata ready to attach to a lootbag ItemStack
     */
    public static ItemDisplayMetadata buildLootbagDisplay(LootbagDefinition def,
            String sourceAchievementTitle) {
        return new ItemDisplayMetadata(
                buildLootbagName(def),
                buildLootbagDescription(def, sourceAchievementTitle)
        );
    }

    /**
     * Creates a full ItemStack with lootbag display metadata attached.
     * The item will show the correct icon, title and tooltip.
     *
     * @param def The lootbag definition
     * @param sourceAchievementTitle The achievement that earned this (can be null)
     * @return ItemStack with display metadata
     */
    public static ItemStack createLootbagItemStack(LootbagDefinition def,
            String sourceAchievementTitle) {
        // The lootbag item uses the definition's icon as its item ID, with a stack size of 1.
        ItemStack stack = new ItemStack(def.getIcon(), 1);
        return stack.withMetadata(ItemDisplayMetadata.KEYED_CODEC,
                buildLootbagDisplay(def, sourceAchievementTitle));
    }

    private static Message buildLootbagName(LootbagDefinition def) {
        // For example, rarity "EPIC" gives "Epic Lootbag".
        String tier = capitalize(def.getRarity());
        return Message.raw(tier + " Lootbag")
                .color(def.getRarityColor())
                .bold(true);
    }

    private static Message buildLootbagDescription(LootbagDefinition def,
            String sourceAchievementTitle) {
        Message msg = null;

        // Source achievement line (if provided)
        if (sourceAchievementTitle != null && !sourceAchievementTitle.isBlank()) {
            msg = Message.raw("Earned from: ")
                    .color("#AAAAAA")
                    .insert(Message.raw(sourceAchievementTitle)
                            .color("#FFD700"));
        }

        // Content preview line (always shown, no item reveal)
        String preview = buildContentsPreview(def);
        // The newline separates the preview from the source line and is added only when a source
        // line exists.
        Message previewLine = Message.raw((msg == null ? "" : "\n") + "Contains: ")
                .color("#AAAAAA")
                .insert(Message.raw(preview)
                        .color("#FFFFFF"));

        // With no source title, the description is just the preview line.
        return msg == null ? previewLine : msg.insert(previewLine);
    }

    /**
     * Generates a readable content summary without revealing specific items.
     * Examples: "3 items", "10 items from pool of 50", "2 guaranteed + 3 random (from 40)"
     */
    private static String buildContentsPreview(LootbagDefinition def) {
        int fixedCount = def.getItems() != null ? def.getItems().size() : 0;
        int guaranteedCount = def.getGuaranteedItems() != null ? def.getGuaranteedItems().size() : 0;
        int poolSize = def.getPool() != null ? def.getPool().size() : 0;
        int pick = def.getPickCount();

        // Hybrid is checked before the pure pool and fixed kinds, so a hybrid definition always
        // gets the combined text, e.g. "2 guaranteed + 3 random (from 40)".
        if (def.isHybrid()) {
            return guaranteedCount + " guaranteed + " + pick + " random (from " + poolSize + ")";
        } else if (def.isRandomPool()) {
            return pick + " item" + (pick == 1 ? "" : "s") + " from pool of " + poolSize;
        } else if (def.isFixedItems()) {
            return fixedCount + " item" + (fixedCount == 1 ? "" : "s");
        }
        // Shown when the definition matches none of the three kinds.
        return "?";
    }

    private static String capitalize(String s) {
        // A missing rarity is shown as "Common". Otherwise the first letter is upper case and the
        // rest lower case.
        if (s == null || s.isEmpty()) return "Common";
        return Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase();
    }

    /**
     * Gets the lootbag config for access.
     */
    public LootbagConfig getLootbagConfig() {
        return lootbagConfig;
    }

    // ===== Helper class for resolved items =====

    /**
     * A resolved item ready for display in the UI.
     */
    public static class ResolvedItem {
        private final String itemId;
        private final int amount;
        /**
         * The only mutable field, tracking per-item collection state for the UI.
         */
        private boolean collected = false;

        public ResolvedItem(String itemId, int amount) {
            this.itemId = itemId;
            this.amount = amount;
        }

        public String getItemId() {
            return itemId;
        }

        public int getAmount() {
            return amount;
        }

        public boolean isCollected() {
            return collected;
        }

        public void setCollected(boolean collected) {
            this.collected = collected;
        }

        /**
         * Gets a display-friendly name for the item.
         * Extracts the readable name from the full item ID.
         */
        public String getDisplayName() {
            // Example: "mod:iron_sword" becomes "Iron Sword". Only text before the first colon is
            // dropped.
            String name = itemId;

            // Remove everything up to the first colon, if present
            if (name.contains(":")) {
                int idx = name.indexOf(":");
                name = name.substring(idx + 1);
            }

            // Replace underscores with spaces
            name = name.replace("_", " ");

            // Capitalize words
            StringBuilder result = new StringBuilder();
            for (String word : name.split(" ")) {
                // Consecutive underscores leave empty words, which are skipped so the output gets
                // no double spaces.
                if (!word.isEmpty()) {
                    result.append(Character.toUpperCase(word.charAt(0)))
                          .append(word.substring(1).toLowerCase())
                          .append(" ");
                }
            }

            return result.toString().trim();
        }

        @Override
        public String toString() {
            // Example: amount 3 gives "3x " followed by the item ID.
            return amount + "x " + itemId;
        }
    }
}
