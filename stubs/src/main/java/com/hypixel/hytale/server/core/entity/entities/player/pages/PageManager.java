// Stand-in for the game server's page manager (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.client.UiClient;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** The player's custom page, as held by the console client. */
public class PageManager {
    private final Player player;

    public PageManager(Player player) {
        this.player = player;
    }

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, CustomUIPage page) {
        UiClient.of(player.getPlayerRef()).open(page, ref, store);
    }

    public CustomUIPage getCustomPage() {
        return UiClient.of(player.getPlayerRef()).getPage();
    }
}
