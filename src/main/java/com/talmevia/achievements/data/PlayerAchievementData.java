package com.talmevia.achievements.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.kyuubisoft.core.api.CoreAPI;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Player Data - Stores achievements and progress per player.
 * Saved as JSON to players/<uuid>.json inside the data folder.
 */
public class PlayerAchievementData {

    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");
    /**
     * A single shared Gson instance handles every load and save. It writes no null fields, which
     * the includeTotals switch in toJson relies on.
     */
    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .create();

    /** The player's UUID */
    private String uuid;

    /** The player's username (for display purposes) */
    private String username;

    /** ISO timestamp of last serialisation */
    private String lastSeen;

    /** Unlocked achievement IDs */
    private Set<String> unlocked;

    /** Unlock timestamps (achievement ID -> epoch milliseconds) */
    private Map<String, Long> unlockedTimestamps;

    /** Achievement progress (achievement ID -> current value) */
    private Map<String, Integer> progress;

    /** Currently active title achievement ID */
    private String activeTitle;

    /** Player statistics */
    private PlayerStats stats;

    /** Derived totals (auto-updated from stats) */
    private Totals totals;

    /** Legacy pending lootbags; template-based entries are migrated into pendingRewards on load */
    private List<PendingLootbag> pendingLootbags;

    /** Pending rewards waiting to be collected */
    private List<PendingReward> pendingRewards;

    /** Tracked achievements for HUD display */
    private Set<String> trackedAchievements;

    /** Per-player HUD settings */
    private AchievementHudSettings achievementHudSettings;

    /** Accumulated achievement points */
    private int achievementPoints;

    /** Whether player has received the achievement book */
    private boolean receivedAchievementBook;

    /** Reward history - last N rewards collected (newest first) */
    private List<RewardHistoryEntry> rewardHistory;

    /** Points granted per unlocked achievement (achievement ID -> points) */
    private Map<String, Integer> unlockPoints;

    /** Stat baselines recorded on revoke (achievement ID -> value) */
    private Map<String, Long> revokeBaselines;

    /** Data schema version for migrations */
    private int dataVersion;

    /** File path (not serialized) */
    private transient Path dataFile;

    /** Dirty flag - true if data needs saving (volatile for thread visibility) */
    private transient volatile boolean dirty;

    /**
     * Derived totals - auto-updated from PlayerStats when serialised.
     */
    public static class Totals {
        // Blocks
        public int totalBlocksMined = 0;
        public int totalBlocksPlaced = 0;

        // Combat
        public int totalMobKills = 0;
        public int totalPlayerKills = 0;

        // Crafting
        public int totalItemsCrafted = 0;

        // Exploration
        public int totalZonesDiscovered = 0;
        public int totalDistanceWalked = 0;

        // Social
        public int totalChatMessages = 0;

        // Playtime
        public double totalPlaytimeHours = 0.0;

        // Achievements
        public int totalAchievements = 0;
        public int totalTitles = 0;
    }

    /**
     * Reward history entry - a lightweight record of a collected reward.
     * Stored separately from pendingRewards (which get removed when collected).
     */
    public static class RewardHistoryEntry {
        private String sourceAchievement;
        private String type;     // "item", "lootbag", "title", "custom"
        private String itemId;   // For items: "Fighting_Sword"
        private int amount;      // For items: quantity
        private String lootbagId; // For lootbags: template ID
        private long collectedAt;

        public RewardHistoryEntry() {}

        public RewardHistoryEntry(String sourceAchievement, String type, String itemId,
                                  int amount, String lootbagId, long collectedAt) {
            this.sourceAchievement = sourceAchievement;
            this.type = type;
            this.itemId = itemId;
            this.amount = amount;
            this.lootbagId = lootbagId;
            this.collectedAt = collectedAt;
        }

        public String getSourceAchievement() { return sourceAchievement; }
        public String getType() { return type; }
        public String getItemId() { return itemId; }
        public int getAmount() { return amount; }
        public String getLootbagId() { return lootbagId; }
        public long getCollectedAt() { return collectedAt; }
    }

    /**
     * Pending Lootbag.
     * Stores either a lootbag template reference OR inline lootbag data.
     */
    public static class PendingLootbag {
        // For template-based lootbags (lootbag: field): stores the template ID as string
        private String lootbagId;

        // For inline lootbags (lootbags: array): store full definition
        private String inlineName;
        private String inlineIcon;
        private String inlineRarity;

        // Common fields
        private String sourceAchievement;
        private long earnedAt;

        /**
         * Gson uses this no-arg constructor, so earnedAt is 0 unless it is present in the JSON.
         */
        public PendingLootbag() {}

        /**
         * Constructor for template-based lootbag (lootbag: field).
         */
        public PendingLootbag(String lootbagId, String sourceAchievement) {
            this.lootbagId = lootbagId;
            this.sourceAchievement = sourceAchievement;
            this.earnedAt = System.currentTimeMillis();
        }

        /**
         * Create a pending lootbag from a template reference.
         */
        public static PendingLootbag fromTemplate(String templateId, String sourceAchievement) {
            return new PendingLootbag(templateId, sourceAchievement);
        }

        /**
         * Create a pending lootbag from inline definition (lootbags: array).
         */
        public static PendingLootbag inline(String name, String icon, String rarity, String sourceAchievement) {
            PendingLootbag bag = new PendingLootbag();
            bag.inlineName = name;
            bag.inlineIcon = icon;
            bag.inlineRarity = rarity;
            bag.sourceAchievement = sourceAchievement;
            bag.earnedAt = System.currentTimeMillis();
            return bag;
        }

