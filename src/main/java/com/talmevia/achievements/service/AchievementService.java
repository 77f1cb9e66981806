package com.talmevia.achievements.service;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.api.AchievementAPI;
import com.talmevia.achievements.book.RewardView;
import com.talmevia.achievements.book.UnlockNotice;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.config.Reward;
import com.talmevia.achievements.data.PendingReward;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.data.PlayerStats;
import com.talmevia.achievements.hud.AchievementHudService;
import com.talmevia.achievements.i18n.PluginI18n;
import com.talmevia.achievements.integration.MMOSkillTreeIntegration;
import com.talmevia.achievements.kslang.KsLang;
import com.talmevia.achievements.migration.DataMigration;
import com.talmevia.achievements.service.players.PlayerAdminService;
import com.kyuubisoft.core.api.CoreAPI;
import com.kyuubisoft.core.reward.RewardType;
import com.kyuubisoft.core.storage.JsonFilePlayerDataStorage;
import com.kyuubisoft.core.storage.PlayerDataStorage;
import com.kyuubisoft.core.util.NotificationHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Keeps each loaded player's data cached by UUID and drives progress, unlocks, revokes, rewards
 * and notifications against it. Methods given a player who is not loaded do nothing, or return an
 * empty or neutral value.
 */
public class AchievementService {

    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");
    private static final String MYSQL_TABLE = "achievement_players";
    private static final String FILE_DIR = "players";
    /**
     * Upper bound on unlock calls in one cascade. Achievements still pending past it are picked up
     * only by a later tryUnlock or checkAllAchievements.
     */
    private static final int MAX_CASCADE_UNLOCKS = 10;
    /** Revoke baseline not captured yet - the next raw stat total becomes it. */
    private static final long BASELINE_CAPTURE_NEXT = -1L;

    /**
     * How much delivery an {@link #unlock} performs - shared by single and cascade unlocks.
     * {@link #QUIET} grants no points and no rewards, skips the chat broadcast and fires no unlock event;
     * {@link #FULL} does all of it.
     */
    public enum GrantMode { FULL, QUIET }
    private final AchievementPlugin plugin;
    private final AchievementConfig config;
    private final Path dataFolder;
    private final PluginI18n i18n;
    private final PlayerDataStorage storage;
    private final String tableName;
    /**
     * Entries are added only by loadOrCreatePlayerData and resetPlayerData, and removed only by
     * unloadPlayerData.
     */
    private final Map<UUID, PlayerAchievementData> playerData = new ConcurrentHashMap<>();

    public AchievementService(AchievementPlugin plugin, AchievementConfig config) {
        this.plugin = plugin;
        this.config = config;
        this.dataFolder = config.getDataFolder();

        // Determine storage backend via KyuubiCore DI
        PlayerDataStorage mysql = CoreAPI.getMySQLStorage();
        if (mysql != null) {
            this.storage = mysql;
            this.tableName = MYSQL_TABLE;
            LOGGER.info("AchievementService using MySQL storage");
        } else {
            this.storage = new JsonFilePlayerDataStorage(dataFolder);
            // On file storage the table name is the players subfolder, the same folder
            // getPlayersFolder returns, so both backends share one set of storage calls.
            this.tableName = FILE_DIR;
            LOGGER.info("AchievementService using file storage: " + dataFolder);
        }
        // The table or folder must exist before the first load or save.
        storage.ensureTableExists(tableName);

        // Load language
        this.i18n = new PluginI18n();
        i18n.load(config.getLanguage(), dataFolder);
    }

    /** Reload language files for the given language. */
    public void reloadI18n(String language) {
        i18n.load(language, dataFolder);
    }

    public boolean isFileStorage() {
        return storage instanceof JsonFilePlayerDataStorage;
    }

    public Path getPlayersFolder() {
        return dataFolder.resolve(FILE_DIR);
    }
    
    /**
     * Order: readable stored JSON, then on MySQL a kept copy of an unreadable row plus file data
     * holding at least one unlock, then a blank record. The result always replaces any cached
     * entry.
     */
    public PlayerAchievementData loadOrCreatePlayerData(UUID playerId, String username) {
        PlayerAchievementData data = null;

        String json = storage.loadJson(tableName, playerId, PlayerAchievementData::isReadable);
        if (json != null) {
            data = PlayerAchievementData.fromJson(json);
        }


        // No readable stored data: on MySQL, keep a copy of an unreadable row and migrate from file storage
        if (data == null && !isFileStorage()) {
            // This runs before anything is saved, so the unreadable row is copied before the next
            // save overwrites it.
            keepUnreadableMysqlRow(playerId);
        }
        if (data == null && storage.getTypeName().equals("mysql")) {
            PlayerAchievementData fileData = PlayerAchievementData.load(playerId, username, dataFolder);
            // File data with no unlocks is not migrated; a blank record is used instead.
            if (fileData != null && fileData.getUnlockedCount() > 0) {
                data = fileData;
                if (CoreAPI.isDebug()) {
                    LOGGER.info("Migrating achievement data for " + username + " from file to MySQL");
                }
            } else {
                // No file data - create fresh
                data = new PlayerAchievementData();
            }
        } else if (data == null) {
            data = new PlayerAchievementData();
        }

        // Identity is set on every load, so a changed username is stored and file-migrated data
        // carries this uuid.
        data.setUuid(playerId.toString());
        data.setUsername(username);

        // Clearing here means loading and setting identity do not by themselves count as unsaved
        // changes. Only migrate's result decides the write below.
        data.clearDirty();

        // Migrate and save
        if (DataMigration.migrate(data)) {
            // The record is written here only when migrate reports a change; otherwise it stays
            // unsaved until the next save.
            savePlayerData(playerId, data);
        }

        // The record is cached after migration, so the cache never holds the pre-migration form.
        playerData.put(playerId, data);
        return data;
    }

