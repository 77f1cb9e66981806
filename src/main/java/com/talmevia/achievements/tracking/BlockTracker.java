package com.talmevia.achievements.tracking;

import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.service.AchievementService;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Tracks block mining and placing events for achievements.
 * Provides manual tracking methods that can be called from interaction handlers.
 */
public class BlockTracker {

    private static final Logger LOGGER = Logger.getLogger("Acme Achievements");
    private final AchievementService service;

    // Plant/decorative blocks that shouldn't count for "mine any" achievements
    private static final Set<String> EXCLUDED_MINING_BLOCKS = new HashSet<>();
    static {
        // Vegetation & decorative
        EXCLUDED_MINING_BLOCKS.add("Grass");
        EXCLUDED_MINING_BLOCKS.add("TallGrass");
        EXCLUDED_MINING_BLOCKS.add("Fern");
        EXCLUDED_MINING_BLOCKS.add("LargeFern");
        EXCLUDED_MINING_BLOCKS.add("Flower");
        EXCLUDED_MINING_BLOCKS.add("Mushroom");
        EXCLUDED_MINING_BLOCKS.add("Sapling");
        EXCLUDED_MINING_BLOCKS.add("DeadBush");
        EXCLUDED_MINING_BLOCKS.add("Seagrass");
        EXCLUDED_MINING_BLOCKS.add("Kelp");
        EXCLUDED_MINING_BLOCKS.add("Vine");
        EXCLUDED_MINING_BLOCKS.add("LilyPad");
        EXCLUDED_MINING_BLOCKS.add("SugarCane");
        EXCLUDED_MINING_BLOCKS.add("Bamboo");
        EXCLUDED_MINING_BLOCKS.add("Cactus");
        EXCLUDED_MINING_BLOCKS.add("Wheat");
        EXCLUDED_MINING_BLOCKS.add("Carrots");
        EXCLUDED_MINING_BLOCKS.add("Potatoes");
        EXCLUDED_MINING_BLOCKS.add("Beetroots");
        // Other excluded
        EXCLUDED_MINING_BLOCKS.add("Torch");
        EXCLUDED_MINING_BLOCKS.add("Web");
        EXCLUDED_MINING_BLOCKS.add("Snow");
        EXCLUDED_MINING_BLOCKS.add("Fire");
        EXCLUDED_MINING_BLOCKS.add("Water");
        EXCLUDED_MINING_BLOCKS.add("Lava");
        EXCLUDED_MINING_BLOCKS.add("Air");
    }

    /**
     * Checks if a block should be counted for the "mine any" achievements.
     * Filters out vegetation, decorative items, and non-solid blocks.
     */
    private boolean shouldCountForMining(String blockId) {
        if (blockId == null || blockId.isEmpty()) {
            return false;
        }

        // Extract block name (remove namespace prefix if present)
        String normalizedId = blockId;
        // The last colon is used, so "a:b:Stone" becomes "Stone". A trailing colon keeps the whole
        // id unchanged, because nothing follows it: "mod:" stays "mod:".
        int colonIndex = blockId.lastIndexOf(':');
        if (colonIndex >= 0 && colonIndex < blockId.length() - 1) {
            normalizedId = blockId.substring(colonIndex + 1);
        }

        // Check against lowercase for case-insensitive matching
        String lowercaseId = normalizedId.toLowerCase();

        // Skip air and empty
        if (lowercaseId.equals("air") || lowercaseId.equals("empty") || lowercaseId.contains("air_block")) {
            return false;
        }

        // Check against exclusion list (case-insensitive)
        for (String excluded : EXCLUDED_MINING_BLOCKS) {
            // The set is scanned rather than queried with contains() so that "TORCH" or "torch"
            // still match "Torch". Only whole names match here, so "Torch_Wall" is not excluded by
            // this loop.
            if (excluded.equalsIgnoreCase(normalizedId)) {
                return false;
            }
        }

        // Also check for common plant patterns
        if (lowercaseId.equals("grass") || lowercaseId.equals("tallgrass") ||
            lowercaseId.startsWith("tallgrass_")) {
            return false;
        }
        // Substring checks catch variants the exact list misses. For example, "Plant_Flower_Red"
        // is rejected wherever "flower" or "plant" appears in the name.
        if (lowercaseId.contains("flower")) {
            return false;
        }
        if (lowercaseId.contains("plant")) {
            return false;
        }
        if (lowercaseId.contains("fern")) {
            return false;
        }
        // "Mushroom_Block" passes because it contains "block". A plain "RedMushroom" is rejected.
        if (lowercaseId.contains("mushroom") && !lowercaseId.contains("block")) {
            return false; // Exclude mushrooms but allow mushroom blocks
        }
        if (lowercaseId.contains("sapling")) {
            return false;
        }
        if (lowercaseId.contains("crop")) {
            return false;
        }
        if (lowercaseId.contains("seed")) {
            return false;
        }
        // Exclude leaves
        if (lowercaseId.contains("leaves")) {
            return false;
        }

        return true;
    }

    public BlockTracker(AchievementService service) {
        this.service = service;
    }

    public void registerEvents(EventRegistry eventRegistry) {
        LOGGER.info("Block tracking initialized (manual mode)");
    }

    /**
     * Manually track a block mined event.
     */
    public void trackBlockMined(Player player, String blockId) {
        try {
            if (player == null || blockId == null) return;

            // Only count valid solid blocks (filter out plants, decorations, etc.)
            if (!shouldCountForMining(blockId)) {
                return;
            }

            PlayerAchievementData data = service.getPlayerData(player);
            if (data == null) return;

            data.getStats().addBlockMined(blockId);
            data.markDirty();

            // The per-block trigger fires first. The total is read after addBlockMined, so it
            // already includes this block.
            service.processTrigger(player, "blocks_mined", blockId, 1);
            service.processTriggerTotal(player, "blocks_mined", data.getStats().getTotalBlocksMined());

        } catch (Exception e) {
            // Any exception is logged only at FINE level and dropped. If the failure comes after
            // addBlockMined, the stat stays counted even though the triggers may not have fired.
            LOGGER.fine("Block mine tracking error: " + e.getMessage());
        }
    }

    /**
     * Manually track a block placed event.
     */
    public void trackBlockPlaced(Player player, String blockId) {
        try {
            if (player == null || blockId == null) return;

            // Placing has no filter. Every non-null id counts, including plants, torches and air.
            PlayerAchievementData data = service.getPlayerData(player);
            if (data == null) return;

            data.getStats().addBlockPlaced(blockId);
            data.markDirty();

            service.processTrigger(player, "blocks_placed", blockId, 1);
            service.processTriggerTotal(player, "blocks_placed", data.getStats().getTotalBlocksPlaced());

        } catch (Exception e) {
            LOGGER.fine("Block place tracking error: " + e.getMessage());
        }
    }
}
