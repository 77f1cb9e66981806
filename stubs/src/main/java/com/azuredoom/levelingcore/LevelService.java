// Stand-in for the LevelingCore plug-in's API (not the real API): written from this plug-in's calls; called members only.
package com.azuredoom.levelingcore;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/** One instance per running server: levels, XP and the listeners it tells. */
public class LevelService {
    private final Map<UUID, Integer> levels = new ConcurrentHashMap<>();
    private final Map<UUID, Long> xp = new ConcurrentHashMap<>();
    private final List<BiConsumer<UUID, Integer>> levelUpListeners = new CopyOnWriteArrayList<>();
    private final List<BiConsumer<UUID, Long>> xpGainListeners = new CopyOnWriteArrayList<>();

    LevelService() {}

    public int getLevel(UUID player) {
        return levels.getOrDefault(player, 0);
    }

    public long getXp(UUID player) {
        return xp.getOrDefault(player, 0L);
    }

    public void addXp(UUID player, long amount) {
        xp.merge(player, amount, Long::sum);
        for (BiConsumer<UUID, Long> l : xpGainListeners) l.accept(player, amount);
    }

    public void removeXp(UUID player, long amount) {
        xp.put(player, Math.max(0L, getXp(player) - amount));
    }

    public void registerLevelUpListener(BiConsumer<UUID, Integer> listener) {
        levelUpListeners.add(listener);
    }

    public void registerXpGainListener(BiConsumer<UUID, Long> listener) {
        xpGainListeners.add(listener);
    }

    /** Console side: a rise tells the level-up listeners. */
    public void setLevel(UUID player, int level) {
        Integer old = levels.put(player, level);
        if (level > (old != null ? old : 0)) {
            for (BiConsumer<UUID, Integer> l : levelUpListeners) l.accept(player, level);
        }
    }
}
