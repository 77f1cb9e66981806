// Stand-in for the RPGLeveling plug-in's API (not the real API): written from this plug-in's calls; called members only.
package org.zuxaw.plugin.api;

import com.hypixel.hytale.server.core.universe.PlayerRef;

public class ExperienceGainedEvent {
    private final PlayerRef player;
    private final double xpAmount;

    public ExperienceGainedEvent(PlayerRef player, double xpAmount) {
        this.player = player;
        this.xpAmount = xpAmount;
    }

    public PlayerRef getPlayer() {
        return player;
    }

    public double getXpAmount() {
        return xpAmount;
    }
}
