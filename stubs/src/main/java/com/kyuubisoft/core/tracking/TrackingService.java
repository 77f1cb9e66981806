// Stand-in for the core plug-in's tracking service (not the real API): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.tracking;

import com.hypixel.hytale.server.core.entity.entities.Player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands gameplay events to every registered listener (call on the world thread). */
public final class TrackingService {

    private static final TrackingService INSTANCE = new TrackingService();

    private final List<TrackingListener> listeners = new CopyOnWriteArrayList<>();

    public static TrackingService getInstance() {
        return INSTANCE;
    }

    public void addListener(TrackingListener listener) {
        listeners.removeIf(l -> l.getClass() == listener.getClass()); // a mod started again replaces its old one
        listeners.add(listener);
    }

    public void fireBlockBreak(Player player, String blockId) {
        for (TrackingListener l : listeners) l.onBlockBreak(player, blockId);
    }

    public void fireBlockPlace(Player player, String blockId) {
        for (TrackingListener l : listeners) l.onBlockPlace(player, blockId);
    }

    public void fireMobKill(Player killer, String mobRole) {
        for (TrackingListener l : listeners) l.onMobKill(killer, mobRole);
    }

    public void firePlayerKill(Player killer, Player victim) {
        for (TrackingListener l : listeners) l.onPlayerKill(killer, victim);
    }

    public void fireDamageDealt(Player attacker, String target, float amount) {
        for (TrackingListener l : listeners) l.onDamageDealt(attacker, target, amount);
    }

    public void fireDamageTaken(Player victim, String cause, float amount) {
        for (TrackingListener l : listeners) l.onDamageTaken(victim, cause, amount);
    }

    public void fireItemCrafted(Player player, String itemId, int count) {
        for (TrackingListener l : listeners) l.onItemCrafted(player, itemId, count);
    }
}
