/*
 * Keeps one tracker HUD per player alive and paced. Producers such as refresh, showUnlock and
 * showPendingHint only mark a player dirty or queue a banner; a single daemon ticker, started
 * lazily by the first ready player, runs once a second and decides which players need a push. The
 * render itself is handed to the player's world thread, where the HUD is re-mounted if missing,
 * banners are expired and adopted, and a diff is sent. The static maps keyed by player UUID hold
 * the shared state and are cleared on disconnect or shutdown.
 */
package com.talmevia.achievements.hud;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.book.UnlockNotice;
import com.kyuubisoft.core.api.ToastLane;
import com.kyuubisoft.core.registry.HudVisibilityService;
import com.kyuubisoft.core.util.HudBridge;
import com.kyuubisoft.core.util.HudRemountGuard;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Lifecycle and cadence for the tracker HUD. A 1 Hz tick handles the re-mount
 * guard, toast expiry and lane adoption, and pushes a HUD when it was marked
 * dirty, when a banner is due, or at the slow periodic cadence below.
 */
public final class AchievementHudService {

    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");

    /** Tick period - the re-mount guard's and the toast lifetimes' clock. */
    private static final long TICK_MS = 1000L;

    /** How often the tracker content is pushed without a change. */
    private static final long PERIODIC_MS = 30_000L;

    /** The cross-mod toast lane's key for our one slot. */
    private static final String TOAST_OWNER = "achievements";

    /**
     * Each mounted HUD instance; the tick iterates this map, so only players present here are ever
     * pushed.
     */
    private static final Map<UUID, AchievementHud> HUDS = new ConcurrentHashMap<>();
    private static final Map<UUID, PlayerRef> REFS = new ConcurrentHashMap<>();
    private static final Set<UUID> DIRTY = ConcurrentHashMap.newKeySet();
    /**
     * Pending banners per player; every deque is read and written only while holding its own
     * monitor, because ArrayDeque itself is not thread-safe.
     */
    private static final Map<UUID, Deque<AchievementHud.Banner>> QUEUES = new ConcurrentHashMap<>();
    /** Current banner's visible-until; absent = no banner owned by us. */
    private static final Map<UUID, Long> BANNER_UNTIL = new ConcurrentHashMap<>();
    /**
     * When a tick last scheduled a push; a missing entry counts as 0, so a player's first
     * qualifying tick is always treated as periodic.
     */
    private static final Map<UUID, Long> LAST_PUSH = new ConcurrentHashMap<>();

    /**
     * Guards ticker and mapListener together so that start and shutdown cannot interleave.
     */
    private static final Object LOCK = new Object();
    private static volatile ScheduledExecutorService ticker;
    private static HudVisibilityService.HudVisibilityListener mapListener;

    private AchievementHudService() {
    }

    // ---- lifecycle ----

    /** Mounts the HUD for a ready player, or re-renders an existing one. */
    public static void onPlayerReady(Player player, PlayerRef playerRef,
                                     Ref<EntityStore> ref, Store<EntityStore> store) {
        AchievementPlugin plugin = AchievementPlugin.getInstance();
        if (plugin == null || player == null || playerRef == null) {
            return;
        }
        // Runs before any early return for an existing HUD, so a ticker stopped by shutdown is
        // recreated on the next ready player.
        start();
        UUID id = playerRef.getUuid();
        REFS.put(id, playerRef);

        AchievementHud existing = HUDS.get(id);
        if (existing != null) {
            // Already mounted: just re-render.
            DIRTY.add(id);
            return;
        }
        try {
            // The HUD is stored only after mounting succeeds, so a failed mount leaves no entry
            // and the next ready event tries again.
            AchievementHud hud = new AchievementHud(playerRef, plugin);
            hud.setMapOpen(isMapOpen(id));
            HudBridge.setHud(player, playerRef, hud, AchievementHud.HUD_KEY, AchievementHud.Z_ORDER);
            HUDS.put(id, hud);
            DIRTY.add(id);
        } catch (RuntimeException | NoClassDefFoundError e) {
            LOGGER.warning("Failed to show the achievement HUD for "
                    + playerRef.getUsername() + ": " + e.getMessage());
        }
    }

    /** Drops all per-player state. */
    public static void onDisconnect(UUID playerId) {
        if (playerId == null) {
            return;
        }
        HUDS.remove(playerId);
        REFS.remove(playerId);
        DIRTY.remove(playerId);
        QUEUES.remove(playerId);
        BANNER_UNTIL.remove(playerId);
        LAST_PUSH.remove(playerId);
    }

