// Stand-in for the core plug-in's HudVisibilityService (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.registry;

import com.hypixel.hytale.server.core.entity.entities.Player;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tracks which players have the world map open and tells HUD mods when that changes. */
public final class HudVisibilityService {

    @FunctionalInterface
    public interface HudVisibilityListener {
        void onMapVisibility(Player player, UUID playerId, boolean mapOpen);
    }

    private static final List<HudVisibilityListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final Set<UUID> MAP_OPEN = ConcurrentHashMap.newKeySet();

    private HudVisibilityService() {
    }

    public static void addListener(HudVisibilityListener l) {
        LISTENERS.add(l);
    }

    public static void removeListener(HudVisibilityListener l) {
        LISTENERS.remove(l);
    }

    public static boolean isMapOpen(UUID playerId) {
        return MAP_OPEN.contains(playerId);
    }

    /** Records the map state and, when it changed, fires the listeners. */
    public static void setMapOpen(Player player, boolean open) {
        UUID id = player.getUuid();
        if (open ? MAP_OPEN.add(id) : MAP_OPEN.remove(id)) {
            for (HudVisibilityListener l : LISTENERS) l.onMapVisibility(player, id, open);
        }
    }
}
