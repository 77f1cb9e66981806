/*
 * Starts a HytaleServer directly, fills Alice's inventory so a gold reward only partly fits, and
 * checks RewardCollectionService. collect takes what fits and keeps the rest pending, and a
 * lootbag needs opening first. resolveOnce rolls a bag's items a single time and refuses an
 * unknown bag.
 */
package com.talmevia.achievements.service;

import static org.junit.jupiter.api.Assertions.*;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.talmevia.achievements.data.PendingReward;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.service.RewardCollectionService.Outcome;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RewardCollectionServiceTest {

    @TempDir
    Path dir;

    @Test
    void remainderStaysPendingAndBagIsRolledOnce() throws Exception {
        Files.writeString(dir.resolve("config.json"), "{\"item\":{\"enabled\":false}}");
        HytaleServer server = HytaleServer.start(dir, Set.of());
        try {
            server.exec("join Alice");
            // After this bread and 97 gold, only 3 more gold fit, as the history entry below
            // shows.
            server.exec("give Alice Food_Bread 4400");
            server.exec("give Alice Ore_Gold 97");
            Player alice = server.getPlayer("Alice");
            RewardCollectionService service = new RewardCollectionService(null);
            PlayerAchievementData data = new PlayerAchievementData();
            PendingReward gold = PendingReward.item("Ore_Gold", 10, "miner_1");
            data.addPendingReward(gold);

            // 10 requested and 3 delivered gives PARTIAL. The reward stays pending with 7 left,
            // and history records the 3 handed out.
            assertEquals(Outcome.PARTIAL, service.collect(alice, data, gold));
            assertEquals(7, gold.getRemainingAmount());
            assertEquals(List.of(gold), data.getPendingRewards());
            assertEquals(3, data.getRewardHistory().get(0).getAmount());
            // With no room left, collecting again fails and leaves the remainder at 7.
            assertEquals(Outcome.FAILED, service.collect(alice, data, gold));
            assertEquals(7, gold.getRemainingAmount());

            PendingReward bag = PendingReward.lootbag("miner_bag", "miner_1");
            // A lootbag cannot be collected until its contents have been rolled.
            assertEquals(Outcome.NEEDS_OPEN, service.collect(alice, data, bag));
            assertTrue(service.resolveOnce(bag));
            List<PendingReward.ResolvedLootItem> rolled = bag.getResolvedItems();
            assertFalse(rolled.isEmpty());
            // A second call still returns true but keeps the same list instance, so the bag is
            // never rolled again.
            assertTrue(service.resolveOnce(bag));
            assertSame(rolled, bag.getResolvedItems());

            PendingReward unknown = PendingReward.lootbag("no_such_bag", "miner_1");
            // An unknown bag id fails and leaves the reward unopened.
            assertFalse(service.resolveOnce(unknown));
            assertFalse(unknown.isOpened());
        } finally {
            server.stop();
        }
    }
}