    // ---- producers ----

    /** Something the tracker shows changed (progress, pins, prefs). */
    public static void refresh(UUID playerId) {
        if (playerId != null) {
            DIRTY.add(playerId);
        }
    }

    /** Queue the unlock toast. Safe off-thread. */
    public static void showUnlock(UUID playerId, UnlockNotice notice) {
        if (playerId == null || notice == null || notice.achievementId() == null) {
            return;
        }
        enqueue(playerId, new AchievementHud.Unlock(notice));
    }

    /**
     * The "You have N rewards waiting" hint. Replaces an already-queued hint
     * instead of stacking a second one.
     */
    public static void showPendingHint(UUID playerId, int count) {
        // A count of zero or below queues nothing, so any already-queued hint stays in place.
        if (playerId == null || count <= 0) {
            return;
        }
        enqueue(playerId, new AchievementHud.Hint(count));
    }

    /** Plugin shutdown: stop the ticker and detach the map listener. */
    public static void shutdown() {
        synchronized (LOCK) {
            if (ticker != null) {
                ticker.shutdownNow();
            }
            // Clearing ticker lets a later start build a fresh executor instead of returning
            // through the fast path.
            ticker = null;
            if (mapListener != null) {
                try {
                    HudVisibilityService.removeListener(mapListener);
                } catch (NoClassDefFoundError e) {
                    LOGGER.fine("HudVisibilityService gone before the achievement HUD shut down");
                }
                mapListener = null;
            }
        }
        HUDS.clear();
        REFS.clear();
        DIRTY.clear();
        QUEUES.clear();
        BANNER_UNTIL.clear();
        LAST_PUSH.clear();
    }

    // ---- ticker ----