    /**
     * Copies an unreadable MySQL row byte for byte into the players folder, so it is not lost when the
     * row is overwritten by the next save.
     */
    private void keepUnreadableMysqlRow(UUID playerId) {
        try {
            String raw = storage.loadJson(tableName, playerId);
            if (raw == null || raw.isBlank()) {
                return;
            }
            Path target = getPlayersFolder()
                    .resolve(playerId + ".mysql-corrupt-" + System.currentTimeMillis() + ".json");
            Files.createDirectories(target.getParent());
            Files.writeString(target, raw, StandardCharsets.UTF_8);
            LOGGER.severe("Unreadable achievement data for " + playerId
                    + " in MySQL - copy kept at " + target.getFileName());
        } catch (Exception e) {
            LOGGER.warning("Could not keep unreadable MySQL data for " + playerId + ": " + e.getMessage());
        }
    }

    public PlayerAchievementData getPlayerData(UUID playerId) {
        return playerId != null ? playerData.get(playerId) : null;
    }

    public PlayerAchievementData getPlayerData(Player player) {
        return player != null ? playerData.get(player.getUuid()) : null;
    }
    
    /**
     * Null data is ignored. Only RuntimeException is caught; the data stays dirty and the failure
     * is logged.
     */
    public void savePlayerData(UUID playerId, PlayerAchievementData data) {
        if (data != null) {
            // Clear dirty BEFORE the write so mutations arriving mid-I/O re-mark it (no lost update)
            data.clearDirty();
            try {
                storage.saveJson(tableName, playerId, data.getUsername(), data.toJson());
            } catch (RuntimeException e) {
                // Keep the data dirty so a later save retries
                data.markDirty();
                LOGGER.warning("Failed to save achievement data for " + playerId + ": " + e.getMessage());
            }
        }
    }

    /**
     * Reset a player's achievement data to a blank record. Replaces the cached entry (if loaded) and
     * saves the blank record. Does nothing when no data exists.
     */
    public void resetPlayerData(UUID playerId, String username) {
        // The cache is checked first so a loaded player skips the storage lookup.
        if (!playerData.containsKey(playerId) && !storage.exists(tableName, playerId)) {
            return;
        }
        PlayerAchievementData fresh = freshRecord(playerId, username);
        // Replace the cached entry so a later save of the cache does not write the old data back
        playerData.computeIfPresent(playerId, (id, old) -> fresh);
        savePlayerData(playerId, fresh);
    }

    /** Blank record with identity only. */
    static PlayerAchievementData freshRecord(UUID playerId, String username) {
        PlayerAchievementData fresh = new PlayerAchievementData();
        fresh.setUuid(playerId.toString());
        fresh.setUsername(username);
        return fresh;
    }
    
    public void unloadPlayerData(UUID playerId) {
        playerData.remove(playerId);
    }
    
    public Collection<PlayerAchievementData> getAllPlayerData() {
        // This is a live view of the cache, so entries loaded or unloaded meanwhile show up during
        // iteration.
        return playerData.values();
    }
    
    public boolean isTrackingBlocked(Player player) {
        // A null player always counts as blocked, which keeps later getUuid calls from seeing
        // null.
        if (player == null) {
            return true;
        }
        if (!config.getTrackingConfig().ignoreCreativeMode) {
            return false;
        }
        try {
            return player.getGameMode() == GameMode.Creative;
        } catch (Exception e) {
            return false;
        }
    }
    
    // ===== TRIGGER PROCESSING =====
    
    public void processTrigger(Player player, String triggerType, String target, int amount) {
        if (isTrackingBlocked(player)) {
            LOGGER.fine("Ignoring trigger " + triggerType + " (Creative mode)");
            return;
        }

        UUID playerId = player.getUuid();
        PlayerAchievementData data = playerData.get(playerId);
        if (data == null) {
            return;
        }

        boolean hudChanged = false;
        for (AchievementDefinition def : config.getAchievementsByTrigger(triggerType)) {
            if (data.hasUnlocked(def.getId())) {
                continue;
            }
            if (!def.getTrigger().matchesTarget(target)) {
                continue;
            }
            // bump can unlock and cascade. Definitions later in this loop are re-checked with
            // hasUnlocked, so one unlocked by a cascade mid-loop is not bumped again.
            hudChanged |= bump(player, data, def, amount);
        }
        if (hudChanged) {
            AchievementHudService.refresh(playerId);
        }
    }

    /**
     * Like {@link #processTrigger} but with no target, and skipping the achievement {@code skipId}
     * (e.g. one already counted directly via {@code incrementSingle}).
     */
    public void processTriggerExcept(Player player, String triggerType, String skipId, int amount) {
        if (isTrackingBlocked(player)) {
            return;
        }
        PlayerAchievementData data = playerData.get(player.getUuid());
        if (data == null) {
            return;
        }
        boolean hudChanged = false;
        for (AchievementDefinition def : config.getAchievementsByTrigger(triggerType)) {
            // The skipped id is compared before the unlocked check; a null skipId skips nothing.
            if (def.getId().equals(skipId) || data.hasUnlocked(def.getId())) {
                continue;
            }
            // A null target is passed, so only definitions whose target check accepts null are
            // counted.
            if (!def.getTrigger().matchesTarget(null)) {
                continue;
            }
            hudChanged |= bump(player, data, def, amount);
        }
        if (hudChanged) {
            AchievementHudService.refresh(player.getUuid());
        }
    }

    /**
     * Like {@link #processTrigger} but counts ONLY achievements whose target matches one of
     * {@code targets} - never the unfiltered ("any of the type") achievements.
     */
    public void processTriggerSpecific(Player player, String triggerType, List<String> targets, int amount) {
        if (isTrackingBlocked(player) || targets == null || targets.isEmpty()) {
            return;
        }
        UUID playerId = player.getUuid();
        PlayerAchievementData data = playerData.get(playerId);
        if (data == null) {
            return;
        }
        boolean hudChanged = false;
        for (AchievementDefinition def : config.getAchievementsByTrigger(triggerType)) {
            // Unfiltered achievements are excluded outright. The break after the first matching
            // target means one definition is bumped at most once per call: targets [a, b] that
            // both match still add amount only once.
            if (def.getTrigger().isAnyTarget() || data.hasUnlocked(def.getId())) {
                continue;
            }
            for (String target : targets) {
                if (target != null && def.getTrigger().matchesTarget(target)) {
                    hudChanged |= bump(player, data, def, amount);
                    break;
                }
            }
        }
        if (hudChanged) {
            AchievementHudService.refresh(playerId);
        }
    }

