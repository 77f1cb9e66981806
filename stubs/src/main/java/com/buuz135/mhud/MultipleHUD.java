// Stand-in for the MHUD plug-in (not the real API): written from this plug-in's calls; called members only.
package com.buuz135.mhud;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.client.UiClient;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import standin.PluginVerbs;

/** Shows several custom HUDs side by side, one per identifier. Call on the world thread. */
public final class MultipleHUD {
    private MultipleHUD() {}

    /** Null while the plug-in is not loaded. */
    public static MultipleHUD getInstance() {
        return PluginVerbs.present("mhud") ? PluginVerbs.state(MultipleHUD.class, MultipleHUD::new) : null;
    }

    public void setCustomHud(Player player, PlayerRef playerRef, String identifier, CustomUIHud hud) {
        UiClient.of(playerRef).setHud(identifier, hud);
    }

    public void hideCustomHud(Player player, String identifier) {
        UiClient.of(player.getPlayerRef()).removeHud(identifier);
    }
}
