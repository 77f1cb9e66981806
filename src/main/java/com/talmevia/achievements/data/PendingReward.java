/*
 * Holds one unclaimed reward of type "item", "command" or "lootbag", built through the static
 * factories, which share base to stamp the current time and a random UUID string as uid. Item
 * rewards track partial collection in collectedSoFar, capped at the effective amount. Lootbags
 * instead carry a list of ResolvedLootItem entries, each with its own collected count, and storing
 * that list marks the reward opened.
 */
package com.talmevia.achievements.data;

import com.kyuubisoft.core.util.ItemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Represents a single unclaimed reward in the player's inventory.
 *
 * Common fields are {type, sourceAchievement, earnedAt, uid} plus the per-type
 * fields ({itemId, amount} / {command, executor} / {lootbagId}), along with the
 * collection state (opened / collectedSoFar / resolvedItems).
 */
public class PendingReward {

    /**
     * Selects which per-type field group is meaningful; the is* checks and both display switches
     * compare against these three literal strings.
     */
    private String type; // "item", "command", or "lootbag"

    // For item rewards
    private String itemId;
    private int amount;

    // For command rewards
    private String command;
    /**
     * The command factory replaces null with "console", and getExecutor repeats that fallback for
     * instances where the field is still null.
     */
    private String executor;

    // For lootbag rewards
    private String lootbagId;

    // Common fields
    private String sourceAchievement;
    private long earnedAt;

    // Collection state
    private String uid;
    /**
     * Only meaningful for item rewards; addCollected keeps it between 0 and getAmount, and
     * getCollectedSoFar hides negative stored values.
     */
    private int collectedSoFar;
    private List<ResolvedLootItem> resolvedItems;
    private boolean opened;

    public static PendingReward item(String itemId, int amount, String sourceAchievement) {
        PendingReward reward = base("item", sourceAchievement);
        reward.itemId = itemId;
        reward.amount = amount;
        return reward;
    }

    public static PendingReward command(String command, String executor, String sourceAchievement) {
        PendingReward reward = base("command", sourceAchievement);
        reward.command = command;
        reward.executor = executor != null ? executor : "console";
        return reward;
    }

    public static PendingReward lootbag(String lootbagId, String sourceAchievement) {
        PendingReward reward = base("lootbag", sourceAchievement);
        reward.lootbagId = lootbagId;
        return reward;
    }

    /**
     * Build a lootbag reward that keeps the given award time when it is
     * positive; otherwise earnedAt stays at the current time.
     */
    static PendingReward fromLegacyLootbag(String lootbagId, String sourceAchievement, long earnedAt) {
        PendingReward reward = lootbag(lootbagId, sourceAchievement);
        if (earnedAt > 0) {
            reward.earnedAt = earnedAt;
        }
        return reward;
    }

    private static PendingReward base(String type, String sourceAchievement) {
        PendingReward reward = new PendingReward();
        reward.type = type;
        reward.sourceAchievement = sourceAchievement;
        reward.earnedAt = System.currentTimeMillis();
        reward.uid = UUID.randomUUID().toString();
        return reward;
    }

    public boolean isItem() {
        return "item".equals(type);
    }

    public boolean isCommand() {
        return "command".equals(type);
    }

    public boolean isLootbag() {
        return "lootbag".equals(type);
    }

    public String getType() { return type; }

    public String getItemId() { return itemId; }
    /**
     * Example: a stored amount of 0 or -2 reads as 1, so an item reward grants at least one unit.
     */
    public int getAmount() { return amount > 0 ? amount : 1; }

    public String getCommand() { return command; }
    public String getExecutor() { return executor != null ? executor : "console"; }

    public String getLootbagId() { return lootbagId; }

    public String getSourceAchievement() { return sourceAchievement; }
    public long getEarnedAt() { return earnedAt; }

    /** Stable identity; assigned at award time and generated on demand when missing. */
    public String getUid() {
        // An instance whose uid was never set, such as one built without a factory, gets a random
        // id on first read, and later reads return that same value.
        if (uid == null || uid.isEmpty()) {
            ensureUid();
        }
        return uid;
    }

    /** Replace the source achievement id if it currently equals {@code oldId}. */
    synchronized boolean renameSource(String oldId, String newId) {
        if (oldId != null && oldId.equals(sourceAchievement)) {
            sourceAchievement = newId;
            return true;
        }
        return false;
    }

    /** Assign a uid if none is set. */
    void ensureUid() {
        if (uid == null || uid.isEmpty()) {
            uid = UUID.randomUUID().toString();
        }
    }

