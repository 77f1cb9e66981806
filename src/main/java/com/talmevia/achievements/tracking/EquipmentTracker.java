package com.talmevia.achievements.tracking;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.service.AchievementService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Tracks armor sets and equipped items for achievements.
 * Uses polling-based detection.
 *
 * Features:
 * - Full armor set detection (4/4 pieces of same material)
 * - Individual equipped item tracking (any armor OR held item)
 * - Re-triggers when items change (e.g., equip new armor piece or switch weapons)
 */
public class EquipmentTracker {

    private static final Logger LOGGER = Logger.getLogger("Acme Achievements");
    private static final int ARMOR_SLOT_COUNT = 4; // Helmet, Chest, Legs, Boots

    private final AchievementService service;

    // Track which armor sets each player has already triggered
    // Format: Player UUID -> Set of armor material names
    private final Map<UUID, Set<String>> triggeredArmorSets = new HashMap<>();

    // Track which individual items have been equipped (to detect changes)
    // Format: Player UUID -> Set of equipped item IDs (armor + active item hotbar)
    private final Map<UUID, Set<String>> triggeredEquipItems = new HashMap<>();

    public EquipmentTracker(AchievementService service) {
        this.service = service;
    }

    /**
     * Checks player's armor for full sets and triggers achievements.
     * Also checks individual equipped items from armor slots and hotbar.
     */
    public void checkEquipment(Player player) {
        if (player == null) return;

        try {
            // Get inventory
            Inventory inventory = player.getInventory();
            if (inventory == null) return;

            // Get armor container
            ItemContainer armor = inventory.getArmor();
            if (armor == null) return;

            UUID playerId = player.getUuid();
            PlayerAchievementData data = service.getPlayerData(playerId);
            // The data is only a gate here. Without it, nothing is triggered and neither tracking
            // set changes.
            if (data == null) return;

            // Check full armor sets
            checkFullArmorSets(player, playerId, armor);

            // Check individual equipped items (armor + active hotbar item)
            checkEquippedItems(player, playerId, armor, inventory);

        } catch (Exception e) {
            LOGGER.fine("Equipment check error: " + e.getMessage());
        }
    }

    /**
     * Check full armor set equipping (4/4 pieces of same material).
     */
    private void checkFullArmorSets(Player player, UUID playerId, ItemContainer armor) {
        // Count armor pieces by material
        Map<String, Integer> materialCounts = new HashMap<>();

        short capacity = armor.getCapacity();
        // Only the first four slots count toward a set, while checkEquippedItems scans every armor
        // slot. A set needs all four pieces to resolve to the same material.
        int slotCount = Math.min(capacity, ARMOR_SLOT_COUNT);

        for (short i = 0; i < slotCount; i++) {
            ItemStack item = armor.getItemStack(i);
            if (item == null || item.isEmpty()) continue;

            String itemId = item.getItemId();
            if (itemId == null) continue;

            // Extract material (e.g., "Armor_Thorium_Helmet" -> "thorium")
            String material = extractArmorMaterial(itemId);
            if (material != null) {
                // Materials are lowercased so that "Iron" and "iron" pieces add up to the same
                // set.
                materialCounts.merge(material.toLowerCase(), 1, Integer::sum);
            }
        }

        // Check for full sets (4 pieces)
        Set<String> alreadyTriggered = triggeredArmorSets.computeIfAbsent(playerId, k -> new HashSet<>());

        for (Map.Entry<String, Integer> entry : materialCounts.entrySet()) {
            String material = entry.getKey();
            int count = entry.getValue();

            // A material fires once when it becomes a full set. It is not fired again on later
            // polls while it stays in alreadyTriggered.
            if (count >= ARMOR_SLOT_COUNT && !alreadyTriggered.contains(material)) {
                // Full armor set detected!
                alreadyTriggered.add(material);
                service.processTrigger(player, "full_armor_set", material, 1);
                LOGGER.info("Full armor set triggered: " + player.getDisplayName() + " - " + material);
            }
        }

        // Remove materials that are no longer a full set (so they can re-trigger if re-equipped)
        Set<String> currentSets = new HashSet<>();
        for (Map.Entry<String, Integer> entry : materialCounts.entrySet()) {
            if (entry.getValue() >= ARMOR_SLOT_COUNT) {
                currentSets.add(entry.getKey());
            }
        }
        alreadyTriggered.retainAll(currentSets);
    }

