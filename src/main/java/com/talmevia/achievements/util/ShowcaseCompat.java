package com.talmevia.achievements.util;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.kyuubisoft.core.api.CoreAPI;
import com.kyuubisoft.core.showcase.ShowcaseTexts;

/**
 * Showcase-aware wrapper for the Core {@code CoreAPI} helpers. Keeps the
 * plugin loadable when Core is absent or older: every call that does not
 * resolve falls back to no gate and default texts instead of throwing
 * NoSuchMethodError.
 */
public class ShowcaseCompat {

    /**
     * null means not yet probed. Any linkage error from a call sets this to false, so later calls
     * skip CoreAPI entirely.
     */
    private static Boolean available;

    public static boolean isShowcaseBlocked(PlayerRef playerRef) {
        if (!isAvailable()) return false;
        try {
            return CoreAPI.isShowcaseBlocked(playerRef);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            available = false;
            return false;
        }
    }

    /**
     * Returns false, which applies no guard, when Core is missing or lacks the method.
     */
    public static boolean showcaseWriteGuard(Player player, PlayerRef playerRef) {
        if (!isAvailable()) return false;
        try {
            return CoreAPI.showcaseWriteGuard(player, playerRef);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            available = false;
            return false;
        }
    }

    public static boolean isShowcaseMode() {
        if (!isAvailable()) return false;
        try {
            return CoreAPI.isShowcaseMode();
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            available = false;
            return false;
        }
    }

    /** Stand-in title for hidden player data; falls back to a generic line. */
    public static String hiddenTitle(PlayerRef viewer) {
        // These text helpers do not consult isAvailable; each one catches linkage errors on its
        // own and falls back to a default.
        try {
            return ShowcaseTexts.hiddenTitle(viewer);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            return "Player data is hidden";
        }
    }

    public static String hiddenText(PlayerRef viewer) {
        try {
            return ShowcaseTexts.hiddenText(viewer);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            return "";
        }
    }

    /** Probes once whether CoreAPI and its showcase methods are present, and caches the result. */
    private static boolean isAvailable() {
        if (available == null) {
            try {
                // Only isShowcaseBlocked is probed. If one of the other methods is missing, the
                // per-call catch handles it.
                Class.forName("com.kyuubisoft.core.api.CoreAPI")
                        .getMethod("isShowcaseBlocked", PlayerRef.class);
                available = true;
            } catch (Exception | NoClassDefFoundError e) {
                available = false;
            }
        }
        return available;
    }
}