        public String getLootbagId() { return lootbagId; }
        /**
         * Any non-null id makes this a template bag. Inline bags built by inline() leave lootbagId
         * null.
         */
        public boolean isTemplate() { return lootbagId != null; }
        public String getInlineName() { return inlineName; }
        public String getInlineIcon() { return inlineIcon; }
        /**
         * Bags without a stored rarity read as "common".
         */
        public String getInlineRarity() { return inlineRarity != null ? inlineRarity : "common"; }
        public String getSourceAchievement() { return sourceAchievement; }
        public long getEarnedAt() { return earnedAt; }

        @Override
        public String toString() {
            if (isTemplate()) {
                return "PendingLootbag{templateId='" + lootbagId + "', from='" + sourceAchievement + "'}";
            }
            return "PendingLootbag{inline='" + inlineName + "', from='" + sourceAchievement + "'}";
        }
    }

    /** Max number of rewards kept in history per player. */
    public static final int REWARD_HISTORY_CAP = 50;

    /**
     * Create new empty player data.
     */
    public PlayerAchievementData() {
        // Gson builds loaded objects through this no-arg constructor, so these are the values used
        // for keys absent from the JSON. A key explicitly set to null in the JSON still overrides
        // them with null, which ensureCollections repairs.
        this.dataVersion = 0;
        this.unlocked = new HashSet<>();
        this.unlockedTimestamps = new HashMap<>();
        this.progress = new HashMap<>();
        this.stats = new PlayerStats();
        this.totals = new Totals();
        this.pendingLootbags = new ArrayList<>();
        this.pendingRewards = new ArrayList<>();
        this.trackedAchievements = new LinkedHashSet<>();
        this.achievementHudSettings = new AchievementHudSettings();
        this.achievementPoints = 0;
        this.receivedAchievementBook = false;
        this.rewardHistory = new ArrayList<>();
        this.unlockPoints = new HashMap<>();
        this.revokeBaselines = new HashMap<>();
    }

    // =========================================================================
    // LOADING & SAVING
    // =========================================================================

    /**
     * Load player data from JSON file.
     * Falls back to backup if main file is corrupted.
     * Creates new data if no file exists.
     *
     * @param playerId   The player's UUID
     * @param username   The player's display name
     * @param dataFolder Base data folder path
     * @return Loaded or new PlayerAchievementData
     */
    public static PlayerAchievementData load(UUID playerId, String username, Path dataFolder) {
        // Without a data folder nothing can be read from disk; return a fresh
        // in-memory instance instead.
        if (dataFolder == null) {
            PlayerAchievementData data = new PlayerAchievementData();
            data.uuid = playerId.toString();
            data.username = username;
            return data;
        }

        // The backup name must match the ".json.bak" sibling that save creates.
        Path dataFile = dataFolder.resolve("players").resolve(playerId.toString() + ".json");
        Path backupFile = dataFolder.resolve("players").resolve(playerId.toString() + ".json.bak");

        PlayerAchievementData data = tryLoadFile(dataFile);

        // tryLoadFile returns null both for a missing file and for one that cannot be parsed. A
        // first-time player therefore also logs this warning before fresh data is created.
        if (data == null) {
            LOGGER.warning("Failed to load data for " + playerId + " - trying backup");
            data = tryLoadFile(backupFile);

            if (data == null) {
                if (CoreAPI.isDebug()) LOGGER.info("No valid data found for " + playerId + " - creating new");
                data = new PlayerAchievementData();
            } else {
                if (CoreAPI.isDebug()) LOGGER.info("Recovered data from backup for " + playerId);
            }
        }

        // Set transient fields
        data.dataFile = dataFile;
        data.uuid = playerId.toString();
        data.username = username;
        // Fresh data also starts clean, so saveIfDirty writes nothing for a new player until
        // something changes.
        data.dirty = false;
        // Also runs the legacy lootbag migration. When that moves entries, dirty stays false, so
        // the migrated form reaches disk only on the next change or an explicit save.
        data.ensureCollections();

        return data;
    }

