// Stand-in for the game server's custom UI HUD (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.client.UiClient;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public abstract class CustomUIHud {
    private final PlayerRef playerRef;

    protected CustomUIHud(PlayerRef playerRef, String key, int zOrder) {
        this.playerRef = playerRef;
    }

    protected abstract void build(UICommandBuilder ui);

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    /** Stand-in internal: builds the HUD from scratch (the console client calls it on mount). */
    public void show() {
        UICommandBuilder ui = new UICommandBuilder();
        build(ui);
        update(true, ui);
    }

    /** clear = rebuild from these commands alone. Ignored while the HUD is not mounted. */
    public void update(boolean clear, UICommandBuilder ui) {
        UiClient.of(playerRef).updateHud(this, clear, ui);
    }
}
