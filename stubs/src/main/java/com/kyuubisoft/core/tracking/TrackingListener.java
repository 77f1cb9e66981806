// Stand-in for the core plug-in's tracking listener (not the real API): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.tracking;

import com.hypixel.hytale.server.core.entity.entities.Player;

/** Gameplay events the core's tracking service hands to the mods. */
public interface TrackingListener {
    void onBlockBreak(Player player, String blockId);

    void onBlockPlace(Player player, String blockId);

    void onMobKill(Player killer, String mobRole);

    void onPlayerKill(Player killer, Player victim);

    /** target: the mob role, or "player". */
    void onDamageDealt(Player attacker, String target, float amount);

    void onDamageTaken(Player victim, String cause, float amount);

    void onItemCrafted(Player player, String itemId, int count);
}
