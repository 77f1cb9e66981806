// Stand-in for the RPGLeveling plug-in's API (not the real API): written from this plug-in's calls; called members only.
package org.zuxaw.plugin.api;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import standin.PluginVerbs;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** One instance per running server: levels, XP and the listeners it tells. */
public final class RPGLevelingAPI {
    public static class PlayerLevelInfo {
        private final int level;
        private final double experience;

        public PlayerLevelInfo(int level, double experience) {
            this.level = level;
            this.experience = experience;
        }

        public int getLevel() {
            return level;
        }

        public double getExperience() {
            return experience;
        }
    }

    private final Map<UUID, PlayerLevelInfo> players = new ConcurrentHashMap<>();
    private final List<LevelUpListener> levelUpListeners = new CopyOnWriteArrayList<>();
    private final List<ExperienceGainedListener> xpListeners = new CopyOnWriteArrayList<>();

    private RPGLevelingAPI() {}

    public static boolean isAvailable() {
        return PluginVerbs.present("rpg");
    }

    public static RPGLevelingAPI get() {
        return isAvailable() ? PluginVerbs.state(RPGLevelingAPI.class, RPGLevelingAPI::new) : null;
    }

    public void registerLevelUpListener(LevelUpListener listener) {
        levelUpListeners.add(listener);
    }

    public void registerExperienceGainedListener(ExperienceGainedListener listener) {
        xpListeners.add(listener);
    }

    /** Null for a player the plug-in has no data for. */
    public PlayerLevelInfo getPlayerLevelInfo(UUID player) {
        return players.get(player);
    }

    public PlayerLevelInfo getPlayerLevelInfo(PlayerRef player, Store<?> store) {
        return getPlayerLevelInfo(player.getUuid());
    }

    public int getPlayerLevel(UUID player) {
        PlayerLevelInfo info = players.get(player);
        return info != null ? info.getLevel() : 0;
    }

    public double getPlayerXP(UUID player) {
        PlayerLevelInfo info = players.get(player);
        return info != null ? info.getExperience() : 0.0;
    }

    // Console side: online is the player's ref, or null when offline (no events then)

    public void setLevel(UUID player, PlayerRef online, int level) {
        int old = getPlayerLevel(player);
        players.put(player, new PlayerLevelInfo(level, getPlayerXP(player)));
        if (online != null && level > old) {
            LevelUpEvent e = new LevelUpEvent(online, old, level);
            for (LevelUpListener l : levelUpListeners) l.onLevelUp(e);
        }
    }

    public void addXp(UUID player, PlayerRef online, double amount) {
        players.put(player, new PlayerLevelInfo(getPlayerLevel(player), getPlayerXP(player) + amount));
        if (online != null) {
            ExperienceGainedEvent e = new ExperienceGainedEvent(online, amount);
            for (ExperienceGainedListener l : xpListeners) l.onExperienceGained(e);
        }
    }
}
