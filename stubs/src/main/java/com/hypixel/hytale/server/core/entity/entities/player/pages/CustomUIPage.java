// Stand-in for the game server's custom UI page (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.ui.client.UiClient;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

public abstract class CustomUIPage {
    protected final PlayerRef playerRef;

    protected CustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime) {
        this.playerRef = playerRef;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder ui, UIEventBuilder events, Store<EntityStore> store);

    /** Runs once when the page goes away (closed, dismissed or replaced). */
    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
    }

    /** Stand-in internal: the console client hands over an event's data. */
    public void handleEvent(Ref<EntityStore> ref, Store<EntityStore> store, Map<String, String> data) {
    }

    public void close() {
        UiClient.of(playerRef).close(this);
    }

    protected void sendUpdate() {
        sendUpdate(null, null, false);
    }

    protected void sendUpdate(UICommandBuilder ui, boolean clear) {
        sendUpdate(ui, null, clear);
    }

    /** clear = drop the current elements and bindings before applying. Ignored once the page is not open. */
    protected void sendUpdate(UICommandBuilder ui, UIEventBuilder events, boolean clear) {
        UiClient.of(playerRef).update(this, ui, events, clear);
    }
}