    private static void start() {
        // Unlocked fast path of double-checked locking; ticker is volatile and assigned last, so a
        // non-null value means the schedule and listener are already set up.
        if (ticker != null) {
            return;
        }
        synchronized (LOCK) {
            if (ticker != null) {
                return;
            }
            ScheduledExecutorService s = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "KS-Achievements-Hud");
                // A daemon thread does not keep the JVM alive if shutdown is never called.
                t.setDaemon(true);
                return t;
            });
            // The first run comes one period after scheduling, not immediately.
            s.scheduleAtFixedRate(AchievementHudService::tick,
                    TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);

            // Hide the tracker while the map is open, when the service is available.
            try {
                // Runs outside the ticker; it only records the map state and marks the player
                // dirty, leaving the render to the next tick.
                HudVisibilityService.HudVisibilityListener listener = (player, playerId, mapOpen) -> {
                    AchievementHud hud = HUDS.get(playerId);
                    if (hud == null) {
                        return;
                    }
                    hud.setMapOpen(mapOpen);
                    DIRTY.add(playerId);
                };
                HudVisibilityService.addListener(listener);
                mapListener = listener;
            } catch (NoClassDefFoundError e) {
                LOGGER.fine("HudVisibilityService not available - the tracker stays visible with the map open");
            }
            ticker = s;
        }
    }

    private static void tick() {
        AchievementPlugin plugin = AchievementPlugin.getInstance();
        if (plugin == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, AchievementHud> entry : HUDS.entrySet()) {
            UUID id = entry.getKey();
            AchievementHud hud = entry.getValue();
            try {
                Player player = plugin.getPlayer(id);
                World world = player != null ? player.getWorld() : null;
                // Skipping here happens before DIRTY is consumed, so a pending change survives
                // until the player is back in a world.
                if (world == null || player.wasRemoved()) {
                    continue;
                }
                boolean changed = DIRTY.remove(id);
                Long until = BANNER_UNTIL.get(id);
                // A banner is due when the shown one has expired, or when none is shown and
                // something waits in the queue.
                boolean bannerDue = (until != null && now >= until)
                        || (until == null && hasQueued(id));
                boolean periodic = (now - LAST_PUSH.getOrDefault(id, 0L)) >= PERIODIC_MS;
                if (!changed && !bannerDue && !periodic) {
                    continue;
                }
                // Stamped when the push is scheduled, not when it runs, so the periodic timer
                // restarts even if the world task later bails out.
                LAST_PUSH.put(id, now);
                world.execute(() -> {
                    // Between scheduling and running, the player may have disconnected or received
                    // a new HUD; comparing identity keeps a stale task from touching either.
                    if (HUDS.get(id) != hud || player.wasRemoved()) {
                        return;
                    }
                    try {
                        ensureMounted(player, hud);
                        advanceBanner(id, hud, System.currentTimeMillis());
                        // Example: a HUD built 400 ms before this call is still inside its 1000 ms
                        // grace, so push returns false, the player is marked dirty again, and the
                        // next tick pushes.
                        if (!hud.push()) {
                            // Inside the build grace: retry on the next tick.
                            DIRTY.add(id);
                        }
                    } catch (RuntimeException failure) {
                        LOGGER.fine("Achievement HUD refresh failed for "
                                + id + ": " + failure.getMessage());
                    }
                });
            } catch (RuntimeException e) {
                LOGGER.fine("Achievement HUD tick failed for " + id + ": " + e.getMessage());
            }
        }
    }

    // ---- re-mount guard ----

    private static void ensureMounted(Player player, AchievementHud hud) {
        try {
            // Only a HUD missing from the player is re-mounted; the same instance is reused, with
            // its map state refreshed first.
            if (!HudRemountGuard.isMissing(player, AchievementHud.HUD_KEY)) {
                return;
            }
            hud.setMapOpen(isMapOpen(player.getPlayerRef().getUuid()));
            HudBridge.setHud(player, player.getPlayerRef(), hud, AchievementHud.HUD_KEY, AchievementHud.Z_ORDER);
            LOGGER.fine("Achievement HUD re-mounted for " + player.getPlayerRef().getUsername());
        } catch (NoClassDefFoundError | RuntimeException e) {
            LOGGER.fine("Achievement HUD re-mount check failed: " + e.getMessage());
        }
    }

    private static boolean isMapOpen(UUID playerId) {
        try {
            return HudVisibilityService.isMapOpen(playerId);
        } catch (LinkageError e) {
            // Service unavailable: the tracker stays visible.
            return false;
        }
    }

    // ---- queue / banners ----

    private static void enqueue(UUID id, AchievementHud.Banner banner) {
        Deque<AchievementHud.Banner> q = QUEUES.computeIfAbsent(id, k -> new ArrayDeque<>());
        synchronized (q) {
            // The old hint is removed before the size check, so a new hint that replaces a queued
            // one never evicts an unrelated banner.
            if (banner instanceof AchievementHud.Hint) {
                // One hint, never two: drop a queued one.
                q.removeIf(b -> b instanceof AchievementHud.Hint);
            }
            // With MAX_QUEUED at 6, a seventh banner drops the oldest queued one; a banner already
            // on screen is not counted.
            if (q.size() >= HudModel.MAX_QUEUED) {
                q.pollFirst();
            }
            q.addLast(banner);
        }
        // Marking dirty makes the next tick run, and advanceBanner adopts the banner if nothing is
        // showing.
        DIRTY.add(id);
    }

    private static boolean hasQueued(UUID id) {
        Deque<AchievementHud.Banner> q = QUEUES.get(id);
        if (q == null) {
            return false;
        }
        synchronized (q) {
            return !q.isEmpty();
        }
    }

    /** Expires and adopts banners. Runs on the world thread. */
    private static void advanceBanner(UUID id, AchievementHud hud, long now) {
        Long until = BANNER_UNTIL.get(id);
        // Expiry clears the banner back to the default top of 68 and frees our lane slot so other
        // lane owners can reuse that space.
        if (until != null && now >= until) {
            BANNER_UNTIL.remove(id);
            hud.setBanner(null, 68);
            ToastLane.shared().release(id, TOAST_OWNER);
        }
        // Still true only when the current banner has not expired; after an expiry above, the
        // method falls through and adopts the next banner in the same call, with no empty frame
        // between them.
        if (BANNER_UNTIL.containsKey(id)) {
            return;
        }
        Deque<AchievementHud.Banner> q = QUEUES.get(id);
        if (q == null) {
            return;
        }
        AchievementHud.Banner next;
        synchronized (q) {
            next = q.pollFirst();
        }
        if (next == null) {
            return;
        }
        long duration = next instanceof AchievementHud.Hint
                ? HudModel.HINT_MS : HudModel.TOAST_MS;
        // The lane returns the y position for our row; a hint reserves 40 px for 7000 ms, an
        // unlock toast 84 px for 6000 ms.
        int top = ToastLane.shared().claim(id, TOAST_OWNER,
                AchievementHud.rowHeight(next), duration, now);
        hud.setBanner(next, top);
        // Example: a toast adopted at now = 10000 stays until 16000; the first tick at or after
        // 16000 sees it as due and swaps it out.
        BANNER_UNTIL.put(id, now + duration);
    }
}
