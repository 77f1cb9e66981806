/*
 * Opens the achievement book for a player on a requested tab. It returns quietly when the plugin,
 * player or any ref is missing, and it logs instead of throwing when the book service is not ready
 * or the page fails to open.
 */
package com.talmevia.achievements.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.achievements.AchievementPlugin;

import java.util.logging.Logger;

/**
 * Central screen opener for the achievement book.
 */
public final class AchievementScreens {

    private static final Logger LOGGER = Logger.getLogger("Example Achievements");

    private AchievementScreens() {
    }

    /** Open the achievement book on the given tab (CATEGORY opens a category detail). */
    public static void openBook(Player player, PlayerRef playerRef, Ref<EntityStore> ref,
                                Store<EntityStore> store, String tab) {
        AchievementPlugin plugin = AchievementPlugin.getInstance();
        // Any missing argument or plugin instance ends the call without logging.
        if (plugin == null || player == null || playerRef == null || ref == null || store == null) {
            return;
        }
        // Opening before the book service exists is refused, since the page needs the service for
        // every render.
        if (plugin.getBookService() == null) {
            LOGGER.warning("Achievement book not ready yet for " + playerRef.getUsername());
            return;
        }
        try {
            // The tab is applied before the page is opened, so the first build already shows that
            // tab.
            AchievementBookPage page = new AchievementBookPage(plugin, player, playerRef)
                .withTab(tab);
            player.getPageManager().openCustomPage(ref, store, page);
        } catch (RuntimeException e) {
            LOGGER.warning("Failed to open the achievement book for "
                + playerRef.getUsername() + ": " + e.getMessage());
        }
    }
}