    /**
     * Try to load from a specific file.
     * @return Data if successful, null if failed
     */
    private static PlayerAchievementData tryLoadFile(Path file) {
        if (!Files.exists(file)) {
            return null;
        }

        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // An empty file parses to null, which load treats like a corrupt file and so falls
            // through to the backup.
            return GSON.fromJson(reader, PlayerAchievementData.class);
        } catch (Exception e) {
            LOGGER.warning("Failed to parse " + file + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Save player data to file.
     * Creates backup of existing file first.
     */
    public void save() {
        if (dataFile == null) {
            LOGGER.warning("Cannot save - no data file path set");
            return;
        }

        try {
            // Ensure directory exists
            Files.createDirectories(dataFile.getParent());

            // Backup existing file
            if (Files.exists(dataFile)) {
                // The copy is taken before the write. writeString truncates and then writes, so a
                // crash mid-write leaves a partial main file, and load then recovers from this
                // copy.
                Path backupFile = dataFile.resolveSibling(dataFile.getFileName() + ".bak");
                try {
                    Files.copy(dataFile, backupFile, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // A failed backup does not stop the save, so the main file is still written.
                    LOGGER.warning("Failed to create backup: " + e.getMessage());
                }
            }

            // Write data
            // Dirty is cleared before serialising, so a change made during the write marks the
            // data dirty again. If the write fails, dirty is set again, so a later saveIfDirty
            // tries again.
            dirty = false;
            try {
                Files.writeString(dataFile, toJson(), StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException e) {
                dirty = true;
                throw e;
            }

        } catch (IOException e) {
            LOGGER.severe("Failed to save data for " + uuid + ": " + e.getMessage());
        }
    }

    /**
     * Save only if data has been modified since last save.
     */
    public void saveIfDirty() {
        if (dirty) {
            save();
        }
    }

    /**
     * Serialise the current achievement state to a JSON string.
     * Updates lastSeen and totals first, and retries up to two times on a
     * {@link ConcurrentModificationException}.
     */
    public synchronized String toJson() {
        // Every serialisation, including ones not written to disk, moves lastSeen forward.
        this.lastSeen = Instant.now().toString();
        // This runs before the includeTotals check, so the in-memory totals are refreshed even
        // when they are left out of the JSON.
        updateTotals();

        // When includeTotals is off, the totals block is left out of the JSON;
        // the field itself is restored afterwards.
        Totals kept = totals;
        // Gson leaves null fields out unless serializeNulls is set, so nulling totals drops the
        // block from the JSON. The finally restores the field even when serialisation throws, so
        // the in-memory totals are never left null.
        if (!includeTotals) totals = null;
        int attempt = 0;
        try {
            // Collections reached outside this lock, such as the live list from getPendingLootbags
            // or the stats object from getStats, can change during serialisation. The loop then
            // runs at most three attempts in total. The third ConcurrentModificationException is
            // rethrown to the caller.
            while (true) {
                try {
                    return GSON.toJson(this);
                } catch (ConcurrentModificationException e) {
                    // attempt goes 0, 1, 2, so the catch swallows the first two failures and
                    // rethrows the third.
                    if (attempt++ >= 2) throw e;
                }
            }
        } finally {
            totals = kept;
        }
    }

    /**
     * Whether {@link #toJson()} writes the {@code totals} block.
     */
    private static volatile boolean includeTotals = true;

    public static void setIncludeTotals(boolean include) { includeTotals = include; }

    /** Timestamp of the last serialisation, set by toJson(). */
    public synchronized String getLastSeen() { return lastSeen; }

    /**
     * Parse achievement data from a JSON string.
     *
     * @param json The JSON string
     * @return Parsed PlayerAchievementData, or null if parsing fails
     */
    public static PlayerAchievementData fromJson(String json) {
        // Null or empty input returns null without a log line.
        if (json == null || json.isEmpty()) {
            return null;
        }

        try {
            PlayerAchievementData data = GSON.fromJson(json, PlayerAchievementData.class);
            // Gson returns null for whitespace-only input, so this check is needed before
            // ensureCollections.
            if (data != null) {
                data.ensureCollections();
            }
            return data;
        } catch (Exception e) {
            LOGGER.warning("Failed to parse achievement data JSON: " + e.getMessage());
            return null;
        }
    }

    /**
     * Check if a JSON string is valid and readable.
     *
     * @param json The JSON string to check
     * @return true if data can be loaded successfully
     */
    public static boolean isReadable(String json) {
        // This does a full parse, including ensureCollections and the lootbag migration, just to
        // get a yes or no answer.
        return fromJson(json) != null;
    }

    /**
     * Ensure all collections are initialized after loading, since fields
     * missing from the JSON come back as null.
     */
    private synchronized void ensureCollections() {
        if (unlocked == null) unlocked = new HashSet<>();
        if (unlockedTimestamps == null) unlockedTimestamps = new HashMap<>();
        if (progress == null) progress = new HashMap<>();
        if (stats == null) stats = new PlayerStats();
        stats.ensureCollections();
        if (totals == null) totals = new Totals();
        if (pendingLootbags == null) pendingLootbags = new ArrayList<>();
        if (pendingRewards == null) pendingRewards = new ArrayList<>();
        // Drop null entries a malformed save may carry.
        pendingRewards.removeIf(Objects::isNull);
        // Move template-based legacy lootbags into the unified pendingRewards list.
        migrateLegacyLootbags();
        // Backfill uids so rewards can be referenced uniquely.
        for (PendingReward pr : pendingRewards) pr.ensureUid();
        if (trackedAchievements == null) trackedAchievements = new LinkedHashSet<>();
        if (achievementHudSettings == null) achievementHudSettings = new AchievementHudSettings();
        if (rewardHistory == null) rewardHistory = new ArrayList<>();
        if (unlockPoints == null) unlockPoints = new HashMap<>();
        if (revokeBaselines == null) revokeBaselines = new HashMap<>();
        // Ensure all unlocked achievements have timestamps (migration for older data)
        for (String id : unlocked) {
            // A 0 here means "unknown time". getUnlockTimestamp also returns 0 for ids that were
            // never unlocked, so the two cases look the same to callers.
            unlockedTimestamps.putIfAbsent(id, 0L); // 0 = unknown/migrated
        }
    }

    /**
     * Migrate legacy template-based pending lootbags into pendingRewards.
     * Null entries are dropped.
     */
    private void migrateLegacyLootbags() {
        // Removal goes through the iterator, because removing from the list during a for-each
        // would throw ConcurrentModificationException.
        Iterator<PendingLootbag> it = pendingLootbags.iterator();
        while (it.hasNext()) {
            PendingLootbag legacy = it.next();
            if (legacy == null) {
                it.remove();
                continue;
            }
            // A blank id is left here as inline, even though isTemplate treats any non-null id,
            // blank included, as a template.
            if (legacy.getLootbagId() == null || legacy.getLootbagId().isBlank()) {
                // Inline-mode bags (no template) stay in the legacy list.
                continue;
            }
            // The original earnedAt is carried over, so the migrated reward keeps its earn time
            // instead of the load time.
            pendingRewards.add(PendingReward.fromLegacyLootbag(
                legacy.getLootbagId(),
                legacy.getSourceAchievement(),
                legacy.getEarnedAt()));
            it.remove();
        }
    }

    // =========================================================================
    // SETTERS
    // =========================================================================

    /**
     * Set the UUID.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Set the username.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Clear the dirty flag.
     */
    public void clearDirty() {
        this.dirty = false;
    }

    // =========================================================================
    // ACHIEVEMENT MANAGEMENT
    // =========================================================================

    /**
     * Check if an achievement has been unlocked.
     */
    public synchronized boolean hasUnlocked(String achievementId) {
        return unlocked.contains(achievementId);
    }

    /**
     * Unlock an achievement.
     */
    public synchronized void unlock(String achievementId) {
        // add returns false for an id already held, so a repeat unlock keeps the original
        // timestamp and does not mark the data dirty.
        if (unlocked.add(achievementId)) {
            unlockedTimestamps.put(achievementId, System.currentTimeMillis());
            progress.remove(achievementId);
            revokeBaselines.remove(achievementId);
            markDirty();
        }
    }

    /**
     * Atomic check-and-unlock: returns {@code true} when the achievement was added,
     * {@code false} when already held.
     */
    public synchronized boolean unlockIfAbsent(String achievementId) {
        if (unlocked.contains(achievementId)) return false;
        // The lock is reentrant, so calling the synchronized unlock while holding it is allowed.
        // The check and the add happen under one lock.
        unlock(achievementId);
        return true;
    }

    /**
     * Revoke an achievement: removes the unlock, its timestamp and, if it was
     * the active title, the active title. Progress, revoke baselines and
     * pending rewards are left untouched.
     */
    public synchronized void revoke(String achievementId) {
        if (unlocked.remove(achievementId)) {
            unlockedTimestamps.remove(achievementId);
            if (achievementId.equals(activeTitle)) activeTitle = null;
            markDirty();
        }
    }

    /**
     * Store the revoke baseline for an achievement. Values below -1 are
     * clamped to -1.
     */
    public synchronized void setRevokeBaseline(String achievementId, long totalAtRevoke) {
        // For example, -5 is stored as -1, while 0 and positive totals are stored unchanged.
        revokeBaselines.put(achievementId, Math.max(-1L, totalAtRevoke));
        markDirty();
    }

    /**
     * Read the persisted revoke baseline for this achievement.
     * Returns 0 if none has been stored.
     */
    public synchronized long getRevokeBaseline(String achievementId) {
        // The default 0 cannot be told apart from a stored 0. A stored -1 is distinct from "none".
        return revokeBaselines.getOrDefault(achievementId, 0L);
    }

    /**
     * Record the points granted for an achievement unlock.
     */
    public synchronized void recordUnlockPoints(String achievementId, int points) {
        unlockPoints.put(achievementId, points);
        markDirty();
    }

    /**
     * Remove the recorded unlock points for this achievement and return them.
     * Returns -1 when no unlock points were recorded.
     */
    public synchronized int removeUnlockPoints(String achievementId) {
        Integer v = unlockPoints.remove(achievementId);
        if (v != null) markDirty();
        // -1 separates "nothing recorded" from a recorded grant of 0 points.
        return v != null ? v : -1;
    }

    /**
     * Take back earned points, clamped at zero.
     *
     * @return Actually taken points (≤ {@code amount}); zero when
     *   {@code amount} was ≤ 0.
     */
    public synchronized int takeBackPoints(int amount) {
        if (amount <= 0) return 0;
        // For example, a balance of 30 and an amount of 50 takes 30 and leaves 0. The data is
        // marked dirty even when the balance was already 0.
        int taken = Math.min(amount, achievementPoints);
        achievementPoints -= taken;
        markDirty();
        return taken;
    }

    /**
     * Read-only copy of the per-achievement revoke baselines.
     */
    public synchronized Map<String, Long> getRevokeBaselines() {
        // The copy is taken under the lock, so callers can read it without holding the lock.
        return Collections.unmodifiableMap(new HashMap<>(revokeBaselines));
    }

    /**
     * Read-only copy of the per-achievement unlock points.
     */
    public synchronized Map<String, Integer> getUnlockPointsMap() {
        return Collections.unmodifiableMap(new HashMap<>(unlockPoints));
    }

    /**
     * Clear progress for an achievement, together with its revoke baseline.
     */
    public synchronized void clearProgress(String achievementId) {
        boolean changed = (progress.remove(achievementId) != null);
        changed |= (revokeBaselines.remove(achievementId) != null);
        if (changed) markDirty();
    }

    /**
     * Restore the full stored state of one achievement in a single call.
     *
     * <p>{@code unlocked=true} adds the unlock with timestamp {@code at};
     * {@code unlocked=false} removes the unlock and its timestamp. For
     * {@code progressValue}, {@code revokeBaseline} and {@code unlockPoints},
     * {@code null} removes the entry. Tracking is added only while below the
     * HUD's max tracked count.
     */
    public synchronized void restoreAchievementState(String achievementId,
                                                     boolean unlocked, long at,
                                                     Integer progressValue,
                                                     Long revokeBaseline,
                                                     Integer unlockPoints,
                                                     boolean tracked) {
        // A null id is ignored without marking anything dirty.
        if (achievementId == null) return;
        if (unlocked) {
            this.unlocked.add(achievementId);
            this.unlockedTimestamps.put(achievementId, at);
        } else {
            this.unlocked.remove(achievementId);
            this.unlockedTimestamps.remove(achievementId);
        }
        if (progressValue != null) {
            this.progress.put(achievementId, progressValue);
        } else {
            this.progress.remove(achievementId);
        }
        if (revokeBaseline != null) {
            this.revokeBaselines.put(achievementId, revokeBaseline);
        } else {
            this.revokeBaselines.remove(achievementId);
        }
        if (unlockPoints != null) {
            this.unlockPoints.put(achievementId, unlockPoints);
        } else {
            this.unlockPoints.remove(achievementId);
        }
        if (this.trackedAchievements == null) this.trackedAchievements = new LinkedHashSet<>();
        if (!tracked) this.trackedAchievements.remove(achievementId);
        else if (!this.trackedAchievements.contains(achievementId)
                && this.trackedAchievements.size() < this.getAchievementHudSettings().getMaxTracked()) {
            this.trackedAchievements.add(achievementId);
        }
        // The data is marked dirty unconditionally, even if every value was already in the
        // requested state.
        markDirty();
    }

    /**
     * Get current progress for an achievement.
     */
    public synchronized int getProgress(String achievementId) {
        return progress.getOrDefault(achievementId, 0);
    }

    /**
     * Set progress for an achievement.
     */
    public synchronized void setProgress(String achievementId, int value) {
        Integer old = progress.put(achievementId, value);
        // The null check comes first so old is only unboxed when present. A missing entry or a
        // changed value marks the data dirty.
        if (old == null || old != value) {
            markDirty();
        }
    }

    /**
     * Increment progress for an achievement.
     * @return New progress value
     */
    public synchronized int incrementProgress(String achievementId, int amount) {
        int current = progress.getOrDefault(achievementId, 0);
        // The amount is not checked, so a negative amount lowers the stored progress.
        int newValue = current + amount;
        progress.put(achievementId, newValue);
        markDirty();
        return newValue;
    }

    /**
     * Migrate an achievement's persisted state from {@code oldId} to {@code newId}.
     *
     * <p>Thread-safe. No-op when either id is null or they are equal.
     *
     * <p>Merge rules:
     * <ul>
     *   <li>{@code unlocked}: if {@code oldId} is unlocked, replace it with {@code newId}</li>
     *   <li>{@code unlockedTimestamps}: move old timestamp to new id, keeping the earliest real one</li>
     *   <li>{@code progress}: move old progress to new id (only if newId not already unlocked)</li>
     *   <li>{@code trackedAchievements}: replace entry preserving position</li>
     *   <li>{@code activeTitle}: rewrite when it pointed at {@code oldId}</li>
     * </ul>
     *
     * @return true if anything changed
     */
    public synchronized boolean renameAchievement(String oldId, String newId) {
        if (oldId == null || newId == null || oldId.equals(newId)) return false;
        boolean changed = false;

        if (unlocked.remove(oldId)) {
            unlocked.add(newId);
            changed = true;
        }

        Long at = unlockedTimestamps.remove(oldId);
        if (at != null) {
            // A real (> 0) target timestamp is kept unless the moved one is
            // earlier and also real; a 0 placeholder target is overwritten.
            Long existing = unlockedTimestamps.get(newId);
            if (existing != null && existing > 0L) {
                // Worked cases: existing 1000 and moved 500 gives 500. Existing 1000 and moved 0
                // keeps 1000. If the target is missing or 0, the moved value is stored as is, even
                // when it is 0.
                long best = (at <= 0L) ? existing : Math.min(existing, at);
                unlockedTimestamps.put(newId, best);
            } else {
                unlockedTimestamps.put(newId, at);
            }
            changed = true;
        }

        Integer p = progress.remove(oldId);
        if (p != null) {
            // Only migrate progress onto a row that isn't unlocked, preferring the higher value.
            if (!unlocked.contains(newId)) {
                // The higher of the two values wins. For example, 7 on newId and 12 moved from
                // oldId gives 12.
                progress.merge(newId, p, Math::max);
            }
            changed = true;
        }
        // Unlocked rows carry no progress.
        if (unlocked.contains(newId)) {
            // This also runs when newId was unlocked before the rename, so any progress left on an
            // unlocked row is cleared.
            progress.remove(newId);
        }

        // Migrate the recorded unlock points; an existing record on newId wins.
        Integer grantedPoints = unlockPoints.remove(oldId);
        if (grantedPoints != null) {
            // An existing record on newId is kept, and oldId's record is dropped either way.
            unlockPoints.putIfAbsent(newId, grantedPoints);
            changed = true;
        }

        // Migrate the revoke baseline only onto a row that isn't unlocked,
        // without overwriting an existing baseline on newId.
        Long baseline = revokeBaselines.remove(oldId);
        if (baseline != null) {
            if (!unlocked.contains(newId)) {
                // The moved baseline is discarded when newId is unlocked or already has a
                // baseline.
                revokeBaselines.putIfAbsent(newId, baseline);
            }
            changed = true;
        }

        // Migrate the HUD-tracked list, preserving the original order/position.
        if (trackedAchievements != null && trackedAchievements.contains(oldId)) {
            // Rebuilding the set keeps oldId's slot for newId. If newId was already tracked, the
            // later duplicate is ignored. For example, [a, old, new] becomes [a, new].
            Set<String> renamed = new LinkedHashSet<>();
            for (String id : trackedAchievements) {
                renamed.add(id.equals(oldId) ? newId : id);
            }
            trackedAchievements = renamed;
            changed = true;
        }

        // Keep the currently-equipped title pointed at the renamed id.
        if (oldId.equals(activeTitle)) {
            activeTitle = newId;
            changed = true;
        }

        // Keep any pending reward pointed at the renamed source.
        for (PendingReward reward : pendingRewards) {
            // The |= form, rather than ||, makes sure every pending reward is offered the rename,
            // not just the ones before the first match.
            changed |= reward.renameSource(oldId, newId);
        }

        if (changed) markDirty();
        return changed;
    }

    // =========================================================================
    // TITLE MANAGEMENT
    // =========================================================================

    /**
     * Get active title achievement ID.
     */
    public synchronized String getActiveTitle() {
        return activeTitle;
    }

    /**
     * Set active title.
     */
    public synchronized void setActiveTitle(String titleId) {
        this.activeTitle = titleId;
        markDirty();
    }

    /**
     * Remove the currently active title.
     * Sets activeTitle to null.
     */
    public synchronized void removeTitle() {
        this.activeTitle = null;
        markDirty();
    }

    /**
     * Check if a title is unlocked.
     * Uses synchronized for thread-safe read access.
     */
    public synchronized boolean hasTitleUnlocked(String titleId) {
        return unlocked.contains(titleId);
    }

    /**
     * Get all unlocked Titles.
     * Uses synchronized for thread-safe read access.
     */
    public synchronized Set<String> getUnlockedTitles() {
        // This returns every unlocked id, not only titles. Titles share the unlocked set.
        return Collections.unmodifiableSet(new HashSet<>(unlocked));
    }

    // =========================================================================
    // GETTERS
    // =========================================================================

    /**
     * Read the persisted data-schema version. Newly-created objects start at 0.
     */
    public synchronized int getDataVersion() {
        return dataVersion;
    }

    /**
     * Set the data-schema version and mark the data dirty.
     */
    public synchronized void setDataVersion(int version) {
        this.dataVersion = version;
        markDirty();
    }

    public String getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Uses synchronized for thread-safe read access.
     */
    public synchronized Set<String> getUnlocked() {
        return Collections.unmodifiableSet(new HashSet<>(unlocked));
    }

    /**
     * Uses synchronized for thread-safe read access.
     */
    public synchronized int getUnlockedCount() {
        return unlocked.size();
    }

    /**
     * Uses synchronized for thread-safe read access.
     */
    public synchronized long getUnlockTimestamp(String achievementId) {
        return unlockedTimestamps.getOrDefault(achievementId, 0L);
    }

    /**
     * Uses synchronized for thread-safe read access.
     */
    public synchronized Map<String, Long> getUnlockTimestamps() {
        return Collections.unmodifiableMap(new HashMap<>(unlockedTimestamps));
    }

    /**
     * Uses synchronized for thread-safe read access.
     */
    public synchronized Map<String, Integer> getAllProgress() {
        return Collections.unmodifiableMap(new HashMap<>(progress));
    }

    public PlayerStats getStats() {
        return stats;
    }

    public Totals getTotals() {
        return totals;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void markDirty() {
        this.dirty = true;
    }

    // =========================================================================
    // PENDING LOOTBAGS
    // =========================================================================

    /**
     * Get the pending Lootbags list (the live list, not a copy).
     */
    public synchronized List<PendingLootbag> getPendingLootbags() {
        // Changes made through this list bypass both the lock and markDirty, so callers must mark
        // the data dirty themselves.
        return pendingLootbags;
    }

    /**
     * Add a pending Lootbag.
     * Uses synchronized for thread-safe access.
     */
    public synchronized void addPendingLootbag(PendingLootbag lootbag) {
        pendingLootbags.add(lootbag);
        markDirty();
    }

    /**
     * Remove a pending Lootbag.
     * Uses synchronized for thread-safe access.
     */
    public synchronized boolean removePendingLootbag(PendingLootbag lootbag) {
        boolean removed = pendingLootbags.remove(lootbag);
        if (removed) {
            markDirty();
        }
        return removed;
    }

    /**
     * Remove pending Lootbag by index.
     * Thread-safe with synchronized.
     *
     * @param index The index of the Lootbag to remove
     * @return The removed Lootbag, or null if index is invalid
     */
    public synchronized PendingLootbag removePendingLootbag(int index) {
        // An out-of-range index leaves the list and the dirty flag untouched.
        if (index >= 0 && index < pendingLootbags.size()) {
            PendingLootbag removed = pendingLootbags.remove(index);
            markDirty();
            return removed;
        }
        return null;
    }

    /**
     * Get count of pending Lootbags.
     * Uses synchronized for thread-safe read access.
     */
    public synchronized int getPendingLootbagCount() {
        return pendingLootbags.size();
    }

    /**
     * Check if there are pending Lootbags.
     * Uses synchronized for thread-safe read access.
     */
    public synchronized boolean hasPendingLootbags() {
        return !pendingLootbags.isEmpty();
    }

    // =========================================================================
    // PENDING REWARDS
    // =========================================================================

    /**
     * Returns a defensive copy of the pending rewards list, taken under the
     * lock so callers can iterate it safely.
     */
    public synchronized List<PendingReward> getPendingRewards() {
        // The copy is shallow: the reward objects are shared, while changes to the list itself do
        // not affect this object.
        return new ArrayList<>(pendingRewards);
    }

    public synchronized void addPendingReward(PendingReward reward) {
        if (reward == null) return;
        pendingRewards.add(reward);
        markDirty();
    }

    public synchronized boolean removePendingReward(PendingReward reward) {
        boolean removed = pendingRewards.remove(reward);
        if (removed) markDirty();
        return removed;
    }

    /**
     * Index-based removal. Returns the removed reward, or null for an
     * out-of-range index.
     */
    public synchronized PendingReward removePendingReward(int index) {
        // An out-of-range index leaves the list and the dirty flag untouched.
        if (index < 0 || index >= pendingRewards.size()) return null;
        PendingReward removed = pendingRewards.remove(index);
        markDirty();
        return removed;
    }

    /**
     * Resolve a {@link PendingReward} by its {@link PendingReward#getUid()}.
     */
    public synchronized PendingReward findPendingReward(String rewardUid) {
        if (rewardUid == null) return null;
        for (PendingReward pr : pendingRewards) {
            if (rewardUid.equals(pr.getUid())) return pr;
        }
        return null;
    }

    /**
     * Remove uncollected rewards whose {@code sourceAchievement} equals the
     * supplied id. Only rewards with nothing collected so far are removed.
     *
     * @return Number of removed rewards
     */
    public synchronized int removeUncollectedRewardsOf(String achievementId) {
        int before = pendingRewards.size();
        // Rewards with any collected amount or collected loot stay pending, even when their source
        // matches.
        pendingRewards.removeIf(r -> achievementId.equals(r.getSourceAchievement())
            && r.getCollectedSoFar() == 0
            && r.getLootCollectedTotal() == 0);
        int removed = before - pendingRewards.size();
        if (removed > 0) markDirty();
        return removed;
    }

    public synchronized int getPendingRewardCount() {
        return pendingRewards.size();
    }

    public synchronized boolean hasPendingRewards() {
        return !pendingRewards.isEmpty();
    }

    // =========================================================================
    // REWARD HISTORY
    // =========================================================================

    /**
     * Add a reward history entry (newest first). Trims to REWARD_HISTORY_CAP.
     */
    public synchronized void addRewardHistory(RewardHistoryEntry entry) {
        if (entry == null) return;
        // Inserting at index 0 keeps the newest entry first, so trimming from the end drops the
        // oldest. For example, 50 entries plus one new entry gives 51, and the last one is
        // removed.
        rewardHistory.add(0, entry); // newest first
        // Trim to cap
        while (rewardHistory.size() > REWARD_HISTORY_CAP) {
            rewardHistory.remove(rewardHistory.size() - 1);
        }
        markDirty();
    }

    /**
     * Get reward history (newest first).
     */
    public synchronized List<RewardHistoryEntry> getRewardHistory() {
        return new ArrayList<>(rewardHistory);
    }

    // =========================================================================
    // TOTALS AUTO-UPDATE
    // =========================================================================

    /**
     * Update derived totals from PlayerStats.
     * Called from toJson() before serialising.
     */
    private void updateTotals() {
        totals.totalBlocksMined = stats.getTotalBlocksMined();
        totals.totalBlocksPlaced = stats.getTotalBlocksPlaced();
        totals.totalMobKills = stats.getTotalMobKills();
        totals.totalPlayerKills = stats.playerKills;
        totals.totalItemsCrafted = stats.getTotalItemsCrafted();
        totals.totalZonesDiscovered = stats.getTotalZonesDiscovered();
        // The int cast drops any fractional part of the walked distance.
        totals.totalDistanceWalked = (int) stats.distanceWalked;
        totals.totalChatMessages = stats.chatMessages;
        totals.totalPlaytimeHours = stats.getPlaytimeHours();
        totals.totalAchievements = unlocked.size();
        // Every unlocked achievement is counted as a title, so both totals always hold the same
        // number.
        totals.totalTitles = unlocked.size(); // Same thing
    }

    // =========================================================================
    // ACHIEVEMENT POINTS
    // =========================================================================

    /** Get current achievement points. */
    public synchronized int getAchievementPoints() {
        return achievementPoints;
    }

    /** Add achievement points. */
    public synchronized void addAchievementPoints(int amount) {
        // Zero or negative amounts are ignored. takeBackPoints is the way to lower the balance.
        if (amount > 0) {
            this.achievementPoints += amount;
            markDirty();
        }
    }

    /**
     * Atomically spend points — deducts only when {@code amount} is covered by
     * the player's current balance.
     *
     * @return {@code true} when points were spent (or {@code amount} ≤ 0);
     *   {@code false} on insufficient balance.
     */
    public synchronized boolean spendAchievementPoints(int amount) {
        // Non-positive amounts succeed without touching the balance or the dirty flag.
        if (amount <= 0) return true; // free purchases are a no-op
        // The balance is never driven below zero here. The check and the deduction share one lock.
        if (achievementPoints < amount) return false;
        achievementPoints -= amount;
        markDirty();
        return true;
    }

    // =========================================================================
    // ACHIEVEMENT BOOK
    // =========================================================================

    /** Check if player has received the achievement book. */
    public synchronized boolean hasReceivedAchievementBook() {
        return receivedAchievementBook;
    }

    /** Mark achievement book as received. */
    public synchronized void setReceivedAchievementBook(boolean received) {
        this.receivedAchievementBook = received;
        markDirty();
    }

    // =========================================================================
    // TRACKED ACHIEVEMENTS (HUD Tracking)
    // =========================================================================

    /** Check if an achievement is tracked. */
    public synchronized boolean isTracked(String achievementId) {
        return trackedAchievements != null && trackedAchievements.contains(achievementId);
    }

    /**
     * Track an achievement for HUD display.
     *
     * @param achievementId The achievement to track
     * @param maxTracked    Maximum tracked allowed
     * @return true if tracked, false if limit reached
     */
    public synchronized boolean trackAchievement(String achievementId, int maxTracked) {
        if (trackedAchievements == null) trackedAchievements = new LinkedHashSet<>();
        if (trackedAchievements.contains(achievementId)) return true; // Already tracked
        // The limit comes from the caller's maxTracked, not from the HUD settings cap. An id that
        // is already tracked returns true even when the set is full.
        if (trackedAchievements.size() >= maxTracked) return false; // Limit reached
        trackedAchievements.add(achievementId);
        markDirty();
        return true;
    }

    /** Untrack an achievement. */
    public synchronized void untrackAchievement(String achievementId) {
        if (trackedAchievements != null && trackedAchievements.remove(achievementId)) {
            markDirty();
        }
    }

    /** Get tracked achievements (read-only). */
    public synchronized Set<String> getTrackedAchievements() {
        // A set restored as null reads as empty without being recreated.
        if (trackedAchievements == null) return Set.of();
        return Collections.unmodifiableSet(new LinkedHashSet<>(trackedAchievements));
    }

    /**
     * Remove tracked achievements that are already unlocked.
     */
    public synchronized void cleanupTrackedAchievements() {
        if (trackedAchievements != null && unlocked != null) {
            // Only ids present in both sets are removed. The data is marked dirty only if at least
            // one was.
            boolean changed = trackedAchievements.removeAll(unlocked);
            if (changed) markDirty();
        }
    }

    // =========================================================================
    // HUD SETTINGS (per-player)
    // =========================================================================

    public synchronized AchievementHudSettings getAchievementHudSettings() {
        if (achievementHudSettings == null) {
            achievementHudSettings = new AchievementHudSettings();
        }
        return achievementHudSettings;
    }

    public synchronized void setAchievementHudSettings(AchievementHudSettings settings) {
        // A null here is accepted and replaced with defaults on the next getAchievementHudSettings
        // call.
        this.achievementHudSettings = settings;
        markDirty();
    }

    /** Per-player HUD display toggles and tracking preferences. */
    public static class AchievementHudSettings {
        /** Hard cap on tracked-HUD slots. */
        public static final int MAX_TRACKED_LIMIT = 3;
        private boolean hudEnabled = true;
        private boolean showProgress = true;

        private String positionPreset;
        private Integer positionX, positionY;

        // Nullable so records without these keys fall back to the defaults below.
        private Boolean autoTrackNext;
        private Boolean hideWhenEmpty;
        private Integer maxTracked;

        public boolean isHudEnabled() { return hudEnabled; }
        public void setHudEnabled(boolean v) { this.hudEnabled = v; }
        public boolean isShowProgress() { return showProgress; }
        public void setShowProgress(boolean v) { this.showProgress = v; }

        /**
         * A missing value reads as true. A stored false is the only way to turn this off.
         */
        public boolean isAutoTrackNext() { return autoTrackNext == null || autoTrackNext; }
        public void setAutoTrackNext(boolean v) { this.autoTrackNext = v; }

        public boolean isHideWhenEmpty() { return hideWhenEmpty == null || hideWhenEmpty; }
        public void setHideWhenEmpty(boolean v) { this.hideWhenEmpty = v; }

        public int getMaxTracked() {
            // For example, a missing value gives 3, a stored 10 gives 3, and a stored 0 or a
            // negative value gives 1.
            int v = maxTracked != null ? maxTracked : MAX_TRACKED_LIMIT;
            return Math.max(1, Math.min(MAX_TRACKED_LIMIT, v));
        }
        /**
         * The value is clamped on write as well, so a stored value stays in 1..3 unless the JSON
         * held something else.
         */
        public void setMaxTracked(int v) { this.maxTracked = Math.max(1, Math.min(MAX_TRACKED_LIMIT, v)); }

        public String getPositionPreset() { return positionPreset; }
        public void setPositionPreset(String v) { this.positionPreset = v; }
        public int getPositionX() { return positionX != null ? positionX : 16; }
        public void setPositionX(int v) { this.positionX = v; }
        public int getPositionY() { return positionY != null ? positionY : 904; }
        public void setPositionY(int v) { this.positionY = v; }

        /** Sets the preset and, unless "custom", its position in the 1920x1080 space of the settings preview. */
        public void applyPreset(String preset) {
            this.positionPreset = preset;
            if ("custom".equals(preset)) return;
            positionX = preset.contains("right") ? 1644 : 16;
            positionY = preset.startsWith("top") ? 16 : preset.startsWith("middle") ? 460 : 904;
        }

        /** Field-by-field copy. Any field added above must also be added here. */
        public AchievementHudSettings copy() {
            // The Integer and Boolean fields are copied as references. Their nullness carries
            // over, so copied defaults stay defaults.
            AchievementHudSettings c = new AchievementHudSettings();
            c.hudEnabled = this.hudEnabled;
            c.showProgress = this.showProgress;
            c.positionPreset = this.positionPreset;
            c.positionX = this.positionX;
            c.positionY = this.positionY;
            c.autoTrackNext = this.autoTrackNext;
            c.hideWhenEmpty = this.hideWhenEmpty;
            c.maxTracked = this.maxTracked;
            return c;
        }
    }

    @Override
    public String toString() {
        // Only getUnlockedCount takes the lock. The other fields are read without it.
        return "PlayerAchievementData{" +
                "uuid='" + uuid + '\'' +
                ", username='" + username + '\'' +
                ", unlocked=" + getUnlockedCount() +
                ", activeTitle='" + activeTitle + '\'' +
                '}';
    }
}
