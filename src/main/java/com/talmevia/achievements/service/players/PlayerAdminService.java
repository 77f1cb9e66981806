package com.talmevia.achievements.service.players;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.data.PendingReward;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.data.PlayerStats;
import com.talmevia.achievements.hud.AchievementHudService;
import com.talmevia.achievements.service.AchievementService;
import com.talmevia.achievements.service.RewardCollectionService;
import com.talmevia.achievements.service.ServerRecords;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * The whole player and statistics service of the admin page: player search, a player's snapshot,
 * moderation actions with an offline queue and a reverting audit log, achievement migrations, and
 * the server statistics report. Stateful ({@link com.talmevia.achievements.AchievementPlugin}
 * lifecycle): {@link #init} loads the files, {@link #flush} writes them.
 *
 * <p>Actions on offline players are checked and then go to a persistent per-player queue that is
 * applied when the player joins.
 */
public final class PlayerAdminService {

    /** Status filter of the player search. */
    public enum Filter { ALL, ONLINE, OFFLINE }

    /** Counts shown on an achievement's metrics page. {@code exact} is false while the server records are not ready. */
    public record PlayerCounts(int owners, int ownersOnline, int progressOnline,
                               int activeTitleOnline, int knownPlayers, boolean exact) {
    }

    private static final Logger LOGGER = Logger.getLogger("Sampleworks Awards");
    /** Ops on an online player run on its thread; this caps the wait before reporting busy. */
    private static final long LIVE_TIMEOUT_SECONDS = 5L;

    /** {@code failed.left}: the player vanished between the lookup and the op's thread. */
    private static final String LEFT = "aadmin.op.failed.left";

    /** Reward history rows kept in a player snapshot. */
    private static final int HISTORY_ROWS = 50;

    private final AchievementPlugin plugin;

    /**
     * Volatile because init replaces these instances wholesale, and other threads must see the new
     * ones.
     */
    private volatile PlayerNameIndex names = new PlayerNameIndex();
    private volatile PlayerOpQueue queue = new PlayerOpQueue();
    private volatile AdminAuditLog log = new AdminAuditLog();
    private volatile AchMigrations migrations = new AchMigrations();

    public PlayerAdminService(AchievementPlugin plugin) {
        this.plugin = plugin;
    }

    // ==================== Lifecycle ====================

    /** Loads the persisted tool files (startup, before the first save). */
    public void init() {
        // Each file loads on its own, so one corrupt file resets only its own state and the other
        // three keep theirs.
        Path dir = folder();
        try {
            names = PlayerNameIndex.load(dir.resolve("names.json"));
        } catch (Exception e) {
            keepCorrupt(dir.resolve("names.json"), e);
            names = new PlayerNameIndex();
        }
        try {
            queue = PlayerOpQueue.load(dir.resolve("queue.json"));
        } catch (Exception e) {
            keepCorrupt(dir.resolve("queue.json"), e);
            queue = new PlayerOpQueue();
        }
        try {
            log = AdminAuditLog.load(dir.resolve("log.json"));
        } catch (Exception e) {
            keepCorrupt(dir.resolve("log.json"), e);
            log = new AdminAuditLog();
        }
        try {
            migrations = AchMigrations.load(dir.resolve("migrations.json"));
        } catch (Exception e) {
            keepCorrupt(dir.resolve("migrations.json"), e);
            migrations = new AchMigrations();
        }
        // First launch on an existing install with file storage: seed the index from the
        // player files so the search does not start empty (later visitors join themselves in)
        AchievementService service = plugin.getService();
        // Seeding runs only when the index is empty and the service uses file storage. Once the
        // index holds anyone, later starts skip it.
        if (names.size() == 0 && service != null && service.isFileStorage()) {
            int seeded = names.seedFromPlayerFiles(service.getPlayersFolder());
            if (seeded > 0) LOGGER.info("Admin player index seeded with " + seeded + " players");
        }
    }

    /** Writes all tool files directly. */
    public void flush() {
        // Each save has its own try, so one failed write does not keep the other files from being
        // saved.
        Path dir = folder();
        try {
            queue.save(dir.resolve("queue.json"));
        } catch (IOException e) {
            LOGGER.warning("Failed to save the admin player queue: " + e.getMessage());
        }
        try {
            log.save(dir.resolve("log.json"));
        } catch (IOException e) {
            LOGGER.warning("Failed to save the admin player log: " + e.getMessage());
        }
        try {
            names.save(dir.resolve("names.json"));
        } catch (IOException e) {
            LOGGER.warning("Failed to save the admin player index: " + e.getMessage());
        }
        try {
            migrations.save(dir.resolve("migrations.json"));
        } catch (IOException e) {
            LOGGER.warning("Failed to save the admin achievement migrations: " + e.getMessage());
        }
    }

    /**
     * A corrupt tool file is kept aside so the startup always proceeds, and the lost part of the
     * state stays inspectable on disk instead of silently overwritten.
     */
    private static void keepCorrupt(Path file, Exception cause) {
        try {
            // The backup keeps the original name with a millisecond suffix, so repeated
            // corruptions never collide. If the move fails, the file stays where it is and the
            // next flush writes over it.
            Path backup = file.resolveSibling(file.getFileName() + ".corrupt-" + System.currentTimeMillis());
            Files.move(file, backup);
            LOGGER.warning("Admin player tool file " + file.getFileName() + " unreadable ("
                    + cause.getMessage() + "), kept as " + backup.getFileName() + ", starting empty");
        } catch (IOException e) {
            LOGGER.warning("Admin player tool file " + file.getFileName()
                    + " unreadable and not movable: " + e.getMessage());
        }
    }

    // ==================== Known-players index ====================

    /** Join hook: the player becomes (or already is) known, with the live name and a fresh lastSeen. */
    public void onPlayerJoin(UUID uuid, String name) {
        names.put(uuid, name, System.currentTimeMillis());
    }

    /** Quit hook: updates the last-seen time and the index numbers from the final data. */
    public void onPlayerQuit(UUID uuid, PlayerAchievementData data) {
        PlayerNameIndex.Entry e = names.get(uuid);
        // An indexed name wins over the data's username. With neither available the entry is
        // stored with a null name.
        names.put(uuid, e != null ? e.name() : (data != null ? data.getUsername() : null), System.currentTimeMillis());
        if (data != null) names.setCounts(uuid, data.getUnlockedCount(), data.getAchievementPoints());
    }

    // ==================== Migrations on content save ====================

    /**
     * Content-save hook: records the steps, renames the server's achievement records along, and
     * propagates the renames to every online player (their in-memory data is the one saved later).
     * Offline files catch up through {@link #migrateOnLoad} when the player loads again.
     */
    public void onContentSaved(Map<String, String> renamed, List<String> deleted, String admin) {
        // Both inputs are copied and null becomes empty. A save that neither renames nor deletes
        // records no step.
        Map<String, String> r = renamed == null ? Map.of() : Map.copyOf(renamed);
        List<String> d = deleted == null ? List.of() : List.copyOf(deleted);
        if (r.isEmpty() && d.isEmpty()) return;
        AchMigrations.Step step = new AchMigrations.Step(System.currentTimeMillis(), r, d, admin);
        migrations.add(step);
        // The content save registered these renames first; they are applied now
        for (String newId : r.values()) pendingRenames.remove(newId);
        // The records follow renames only
        ServerRecords records = plugin.getServerRecords();
        if (records != null) {
            for (Map.Entry<String, String> e : r.entrySet()) {
                // Only when the old id is gone from the config
                if (!exists(e.getKey())) records.renameAchievement(e.getKey(), e.getValue());
            }
        }
        // Online players migrate on their own thread
        List<AchMigrations.Step> one = List.of(step);
        // The online keys are copied first, so joins and quits during the loop do not affect the
        // iteration.
        for (UUID id : new ArrayList<>(plugin.getOnlinePlayers().keySet())) {
            plugin.runOnPlayerThread(id, p -> {
                PlayerAchievementData data = plugin.getService().getPlayerData(id);
                // Only this one step is applied, because everything older already reached the
                // online players' data.
                if (AchMigrations.apply(data, one, this::exists)) {
                    if (plugin.getTitleDisplayManager() != null) {
                        plugin.getTitleDisplayManager().refreshTitle(p);
                    }
                    AchievementHudService.refresh(id);
                    // The player data is saved only when the step actually changed it.
                    plugin.saveSoon(id);
                }
            });
        }
        persistSoon(); // a rename needs its rule immediately, not after the next player save
    }

    /**
     * The renames of an open content save (new id -> old id), registered before the save and
     * dropped once {@link #onContentSaved} has recorded them.
     */
    private final Map<String, String> pendingRenames = new ConcurrentHashMap<>();

    /** Content-save hook, before the save: parks the new-id -> old-id rules until the save lands. */
    public void beginRenames(Map<String, String> renamed) {
        if (renamed == null) return;
        for (Map.Entry<String, String> r : renamed.entrySet()) {
            // Stored inverted, new id to old id, which is the lookup direction holdsUnlock uses.
            // Entries with a null side are skipped.
            if (r.getKey() != null && r.getValue() != null) pendingRenames.put(r.getValue(), r.getKey());
        }
    }

    /**
     * Whether the player holds the unlock of a renamed achievement under its old id: the signal
     * {@link AchievementService} needs to trigger the on-demand migration. Looks at both the
     * persisted rules and any open rename.
     */
    public boolean holdsUnlock(PlayerAchievementData data, String achievementId) {
        if (achievementId == null || data == null) return false;
        // A merged copy: an open rename overrides a persisted rule for the same new id, and
        // neither source is modified.
        Map<String, String> targets = new HashMap<>(migrations.renameTargets());
        targets.putAll(pendingRenames);
        if (!targets.containsKey(achievementId)) return false; // not a rename target
        return AchMigrations.holdsUnlock(achievementId, targets, this::exists, data);
    }

    /** Load hook: renames applied to a player whose files predate a rename. */
    public boolean migrateOnLoad(PlayerAchievementData data) {
        List<AchMigrations.Step> steps = migrations.steps();
        // No steps or no data returns false without touching anything.
        if (steps.isEmpty() || data == null) return false;
        boolean changed = AchMigrations.apply(data, steps, this::exists);
        if (changed) LOGGER.info("Admin achievement renames applied to the data of " + data.getUsername());
        return changed;
    }

    private boolean exists(String achievementId) {
        return plugin.getAchievementConfig().getAchievement(achievementId) != null;
    }

    // ==================== Achievement reach counts ====================

    /**
     * Reach counts for one achievement (metrics page): owners come from the server records,
     * progress and active titles are only online-knowable, so the online players are scanned.
     */
    public PlayerCounts playerCounts(String achievementId) {
        ServerRecords records = plugin.getServerRecords();
        int owners = records != null ? records.getUnlockCount(achievementId) : 0;
        // Known players are whichever count is larger, the records' total or the index size.
        int known = records != null ? Math.max(records.getTotalPlayers(), names.size()) : names.size();
        int ownersOnline = 0;
        int progressOnline = 0;
        int titleOnline = 0;
        for (PlayerAchievementData data : onlineData()) {
            // Progress is counted only for players who have not unlocked it, while the title is
            // counted for everyone.
            if (data.hasUnlocked(achievementId)) ownersOnline++;
            else if (data.getProgress(achievementId) > 0) progressOnline++;
            if (achievementId != null && achievementId.equals(data.getActiveTitle())) titleOnline++;
        }
        // Owners are at least the online owners, since the records may lag behind. exact is false
        // when there are no records or they are not ready.
        return new PlayerCounts(Math.max(owners, ownersOnline), ownersOnline, progressOnline,
                titleOnline, known, records != null && records.isReady());
    }

    /** Active-title holders per achievement, online (one pass for the achievements list page). */
    public Map<String, Integer> activeTitleCounts() {
        Map<String, Integer> out = new HashMap<>();
        for (PlayerAchievementData data : onlineData()) {
            String id = data.getActiveTitle();
            if (id != null) out.merge(id, 1, Integer::sum);
        }
        return out;
    }

    /**
     * Online players without loaded data are left out of every online count.
     */
    private List<PlayerAchievementData> onlineData() {
        List<PlayerAchievementData> out = new ArrayList<>();
        AchievementService service = plugin.getService();
        if (service == null) return out;
        for (UUID id : plugin.getOnlinePlayers().keySet()) {
            PlayerAchievementData d = service.getPlayerData(id);
            if (d != null) out.add(d);
        }
        return out;
    }

    // ==================== Offline queue ====================

    /** Whether actions wait for the player's next join (page banner). */
    public boolean hasQueued(UUID player) {
        return player != null && queue.has(player);
    }

    /**
     * Applies the player's queued actions, called from the join task (player thread). A player who
     * left in the meantime is re-queued rather than losing the work. The audit-row links make the
     * revert work on these rows like on any other.
     */
    public void applyQueued(Player player) {
        if (player == null) return;
        UUID id = player.getUuid();
        // take removes all of the player's ops at once. Only the LEFT failures below go back in,
        // so every other op leaves the queue after this pass, whatever its outcome.
        List<PlayerOp> ops = queue.take(id);
        for (PlayerOp op : ops) {
            AuditEntry row = log.get(op.id());
            // The audit row's revertOf link is passed on, so a queued inverse still restores or
            // settles the row it reverts, just as a live one does.
            ActionResult r = applyLive(op, player, row != null ? row.revertOf() : null);
            if (r.status() == ActionResult.Status.FAILED && LEFT.equals(r.messageKey())) {
                // Only this outcome is a re-queue case: other failures are final, re-queuing them
                // would replay the same refusal on every join
                queue.add(op);
                continue;
            }
            // APPLIED/QUEUED keep the op out of the queue; other FAILED outcomes were audited at
            // apply time, so dropping the op avoids re-running them and logging the failure twice
            if (!r.ok()) {
                LOGGER.info("Queued admin action " + op.kind() + " for " + id + " failed: " + r.messageKey());
            }
        }
        // Persisted only when something was drained, because a join with an empty queue has
        // nothing to write.
        if (!ops.isEmpty()) persistSoon();
    }

    // ==================== Search ====================

    /** Search hits, online players first. */
    public List<PlayerHit> search(String query, Filter filter, int limit) {
        Filter f = filter == null ? Filter.ALL : filter;
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // Insertion order keeps the online hits ahead of the offline ones and drops duplicates by
        // UUID.
        Map<UUID, PlayerHit> out = new LinkedHashMap<>();
        if (f != Filter.OFFLINE) {
            List<PlayerHit> online = new ArrayList<>();
            for (Map.Entry<UUID, Player> e : plugin.getOnlinePlayers().entrySet()) {
                UUID id = e.getKey();
                String name = onlineName(id, e.getValue());
                if (PlayerNameIndex.rank(id, name, q) < 0) continue;
                PlayerAchievementData d = plugin.getService() != null
                        ? plugin.getService().getPlayerData(id) : null;
                // An online hit shows now as last seen, and -1 counts when the player's data is
                // not loaded.
                online.add(new PlayerHit(id, name, true, System.currentTimeMillis(),
                        queue.forPlayer(id).size(),
                        d != null ? d.getUnlockedCount() : -1,
                        d != null ? d.getAchievementPoints() : -1,
                        worldName(e.getValue())));
            }
            online.sort(Comparator.comparing(h -> h.name().toLowerCase(Locale.ROOT)));
            for (PlayerHit h : online) out.put(h.uuid(), h);
        }
        if (f != Filter.ONLINE) {
            for (PlayerNameIndex.Entry e : names.search(q, 0)) {
                if (out.containsKey(e.uuid())) continue;
                // A player who joined after the online pass is skipped, so the hit list never
                // labels an online player as offline.
                if (plugin.getPlayer(e.uuid()) != null) continue; // went online after the online pass
                out.put(e.uuid(), new PlayerHit(e.uuid(), e.name(), false, e.lastSeen(),
                        queue.forPlayer(e.uuid()).size(), e.unlocked(), e.points(), null));
                // The size includes the online hits, so the limit counts both passes.
                if (limit > 0 && out.size() >= limit) break;
            }
        }
        List<PlayerHit> list = new ArrayList<>(out.values());
        // The online pass has no limit, so the list is trimmed here. With a limit of 10 and 12
        // online, one offline hit is added before the break and the trim keeps the first 10 online
        // hits.
        return limit > 0 && list.size() > limit ? new ArrayList<>(list.subList(0, limit)) : list;
    }

    /**
     * Exact match by typed name or UUID: a list of hits (an online hit alone, else all matching
     * names), so the typable console command can act on it and disambiguate a duplicate name.
     */
    public List<PlayerHit> resolveExact(String nameOrUuid) {
        if (nameOrUuid == null || nameOrUuid.isBlank()) return List.of();
        String q = nameOrUuid.trim();
        UUID id = null;
        try {
            id = UUID.fromString(q);
        } catch (IllegalArgumentException ignored) {
        }
        List<PlayerHit> out = new ArrayList<>();
        // A parsed UUID is searched in its canonical lower-case form, so the same id typed in
        // upper case still matches.
        for (PlayerHit h : search(id != null ? id.toString() : q, Filter.ALL, 0)) {
            boolean match = id != null ? h.uuid().equals(id) : h.name().equalsIgnoreCase(q);
            if (!match) continue;
            // Online hits come first from search, so when one matches, no offline hit has been
            // collected yet.
            if (h.online()) return List.of(h); // an online match is the only one returned
            out.add(h);
        }
        return out;
    }

    /** Known players for the metrics page: union of the index and the online players. */
    public int knownPlayers() {
        // Counts each online player missing from the index once on top of the index size.
        int n = names.size();
        for (UUID id : plugin.getOnlinePlayers().keySet()) {
            if (names.get(id) == null) n++;
        }
        return n;
    }

    // ==================== Player snapshot ====================

    /**
     * A player's data: live in memory for online players, or a copy read of the saved file for
     * offline ones (rename steps catch up on the copy). Completes null when the player has no
     * data at all.
     */
    public CompletableFuture<PlayerSnapshot> load(UUID player) {
        CompletableFuture<PlayerSnapshot> out = new CompletableFuture<>();
        if (player == null) {
            out.complete(null);
            return out;
        }
        if (plugin.getPlayer(player) != null) {
            // A rejected op or a player leaving mid-task completes null
            plugin.runOnPlayerThread(player, p -> {
                try {
                    out.complete(snapshotOnline(p));
                } catch (RuntimeException e) {
                    out.completeExceptionally(e);
                }
            }, () -> out.complete(null));
            // A timeout also completes null, so a slow player thread looks the same to the caller
            // as a player without data. A snapshot that finishes after that is dropped, because
            // the future is already complete.
            return out.completeOnTimeout(null, LIVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }
        if (!runAdminIo(() -> {
            // A failed read fails the future: null is reserved for real absence
            try {
                out.complete(snapshotOffline(player));
            } catch (RuntimeException e) {
                out.completeExceptionally(e);
            }
        })) {
            out.completeExceptionally(new RejectedExecutionException("admin IO busy or stopped"));
        }
        return out;
    }

    private PlayerSnapshot snapshotOnline(Player p) {
        UUID id = p.getUuid();
        PlayerAchievementData data = plugin.getService().getPlayerData(id);
        if (data == null) return null;
        return snapshot(id, onlineName(id, p), true, System.currentTimeMillis(), data, worldName(p));
    }

    private PlayerSnapshot snapshotOffline(UUID id) {
        PlayerAchievementData data = plugin.getService().readSavedCopy(id);
        if (data == null) return null;
        PlayerNameIndex.Entry e = names.get(id);
        // The name falls back from the index, to the saved username, to the UUID text.
        String name = e != null ? e.name() : (data.getUsername() != null ? data.getUsername() : id.toString());
        migrateOnLoad(data); // catch up late renames on the copy
        return snapshot(id, name, false, e != null ? e.lastSeen() : 0L, data, null);
    }

    /**
     * Set.copyOf and Map.copyOf throw on null entries, which the callers turn into an exceptional
     * future. The snapshot holds copies, so it does not follow later changes to the data.
     */
    PlayerSnapshot snapshot(UUID id, String name, boolean online, long lastSeen,
                            PlayerAchievementData data, String world) {
        long now = System.currentTimeMillis();
        Map<String, Long> totals = new LinkedHashMap<>();
        PlayerStats stats = data.getStats();
        for (String type : TOTAL_TYPE_ORDER) {
            long v = AchievementService.statTotal(stats, type, now);
            // Only stat types with a non-negative total appear, in the order of TOTAL_TYPE_ORDER.
            if (v >= 0) totals.put(type, v);
        }
        List<PlayerSnapshot.Pending> pending = new ArrayList<>();
        List<PendingReward> rewards = data.getPendingRewards();
        // Sorts the returned list in place, newest earned first.
        rewards.sort(Comparator.comparingLong(PendingReward::getEarnedAt).reversed());
        for (PendingReward r : rewards) {
            String what = r.isLootbag() ? r.getLootbagId()
                    : (r.isCommand() ? r.getCommand() : r.getItemId());
            // Lootbags count from the summed item amounts, single rewards from their own amount
            int collected = r.isLootbag() ? r.getLootCollectedTotal() : r.getCollectedSoFar();
            pending.add(new PlayerSnapshot.Pending(r.getUid(), r.getType(), what, r.getAmount(),
                    r.isCommand() ? r.getExecutor() : null, r.getSourceAchievement(),
                    r.getEarnedAt(), collected, r.isOpened()));
        }
        List<PlayerSnapshot.History> history = new ArrayList<>();
        for (PlayerAchievementData.RewardHistoryEntry h : data.getRewardHistory()) {
            // At most HISTORY_ROWS rows, in the order getRewardHistory returns them.
            if (history.size() >= HISTORY_ROWS) break;
            String what = "lootbag".equals(h.getType()) ? h.getLootbagId() : h.getItemId();
            history.add(new PlayerSnapshot.History(h.getSourceAchievement(), h.getType(), what,
                    h.getAmount(), h.getCollectedAt()));
        }
        return new PlayerSnapshot(id, name, online, lastSeen,
                Set.copyOf(data.getUnlocked()),
                Map.copyOf(data.getUnlockTimestamps()),
                Map.copyOf(data.getAllProgress()),
                Map.copyOf(data.getRevokeBaselines()),
                totals, data.getAchievementPoints(), data.getActiveTitle(),
                Set.copyOf(data.getTrackedAchievements()),
                List.copyOf(pending), List.copyOf(history), queue.forPlayer(id), world);
    }

    /**
     * The display order of the totals map; a stat type not listed here never appears in a
     * snapshot.
     */
    private static final List<String> TOTAL_TYPE_ORDER = List.of(
            "playtime_minutes", "blocks_mined", "blocks_chopped", "blocks_dug", "blocks_broken",
            "blocks_placed", "kills", "player_kills", "items_crafted", "zones_discovered",
            "distance_walked", "chat_messages", "damage_dealt", "damage_taken",
            "pvp_damage_dealt", "pve_damage_dealt");

    // ==================== Preflight + cascade ====================

    /** The config-wide default of the cascade-revoke checkbox, for pages that open fresh. */
    public boolean cascadeDefault() {
        return plugin.getAchievementConfig().getAdminConfig().cascadeRevoke;
    }

    /** Lookups backing the checks, built from the live achievement config. */
    public PlayerOpChecks.Defs defs() {
        // Built on every call, so checks always see the current catalog.
        return new PlayerOpChecks.Defs(id -> plugin.getAchievementConfig().getAchievement(id),
                plugin.getAchievementConfig().getAchievements());
    }

    /** Live readiness checks for an action against a player (console list and page rows). */
    public List<OpIssue> check(PlayerOp op, PlayerSnapshot target) {
        return PlayerOpChecks.check(op, target, defs());
    }

    /** The achievement ids a cascading revoke would take along, for the confirm question. */
    public List<String> revokeCascade(PlayerSnapshot target, String achievementId) {
        return PlayerOpChecks.cascade(target, achievementId, defs());
    }

    // ==================== Actions ====================

    /** Applies an action after the admin's write-access check. */
    public CompletableFuture<ActionResult> apply(PlayerOp op, PlayerRef admin) {
        return apply(op, admin, null);
    }

    private CompletableFuture<ActionResult> apply(PlayerOp op, PlayerRef admin, String revertOf) {
        // The write-access gate runs before validation, so a denied admin learns nothing about the
        // op.
        if (!AchAdminAccess.mayWrite(admin)) {
            return CompletableFuture.completedFuture(
                    ActionResult.of(ActionResult.Status.DENIED, "aadmin.op.denied", null));
        }
        return applyChecked(op, revertOf);
    }

    /**
     * Console variant for the typable {@code /ach} player commands: the same checks and audit as
     * {@link #apply}, without the admin write-access gate.
     */
    public CompletableFuture<ActionResult> applyAsConsole(PlayerOp op) {
        return applyChecked(op, null);
    }

    private CompletableFuture<ActionResult> applyChecked(PlayerOp op, String revertOf) {
        // An op without a kind or target fails here, before the queue or the audit log sees it.
        if (op == null || op.kind() == null || op.target() == null) {
            return CompletableFuture.completedFuture(
                    ActionResult.of(ActionResult.Status.FAILED, "aadmin.op.check.invalid", null));
        }
        if (plugin.getPlayer(op.target()) == null) {
            // Preflight against the live catalog before anything is queued or audited for a player who
            // is not here (the online apply path re-checks on its own thread, which also covers a
            // content change landing while the op waits for its join)
            for (OpIssue issue : PlayerOpChecks.check(op, null, defs())) {
                if (issue.blocking()) {
                    return CompletableFuture.completedFuture(new ActionResult(
                            ActionResult.Status.FAILED, issue.key(), issue.args(), null));
                }
            }
            // The op is queued and audited before the online re-check below. A join that lands
            // after this append then finds the op, either in its own batch or in the drain
            // scheduled below.
            queue.add(op);
            log.add(new AuditEntry(op.id(), System.currentTimeMillis(), op,
                    AuditEntry.State.QUEUED, null, true, revertOf, "aadmin.op.queued"));
            persistSoon();
            if (plugin.getPlayer(op.target()) != null) {
                // A join interleaved between the lookup above and the append: its batch already ran,
                // without a drain the op would sit there until the next join
                plugin.runOnPlayerThread(op.target(), this::applyQueued);
            }
            // The QUEUED result carries the op id and the target's name, falling back to the UUID
            // text when no name was given.
            return CompletableFuture.completedFuture(ActionResult.of(ActionResult.Status.QUEUED,
                    "aadmin.op.queued", op.id(), op.targetName() != null
                    ? op.targetName() : op.target().toString()));
        }
        CompletableFuture<ActionResult> out = new CompletableFuture<>();
        AtomicBoolean claimed = new AtomicBoolean();
        // A player who left in the meantime gets a failure, the action is not queued
        plugin.runOnPlayerThread(op.target(), p -> {
            // Three callbacks race for this one future: the player-thread task, the left callback
            // and the timeout below. Only the first compare-and-set wins. So when the timeout
            // wins, applyLive never runs for this op, even if the player thread reaches it later,
            // and a "busy" result means nothing was changed.
            if (claimed.compareAndSet(false, true)) out.complete(applyLive(op, p, revertOf));
        }, () -> {
            if (claimed.compareAndSet(false, true)) {
                out.complete(ActionResult.of(ActionResult.Status.FAILED, LEFT, null));
            }
        });
        // The caller must not wait forever if the player's thread is stuck
        CompletableFuture.delayedExecutor(LIVE_TIMEOUT_SECONDS, TimeUnit.SECONDS).execute(() -> {
            if (claimed.compareAndSet(false, true)) {
                out.complete(ActionResult.of(ActionResult.Status.FAILED, "aadmin.op.failed.busy", null));
            }
        });
        return out;
    }

    /** Reverts an audit row: a queued one is cancelled, an applied one is undone by running its inverse. */
    public CompletableFuture<ActionResult> revert(String auditId, PlayerRef admin, String reason) {
        if (!AchAdminAccess.mayWrite(admin)) {
            return CompletableFuture.completedFuture(
                    ActionResult.of(ActionResult.Status.DENIED, "aadmin.op.denied", null));
        }
        AuditEntry row = auditId == null ? null : log.get(auditId);
        if (row == null) {
            return CompletableFuture.completedFuture(
                    ActionResult.of(ActionResult.Status.FAILED, "aadmin.op.failed.no_row", null));
        }
        // A queued row is cancelled instead of inverted. queue.remove returning false means the
        // join apply already took the op.
        if (row.state() == AuditEntry.State.QUEUED) {
            if (!queue.remove(row.op().id())) {
                // the join apply already drained it: it cannot be cancelled any more
                return CompletableFuture.completedFuture(ActionResult.of(
                        ActionResult.Status.FAILED, "aadmin.op.failed.already_run", row.id()));
            }
            // The cancelled row is stored with its revertible flag cleared, so it cannot be
            // reverted again.
            log.replace(row.withState(AuditEntry.State.CANCELLED, false));
            // A cancelled inverse puts the row it reverted back to applied
            AuditEntry original = row.revertOf() != null ? log.get(row.revertOf()) : null;
            if (original != null && original.state() == AuditEntry.State.REVERTED) {
                log.replace(original.withState(AuditEntry.State.APPLIED, true));
            }
            persistSoon();
            return CompletableFuture.completedFuture(
                    ActionResult.of(ActionResult.Status.APPLIED, "aadmin.op.cancelled", row.id()));
        }
        // The overlap check only applies to applied rows. Queued rows were handled above, and
        // other states fail at the inverse or the claim below.
        if (row.state() == AuditEntry.State.APPLIED && newerOverlap(row) != null) {
            // refused upfront, without the doomed apply-then-fail round trip through the player
            return CompletableFuture.completedFuture(
                    ActionResult.of(ActionResult.Status.FAILED, "aadmin.op.failed.newer", row.id()));
        }
        PlayerOp inverse = PlayerOps.inverse(row, adminName(admin),
                admin != null ? admin.getUuid() : null, reason);
        // A row without an inverse, or one whose claim returns null, is refused before anything
        // runs. The callback below settles a claimed row either way.
        if (inverse == null || log.claimForRevert(row.id()) == null) {
            return CompletableFuture.completedFuture(
                    ActionResult.of(ActionResult.Status.FAILED, "aadmin.op.failed.not_revertible", row.id()));
        }
        // Goes through the private apply, so the inverse passes the same write-access gate and
        // carries row.id() as its revertOf link.
        return apply(inverse, admin, row.id()).thenApply(r -> {
            // A failed inverse leaves the row applied and revertible
            AuditEntry current = log.get(row.id());
            if (current != null) log.replace(r.ok()
                    ? current.withState(AuditEntry.State.REVERTED, false)
                    : current.withState(AuditEntry.State.APPLIED, true));
            persistSoon();
            return r;
        });
    }

    /** Read access for the GUI log page and tools. */
    public List<AuditEntry> log(UUID target, int limit) {
        return log.list(target, limit);
    }

    /** The restore slots a revert of this row would report as skipped (GUI preview). */
    public List<String> revertWouldSkip(String auditId, PlayerSnapshot snapshot) {
        AuditEntry row = auditId == null ? null : log.get(auditId);
        if (row == null || snapshot == null || row.state() != AuditEntry.State.APPLIED) return List.of();
        return PlayerOps.stale(row.before(), snapshot::has);
    }

    /** The first newer applied action overlapping the row's changes, or null: what the revert refuses on. */
    public AuditEntry newerOverlap(String auditId) {
        AuditEntry row = auditId == null ? null : log.get(auditId);
        return row == null ? null : newerOverlap(row);
    }

    /**
     * A later applied action that touched the same slots of the same player: reverting the older
     * one then cannot be trusted (the state is no longer the one the admin saw). Inverses of other
     * newer rows are not counted.
     */
    private AuditEntry newerOverlap(AuditEntry row) {
        if (row.op() == null || row.before() == null) return null;
        // The player's log, newest first: only rows above the reverted one are "newer"
        List<AuditEntry> newer = new ArrayList<>();
        // log.list returns the player's rows newest first. The loop stops at the reverted row
        // itself, so newer holds only the rows above it.
        for (AuditEntry r : log.list(row.op().target(), 0)) {
            if (r.id().equals(row.id())) break;
            newer.add(r);
        }
        // A row that reverts another newer row only undid that row's work
        Set<String> newerIds = new HashSet<>();
        for (AuditEntry r : newer) newerIds.add(r.id());
        for (AuditEntry r : newer) {
            // Only rows still applied can block the revert, and an inverse of another newer row is
            // skipped because it only undid that row's work. For example, if row B was applied
            // after A and then reverted by C, neither B nor C blocks the revert of A.
            if (r.state() != AuditEntry.State.APPLIED
                    || (r.revertOf() != null && newerIds.contains(r.revertOf()))) continue;
            if (PlayerOps.overlaps(r.before(), row.before())) return r;
        }
        return null;
    }

    /** One audit row for the detail page (null when gone). */
    public AuditEntry logRow(String auditId) {
        return auditId == null ? null : log.get(auditId);
    }

    /** The queued actions of a target (page banner / pending list). */
    public List<PlayerOp> queued(UUID target) {
        return target == null ? List.of() : queue.forPlayer(target);
    }

    /** Total queued actions (command preview). */
    public int queuedCount() {
        return queue.size();
    }

    // ==================== Live apply ====================

    /**
     * Executes one op on the target's thread against the live data. Every state-changing step
     * goes through the shared service primitives, then the effects are resolved to snapshot slots
     * for the inverse.
     */
    private ActionResult applyLive(PlayerOp op, Player player, String revertOf) {
        AchievementService service = plugin.getService();
        UUID id = player.getUuid();
        // The online check is repeated here on the player's thread. A player who left after the
        // task was scheduled gets LEFT, which applyQueued re-queues.
        PlayerAchievementData data = plugin.getPlayer(id) != null
                ? service.getPlayerData(id) : null;
        if (data == null) {
            return ActionResult.of(ActionResult.Status.FAILED, LEFT, null);
        }
        String before = null;
        boolean revertible = false;
        String key;
        List<Object> args;
        try {
            if (op.kind() != PlayerOp.Kind.RESTORE) {
                // The backup is exempt: it must restore exactly what the operator backed up
                PlayerSnapshot live = snapshot(id, data.getUsername(), true,
                        System.currentTimeMillis(), data, null);
                for (OpIssue issue : PlayerOpChecks.check(op, live, defs())) {
                    if (issue.blocking()) throw new PlayerOps.OpFailed(issue.key(), issue.argArray());
                }
            }
            // The full state is captured before any primitive runs, and the diff after the switch
            // turns it into the before-slots the inverse and the overlap check use.
            PlayerOps.Full full = PlayerOps.capture(data);
            switch (op.kind()) {
                case GRANT -> {
                    AchievementService.GrantMode mode = op.quiet()
                            ? AchievementService.GrantMode.QUIET : AchievementService.GrantMode.FULL;
                    if (!service.grantAchievement(player, op.achievementId(), true, mode)) {
                        throw new PlayerOps.OpFailed("aadmin.op.failed.grant", op.achievementId());
                    }
                    key = op.quiet() ? "aadmin.op.done.grant_quiet" : "aadmin.op.done.grant";
                    args = List.of(op.achievementId());
                }
                case REVOKE -> {
                    // With cascade, the dependents are revoked along with it
                    List<String> ids = new ArrayList<>();
                    ids.add(op.achievementId());
                    if (op.cascade()) ids.addAll(service.getDependentAchievements(op.achievementId(), id));
                    List<String> revoked = service.revokeExactly(player, ids);
                    if (revoked.isEmpty()) {
                        throw new PlayerOps.OpFailed("aadmin.op.check.not_unlocked", op.achievementId());
                    }
                    key = revoked.size() > 1 ? "aadmin.op.done.revoke_cascade" : "aadmin.op.done.revoke";
                    // The second argument counts only the dependents. Revoking one achievement
                    // that takes two dependents along gives 3 revoked and the arguments (id, 2).
                    args = List.of(op.achievementId(), revoked.size() - 1);
                }
                case RESET -> {
                    if (!service.resetAchievement(player, op.achievementId())) {
                        throw new PlayerOps.OpFailed("aadmin.op.check.nothing_to_reset", op.achievementId());
                    }
                    key = "aadmin.op.done.reset";
                    args = List.of(op.achievementId());
                }
                case SET_PROGRESS -> {
                    int v = service.setProgressAdmin(player, op.achievementId(), op.amount());
                    // A negative value from setProgressAdmin is read as "already unlocked" and
                    // fails the op.
                    if (v < 0) throw new PlayerOps.OpFailed("aadmin.op.check.already_unlocked", op.achievementId());
                    AchievementDefinition def = plugin.getAchievementConfig()
                            .getAchievement(op.achievementId());
                    // The target count is the trigger count, at least 1. Without a definition the
                    // set value stands in for it. Setting 5 on a 10-count achievement gives (id,
                    // 5, 10).
                    int count = def != null ? Math.max(1, def.getTrigger().getCount()) : v;
                    // Setting progress may unlock the achievement, so the unlock is read after the
                    // call.
                    key = data.hasUnlocked(op.achievementId())
                            ? "aadmin.op.done.progress_unlocked" : "aadmin.op.done.progress";
                    args = List.of(op.achievementId(), v, count);
                }
                case GIVE_POINTS, TAKE_POINTS -> {
                    int moved = PlayerOps.points(op, data);
                    key = op.kind() == PlayerOp.Kind.GIVE_POINTS
                            ? "aadmin.op.done.give_points" : "aadmin.op.done.take_points";
                    args = List.of(moved, data.getAchievementPoints());
                }
                case DELIVER_PENDING -> {
                    int[] counts = deliver(player, data, op.key());
                    // counts holds done, partial and remaining pending, in that order. Only when
                    // no reward moved at all, done or partial, does the op fail.
                    if (counts[0] + counts[1] == 0) {
                        throw new PlayerOps.OpFailed("aadmin.op.failed.deliver_none");
                    }
                    key = "aadmin.op.done.deliver";
                    args = List.of(counts[0], counts[2]);
                }
                case REMOVE_PENDING -> {
                    PendingReward r = PlayerOps.removePending(op, data);
                    AchievementHudService.refresh(id); // the reward notice clears
                    key = "aadmin.op.done.remove_pending";
                    args = List.of(String.valueOf(r.getType()));
                }
                case SET_TITLE -> {
                    data.setActiveTitle(op.achievementId());
                    refreshTitle(player);
                    key = "aadmin.op.done.set_title";
                    args = List.of(op.achievementId());
                }
                case CLEAR_TITLE -> {
                    data.removeTitle();
                    refreshTitle(player);
                    key = "aadmin.op.done.clear_title";
                    args = List.of();
                }
                case RESTORE -> {
                    PlayerOps.Restored r = restore(player, data, op.value());
                    if (r.skipped().isEmpty()) {
                        key = "aadmin.op.done.restore";
                        args = List.of();
                    } else {
                        key = "aadmin.op.done.restore_skipped";
                        args = List.of(r.skipped().size(), String.join(", ", r.skipped()));
                    }
                }
                default -> throw new PlayerOps.OpFailed("aadmin.op.check.invalid");
            }
            // Deliver and restore are never revertible
            before = PlayerOps.diff(full, data);
            // A diff of null means nothing changed, so the row cannot be reverted.
            revertible = before != null && op.kind() != PlayerOp.Kind.DELIVER_PENDING
                    && op.kind() != PlayerOp.Kind.RESTORE;
        } catch (PlayerOps.OpFailed f) {
            // A failed row is stored with no before-state and is never revertible.
            log.add(new AuditEntry(op.id(), System.currentTimeMillis(), op,
                    AuditEntry.State.FAILED, null, false, revertOf, f.key));
            // When this op was an inverse, its failure puts the reverted row back to applied.
            undoFailed(revertOf);
            persistSoon();
            return new ActionResult(ActionResult.Status.FAILED, f.key, f.args, op.id());
        } catch (RuntimeException e) {
            // A primitive blew up mid-action: the failure is audited instead of vanishing
            LOGGER.warning("Admin action " + op.kind() + " for " + id + " failed: " + e);
            log.add(new AuditEntry(op.id(), System.currentTimeMillis(), op,
                    AuditEntry.State.FAILED, null, false, revertOf, "aadmin.op.failed"));
            undoFailed(revertOf);
            persistSoon();
            return ActionResult.of(ActionResult.Status.FAILED, "aadmin.op.failed", op.id());
        }
        // The data is marked dirty before the immediate save, so the normal save path also sees
        // the change.
        data.markDirty();
        saveData(id, data); // an admin action lands even if the player's session dies at once
        // An inverse is itself not revertible
        boolean canRevert = revertible && revertOf == null;
        log.add(new AuditEntry(op.id(), System.currentTimeMillis(), op, AuditEntry.State.APPLIED,
                before, canRevert, revertOf, key));
        persistSoon();
        LOGGER.info("[Admin] " + op.adminName() + " -> " + op.kind()
                + (op.achievementId() != null ? " " + op.achievementId() : "")
                + " for " + op.targetName() + " (" + id + ")"
                + (op.reason() != null && !op.reason().isBlank() ? " reason: " + op.reason() : ""));
        return new ActionResult(ActionResult.Status.APPLIED, key, args, op.id());
    }

    /**
     * Runs the target pendings through the shared reward primitive. Unopened lootbags are
     * resolved here first: one that cannot be resolved stays pending.
     */
    private int[] deliver(Player player, PlayerAchievementData data, String uid) throws PlayerOps.OpFailed {
        RewardCollectionService rewards = plugin.getRewardCollectionService();
        List<PendingReward> targets = new ArrayList<>();
        if (uid != null) {
            PendingReward r = data.findPendingReward(uid);
            if (r == null) throw new PlayerOps.OpFailed("aadmin.op.check.no_pending_uid");
            targets.add(r);
        } else {
            targets.addAll(data.getPendingRewards()); // copy: collect() may change the live list
        }
        int done = 0;
        int partial = 0;
        for (PendingReward r : targets) {
            if (r.isLootbag() && !r.isOpened()) {
                // A lootbag that cannot be resolved is skipped. It stays pending and counts as
                // neither done nor partial.
                if (!rewards.resolveOnce(r)) continue;
                data.markDirty();
            }
            switch (rewards.collect(player, data, r)) {
                case DONE -> done++;
                case PARTIAL -> partial++;
                default -> { }
            }
        }
        AchievementHudService.refresh(player.getUuid());
        // Array layout: [delivered fully, delivered partly, pending rewards left].
        return new int[]{done, partial, data.getPendingRewardCount()};
    }

    /**
     * Saves the admin-changed data on the scheduler while it runs, else inline.
     */
    private void saveData(UUID id, PlayerAchievementData data) {
        AchievementService service = plugin.getService();
        if (service == null) return;
        try {
            // io() may be the caller's thread, in which case the save runs inline here.
            io().execute(() -> service.savePlayerData(id, data));
        } catch (RuntimeException e) {
            service.savePlayerData(id, data); // shutdown race: the action stays durable regardless
        }
    }

    /**
     * Applies a backup on the target's thread and settles the derived service state: unlock
     * records, active title, HUD.
     */
    private PlayerOps.Restored restore(Player player, PlayerAchievementData data, String captured)
            throws PlayerOps.OpFailed {
        PlayerOps.Restored r = PlayerOps.restore(data, captured);
        ServerRecords records = plugin.getServerRecords();
        if (records != null) {
            for (String a : r.relocked()) records.onRevoke(a, player.getUuid());
            for (String a : r.reunlocked()) {
                // A missing or non-positive stored timestamp falls back to now, so the records
                // never get a zero unlock time.
                long at = data.getUnlockTimestamp(a);
                records.onUnlock(a, player.getUuid(), data.getUsername(),
                        at > 0 ? at : System.currentTimeMillis());
            }
        }
        // The title is refreshed only when the restore changed it or changed some unlock that
        // could back it.
        if (r.titleChanged() || !r.relocked().isEmpty() || !r.reunlocked().isEmpty()) {
            refreshTitle(player);
        }
        AchievementHudService.refresh(player.getUuid());
        return r;
    }

    private void refreshTitle(Player player) {
        if (plugin.getTitleDisplayManager() != null) {
            plugin.getTitleDisplayManager().refreshTitle(player);
        }
    }

    // ==================== Plumbing ====================

    private Path folder() {
        return plugin.getAchievementConfig().getDataFolder().resolve("admin").resolve("players");
    }

    /**
     * Runs admin file work on the plugin's admin IO executor. False when there is none or it
     * refused the task; the caller then fails the request.
     */
    private boolean runAdminIo(Runnable task) {
        ExecutorService exec = plugin.getAdminIo();
        if (exec == null) return false;
        try {
            exec.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            // A deliberate drop, so a flood of reads can never queue up unboundedly
            LOGGER.warning("Admin IO queue full, request dropped");
            return false;
        }
    }

    /** The async IO pool, or the caller's thread when it already shut down. */
    private Executor io() {
        ScheduledExecutorService s = plugin.getScheduler();
        // Runnable::run makes a shut-down scheduler run the task inline, so saves and flushes
        // still happen during shutdown.
        return s != null && !s.isShutdown() ? s : Runnable::run;
    }

    /** Persists the tool files in the background. */
    private void persistSoon() {
        try {
            // Every call queues a full flush of all four tool files, one task per call.
            io().execute(this::flush);
        } catch (RuntimeException e) {
            flush(); // scheduler already shut down
        }
    }

    /** A failed inverse puts the row it reverted back to applied. */
    private void undoFailed(String revertOf) {
        AuditEntry original = revertOf != null ? log.get(revertOf) : null;
        if (original != null && original.state() == AuditEntry.State.REVERTED) {
            log.replace(original.withState(AuditEntry.State.APPLIED, true));
        }
    }

    /**
     * Falls back to the UUID text when the player ref is missing or throws.
     */
    private static String onlineName(UUID id, Player p) {
        try {
            PlayerRef ref = p != null ? p.getPlayerRef() : null;
            return ref != null ? ref.getUsername() : String.valueOf(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }

    private static String worldName(Player p) {
        try {
            return p != null && p.getWorld() != null ? p.getWorld().getName() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A null admin is reported as "console".
     */
    static String adminName(PlayerRef admin) {
        return admin != null ? admin.getUsername() : "console";
    }

    /** The most player files one scan reads. */
    public static final int MAX_SCAN = 5000;

    /** The latest finished report (null before the first scan): the GUI stat pages read this, never re-scan. */
    private volatile StatsReport lastReport;

    /** The most recent statistics report, or null when no scan ran yet (stats pages then show the empty state). */
    public StatsReport lastReport() {
        return lastReport;
    }

    /**
     * The one in-flight scan, if any. A shared future instead of a boolean gate: every caller of
     * {@link #scanAsync} during a scan gets the same future, swapped in by compare-and-set.
     */
    private final AtomicReference<CompletableFuture<StatsReport>> scanning
            = new AtomicReference<>();

    /** Whether a scan is in flight. */
    public boolean isScanning() {
        CompletableFuture<StatsReport> f = scanning.get();
        return f != null && !f.isDone();
    }

    /**
     * Runs one scan at a time off the caller's thread; concurrent callers get the same future.
     * When the IO lane is busy or shut down, and when the scan fails, the future completes
     * exceptionally.
     */
    public CompletableFuture<StatsReport> scanAsync() {
        // Compare-and-set loop. A finished future, or none at all, is replaced by a fresh one. If
        // another caller installed its future first, the CAS fails and the loop re-reads and
        // returns that caller's in-flight future, so only one scan ever runs at a time.
        while (true) {
            CompletableFuture<StatsReport> current = scanning.get();
            if (current != null && !current.isDone()) return current;
            CompletableFuture<StatsReport> next = new CompletableFuture<>();
            if (!scanning.compareAndSet(current, next)) continue;
            // No inline fallback on a rejection: the scan must stay off the caller's thread
            boolean started = runAdminIo(() -> {
                try {
                    next.complete(scan());
                } catch (RuntimeException | LinkageError e) {
                    LOGGER.warning("Admin statistics scan failed: " + e);
                    next.completeExceptionally(e);
                }
            });
            // The rejected future is already installed but completed, so the next scanAsync call
            // sees it done and tries a new scan instead of being stuck on it.
            if (!started) {
                next.completeExceptionally(
                        new RejectedExecutionException("admin IO busy or stopped"));
            }
            return next;
        }
    }

    /**
     * One statistics pass: in-memory players first (the freshest copies), then saved player files,
     * newest-seen first, capped at {@link #MAX_SCAN}. Normally runs off the main thread via
     * {@link #scanAsync}.
     */
    public StatsReport scan() {
        AchievementService service = plugin.getService();
        StatsReport.Builder b = new StatsReport.Builder();
        Set<UUID> done = new HashSet<>();
        if (service != null) {
            for (Map.Entry<UUID, Player> e : plugin.getOnlinePlayers().entrySet()) {
                PlayerAchievementData d = service.getPlayerData(e.getKey());
                // done.add skips a UUID listed twice, so no player is counted twice in the report.
                if (d != null && done.add(e.getKey())) {
                    b.add(e.getKey(), onlineName(e.getKey(), e.getValue()), d);
                }
            }
        }
        List<PlayerNameIndex.Entry> all = names.all();
        // Newest-seen first, so when the cap cuts the list, the longest-absent players are the
        // ones left out.
        all.sort(Comparator.comparingLong(PlayerNameIndex.Entry::lastSeen).reversed());
        // Online players count against the cap. With 100 online, at most 4900 saved files are
        // read.
        int read = done.size();
        boolean capped = false;
        for (PlayerNameIndex.Entry e : all) {
            if (done.contains(e.uuid())) continue;
            // capped is set only when at least one unread entry remained past the cap. A list that
            // ends exactly at the cap reports false.
            if (read >= MAX_SCAN) { capped = true; break; }
            PlayerAchievementData d = service != null ? service.readSavedCopy(e.uuid()) : null;
            // The cap counts attempts, not successes: corrupt files must not push the scan past it
            done.add(e.uuid());
            read++;
            if (d != null) {
                // Pending renames catch up on the offline copies too
                migrateOnLoad(d);
                b.add(e.uuid(), e.name(), d);
            }
        }
        // Total players is at least the number of players actually seen in this pass.
        StatsReport report = b.build(System.currentTimeMillis(), Math.max(knownPlayers(), done.size()), capped);
        // Set only after a successful pass, so a failed scan leaves the previous report visible.
        // The field is volatile for the GUI readers on other threads.
        lastReport = report;
        return report;
    }

    // ==================== Achievement catalog (for the target-key suggestions) ====================

    /** All catalog ids for suggestions / the console preview (sorted, deduplicated). */
    public List<String> achievementIds() {
        // Duplicate ids in the config are listed once, then sorted in case-sensitive natural
        // order.
        Set<String> seen = new HashSet<>();
        List<String> out = new ArrayList<>();
        for (AchievementDefinition d : plugin.getAchievementConfig().getAchievements()) {
            if (seen.add(d.getId())) out.add(d.getId());
        }
        out.sort(String::compareTo);
        return out;
    }
}
