package com.talmevia.achievements.service.players;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.util.ShowcaseCompat;
import com.kyuubisoft.core.api.CoreAPI;

import java.util.function.Predicate;

/**
 * The single place that decides who may see and change players/achievements.
 * The decisions go through rules(), which only takes a permission predicate.
 */
public final class AchAdminAccess {

    public static final String ADMIN = "ks.achievements.admin";
    public static final String CONSOLE = "ks.core.admin.dialog.console";

    private AchAdminAccess() {}

    /**
     * mayWrite and mayConsole both require mayAdmin; mayView holds without it only in showcase
     * mode.
     */
    public record Rules(boolean mayAdmin, boolean mayWrite, boolean mayConsole, boolean mayView) {}

    public static boolean mayAdmin(PlayerRef playerRef) {
        // A null player gets no capability, so these checks never throw on null.
        return playerRef != null && rules(playerRef::hasPermission, false).mayAdmin();
    }

    /**
     * Viewing is open in showcase mode. Otherwise it needs ks.achievements.admin.
     */
    public static boolean mayView(PlayerRef playerRef) {
        return playerRef != null
                && rules(playerRef::hasPermission, false, showcaseMode()).mayView();
    }

    public static boolean mayWrite(PlayerRef playerRef) {
        return playerRef != null
                && rules(playerRef::hasPermission, ShowcaseCompat.isShowcaseBlocked(playerRef)).mayWrite();
    }

    public static boolean mayConsole(PlayerRef playerRef) {
        return playerRef != null && rules(playerRef::hasPermission, false).mayConsole();
    }

    /**
     * The deny methods return true when access is refused, after the player has been told; callers
     * just stop.
     */
    public static boolean denyOpen(PlayerRef playerRef) {
        if (mayAdmin(playerRef)) return false;
        sendNoPermission(playerRef);
        return true;
    }

    public static boolean denyView(PlayerRef playerRef) {
        if (mayView(playerRef)) return false;
        sendNoPermission(playerRef);
        return true;
    }

    public static boolean denyWrite(PlayerRef playerRef) {
        if (mayWrite(playerRef)) return false;
        sendNoPermission(playerRef);
        return true;
    }

    private static void sendNoPermission(PlayerRef playerRef) {
        if (playerRef == null) return;
        try {
            AchievementPlugin plugin = AchievementPlugin.getInstance();
            String text = plugin != null && plugin.getService() != null
                    ? plugin.getService().getLocalizedFor(playerRef, "cmd.error.no_permission")
                    : "No permission";
            playerRef.sendMessage(Message.raw(text).color("#FF5555"));
        } catch (RuntimeException ignored) {
        }
    }

    /** Pure decision core: permissions + showcase flag -> capabilities. */
    public static Rules rules(Predicate<String> permission, boolean showcaseBlocked) {
        return rules(permission, showcaseBlocked, false);
    }

    /**
     * @param showcaseMode when true, viewing is allowed without the admin
     *     permission (showcaseBlocked still keeps every mutation behind the role).
     */
    public static Rules rules(Predicate<String> permission, boolean showcaseBlocked, boolean showcaseMode) {
        boolean admin = permission != null
                && permission.test(ADMIN);
        // Console needs both the admin permission and this one.
        boolean console = admin && permission.test(CONSOLE);
        boolean mayWrite = admin && !showcaseBlocked;
        boolean mayView = admin || showcaseMode;
        return new Rules(admin, mayWrite, console, mayView);
    }

    /**
     * The core's showcase flag; false when the core does not provide it.
     */
    private static boolean showcaseMode() {
        try {
            return CoreAPI.isShowcaseMode();
        } catch (LinkageError ignored) {
            return false;
        }
    }
}
