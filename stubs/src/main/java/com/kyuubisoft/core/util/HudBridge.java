// Stand-in for the core plug-in's HudBridge (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.util;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.client.UiClient;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/** Mounts HUDs of several mods side by side on the player's client, one per key. */
public final class HudBridge {

    private HudBridge() {
    }

    public static void setHud(Player player, PlayerRef playerRef, CustomUIHud hud, String key, int zOrder) {
        UiClient.of(playerRef).setHud(key, hud);
    }

    public static void hideHud(Player player, PlayerRef playerRef, String key) {
        UiClient.of(playerRef).removeHud(key);
    }
}
