/*
 * Opens the title selection page for a player: it reads the PlayerRef component for the entity
 * from the store, builds a TitleSelectionPage with the plugin and passes it to the player's page
 * manager.
 */
package com.talmevia.achievements.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.achievements.AchievementPlugin;

/**
 * Supplier for opening the title selection page.
 */
public class TitleSelectionPageSupplier {

    private final AchievementPlugin plugin;

    public TitleSelectionPageSupplier(AchievementPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the title selection page for a player.
     */
    public void openForPlayer(Player player, Ref<EntityStore> playerRef, Store<EntityStore> store) {
        // The page constructor needs the PlayerRef component, so it is looked up from the entity
        // reference in the store.
        PlayerRef playerRefComponent = store.getComponent(playerRef, PlayerRef.getComponentType());
        TitleSelectionPage page = new TitleSelectionPage(plugin, player, playerRefComponent);
        player.getPageManager().openCustomPage(playerRef, store, page);
    }
}