    /**
     * Check individual equipped items (any armor piece or held item).
     * Re-triggers when items change.
     */
    private void checkEquippedItems(Player player, UUID playerId, ItemContainer armor, Inventory inventory) {
        Set<String> alreadyTriggered = triggeredEquipItems.computeIfAbsent(playerId, k -> new HashSet<>());
        Set<String> currentlyEquipped = new HashSet<>();

        // Check all armor slots
        short armorCapacity = armor.getCapacity();
        for (short i = 0; i < armorCapacity; i++) {
            ItemStack item = armor.getItemStack(i);
            if (item == null || item.isEmpty()) continue;

            String itemId = item.getItemId();
            currentlyEquipped.add(itemId);

            // Trigger if this item wasn't equipped before
            if (!alreadyTriggered.contains(itemId)) {
                alreadyTriggered.add(itemId);
                service.processTrigger(player, "equip_item", itemId, 1);
                LOGGER.fine("Equip item triggered: " + player.getDisplayName() + " - " + itemId);
            }
        }

        // Check active hotbar item
        ItemStack activeItem = inventory.getItemInHand();
        // Armor and the held item share one set per player. An item that is both worn and held, or
        // two identical pieces, triggers once per equip.
        if (activeItem != null && !activeItem.isEmpty()) {
            String itemId = activeItem.getItemId();
            currentlyEquipped.add(itemId);

            // Trigger if this item wasn't equipped before
            if (!alreadyTriggered.contains(itemId)) {
                alreadyTriggered.add(itemId);
                service.processTrigger(player, "equip_item", itemId, 1);
                LOGGER.fine("Equip item triggered (hand): " + player.getDisplayName() + " - " + itemId);
            }
        }

        // Remove items that are no longer equipped (so they can re-trigger if re-equipped)
        alreadyTriggered.retainAll(currentlyEquipped);
    }

    /**
     * Extracts the armor material from an item ID.
     * Examples:
     * - "Armor_Thorium_Helmet" -> "thorium"
     * - "Armor_Iron_Chest" -> "iron"
     * - "Armor_Adamantite_Leg" -> "adamantite"
     */
    private String extractArmorMaterial(String itemId) {
        if (itemId == null || !itemId.startsWith("Armor_")) {
            return null;
        }

        // Remove "Armor_" prefix
        String rest = itemId.substring(6);

        // Common armor piece suffixes to remove (check specific patterns first)
        String[] armorParts = {"_Helmet", "_Cuirass", "_Legs", "_Boots", "_Chestplate", "_Head", "_Chest", "_Pants", "_Feet"};

        // The first listed suffix found anywhere in the id wins, not the rightmost one. For
        // example, "Armor_Iron_Helmet_Gold" gives "iron".
        for (String part : armorParts) {
            int idx = rest.lastIndexOf(part);
            // idx > 0 requires a non-empty material. "Armor__Helmet" skips every suffix, and the
            // fallback then finds the underscore at 0, so the result is null.
            if (idx > 0) {
                return rest.substring(0, idx).toLowerCase();
            }
        }

        // Fallback: find the last underscore-separated segment and use everything before it
        int lastUnderscore = rest.lastIndexOf('_');
        // This fallback handles suffixes not in the list. For example, "Armor_Adamantite_Leg" has
        // rest "Adamantite_Leg" and yields "adamantite".
        if (lastUnderscore > 0) {
            return rest.substring(0, lastUnderscore).toLowerCase();
        }

        return null;
    }

    /**
     * Cleans up tracking data when a player disconnects.
     */
    public void removePlayer(UUID playerId) {
        // Both sets are cleared on removal, so after a rejoin every worn set and item triggers
        // again on the first poll.
        triggeredArmorSets.remove(playerId);
        triggeredEquipItems.remove(playerId);
    }
}
