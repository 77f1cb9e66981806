/*
 * Round-trips a fully filled PlayerAchievementData through toJson and fromJson. Unlock time,
 * progress, active title, tracking, pending rewards (one partly collected, one lootbag with rolled
 * items) and HUD settings must all survive. It then checks that DataMigration's version-one step
 * revokes getting_wood only when no lumberjack_1 progress backs it.
 */
package com.talmevia.achievements.data;

import static org.junit.jupiter.api.Assertions.*;

import com.talmevia.achievements.migration.DataMigration;
import java.util.List;
import org.junit.jupiter.api.Test;

class PlayerAchievementDataTest {

    @Test
    void jsonRoundTripKeepsPlayerState() {
        PlayerAchievementData d = new PlayerAchievementData();
        d.unlock("first_blood");
        d.setProgress("miner_1", 42);
        d.setActiveTitle("first_blood");
        d.trackAchievement("miner_1", PlayerAchievementData.AchievementHudSettings.MAX_TRACKED_LIMIT);
        PendingReward item = PendingReward.item("Ore_Gold", 10, "first_blood");
        // 4 of 10 collected leaves 6 remaining, which the reloaded copy must report.
        item.addCollected(4);
        PendingReward bag = PendingReward.lootbag("starter", "miner_1");
        // Giving the bag resolved items marks it opened, which the reloaded copy must still show.
        bag.setResolvedItems(List.of(new PendingReward.ResolvedLootItem("Ore_Iron", 3)));
        d.addPendingReward(item);
        d.addPendingReward(bag);
        d.getAchievementHudSettings().setShowProgress(false);
        d.getAchievementHudSettings().setMaxTracked(2);

        PlayerAchievementData r = PlayerAchievementData.fromJson(d.toJson());

        assertTrue(r.hasUnlocked("first_blood"));
        assertEquals(d.getUnlockTimestamp("first_blood"), r.getUnlockTimestamp("first_blood"));
        assertEquals(42, r.getProgress("miner_1"));
        assertEquals("first_blood", r.getActiveTitle());
        assertEquals(d.getTrackedAchievements(), r.getTrackedAchievements());
        List<PendingReward> pending = r.getPendingRewards();
        assertEquals(2, pending.size());
        // Pending rewards keep their order and their uid across the round trip.
        assertEquals(item.getUid(), pending.get(0).getUid());
        assertEquals(6, pending.get(0).getRemainingAmount());
        assertTrue(pending.get(1).isOpened());
        assertEquals("Ore_Iron", pending.get(1).getResolvedItems().get(0).getItemId());
        PlayerAchievementData.AchievementHudSettings hud = r.getAchievementHudSettings();
        assertFalse(hud.isShowProgress());
        assertEquals(2, hud.getMaxTracked());
    }

    @Test
    void migrationV1RevokesWoodEarnedByTheWrongTriggerOnly() {
        // Without lumberjack_1 progress the unlock is revoked, the title that pointed to it is
        // cleared and the version is raised. The second call returns false because nothing is left
        // to change.
        PlayerAchievementData wrong = PlayerAchievementData.fromJson("{'unlocked':['getting_wood'],'activeTitle':'getting_wood'}".replace('\'', '"'));
        assertTrue(DataMigration.migrate(wrong));
        assertFalse(wrong.hasUnlocked("getting_wood"));
        assertNull(wrong.getActiveTitle());
        assertEquals(DataMigration.CURRENT_VERSION, wrong.getDataVersion());
        assertFalse(DataMigration.migrate(wrong));

        // With lumberjack_1 progress the unlock stays, and migrate returns false as nothing
        // changed.
        PlayerAchievementData earned = PlayerAchievementData.fromJson("{'unlocked':['getting_wood'],'progress':{'lumberjack_1':3}}".replace('\'', '"'));
        assertFalse(DataMigration.migrate(earned));
        assertTrue(earned.hasUnlocked("getting_wood"));
    }
}
