package com.talmevia.achievements.hud;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.achievements.AchievementPlugin;
import com.kyuubisoft.core.registry.HudVisibilityService;
import com.kyuubisoft.core.util.HudBridge;
import com.kyuubisoft.core.util.HudRemountGuard;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Manages the Achievement Tracker HUDs for all online players.
 * Handles HUD lifecycle: show, hide, refresh.
 */
public class AchievementTrackerManager {
    private static final Logger LOGGER = Logger.getLogger("Northwind Achievements");

    private final AchievementPlugin plugin;
    /**
     * An entry is added only after HudBridge.setHud succeeds on the world thread, so this map
     * lists HUDs that were actually mounted.
     */
    private final Map<UUID, AchievementTrackerHud> playerHuds = new ConcurrentHashMap<>();
    /**
     * Written before the async mount. It is removed again if that mount throws.
     */
    private final Map<UUID, PlayerRef> playerRefs = new ConcurrentHashMap<>();

    public AchievementTrackerManager(AchievementPlugin plugin) {
        this.plugin = plugin;

        // Map open/close toggles the tracker's visibility.
        HudVisibilityService.addListener((player, playerId, mapOpen) -> {
            AchievementTrackerHud hud = playerHuds.get(playerId);
            if (hud == null) return;
            PlayerRef ref = playerRefs.get(playerId);
            // Without a world or a stored ref, the map state is applied directly, with no re-mount
            // check.
            if (player != null && ref != null && player.getWorld() != null) {
                // Re-mount if needed, then apply the map state on the world thread.
                player.getWorld().execute(() -> {
                    // Runs before setMapOpen so that the refresh it triggers goes to a mounted
                    // HUD.
                    ensureMounted(player, ref, hud);
                    hud.setMapOpen(mapOpen);
                });
            } else {
                hud.setMapOpen(mapOpen);
            }
        });
    }

    /** Re-mounts the HUD if it is missing client-side. */
    private void ensureMounted(Player player,
                               PlayerRef ref, AchievementTrackerHud hud) {
        try {
            // Returns early when the HUD is still present, so a re-mount happens only after it was
            // removed on the client.
            if (!HudRemountGuard.isMissing(player, AchievementTrackerHud.HUD_KEY)) return;
            LOGGER.fine("Achievement Tracker HUD missing client-side for " + ref.getUuid() + " - re-mounting (external removal detected).");
            HudBridge.setHud(player, ref, hud, AchievementTrackerHud.HUD_KEY, AchievementTrackerHud.Z_ORDER);
            hud.markAllDirty();
        } catch (Exception e) {
            LOGGER.warning("Achievement Tracker HUD re-mount failed for " + ref.getUuid() + ": " + e.getMessage());
        }
    }

    /**
     * Show the Achievement Tracker HUD for a player.
     */
    public void showHud(Player player, PlayerRef playerRef) {
        UUID playerId = playerRef.getUuid();

        // Returns early when a HUD is already registered; use recreateHud to replace one.
        if (playerHuds.containsKey(playerId)) {
            LOGGER.fine("Achievement Tracker HUD already exists for " + playerId);
            return;
        }

        playerRefs.put(playerId, playerRef);

        AchievementTrackerHud hud = new AchievementTrackerHud(playerRef, plugin, AchievementTrackerHud.Z_ORDER);

        player.getWorld().execute(() -> {
            try {
                HudBridge.setHud(player, playerRef, hud, AchievementTrackerHud.HUD_KEY, AchievementTrackerHud.Z_ORDER);
                playerHuds.put(playerId, hud);
                LOGGER.fine("Achievement Tracker HUD shown for " + player.getPlayerRef().getUsername());
            } catch (Exception e) {
                LOGGER.warning("Failed to show Achievement Tracker HUD: " + e.getMessage());
                // Rolls back the ref so that no ref is left without a HUD.
                playerRefs.remove(playerId);
            }
        });
    }

    /**
     * Hide and remove the Achievement Tracker HUD for a player.
     */
    public void hideHud(UUID playerId) {
        // Both entries are removed before the player lookup, so tracking is cleared even when the
        // player is offline.
        AchievementTrackerHud hud = playerHuds.remove(playerId);
        PlayerRef playerRef = playerRefs.remove(playerId);

        if (hud == null) return;

        Player player = plugin.getPlayer(playerId);
        if (player != null && player.getWorld() != null && playerRef != null) {
            player.getWorld().execute(() -> HudBridge.hideHud(player, playerRef, AchievementTrackerHud.HUD_KEY));
            LOGGER.fine("Achievement Tracker HUD removed for " + playerId);
        }
    }

    /**
     * Refresh the Achievement Tracker HUD for a player (called after progress changes).
     */
    public void refreshHud(UUID playerId) {
        AchievementTrackerHud hud = playerHuds.get(playerId);
        if (hud != null) {
            PlayerRef ref = playerRefs.get(playerId);
            Player player = plugin.getPlayer(playerId);
            // Re-mount if needed, then refresh on the world thread.
            if (player != null && ref != null && player.getWorld() != null) {
                player.getWorld().execute(() -> {
                    ensureMounted(player, ref, hud);
                    hud.refresh();
                });
            } else {
                hud.refresh();
            }
        }
    }

    /**
     * Refresh the Achievement Tracker HUD for a player (called after progress changes).
     * Convenience overload accepting Player directly.
     */
    public void refreshHud(Player player) {
        refreshHud(player.getUuid());
    }

    /**
     * Recreate the HUD for a player: hide it, then show a fresh one.
     */
    public void recreateHud(UUID playerId) {
        PlayerRef storedRef = playerRefs.get(playerId);
        if (storedRef == null) {
            LOGGER.warning("Cannot recreate HUD - playerRef not found for " + playerId);
            return;
        }
        Player player = plugin.getPlayer(playerId);
        if (player == null) {
            LOGGER.warning("Cannot recreate HUD - player not found for " + playerId);
            return;
        }

        hideHud(playerId);
        // hideHud removed the ref, so it is put back before the new show is scheduled.
        playerRefs.put(playerId, storedRef);
        // Runs on the world thread, after the hide queued by hideHud.
        player.getWorld().execute(() -> showHud(player, storedRef));
    }

    /**
     * Shutdown - cleanup all HUDs.
     */
    public void shutdown() {
        // Only clears tracking. No hide command is sent to clients.
        playerHuds.clear();
        playerRefs.clear();
        LOGGER.info("Achievement Tracker Manager shutdown complete");
    }
}
