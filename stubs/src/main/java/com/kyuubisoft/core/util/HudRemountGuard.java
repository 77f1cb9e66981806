// Stand-in for the core plug-in's HudRemountGuard (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.util;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.client.UiClient;

public final class HudRemountGuard {

    private HudRemountGuard() {
    }

    /** True when the player's client no longer has a HUD under this key. */
    public static boolean isMissing(Player player, String key) {
        return UiClient.of(player.getPlayerRef()).getHud(key) == null;
    }
}