    /**
     * Increment one achievement's progress and try to unlock it once the count is met.
     *
     * @return whether the achievement is tracked, so the caller must refresh the HUD. Callers issue
     *         ONE refresh for the whole batch instead of one per achievement.
     */
    private boolean bump(Player player, PlayerAchievementData data, AchievementDefinition def, int amount) {
        // The tracked flag is read before tryUnlock because unlock untracks the achievement.
        // Returning the pre-unlock state keeps the caller's batched HUD refresh for an achievement
        // that was tracked and has just completed.
        int newProgress = data.incrementProgress(def.getId(), amount);
        notifyProgress(player, def.getId());
        boolean tracked = data.isTracked(def.getId());
        // The >= test means an overshoot still unlocks. If prerequisites block the unlock,
        // progress stays above the count until a later tryUnlock.
        if (newProgress >= def.getTrigger().getCount()) {
            tryUnlock(player, def, data);
        }
        return tracked;
    }

    /**
     * Progress from an absolute stat total for "any target" achievements. Progress is the total minus the
     * achievement's revoke baseline; when no baseline has been captured yet, the current total becomes
     * it, so counting starts from that moment.
     */
    public void processTriggerTotal(Player player, String triggerType, int totalValue) {
        if (isTrackingBlocked(player)) {
            return;
        }
        UUID playerId = player.getUuid();
        PlayerAchievementData data = playerData.get(playerId);
        if (data == null) {
            return;
        }
        boolean hudChanged = false;
        for (AchievementDefinition def : config.getAchievementsByTrigger(triggerType)) {
            // Only "any target" achievements are fed from totals; targeted ones here are left to
            // the other trigger methods.
            if (data.hasUnlocked(def.getId()) || !def.getTrigger().isAnyTarget()) {
                continue;
            }
            long baseline = data.getRevokeBaseline(def.getId());
            if (baseline == BASELINE_CAPTURE_NEXT) {
                // No baseline yet: the current raw total becomes it
                data.setRevokeBaseline(def.getId(), totalValue);
                baseline = totalValue;
            }
            int effective = effectiveProgress(totalValue, baseline);
            int before = data.getProgress(def.getId());
            // Progress is overwritten, not incremented, so repeated calls with the same total
            // never add up.
            data.setProgress(def.getId(), effective);
            if (before != effective) {
                notifyProgress(player, def.getId());
                hudChanged |= data.isTracked(def.getId());
            }
            // The unlock check runs even when progress is unchanged, so an achievement whose
            // prerequisites were met later still unlocks on the next total.
            if (effective >= def.getTrigger().getCount()) {
                tryUnlock(player, def, data);
            }
        }
        if (hudChanged) {
            AchievementHudService.refresh(playerId);
        }
    }