    /** Amount already collected by the player. */
    public int getCollectedSoFar() { return Math.max(0, collectedSoFar); }

    public int getRemainingAmount() { return Math.max(0, getAmount() - getCollectedSoFar()); }

    public void addCollected(int count) {
        // Non-positive counts are ignored and the total is capped: with amount 5 and 3 collected,
        // adding 4 gives min(5, 7) = 5, so getRemainingAmount becomes 0.
        if (count > 0) collectedSoFar = Math.min(getAmount(), getCollectedSoFar() + count);
    }

    public boolean isOpened() { return opened; }

    public void setOpened(boolean opened) { this.opened = opened; }

    public List<ResolvedLootItem> getResolvedItems() { return resolvedItems; }

    public void setResolvedItems(List<ResolvedLootItem> resolvedItems) {
        // The list is copied, so later changes to the caller's list do not reach this reward; null
        // becomes an empty list, so both totals read 0.
        this.resolvedItems = resolvedItems != null ? new ArrayList<>(resolvedItems) : new ArrayList<>();
        this.opened = true;
    }

    public int getLootCollectedTotal() {
        if (resolvedItems == null) {
            return 0;
        }
        int sum = 0;
        for (ResolvedLootItem item : resolvedItems) {
            // Each entry adds its clamped collected count, so an entry flagged as collected counts
            // its full amount.
            sum += item.getCollectedAmount();
        }
        return sum;
    }

    public int getLootTotal() {
        if (resolvedItems == null) {
            return 0;
        }
        int sum = 0;
        for (ResolvedLootItem item : resolvedItems) {
            sum += item.getAmount();
        }
        return sum;
    }

    /**
     * Friendly name for display in GUI.
     */
    public String getDisplayName() {
        return switch (type) {
            case "item" -> ItemUtils.formatItemName(itemId);
            case "command" -> "Command Reward";
            case "lootbag" -> "Lootbag: " + lootbagId;
            default -> "Unknown Reward";
        };
    }

    /**
     * Get description for tooltip.
     */
    public String getDescription() {
        return switch (type) {
            case "item" -> getAmount() + "x " + ItemUtils.formatItemName(itemId);
            // Long commands are cut to 30 characters: a 40-character command shows its first 27
            // characters plus "...", while one of exactly 30 is shown whole.
            case "command" -> "Executes: " + (command.length() > 30 ? command.substring(0, 27) + "..." : command);
            case "lootbag" -> "Open to reveal contents";
            default -> "";
        };
    }

    @Override
    public String toString() {
        return "PendingReward{type='" + type + "', source='" + sourceAchievement + "'}";
    }

    /**
     * One concrete item rolled from a lootbag, with progress tracked both by a count and by a
     * collected flag that overrides the count when set.
     */
    public static class ResolvedLootItem {
        private String itemId;
        private int amount;
        private boolean collected = false;
        private int collectedAmount;

        public ResolvedLootItem() {}

        public ResolvedLootItem(String itemId, int amount) {
            this.itemId = itemId;
            this.amount = amount;
        }

        public String getItemId() { return itemId; }
        public int getAmount() { return amount > 0 ? amount : 1; }

        /**
         * Either signal counts: the explicit flag, or a count that has reached the effective
         * amount.
         */
        public boolean isCollected() { return collected || getCollectedAmount() >= getAmount(); }
        public void setCollected(boolean collected) {
            this.collected = collected;
            // Setting the flag fills the count to the full amount; clearing it leaves the count
            // unchanged, so isCollected can still report true.
            if (collected) {
                this.collectedAmount = getAmount();
            }
        }

        public int getCollectedAmount() {
            if (collected) {
                return getAmount();
            }
            // Clamps the stored count into 0..getAmount(): with amount 3, a stored 7 reads as 3
            // and a stored -1 reads as 0.
            return Math.max(0, Math.min(getAmount(), collectedAmount));
        }

        public int getRemainingAmount() {
            return getAmount() - getCollectedAmount();
        }

        public void addCollected(int count) {
            if (count <= 0) {
                return;
            }
            // Adds to the clamped count, not the raw field, so a negative stored value counts as
            // 0; with amount 4 and 1 collected, adding 2 gives 3.
            collectedAmount = Math.min(getAmount(), getCollectedAmount() + count);
            if (collectedAmount >= getAmount()) {
                collected = true;
            }
        }

        public String getDisplayName() {
            return ItemUtils.formatItemName(itemId);
        }
    }
}
