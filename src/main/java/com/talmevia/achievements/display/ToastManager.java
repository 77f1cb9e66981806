package com.talmevia.achievements.display;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.service.AchievementService;
import com.kyuubisoft.core.util.HudBridge;

import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Manages the toast queue per player.
 * Shows one toast at a time and queues additional ones.
 */
public class ToastManager {

    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");
    /**
     * One daemon thread runs every hide timer and the 300 ms gaps, and it does not keep the JVM
     * alive.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "AchievementToast-Scheduler");
        t.setDaemon(true);
        return t;
    });

    // Per-player toast queues
    private static final Map<UUID, Queue<PendingToast>> TOAST_QUEUES = new ConcurrentHashMap<>();
    // Track active hide tasks to be able to cancel them
    private static final Map<UUID, ScheduledFuture<?>> ACTIVE_HIDE_TASKS = new ConcurrentHashMap<>();
    // Track if a toast is currently showing
    private static final Map<UUID, Boolean> TOAST_ACTIVE = new ConcurrentHashMap<>();

    /**
     * Represents a pending toast notification.
     */
    private static class PendingToast {
        final Player player;
        final PlayerRef playerRef;
        final AchievementService service;
        final AchievementDefinition achievement;
        final int durationMs;

        PendingToast(Player player, PlayerRef playerRef, AchievementService service,
                     AchievementDefinition achievement, int durationMs) {
            this.player = player;
            this.playerRef = playerRef;
            this.service = service;
            this.achievement = achievement;
            this.durationMs = durationMs;
        }
    }

    /**
     * Queue a toast notification for a player.
     * If no toast is currently showing, shows it immediately.
     * Otherwise, queues it for later.
     */
    public static synchronized void queueToast(Player player, PlayerRef playerRef, AchievementService service,
                                   AchievementDefinition achievement, int durationMs) {
        UUID playerId = playerRef.getUuid();
        PendingToast pending = new PendingToast(player, playerRef, service, achievement, durationMs);

        // Add to queue
        TOAST_QUEUES.computeIfAbsent(playerId, k -> new ConcurrentLinkedQueue<>()).add(pending);
        LOGGER.fine("Queued toast for " + achievement.getId() + " (queue size: " +
                TOAST_QUEUES.get(playerId).size() + ")");

        // If no toast is active, start showing the queue
        if (!TOAST_ACTIVE.getOrDefault(playerId, false)) {
            // The chain starts only when nothing is showing. Otherwise the running hide timer
            // picks this toast up after the current one.
            showNextToast(playerId);
        }
    }

    /**
     * Shows the next toast from the queue.
     */
    private static synchronized void showNextToast(UUID playerId) {
        Queue<PendingToast> queue = TOAST_QUEUES.get(playerId);
        // An empty or missing queue clears the active flag, which ends the chain. The next
        // queueToast starts it again.
        if (queue == null || queue.isEmpty()) {
            TOAST_ACTIVE.put(playerId, false);
            return;
        }

        PendingToast pending = queue.poll();
        if (pending == null) {
            TOAST_ACTIVE.put(playerId, false);
            return;
        }

        // The flag is set before handing work to the world thread, so later queueToast calls only
        // enqueue.
        TOAST_ACTIVE.put(playerId, true);

        try {
            Player player = pending.player;
            // If the player has no world, this toast is dropped and the next one is tried right
            // away.
            if (player.getWorld() == null) {
                showNextToast(playerId);
                return;
            }

            player.getWorld().execute(() -> {
                try {
                    AchievementToastHud toast = new AchievementToastHud(
                            pending.playerRef, pending.player, pending.service, pending.achievement, AchievementToastHud.Z_ORDER);

                    HudBridge.setHud(pending.player, pending.playerRef,
                            toast, AchievementToastHud.HUD_KEY, AchievementToastHud.Z_ORDER);

                    LOGGER.fine("Showing toast for " + pending.achievement.getId());

                    // Schedule hiding this toast and showing next
                    ScheduledFuture<?> hideTask = SCHEDULER.schedule(() -> {
                        hideAndShowNext(playerId, pending.player, pending.playerRef);
                    }, pending.durationMs, TimeUnit.MILLISECONDS);

                    // Cancel any previous task
                    ScheduledFuture<?> oldTask = ACTIVE_HIDE_TASKS.put(playerId, hideTask);
                    if (oldTask != null) {
                        oldTask.cancel(false);
                    }
                } catch (Exception e) {
                    LOGGER.fine("Failed to show toast: " + e.getMessage());
                    // Try next in queue
                    TOAST_ACTIVE.put(playerId, false);
                    showNextToast(playerId);
                }
            });
        } catch (Exception e) {
            LOGGER.fine("Failed to schedule toast: " + e.getMessage());
            TOAST_ACTIVE.put(playerId, false);
            showNextToast(playerId);
        }
    }

    /**
     * Hides the current toast and shows the next one in queue.
     */
    private static void hideAndShowNext(UUID playerId, Player player, PlayerRef playerRef) {
        // Removed first, so clearPlayerToasts will not cancel a timer that is already running.
        ACTIVE_HIDE_TASKS.remove(playerId);

        try {
            if (player.getWorld() != null) {
                // After hiding, the next toast is shown 300 ms later from the scheduler thread.
                player.getWorld().execute(() -> {
                    try {
                        // Remove the toast HUD
                        HudBridge.hideHud(player, playerRef, AchievementToastHud.HUD_KEY);

                        // Small delay before showing next toast
                        SCHEDULER.schedule(() -> showNextToast(playerId), 300, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        LOGGER.fine("Could not hide toast: " + e.getMessage());
                        TOAST_ACTIVE.put(playerId, false);
                        showNextToast(playerId);
                    }
                });
            } else {
                // With no world, hiding is skipped and the queue keeps draining.
                TOAST_ACTIVE.put(playerId, false);
                showNextToast(playerId);
            }
        } catch (Exception e) {
            LOGGER.fine("Could not hide toast: " + e.getMessage());
            TOAST_ACTIVE.put(playerId, false);
            showNextToast(playerId);
        }
    }

    /**
     * Clears all pending toasts for a player.
     */
    public static void clearPlayerToasts(UUID playerId) {
        // Any pending delayed showNextToast then finds no queue and stops.
        Queue<PendingToast> queue = TOAST_QUEUES.remove(playerId);
        if (queue != null) {
            queue.clear();
        }
        ScheduledFuture<?> task = ACTIVE_HIDE_TASKS.remove(playerId);
        if (task != null) {
            task.cancel(false);
        }
        TOAST_ACTIVE.remove(playerId);
    }

    /**
     * Cancels pending hide tasks, clears all state and shuts down the scheduler.
     */
    public static void shutdown() {
        // cancel(false) lets a running task finish. The static scheduler cannot be restarted after
        // shutdown.
        for (ScheduledFuture<?> task : ACTIVE_HIDE_TASKS.values()) {
            task.cancel(false);
        }
        ACTIVE_HIDE_TASKS.clear();
        TOAST_QUEUES.clear();
        TOAST_ACTIVE.clear();
        SCHEDULER.shutdown();
    }
}
