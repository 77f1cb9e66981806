package com.talmevia.achievements.service;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.kyuubisoft.core.api.CoreAPI;
import com.kyuubisoft.core.util.PlayerInventoryAccess;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Service for managing the Achievement Item.
 * Gives players the achievement book on login with a configurable delay.
 */
public class AchievementItemService {

    private static final Logger LOGGER = Logger.getLogger("Achievements");

    private final AchievementPlugin plugin;
    private final ScheduledExecutorService scheduler;

    public AchievementItemService(AchievementPlugin plugin) {
        this.plugin = plugin;
        // A single daemon thread runs every delayed give, so pending tasks never keep the JVM from
        // exiting.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Achievements-ItemService");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Gets the effective item ID to use.
     * Falls back to "AchievementBook" when no item config is available.
     */
    public String getItemId() {
        AchievementConfig.ItemConfig config = getConfig();
        return config != null ? config.itemId : "AchievementBook";
    }

    /**
     * Checks if the item feature is enabled.
     */
    public boolean isEnabled() {
        AchievementConfig.ItemConfig config = getConfig();
        return config != null && config.enabled;
    }

    /**
     * Called when a player joins. Gives the item after the configured delay.
     */
    public void onPlayerJoin(Player player, UUID playerId) {
        if (!isEnabled()) {
            return;
        }

        AchievementConfig.ItemConfig config = getConfig();
        if (config == null) {
            return;
        }

        // Schedule item giving with delay
        int delaySeconds = config.giveDelaySeconds > 0 ? config.giveDelaySeconds : 3;

        // The task finds the player again by id and never uses the Player passed in. A logout
        // during the delay therefore just skips the give.
        scheduler.schedule(() -> {
            // Get fresh player reference in case they logged out
            Player onlinePlayer = plugin.getPlayer(playerId);
            if (onlinePlayer == null || onlinePlayer.getWorld() == null) {
                return;
            }

            // Execute on world thread
            onlinePlayer.getWorld().execute(() -> {
                // The player can be removed between queuing on the world and running.
                if (onlinePlayer.wasRemoved()) {
                    return;
                }

                // Check if player already has the item
                if (playerHasItem(onlinePlayer)) {
                    LOGGER.fine("Player " + onlinePlayer.getPlayerRef().getUsername() + " already has Achievement Item");
                    return;
                }

                // giveOnEveryJoin overrides giveOnFirstJoin
                if (config.giveOnEveryJoin) {
                    giveItemInternal(onlinePlayer);
                } else if (config.giveOnFirstJoin) {
                    // Check if player already received the book before
                    PlayerAchievementData data = plugin.getService() != null
                            ? plugin.getService().getPlayerData(playerId) : null;
                    if (data != null && data.hasReceivedAchievementBook()) {
                        LOGGER.fine("Player " + onlinePlayer.getPlayerRef().getUsername() + " already received book before");
                        return;
                    }
                    giveItemInternal(onlinePlayer);
                    if (data != null && playerHasItem(onlinePlayer)) {
                        data.setReceivedAchievementBook(true);
                    }
                }
            });

        }, delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * Checks if a player has the Achievement Item in their inventory.
     */
    public boolean playerHasItem(Player player) {
        if (player == null) {
            return false;
        }

        // Search every slot of the combined inventory, hotbar first
        PlayerInventoryAccess inv = PlayerInventoryAccess.of(player);
        String itemId = getItemId();
        // A one-element array lets the lambda set the result, because captured locals must be
        // effectively final.
        boolean[] found = {false};

        ItemContainer combined = inv.getCombinedHotbarFirst();
        if (combined != null) {
            // The scan does not stop at the first match. Every slot is visited.
            combined.forEach((slot, item) -> {
                // The match is on the exact id from getItemId(), so changing the configured id
                // stops older books from being recognised.
                if (item != null && !item.isEmpty() && itemId.equals(item.getItemId())) {
                    found[0] = true;
                }
            });
        }

        return found[0];
    }

    /**
     * Manually gives the Achievement Item to a player.
     * Useful for admin commands.
     *
     * @return true if giving the item was scheduled, false if the player or their world is missing
     */
    public boolean giveItem(Player player) {
        // True only means the give was queued. It can still fail on the world thread, or be
        // skipped if the player is removed first.
        if (player == null || player.getWorld() == null) {
            return false;
        }

        // We need to run this on the world thread
        player.getWorld().execute(() -> {
            if (!player.wasRemoved()) {
                giveItemInternal(player);
            }
        });
        return true;
    }

    /**
     * Internal method to give the item. Must be called on world thread.
     */
    private void giveItemInternal(Player player) {
        AchievementConfig.ItemConfig config = getConfig();
        if (config == null) {
            return;
        }

        try {
            // Create the item stack
            ItemStack itemStack = new ItemStack(getItemId(), 1);

            if (!itemStack.isValid()) {
                LOGGER.warning("Invalid Achievement Item ID configured: " + config.itemId);
                return;
            }

            // Try to put in configured hotbar slot first
            PlayerInventoryAccess inv = PlayerInventoryAccess.of(player);
            ItemContainer hotbar = inv.getHotbar();
            // Only slots 0 to 8 are tried. Any other configured slot goes straight to the general
            // add.
            if (hotbar != null && config.hotbarSlot >= 0 && config.hotbarSlot <= 8) {
                ItemStackSlotTransaction transaction = hotbar.addItemStackToSlot(
                        (short) config.hotbarSlot, itemStack);
                // A null or empty remainder means the whole stack went in. Otherwise the code
                // falls through to the general add.
                if (transaction != null && (transaction.getRemainder() == null || transaction.getRemainder().isEmpty())) {
                    if (CoreAPI.isDebug()) {
                        LOGGER.info("Gave Achievement Item to " + player.getPlayerRef().getUsername() + " in hotbar slot " + config.hotbarSlot);
                    }
                    return;
                }
            }

            // Fall back to adding anywhere (hotbar first, then storage)
            ItemContainer container = inv.getCombinedHotbarFirst();
            ItemStackTransaction transaction = container.addItemStack(itemStack);

            boolean success = transaction != null &&
                    (transaction.getRemainder() == null || transaction.getRemainder().isEmpty());

            if (success) {
                if (CoreAPI.isDebug()) {
                    LOGGER.info("Gave Achievement Item to " + player.getPlayerRef().getUsername());
                }
            } else {
                // A full inventory is only logged. Nothing retries this give.
                LOGGER.fine("Could not give Achievement Item to " + player.getPlayerRef().getUsername() + " - inventory full");
            }

        } catch (Exception e) {
            LOGGER.warning("Error giving Achievement Item to " + player.getPlayerRef().getUsername() + ": " + e.getMessage());
        }
    }

    /**
     * Called when the plugin shuts down.
     */
    public void shutdown() {
        // Already scheduled gives may still run after shutdown(). The wait is capped at 5 s, after
        // which the remaining tasks are cancelled.
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Interruption skips the wait and cancels pending tasks at once.
            scheduler.shutdownNow();
        }
    }

    /**
     * Returns null while the plugin has no config. Callers then treat the item as disabled and
     * fall back to the default id.
     */
    private AchievementConfig.ItemConfig getConfig() {
        AchievementConfig achievementConfig = plugin.getAchievementConfig();
        if (achievementConfig == null) {
            return null;
        }
        return achievementConfig.getItemConfig();
    }
}
