/*
 * Turns tracking callbacks into stat updates and trigger calls on the achievement service,
 * skipping players whose tracking is blocked. Block breaks are sorted by the block name after any
 * namespace prefix. Combat events also depend on the combat switch in the config. After a stat
 * changes, the matching running total is recomputed from the stats and sent as a total trigger,
 * clamped to int.
 */
package com.talmevia.achievements.tracking;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.kyuubisoft.core.tracking.TrackingListener;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.data.PlayerStats;
import com.talmevia.achievements.service.AchievementService;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Feeds Core's TrackingService events (blocks, kills, damage, crafting) into the trackers and
 * the achievement triggers.
 */
public class AchievementTrackingListener implements TrackingListener {

    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");

    private final BlockTracker blockTracker;
    private final CombatTracker combatTracker;
    private final AchievementService service;
    private final ProgressionTracker progressionTracker;

    public AchievementTrackingListener(BlockTracker blockTracker, CombatTracker combatTracker,
                                       AchievementService service, ProgressionTracker progressionTracker) {
        this.blockTracker = blockTracker;
        this.combatTracker = combatTracker;
        this.service = service;
        this.progressionTracker = progressionTracker;
    }

    /**
     * Wood is chopped, soil dug, flowers picked, other plants harvested; the rest is mined.
     * Mined, chopped and dug add up to blocks_broken.
     */
    @Override
    public void onBlockBreak(Player player, String blockId) {
        if (blockId == null || service.isTrackingBlocked(player)) return;
        try {
            // Example: "mod:Wood_Oak" gives "wood_oak"; with no colon, lastIndexOf returns -1, so
            // the whole id is used.
            String name = blockId.substring(blockId.lastIndexOf(':') + 1).toLowerCase(Locale.ROOT);
            // Flowers are checked before plants, so "plant_flower" counts as a flower. Both cases
            // return early and never reach blocks_broken.
            if (name.contains("flower")) {
                service.processTrigger(player, "flowers_picked", blockId, 1);
                return;
            }
            if (name.startsWith("plant_") || name.contains("crop")) {
                service.processTrigger(player, "blocks_harvested", blockId, 1);
                return;
            }
            PlayerAchievementData data = service.getPlayerData(player);
            if (data == null) return;
            PlayerStats stats = data.getStats();
            // The snapshot taken here lets the check below tell whether this break was actually
            // counted.
            long before = stats.getTotalBlocksBroken();
            if (name.startsWith("wood_")) {
                stats.addBlockChopped(blockId);
                // Marked dirty right after the stat change so the new count is saved.
                data.markDirty();
                service.processTrigger(player, "blocks_chopped", blockId, 1);
                total(player, stats, "blocks_chopped");
            } else if (name.startsWith("soil_")) {
                stats.addBlockDug(blockId);
                data.markDirty();
                service.processTrigger(player, "blocks_dug", blockId, 1);
                total(player, stats, "blocks_dug");
            } else {
                // The block tracker counts mined blocks itself and decides whether a block counts
                // at all.
                blockTracker.trackBlockMined(player, blockId);
            }
            // Filtered blocks (grass, torches...) leave the total unchanged and do not count as broken.
            if (stats.getTotalBlocksBroken() > before) {
                service.processTriggerSpecific(player, "blocks_broken", List.of(blockId), 1);
                total(player, stats, "blocks_broken");
            }
        } catch (Exception e) {
            LOGGER.fine("Block break tracking error: " + e.getMessage());
        }
    }

    @Override
    public void onBlockPlace(Player player, String blockId) {
        if (service.isTrackingBlocked(player)) return;
        blockTracker.trackBlockPlaced(player, blockId);
    }

    @Override
    public void onMobKill(Player killer, String mobRole) {
        if (combatOn() && !service.isTrackingBlocked(killer)) combatTracker.trackMobKill(killer, mobRole);
    }

    @Override
    public void onPlayerKill(Player killer, Player victim) {
        if (combatOn() && !service.isTrackingBlocked(killer)) combatTracker.trackPlayerKill(killer);
    }

    @Override
    public void onDamageDealt(Player attacker, String target, float amount) {
        // Rounds before the zero check: 0.4 gives 0 and is ignored, 0.5 gives 1.
        int dmg = Math.round(amount);
        if (dmg <= 0 || !combatOn() || service.isTrackingBlocked(attacker)) return;
        PlayerAchievementData data = service.getPlayerData(attacker);
        if (data == null) return;
        // A null target is counted under "unknown".
        String type = target != null ? target : "unknown";
        data.getStats().addDamageDealt(type, dmg);
        data.markDirty();
        // Targeted achievements count the damage; "any" ones follow the totals.
        service.processTriggerSpecific(attacker, "damage_dealt", List.of(type), dmg);
        total(attacker, data.getStats(), "damage_dealt");
        // Only a "player" target counts as PvP damage; every other target counts as PvE.
        total(attacker, data.getStats(), "player".equals(type) ? "pvp_damage_dealt" : "pve_damage_dealt");
    }

    @Override
    public void onDamageTaken(Player victim, String cause, float amount) {
        int dmg = Math.round(amount);
        if (dmg <= 0 || !combatOn() || service.isTrackingBlocked(victim)) return;
        PlayerAchievementData data = service.getPlayerData(victim);
        if (data == null) return;
        data.getStats().addDamageTaken(dmg);
        data.markDirty();
        // Without a cause, only the targeted trigger is skipped; the total still updates.
        if (cause != null) service.processTriggerSpecific(victim, "damage_taken", List.of(cause), dmg);
        total(victim, data.getStats(), "damage_taken");
    }

    @Override
    public void onItemCrafted(Player player, String itemId, int count) {
        progressionTracker.trackItemCrafted(player, itemId, count);
    }

    private void total(Player player, PlayerStats stats, String type) {
        // Clamped so a large total cannot wrap negative: 3,000,000,000 is sent as 2147483647.
        long value = AchievementService.statTotal(stats, type, System.currentTimeMillis());
        service.processTriggerTotal(player, type, (int) Math.min(Integer.MAX_VALUE, value));
    }

    private static boolean combatOn() {
        AchievementPlugin plugin = AchievementPlugin.getInstance();
        // Counts as on while the plug-in or its config is not yet available, so combat is tracked
        // by default.
        return plugin == null || plugin.getAchievementConfig() == null
                || plugin.getAchievementConfig().getTrackingConfig().enableCombat;
    }
}
