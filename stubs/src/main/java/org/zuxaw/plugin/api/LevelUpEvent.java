// Stand-in for the RPGLeveling plug-in's API (not the real API): written from this plug-in's calls; called members only.
package org.zuxaw.plugin.api;

import com.hypixel.hytale.server.core.universe.PlayerRef;

public class LevelUpEvent {
    private final PlayerRef player;
    private final int oldLevel;
    private final int newLevel;

    public LevelUpEvent(PlayerRef player, int oldLevel, int newLevel) {
        this.player = player;
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
    }

    public PlayerRef getPlayer() {
        return player;
    }

    public int getOldLevel() {
        return oldLevel;
    }

    public int getNewLevel() {
        return newLevel;
    }
}