    /**
     * Progress counted from the revoke baseline (a negative baseline counts as 0). long math so large
     * totals cannot wrap.
     *
     * @param total        absolute current total of the watched counter
     * @param revokeBaseline the counter value progress is counted from
     * @return the progress, clamped to 0..Integer.MAX_VALUE
     */
    static int effectiveProgress(long total, long revokeBaseline) {
        // A negative baseline counts as 0, so the capture marker -1 means "from zero". Examples:
        // total 40 with baseline 50 gives 0. Total 3_000_000_000 with baseline 100 gives
        // Integer.MAX_VALUE. Total 512 with baseline -1 gives 512.
        long value = total - Math.max(0L, revokeBaseline);
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, value));
    }

    /**
     * Increment a single achievement's progress by {@code amount} directly instead of going through the
     * trigger lookup. Respects the disabled set, the creative gate and already-unlocked achievements.
     *
     * @return the resulting progress count, or 0 if there is no data or definition.
     */
    public int incrementSingle(Player player, AchievementDefinition def, int amount) {
        PlayerAchievementData data = getPlayerData(player);
        if (data == null || def == null) {
            return 0;
        }
        // These cases return the current progress untouched.
        if (data.hasUnlocked(def.getId()) || isTrackingBlocked(player) || config.isDisabled(def.getId())) {
            return data.getProgress(def.getId());
        }
        // This is a single bump with no batch, so the HUD refresh happens here.
        boolean tracked = bump(player, data, def, amount);
        if (tracked) {
            AchievementHudService.refresh(player.getUuid());
        }
        return data.getProgress(def.getId());
    }

    private void notifyProgress(Player player, String achievementId) {
        // Resolve the API at call time
        if (AchievementAPI.isAvailable()) {
            AchievementAPI.getInstance().notifyProgress(player, achievementId);
        }
    }
    
    public void tryUnlock(Player player, AchievementDefinition def, PlayerAchievementData data) {
        if (data.hasUnlocked(def.getId())) {
            return;
        }

        if (!checkPrerequisites(def, data)) {
            LOGGER.fine("Prerequisites not met for " + def.getId());
            return;
        }

        unlock(player, def, data);
        // The cascade always runs in FULL mode from here, even after a prerequisite-free trigger
        // unlock.
        checkCascadeUnlocks(player, data);
    }
    
    public boolean checkPrerequisites(AchievementDefinition def, PlayerAchievementData data) {
        for (String reqId : def.getRequiresList()) {
            // A requirement the definition marks as fulfilled counts even if the player never
            // unlocked it. An empty requires list always passes.
            if (def.isRequirementMarkedFulfilled(reqId) || data.hasUnlocked(reqId)) {
                continue;
            }
            return false;
        }
        return true;
    }
    
    private void unlock(Player player, AchievementDefinition def, PlayerAchievementData data) {
        unlock(player, def, data, GrantMode.FULL);
    }

    private void unlock(Player player, AchievementDefinition def, PlayerAchievementData data, GrantMode mode) {
        String achievementId = def.getId();
        boolean quiet = mode == GrantMode.QUIET;

        // An id held back by the admin service is not granted from any path
        PlayerAdminService admin = plugin.getPlayerAdminService();
        // The hold is checked before unlockIfAbsent, so a held id is never marked unlocked, gets
        // no points and triggers no notification.
        if (admin != null && admin.holdsUnlock(data, achievementId)) {
            return;
        }

        // False means the id was already present, so points, rewards and notifications go out at
        // most once per unlock.
        if (!data.unlockIfAbsent(achievementId)) {
            return;
        }

        LOGGER.info("Unlocking achievement " + achievementId + " for " + data.getUsername()
                + (quiet ? " (admin, quiet)" : ""));

        // Points - zero in a quiet grant
        int points = quiet ? 0 : config.getPoints(def.getDifficulty());
        // Points are recorded even when they are 0. That way revokeOne finds a stored value and
        // takes back exactly what was granted, which is nothing for a quiet grant, instead of
        // falling back to the difficulty points.
        data.addAchievementPoints(points);
        data.recordUnlockPoints(achievementId, points);

        // A completed achievement needs no tracking slot; the next tier of its chain can take it
        if (data.isTracked(achievementId)) {
            // Untracking first frees a slot before the next stage tries to take one under the same
            // limit.
            data.untrackAchievement(achievementId);
            if (data.getAchievementHudSettings().isAutoTrackNext()) {
                autoTrackNextInChain(achievementId, data);
            }
        }

        // Rewards - none in a quiet grant. Non-MMO rewards are queued as pending.
        List<RewardView> rewards = quiet ? List.of() : grantRewards(player, def, data);
        // MMO XP is delivered directly, so only other reward views count as waiting. A quiet grant
        // has an empty list, so this is false.
        boolean rewardsPending = rewards.stream().anyMatch(r -> !"mmo_xp".equals(r.type()));

        // Server record uses the stored unlock timestamp, falling back to the current time
        long now = data.getUnlockTimestamp(achievementId);
        if (plugin.getServerRecords() != null) {
            plugin.getServerRecords().onUnlock(achievementId, player.getUuid(), data.getUsername(),
                    now > 0 ? now : System.currentTimeMillis());
        }

        // Notification; the chat broadcast is skipped for quiet grants
        if (config.getNotificationConfig().enabled) {
            // A quiet grant still gets the personal notification, with 0 points and no rewards;
            // only the broadcast and the event are skipped.
            sendUnlockNotification(player, def, points, rewards, rewardsPending);
        }
        if (!quiet && config.getNotificationConfig().broadcastToChat && def.getTitle() != null) {
            broadcastUnlock(player, def);
        }

        // Recent-unlock feed for the embedded overlay
        if (plugin.getStatsExporter() != null) {
            plugin.getStatsExporter().addRecentUnlock(player, def);
        }

        // Keep the HUD in sync
        AchievementHudService.refresh(player.getUuid());

        // Event - a quiet grant fires no unlock event
        if (!quiet && AchievementAPI.isAvailable()) {
            AchievementAPI.getInstance().notifyUnlock(player, achievementId);
        }
    }

    /**
     * Track the next stage of the unlocked achievement's chain, unless it is hidden, already unlocked
     * or manual.
     */
    private void autoTrackNextInChain(String unlockedId, PlayerAchievementData data) {
        AchievementDefinition next = plugin.getBookService().chains().nextStage(unlockedId);
        if (next == null || next.isHidden() || data.hasUnlocked(next.getId())) {
            return;
        }
        // Manual achievements are never auto-tracked
        if ("manual".equals(next.getTrigger().getType())) {
            return;
        }
        int max = data.getAchievementHudSettings().getMaxTracked();
        if (data.trackAchievement(next.getId(), max)) {
            LOGGER.fine("Auto-tracked next in chain: " + next.getId() + " (after " + unlockedId + ")");
        }
    }
    
    private void checkCascadeUnlocks(Player player, PlayerAchievementData data) {
        checkCascadeUnlocks(player, data, GrantMode.FULL);
    }

    private void checkCascadeUnlocks(Player player, PlayerAchievementData data, GrantMode mode) {
        int processed = 0;
        boolean changed = true;

        // The outer loop repeats because one unlock can satisfy an achievement listed earlier in
        // the same pass. Example: C requires B, B requires A, listed as C then B. Pass one unlocks
        // B and pass two unlocks C. The loop stops after a pass with no unlock, or after 10 unlock
        // calls.
        while (changed && processed < MAX_CASCADE_UNLOCKS) {
            changed = false;
            for (AchievementDefinition def : config.getAchievementsByTrigger("auto_on_prerequisites")) {
                if (processed >= MAX_CASCADE_UNLOCKS) break;
                if (data.hasUnlocked(def.getId())) continue;
                if (checkPrerequisites(def, data)) {
                    unlock(player, def, data, mode);
                    // This counts unlock calls, not confirmed unlocks.
                    processed++;
                    changed = true;
                }
            }
        }
    }
    
    // ===== ADMIN METHODS =====
    public boolean grantAchievement(Player player, String achievementId, boolean bypassPrerequisites) {
        return grantAchievement(player, achievementId, bypassPrerequisites, GrantMode.FULL);
    }

    /**
     * {@code mode} picks how much delivery the grant performs (see {@link GrantMode}); null means FULL.
     * The cascade inherits it.
     */
    public boolean grantAchievement(Player player, String achievementId, boolean bypassPrerequisites,
                                    GrantMode mode) {
        PlayerAchievementData data = getPlayerData(player);
        if (data == null) return false;
        
        AchievementDefinition def = config.getAchievement(achievementId);
        // Unknown ids and ids already unlocked return false without side effects.
        if (def == null || data.hasUnlocked(achievementId)) return false;
        
        // The config-wide bypass overrides the per-call flag.
        if (!bypassPrerequisites && !config.getAdminConfig().bypassPrerequisites) {
            if (!checkPrerequisites(def, data)) return false;
        }

        // The cascade gets the same mode, so a quiet grant never triggers FULL deliveries through
        // dependents.
        GrantMode m = mode != null ? mode : GrantMode.FULL;
        unlock(player, def, data, m);
        checkCascadeUnlocks(player, data, m);
        return true;
    }
    
    /**
     * Revoke exactly the given ids. Unlike {@link #revokeAchievement} there is no cascade.
     * Null, duplicate and not-unlocked ids are skipped. Refreshes the title and the HUD once
     * afterwards if anything was revoked.
     *
     * @return the ids that were actually revoked
     */
    public List<String> revokeExactly(Player player, List<String> ids) {
        // Dependents of the given ids stay unlocked.
        PlayerAchievementData data = getPlayerData(player);
        if (data == null || ids == null) {
            return Collections.emptyList();
        }
        List<String> revoked = new ArrayList<>();
        for (String id : ids) {
            // revoked doubles as the duplicate filter; each id is revoked at most once per call.
            if (id == null || revoked.contains(id) || !data.hasUnlocked(id)) {
                continue;
            }
            revokeOne(player, data, id);
            revoked.add(id);
        }
        // The title and HUD are refreshed once for the whole batch, and only when something was
        // revoked.
        if (!revoked.isEmpty()) {
            if (plugin.getTitleDisplayManager() != null) {
                plugin.getTitleDisplayManager().refreshTitle(player);
            }
            AchievementHudService.refresh(player.getUuid());
        }
        return revoked;
    }

    /**
     * Clear an achievement so it can be earned again. An unlocked achievement is revoked first;
     * then its progress is cleared and, for total-based triggers, the baseline is re-captured.
     *
     * @return whether anything changed
     */
    public boolean resetAchievement(Player player, String achievementId) {
        PlayerAchievementData data = getPlayerData(player);
        AchievementDefinition def = config.getAchievement(achievementId);
        if (data == null || def == null) {
            return false;
        }
        boolean wasUnlocked = data.hasUnlocked(achievementId);
        if (wasUnlocked) {
            revokeOne(player, data, achievementId);
        }
        int progressBefore = data.getProgress(achievementId);
        long baselineBefore = data.getRevokeBaseline(achievementId);
        data.clearProgress(achievementId);
        // For total-based triggers re-capture the baseline so progress counts from now
        // instead of from the accumulated total
        if (def.getTrigger() != null && def.getTrigger().isAnyTarget()
                && usesTotals(def.getTrigger().getType())) {
            long total = statTotal(data.getStats(), def.getTrigger().getType(),
                    System.currentTimeMillis());
            data.setRevokeBaseline(achievementId, total >= 0 ? total : BASELINE_CAPTURE_NEXT);
        }
        // The baseline takes part in the comparison, so a reset that only moves the baseline still
        // reports a change.
        boolean changed = wasUnlocked || progressBefore != 0
                || baselineBefore != data.getRevokeBaseline(achievementId);
        if (wasUnlocked && plugin.getTitleDisplayManager() != null) {
            plugin.getTitleDisplayManager().refreshTitle(player);
        }
        AchievementHudService.refresh(player.getUuid());
        return changed;
    }

    /**
     * Set an open achievement's progress by admin hand - clamped to 0..target. Reaching the target
     * tries to unlock it like a real trigger would (prerequisites and cascade included). HUD follows.
     *
     * @return resulting progress, or -1 when there is no open achievement to set
     */
    public int setProgressAdmin(Player player, String achievementId, int value) {
        PlayerAchievementData data = getPlayerData(player);
        AchievementDefinition def = config.getAchievement(achievementId);
        if (data == null || def == null || data.hasUnlocked(achievementId)) {
            return -1;
        }
        // The target is at least 1, so a definition with count 0 clamps to 1. Examples: count 50
        // with value 999 sets 50 and tries to unlock; value -5 sets 0.
        int count = Math.max(1, def.getTrigger().getCount());
        int v = Math.max(0, Math.min(value, count));
        data.setProgress(achievementId, v);
        notifyProgress(player, achievementId);
        if (v >= count) {
            tryUnlock(player, def, data);
        }
        AchievementHudService.refresh(player.getUuid());
        // After a successful unlock this reports the target. If prerequisites block it, the set
        // progress is returned.
        return data.hasUnlocked(achievementId) ? count : data.getProgress(achievementId);
    }

    /**
     * Rewrite renamed ids in one loaded data object. Entries whose old id is still a registered
     * achievement are skipped.
     *
     * @return true iff any rename was applied
     */
    public boolean migrateRenames(PlayerAchievementData data, Map<String, String> renamed) {
        if (data == null || renamed == null || renamed.isEmpty()) {
            return false;
        }
        boolean changed = false;
        for (Map.Entry<String, String> e : renamed.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            // A key that is still a registered id keeps its data
            if (config.getAchievement(e.getKey()) != null) {
                continue;
            }
            changed |= data.renameAchievement(e.getKey(), e.getValue());
        }
        return changed;
    }

    /**
     * Read a player's saved data from storage without putting it into the cache. A storage error
     * is logged and reads as "no saved state".
     */
    public PlayerAchievementData readSavedCopy(UUID playerId) {
        if (playerId == null) {
            return null;
        }
        try {
            String json = storage.loadJson(tableName, playerId,
                    PlayerAchievementData::isReadable);
            return json != null ? PlayerAchievementData.fromJson(json) : null;
        } catch (RuntimeException e) {
            LOGGER.warning("Reading saved achievement data of " + playerId
                    + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Revoke an unlocked achievement.
     *
     * @param player    the target player
     * @param cascade   also revoke unlocked achievements that depend on this one
     *                  (honours AdminConfig.cascadeRevoke)
     * @return the revoked ids, empty when there was nothing to revoke
     */
    public List<String> revokeAchievement(Player player, String achievementId, boolean cascade) {
        PlayerAchievementData data = getPlayerData(player);
        if (data == null) {
            return Collections.emptyList();
        }
        if (!data.hasUnlocked(achievementId)) {
            return Collections.emptyList();
        }

        List<String> affected = new ArrayList<>();
        affected.add(achievementId);
        // Dependents are added only when both the call and the config ask for it. The requested id
        // stays first, followed by dependents in discovery order.
        if (cascade && config.getAdminConfig().cascadeRevoke) {
            for (String dep : findDependentAchievements(achievementId, data)) {
                if (!affected.contains(dep)) {
                    affected.add(dep);
                }
            }
        }

        for (String id : affected) {
            revokeOne(player, data, id);
        }

        // Equipped title may belong to a revoked achievement
        if (plugin.getTitleDisplayManager() != null) {
            plugin.getTitleDisplayManager().refreshTitle(player);
        }
        AchievementHudService.refresh(player.getUuid());
        return affected;
    }

    /**
     * No unlocked check is made here; every caller checks hasUnlocked first.
     */
    private void revokeOne(Player player, PlayerAchievementData data, String id) {
        AchievementDefinition def = config.getAchievement(id);
        data.revoke(id);
        // Take back the points stored at unlock time; without a stored record fall back to the
        // config-derived points for the difficulty
        int granted = data.removeUnlockPoints(id);
        if (granted < 0 && def != null) {
            granted = config.getPoints(def.getDifficulty());
        }
        // taken is what the data reports as actually removed, and it is used only in the log line.
        int taken = data.takeBackPoints(granted);
        // Uncollected rewards of a revoked achievement are dropped
        int dropped = data.removeUncollectedRewardsOf(id);
        // For "any target" watchers, set the baseline to the counter at revoke time so progress counts
        // from now; counters with no known total get the "capture on next trigger" marker
        if (def != null && def.getTrigger() != null && def.getTrigger().isAnyTarget()) {
            // The player argument is unused by currentTotal; the total comes from the stored
            // stats.
            long total = currentTotal(player, data, def.getTrigger().getType());
            data.setRevokeBaseline(id, total >= 0 ? total : BASELINE_CAPTURE_NEXT);
        }
        // Rarity/records must not keep crediting a revoked unlock
        if (plugin.getServerRecords() != null) {
            plugin.getServerRecords().onRevoke(id, player.getUuid());
        }
        LOGGER.info("Revoked " + id + " from " + data.getUsername()
                + " (-" + taken + " points, " + dropped + " pending rewards dropped)");
    }

    /** Current total of the counter a trigger type reads, or -1 if unknown (see {@link #statTotal}). */
    private long currentTotal(Player player, PlayerAchievementData data, String triggerType) {
        return statTotal(data.getStats(), triggerType, System.currentTimeMillis());
    }

    /** Trigger types that are counted as totals and baselined on reset. */
    private static final Set<String> TOTAL_TYPES = Set.of(
            "blocks_mined", "blocks_chopped", "blocks_dug", "blocks_broken", "blocks_placed",
            "kills", "player_kills", "items_crafted", "zones_discovered", "distance_walked",
            "chat_messages", "playtime_minutes",
            "damage_dealt", "damage_taken", "pvp_damage_dealt", "pve_damage_dealt",
            "endless_xp", "leveling_xp", "rpg_xp");

    /** Whether the trigger type is counted as a total. */
    public static boolean usesTotals(String triggerType) {
        return triggerType != null && TOTAL_TYPES.contains(triggerType);
    }

    /**
     * Reads the PlayerStats counter a trigger type watches. -1 for unknown types or missing input.
     */
    public static long statTotal(PlayerStats s, String triggerType, long nowMillis) {
        // -1 is also what revokeOne and resetAchievement turn into the capture-next marker.
        if (s == null || triggerType == null) {
            return -1;
        }
        switch (triggerType) {
            case "blocks_mined": return s.getTotalBlocksMined();
            case "blocks_chopped": return s.getTotalBlocksChopped();
            case "blocks_dug": return s.getTotalBlocksDug();
            case "blocks_broken": return s.getTotalBlocksBroken();
            case "blocks_placed": return s.getTotalBlocksPlaced();
            case "kills": return s.getTotalMobKills();
            case "player_kills": return s.playerKills;
            case "items_crafted": return s.getTotalItemsCrafted();
            case "zones_discovered": return s.getTotalZonesDiscovered();
            // The cast drops the fraction: 12.9 walked becomes 12.
            case "distance_walked": return (long) s.distanceWalked;
            case "chat_messages": return s.chatMessages;
            // Playtime is derived from the passed time, so callers supply the current millis.
            case "playtime_minutes": return s.livePlaytimeMinutes(nowMillis);
            case "damage_dealt": return s.getTotalDamageDealt();
            case "damage_taken": return s.getTotalDamageTaken();
            case "pvp_damage_dealt": return s.getDamageDealtToPlayers();
            case "pve_damage_dealt": return s.getDamageDealtToMobs();
            default: return -1;
        }
    }

    // ===== CASCADE REVOKE =====

    /** Transitive dependents: unlocked achievements whose prerequisites, directly or indirectly, include achievementId */
    private List<String> findDependentAchievements(String achievementId, PlayerAchievementData data) {
        List<String> dependent = new ArrayList<>();
        collectDependents(achievementId, data, dependent, new HashSet<>());
        return dependent;
    }

    /**
     * seen stops revisiting, including in cyclic requires. out.contains covers a dependent reached
     * through two paths. Only unlocked dependents are followed, so a chain through a locked
     * achievement ends there. Each visit scans every definition.
     */
    private void collectDependents(String achievementId, PlayerAchievementData data,
                                   List<String> out, Set<String> seen) {
        if (!seen.add(achievementId)) {
            return; // guards against cyclic requires
        }
        for (AchievementDefinition def : config.getAchievements()) {
            if (def.getRequiresList().contains(achievementId) && data.hasUnlocked(def.getId())) {
                if (!out.contains(def.getId())) {
                    out.add(def.getId());
                }
                collectDependents(def.getId(), data, out, seen);
            }
        }
    }

    /** Public lookup: which unlocked achievements would be revoked along with this one? */
    public List<String> getDependentAchievements(String achievementId, UUID playerId) {
        PlayerAchievementData data = playerData.get(playerId);
        if (data == null) {
            return Collections.emptyList();
        }
        return findDependentAchievements(achievementId, data);
    }
    
    // ===== NOTIFICATIONS & REWARDS =====
    
    private void sendUnlockNotification(Player player, AchievementDefinition def, int points,
                                        List<RewardView> rewards, boolean rewardsPending) {
        try {
            // Hiding the rewards section hides the reward data and the pending flag too
            boolean showRewards = config.getNotificationConfig().showRewardsInBanner;
            // Hiding rewards also clears the pending flag, so the chat line never hints at rewards
            // it does not list.
            List<RewardView> shown = showRewards ? rewards : List.of();
            UnlockNotice notice = new UnlockNotice(
                    def.getId(),
                    points,
                    def.getTitle() != null ? def.getTitle().getId() : null,
                    def.getTitle() != null ? def.getTitle().getColor() : null,
                    shown,
                    showRewards && rewardsPending);

            String mode = config.getNotificationConfig().displayMode;
            boolean chat = "chat".equals(mode) || "both".equals(mode);
            boolean banner = "banner".equals(mode) || "both".equals(mode);
            // Unknown mode: never go fully silent - fall back to chat
            if (!chat && !banner) {
                chat = true;
            }

            if (chat) {
                sendChatNotification(player, def, notice);
            }
            if (banner) {
                AchievementHudService.showUnlock(player.getUuid(), notice);
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to send notification: " + e.getMessage());
        }
    }

    /** Sends a success toast plus a chat line with name, points, title and pending-reward hint. */
    private void sendChatNotification(Player player, AchievementDefinition def, UnlockNotice notice) {
        PlayerRef ref = player.getPlayerRef();
        String name = getLocalizedName(player, def.getId());
        String headline = getLocalized(player, "achievements.ui.achievement_unlocked");
        NotificationHelper.success(ref, headline, name);

        List<Message> parts = new ArrayList<>();
        parts.add(Message.raw("* " + headline + " ").color("#FFD700"));
        parts.add(Message.raw(name).color("#FFFFFF"));
        // A zero-point unlock, such as a quiet grant, shows no points segment.
        if (notice.points() > 0) {
            parts.add(Message.raw("  " + format(
                    getLocalized(player, "achievements.notify.points"),
                    Map.of("points", String.valueOf(notice.points())))).color("#D4AF6A"));
        }
        if (notice.titleId() != null) {
            // A null or empty title color falls back to white.
            String color = notice.titleColor() != null && !notice.titleColor().isEmpty()
                    ? notice.titleColor() : "#FFFFFF";
            parts.add(Message.raw("  " + getLocalized(player, "achievements.notify.title") + " ")
                    .color("#DA70D6"));
            parts.add(Message.raw(getLocalizedTitle(player, notice.titleId())).color(color));
        }
        if (notice.rewardsPending()) {
            parts.add(Message.raw("  " + getLocalized(player, "achievements.notify.reward_waiting"))
                    .color("#AAAAAA"));
        }
        ref.sendMessage(Message.join(parts.toArray(new Message[0])));
    }

    /**
     * Tell the player about {@code count} uncollected rewards, via banner and/or chat depending on the
     * display mode.
     */
    public void sendPendingRewardHint(Player player, int count) {
        if (count <= 0 || player == null) {
            return;
        }
        String mode = config.getNotificationConfig().displayMode;
        boolean banner = "banner".equals(mode) || "both".equals(mode);
        // banner when chosen; "both" also sends the chat line, any other mode uses chat
        boolean chat = !banner || "both".equals(mode);
        if (banner) {
            AchievementHudService.showPendingHint(player.getUuid(), count);
        }
        if (chat) {
            player.getPlayerRef().sendMessage(Message.raw(
                    format(getLocalized(player, "achievements.notify.pending_hint"),
                            Map.of("count", String.valueOf(count)))).color("#D4AF6A"));
        }
    }

    private void broadcastUnlock(Player player, AchievementDefinition def) {
        try {
            String playerName = player.getPlayerRef().getUsername();
            String format = config.getNotificationConfig().broadcastFormat;
            // Custom format uses {player}/{achievement}; empty or the default format keeps the colored look
            boolean customFormat = format != null && !format.isBlank()
                    && !"{player} unlocked: {achievement}".equals(format);

            for (Player onlinePlayer : plugin.getOnlinePlayers().values()) {
                // The achievement name is localized per recipient, so each player sees it in their
                // own language.
                String achievementName = getLocalizedName(onlinePlayer, def.getId());
                Message message;
                if (customFormat) {
                    // Legacy § codes would show up literally in the Message API - strip them
                    String text = stripLegacyCodes(format)
                            .replace("{player}", playerName)
                            .replace("{achievement}", achievementName);
                    message = Message.raw(text).color("#FFD700");
                } else {
                    String unlockedText = getLocalized(onlinePlayer, "achievements.broadcast.unlocked");
                    message = Message.join(
                            Message.raw(playerName).color("#55FF55"),
                            Message.raw(" " + unlockedText + " ").color("#AAAAAA"),
                            Message.raw(achievementName).color("#FFD700")
                    );
                }
                onlinePlayer.getPlayerRef().sendMessage(message);
            }
        } catch (Exception e) {
            LOGGER.warning("Failed to broadcast: " + e.getMessage());
        }
    }

    /** Strip legacy {@code §x} / {@code &x} color codes so they never render as literal text. */
    static String stripLegacyCodes(String text) {
        // Example: "§aHi &lthere" becomes "Hi there". Codes outside 0-9, a-f and k-o or r, such as
        // "&z", are kept. Null gives "".
        return text == null ? "" : text.replaceAll("[§&][0-9a-fk-orA-FK-OR]", "");
    }
    
    /**
     * Returns views of queued rewards plus directly granted MMO XP. Unknown types and missing
     * lootbags are logged and left out.
     */
    private List<RewardView> grantRewards(Player player, AchievementDefinition def, PlayerAchievementData data) {
        List<RewardView> granted = new ArrayList<>();
        int rewardsQueued = 0;

        for (Reward reward : def.getRewards()) {
            PendingReward pending = null;

            // Map config reward types onto KyuubiCore's RewardType; item, command and lootbag rewards
            // are queued as pending, MMO XP is granted directly
            RewardType type = RewardType.fromKey(reward.getType());

            if (type == null) {
                LOGGER.warning("Unknown reward type: " + reward.getType() + " in achievement " + def.getId());
                continue;
            }

            switch (type) {
                case ITEM -> pending = PendingReward.item(reward.getItemId(), reward.getAmount(), def.getId());
                case COMMAND -> pending = PendingReward.command(
                        reward.getCommand(), reward.getExecutor(), def.getId());
                case LOOTBAG -> {
                    if (RewardCollectionService.lootbagExists(reward.getLootbagId())) {
                        pending = PendingReward.lootbag(reward.getLootbagId(), def.getId());
                    } else {
                        LOGGER.warning("Unknown lootbag template: " + reward.getLootbagId());
                    }
                }
                case MMO_XP -> {
                    // Granted directly, not queued - listed in the view but not counted as pending
                    grantMmoXpReward(player, reward.getSkill(), reward.getAmount());
                    granted.add(new RewardView("mmo_xp", null, reward.getAmount(), null, reward.getSkill()));
                    // continue skips the pending block below, so MMO XP is never queued or
                    // counted.
                    continue;
                }
                // Other known types are logged and neither queued nor listed.
                default -> LOGGER.warning("Unsupported reward type for achievements: " + type.getKey());
            }

            if (pending != null) {
                data.addPendingReward(pending);
                granted.add(toView(reward));
                rewardsQueued++;
            }
        }

        if (rewardsQueued > 0 && CoreAPI.isDebug()) {
            LOGGER.info("Queued " + rewardsQueued + " reward(s) for " + data.getUsername()
                    + " from achievement: " + def.getId());
        }

        return granted;
    }

    public static RewardView toView(Reward reward) {
        return new RewardView(reward.getType(), reward.getItemId(), reward.getAmount(),
                reward.getLootbagId(), reward.getSkill());
    }
    
    private void grantMmoXpReward(Player player, String skill, int amount) {
        MMOSkillTreeIntegration mmoIntegration = plugin.getMmoIntegration();
        if (mmoIntegration == null || !mmoIntegration.isAvailable()) {
            LOGGER.fine("MMO Skill Tree not available - skipping XP reward");
            return;
        }

        World world = player.getWorld();
        if (world == null) {
            LOGGER.warning("Cannot grant MMO XP - player has no world");
            return;
        }

        // Run the MMO-Skill-Tree calls on the world thread
        world.execute(() -> {
            try {
                Store<EntityStore> store = world.getEntityStore().getStore();
                Ref<EntityStore> ref = player.getReference();

                boolean success;
                // "all" is matched case-insensitively, and it also selects the localized
                // all-skills label below.
                if ("all".equalsIgnoreCase(skill)) {
                    success = mmoIntegration.addXpToAll(store, ref, amount);
                } else {
                    success = mmoIntegration.addXp(store, ref, skill, amount);
                }

                if (success) {
                    // Message only after a real grant - a failed delivery must not claim an XP gain
                    String skillDisplay = "all".equalsIgnoreCase(skill)
                            ? getLocalized(player, "achievements.reward.all_skills")
                            : skill;
                    player.getPlayerRef().sendMessage(Message.raw(
                            getLocalized(player, "achievements.reward.mmo_xp")
                            .replace("{amount}", String.valueOf(amount))
                            .replace("{skill}", skillDisplay)
                    ));
                    if (CoreAPI.isDebug()) {
                        LOGGER.info("Granted " + amount + " MMO XP to " +
                                player.getPlayerRef().getUsername() + " for skill: " + skillDisplay);
                    }
                }
            } catch (Exception e) {
                LOGGER.warning("Failed to grant MMO XP reward: " + e.getMessage());
            }
        });
    }

    // ===== LOCALIZATION =====

    public String getLocalizedName(Player player, String achievementId) {
        return getLocalized(player, "achievements.name." + achievementId);
    }

    public String getLocalizedDesc(Player player, String achievementId) {
        return getLocalized(player, "achievements.desc." + achievementId);
    }

    public String getLocalizedTitle(Player player, String titleId) {
        return getLocalized(player, "achievements.title." + titleId);
    }

    public String getLocalized(Player player, String key) {
        // Already inside a localized scope - use its language
        if (player != null && KsLang.getCurrentLanguage() == null) {
            return getLocalizedFor(player.getPlayerRef(), key);
        }
        // With a null player or an active language scope, the lookup uses whatever scope is
        // current.
        return i18n.getOrFormat(key);
    }

    /**
     * Like {@link #getLocalized(Player, String)} but for a {@link PlayerRef} recipient.
     */
    public String getLocalizedFor(PlayerRef ref, String key) {
        if (ref != null && KsLang.getCurrentLanguage() == null) {
            // No language scope active: look the key up inside the recipient's language scope
            final String[] out = new String[1];
            KsLang.run(ref, () -> out[0] = i18n.getOrFormat(key));
            return out[0];
        }
        return i18n.getOrFormat(key);
    }

    public boolean hasLocalization(String key) {
        // Uses get, not getOrFormat, so a missing key reads as absent.
        return i18n.get(key) != null;
    }

    /** Replace {placeholder}->value for all args; null values render empty. Static - no service state. */
    public static String format(String template, Map<String, String> args) {
        // A null template gives "". Placeholders with no matching arg stay as written. Example:
        // "{count} left" with count=3 gives "3 left".
        if (template == null) {
            return "";
        }
        String result = template;
        for (Map.Entry<String, String> e : args.entrySet()) {
            result = result.replace("{" + e.getKey() + "}", e.getValue() != null ? e.getValue() : "");
        }
        return result;
    }

    /** Check all achievements for catch-up: unlock any whose stored progress already meets the count */
    public void checkAllAchievements(Player player) {
        PlayerAchievementData data = getPlayerData(player);
        if (data == null) return;

        for (AchievementDefinition def : config.getAchievements()) {
            // Disabled achievements are skipped. Example: stored progress 40 unlocks when the
            // count is lowered to 30.
            if (!data.hasUnlocked(def.getId()) && !config.isDisabled(def.getId())) {
                int progress = data.getProgress(def.getId());
                if (progress >= def.getTrigger().getCount()) {
                    tryUnlock(player, def, data);
                }
            }
        }
    }
    
    // ===== POINTS MANAGEMENT =====
    
    public int getPoints(Player player) {
        PlayerAchievementData data = getPlayerData(player);
        return data != null ? data.getAchievementPoints() : 0;
    }
    
    public void addPoints(Player player, int amount) {
        PlayerAchievementData data = getPlayerData(player);
        if (data != null) {
            data.addAchievementPoints(amount);
        }
    }
    
    public boolean spendPoints(Player player, int amount) {
        PlayerAchievementData data = getPlayerData(player);
        // False when the player is not loaded.
        return data != null && data.spendAchievementPoints(amount);
    }
}
