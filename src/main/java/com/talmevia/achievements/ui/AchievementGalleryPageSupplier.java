/*
 * Opens the achievement gallery for a player by reading the PlayerRef component from the entity
 * store, building an AchievementGalleryPage with the plugin, and handing it to the player's page
 * manager as a custom page.
 */
package com.talmevia.achievements.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.achievements.AchievementPlugin;

/**
 * Supplier for the Achievement Gallery.
 */
public class AchievementGalleryPageSupplier {

    private final AchievementPlugin plugin;

    public AchievementGalleryPageSupplier(AchievementPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the gallery for a player.
     */
    public void openForPlayer(Player player, Ref<EntityStore> ref, Store<EntityStore> store) {
        // The same ref and store that supply the PlayerRef are passed on to openCustomPage, so
        // both must belong to this player's entity.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        AchievementGalleryPage page = new AchievementGalleryPage(plugin, player, playerRef);
        player.getPageManager().openCustomPage(ref, store, page);
    }
}
