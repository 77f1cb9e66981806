package com.talmevia.achievements.service;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.talmevia.achievements.config.LootbagConfig;
import com.talmevia.achievements.data.PendingReward;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.kyuubisoft.core.api.CoreAPI;
import com.kyuubisoft.core.lootbag.LootbagDefinition;
import com.kyuubisoft.core.lootbag.LootbagService;
import com.kyuubisoft.core.reward.RewardGrantHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Collects the rewards of a single {@link PendingReward}.
 *
 * <p><b>Items</b> go into the inventory via {@link RewardGrantHelper}, command
 * rewards are dispatched through {@link RewardGrantHelper} with the reward's
 * executor, and lootbag rewards are paid out from their resolved items once
 * the bag has been opened.
 *
 * <p>Collection is resumable: a failed result never consumes the reward,
 * {@link #collect} removes it from the pending list only once fully paid out,
 * and a resolved lootbag ({@code opened}) is never rolled again. A partial /
 * failed / needs-open outcome is handed back so the caller can surface the
 * right hint without inspecting internals.
 */
public class RewardCollectionService {

    private static final Logger LOGGER = Logger.getLogger("Acme Achievements");

    private final LootbagConfig lootbagConfig;

    /** Claim attempt outcome, signalled to the caller for precise feedback. */
    public enum Outcome {
        /** Reward in full, no pending entry left. */
        DONE,
        /** Something went in; a remainder stays pending. */
        PARTIAL,
        /** Nothing could be granted — the full amount stays. */
        FAILED,
        /** A lootbag that has not been opened yet. */
        NEEDS_OPEN,
        /** A lootbag template the core registry does not know. */
        UNKNOWN_LOOTBAG
    }

    public RewardCollectionService(LootbagConfig lootbagConfig) {
        this.lootbagConfig = lootbagConfig;
    }

    /**
     * Pays out one pending reward and reports the outcome.
     */
    public Outcome collect(Player player, PlayerAchievementData data, PendingReward reward) {
        // Null input returns FAILED, the same outcome as a grant that put nothing in.
        if (player == null || data == null || reward == null) {
            return Outcome.FAILED;
        }
        // Locking on the reward serialises concurrent claims and resolveOnce on the same entry, so
        // a remaining amount is not paid twice by parallel calls.
        synchronized (reward) {
            if (reward.isItem()) {
                return collectItem(player, data, reward);
            }
            if (reward.isCommand()) {
                return collectCommand(player, data, reward);
            }
            // A lootbag must be resolved through resolveOnce before it can be collected.
            if (reward.isLootbag()) {
                if (!reward.isOpened()) {
                    return Outcome.NEEDS_OPEN;
                }
                return collectLoot(player, data, reward);
            }
        }
        // Reached only when the reward is none of item, command or lootbag.
        LOGGER.warning("Unknown pending reward type: " + reward.getType());
        return Outcome.FAILED;
    }

    private Outcome collectItem(Player player, PlayerAchievementData data, PendingReward reward) {
        int remaining = reward.getRemainingAmount();
        // An entry with nothing left is cleared without granting anything.
        if (remaining <= 0) {
            data.removePendingReward(reward);
            return Outcome.DONE;
        }
        // Only what fits is added. For example, 10 remaining with room for 4 adds 4, leaves 6
        // pending and returns PARTIAL.
        int added = RewardGrantHelper.grantItemPartial(player, reward.getItemId(), remaining);
        if (added <= 0) {
            return Outcome.FAILED;
        }
        // Storing the collected count and marking the data dirty makes the smaller remainder
        // persist for the next attempt. History records only this attempt's amount.
        reward.addCollected(added);
        data.markDirty();
        data.addRewardHistory(new PlayerAchievementData.RewardHistoryEntry(
                reward.getSourceAchievement(), "item", reward.getItemId(), added, null,
                System.currentTimeMillis()));
        if (reward.getRemainingAmount() <= 0) {
            data.removePendingReward(reward);
            return Outcome.DONE;
        }
        return Outcome.PARTIAL;
    }

    private Outcome collectCommand(Player player, PlayerAchievementData data, PendingReward reward) {
        // Commands are all-or-nothing. On failure the entry stays for a retry; on success it is
        // removed at once and history records amount 1.
        boolean ok = RewardGrantHelper.grantCommand(player, reward.getCommand(), reward.getExecutor());
        if (!ok) {
            return Outcome.FAILED;
        }
        data.removePendingReward(reward);
        data.addRewardHistory(new PlayerAchievementData.RewardHistoryEntry(
                reward.getSourceAchievement(), "command", null, 1, null,
                System.currentTimeMillis()));
        return Outcome.DONE;
    }

    private Outcome collectLoot(Player player, PlayerAchievementData data, PendingReward reward) {
        List<PendingReward.ResolvedLootItem> items = reward.getResolvedItems();
        // An opened bag that rolled no items completes immediately and still records history.
        if (items == null || items.isEmpty()) {
            data.removePendingReward(reward);
            data.addRewardHistory(lootHistory(reward));
            return Outcome.DONE;
        }

        int addedTotal = 0;
        boolean allDone = true;
        // Each resolved item tracks its own collected count, so a retry only grants what is left.
        // For example, items of 3 and 5 with room for 6 add 3 and 3, leaving 2 of the second.
        for (PendingReward.ResolvedLootItem item : items) {
            int remaining = item.getRemainingAmount();
            if (remaining <= 0) {
                continue;
            }
            int added = RewardGrantHelper.grantItemPartial(player, item.getItemId(), remaining);
            if (added > 0) {
                item.addCollected(added);
                addedTotal += added;
            }
            if (item.getRemainingAmount() > 0) {
                allDone = false;
            }
        }
        if (addedTotal > 0) {
            data.markDirty();
        }
        // Lootbag history is written once, only when the last item has been paid out.
        if (allDone) {
            data.removePendingReward(reward);
            data.addRewardHistory(lootHistory(reward));
            return Outcome.DONE;
        }
        // Returns PARTIAL if anything went in on this attempt and FAILED if nothing fit.
        return addedTotal > 0 ? Outcome.PARTIAL : Outcome.FAILED;
    }

    private static PlayerAchievementData.RewardHistoryEntry lootHistory(PendingReward reward) {
        return new PlayerAchievementData.RewardHistoryEntry(
                reward.getSourceAchievement(), "lootbag", null, 1, reward.getLootbagId(),
                System.currentTimeMillis());
    }

    /**
     * Rolls a lootbag ONCE and freezes the result on the reward so it is never
     * rolled twice. Returns whether the bag is now opened (false when the
     * reward is missing or no lootbag, or the template is unknown).
     */
    public boolean resolveOnce(PendingReward reward) {
        if (reward == null || !reward.isLootbag()) {
            return false;
        }
        synchronized (reward) {
            // A bag that is already opened returns true without rolling again.
            if (reward.isOpened()) {
                return true;
            }
            // An unknown template leaves the reward unopened, so collect keeps returning
            // NEEDS_OPEN for it.
            LootbagDefinition def = LootbagService.getDefinition(reward.getLootbagId());
            if (def == null) {
                LOGGER.warning("Unknown lootbag template: " + reward.getLootbagId());
                return false;
            }
            List<PendingReward.ResolvedLootItem> frozen = new ArrayList<>();
            // The rolled amounts are frozen as resolved item entries. Later collects read only
            // these, never the template.
            for (LootbagService.ResolvedItem ri : LootbagService.resolve(def)) {
                frozen.add(new PendingReward.ResolvedLootItem(ri.getItemId(), ri.getAmount()));
            }
            reward.setResolvedItems(frozen);
            if (CoreAPI.isDebug()) {
                LOGGER.info("Opened lootbag '" + reward.getLootbagId() + "' with "
                        + frozen.size() + " items");
            }
            return true;
        }
    }

    /**
     * Whether the given lootbag template exists in the core lootbag registry.
     */
    public static boolean lootbagExists(String lootbagId) {
        // A null id counts as not existing, without asking the registry.
        return lootbagId != null && LootbagService.exists(lootbagId);
    }

    /** Older page API: pays an item or command reward; the caller removes it from the pending list. */
    public boolean collectReward(Player player, PendingReward reward) {
        synchronized (reward) {
            if (reward.isCommand()) {
                return RewardGrantHelper.grantCommand(player, reward.getCommand(), reward.getExecutor());
            }
            int added = RewardGrantHelper.grantItemPartial(player, reward.getItemId(), reward.getRemainingAmount());
            if (added > 0) reward.addCollected(added);
            return reward.getRemainingAmount() <= 0;
        }
    }

    /** Older page API: rolls the bag once, as {@link #resolveOnce}. */
    public boolean openLootbag(PendingReward reward) {
        return resolveOnce(reward);
    }

    /** Older page API: pays what is left of an opened bag; true when all went in. The caller removes it. */
    public boolean collectOpenedLootbag(Player player, PendingReward reward) {
        synchronized (reward) {
            boolean allDone = true;
            for (PendingReward.ResolvedLootItem item : reward.getResolvedItems()) {
                int added = item.getRemainingAmount() > 0
                        ? RewardGrantHelper.grantItemPartial(player, item.getItemId(), item.getRemainingAmount()) : 0;
                if (added > 0) item.addCollected(added);
                allDone &= item.getRemainingAmount() <= 0;
            }
            return allDone;
        }
    }

    public LootbagConfig getLootbagConfig() {
        return lootbagConfig;
    }
}
