package com.talmevia.achievements.integration;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.kyuubisoft.core.api.CoreAPI;

import java.lang.reflect.Method;
import java.util.logging.Logger;

/**
 * Integration with the Multiple HUD (MHUD) mod.
 * Allows the achievement system to coexist with other HUD mods.
 *
 * We use setCustomHud to register our HUD with a unique identifier.
 */
public class MHUDIntegration {

    private static final Logger LOGGER = Logger.getLogger("Lumenworks Achievements");

    // Our unique HUD identifier for MHUD (toast notifications - main HUD)
    private static final String HUD_IDENTIFIER = "Lumenworks_Achievements";

    // Achievement Tracker HUD identifier
    public static final String TRACKER_HUD_IDENTIFIER = "Lumenworks_AchievementTracker";

    // State tracking
    private static boolean available = false;
    private static boolean checked = false;
    private static Object mhudInstance = null;
    private static Method setCustomHudMethod = null;
    private static Method hideCustomHudMethod = null;

    /**
     * Check if MHUD is available on this server.
     */
    public static boolean isAvailable() {
        if (!checked) {
            checkAvailability();
        }
        return available;
    }

    private static void checkAvailability() {
        // checked is set before the lookup so a missing class or method is never probed again.
        // Only the null-instance branch below clears it.
        checked = true;

        try {
            // Check if the MHUD class exists
            Class<?> multipleHudClass = Class.forName("com.buuz135.mhud.MultipleHUD");

            // Get the singleton instance
            Method getInstanceMethod = multipleHudClass.getMethod("getInstance");
            mhudInstance = getInstanceMethod.invoke(null);

            // getInstance can return null before MHUD has started. Clearing checked makes the next
            // isAvailable call probe again instead of caching false.
            if (mhudInstance == null) {
                if (CoreAPI.isDebug()) {
                    LOGGER.info("MHUD found but not yet initialized - will retry later");
                }
                // Reset checked so we can retry later
                checked = false;
                return;
            }

            // Find setCustomHud method: (Player, PlayerRef, String, CustomUIHud)
            setCustomHudMethod = multipleHudClass.getMethod("setCustomHud",
                Player.class, PlayerRef.class, String.class, CustomUIHud.class);

            // Find hideCustomHud method: (Player, String) or (Player, PlayerRef, String)
            try {
                // The two-argument overload is preferred, and the three-argument one is looked up
                // only when it is absent. The hide methods choose how to call it by its parameter
                // count.
                hideCustomHudMethod = multipleHudClass.getMethod("hideCustomHud",
                    Player.class, String.class);
            } catch (NoSuchMethodException e) {
                // Try alternative signature with PlayerRef
                hideCustomHudMethod = multipleHudClass.getMethod("hideCustomHud",
                    Player.class, PlayerRef.class, String.class);
            }

            // This is set only after both methods resolved, so a caller that passes isAvailable
            // never invokes a null Method.
            available = true;

            if (CoreAPI.isDebug()) {
                LOGGER.info("MHUD integration enabled - using Multiple HUD system for toast notifications");
            }

        } catch (ClassNotFoundException e) {
            // MHUD not installed - this is fine, we'll use standard HUD
            LOGGER.fine("MHUD not found - using standard HUD system");
            available = false;
        } catch (Exception e) {
            // Any other reflection failure disables the integration for the rest of the run,
            // because checked stays true.
            LOGGER.warning("MHUD found but integration failed: " + e.getMessage());
            available = false;
        }
    }

    /**
     * Set the achievement toast HUD for a player via MHUD.
     * Falls back silently if MHUD not available.
     *
     * @param player The Player entity
     * @param playerRef The PlayerRef
     * @param hud The CustomUIHud to display
     * @return true if successfully set via MHUD, false otherwise
     */
    public static boolean setCustomHud(Player player, PlayerRef playerRef, CustomUIHud hud) {
        // False tells the caller to fall back to the standard HUD.
        if (!isAvailable()) {
            return false;
        }

        try {
            // Argument order must match the resolved signature (Player, PlayerRef, String,
            // CustomUIHud): identifier before the HUD.
            setCustomHudMethod.invoke(mhudInstance, player, playerRef, HUD_IDENTIFIER, hud);
            LOGGER.fine("Set HUD via MHUD: " + HUD_IDENTIFIER);
            return true;
        } catch (Exception e) {
            // Any invocation failure, including an exception thrown inside MHUD, is logged and
            // returned as false rather than propagated.
            LOGGER.warning("Failed to set HUD via MHUD: " + e.getMessage());
            return false;
        }
    }

    /**
     * Hide the achievement toast HUD for a player via MHUD.
     * Falls back silently if MHUD not available.
     *
     * @param player The Player entity
     * @param playerRef The PlayerRef
     * @return true if successfully hidden via MHUD, false otherwise
     */
    public static boolean hideCustomHud(Player player, PlayerRef playerRef) {
        if (!isAvailable()) {
            return false;
        }

        try {
            // Try to call with the appropriate number of parameters
            int paramCount = hideCustomHudMethod.getParameterCount();
            // A count of 2 means the (Player, String) overload was resolved; otherwise it is
            // (Player, PlayerRef, String) and playerRef is passed too.
            if (paramCount == 2) {
                hideCustomHudMethod.invoke(mhudInstance, player, HUD_IDENTIFIER);
            } else {
                hideCustomHudMethod.invoke(mhudInstance, player, playerRef, HUD_IDENTIFIER);
            }
            LOGGER.fine("Hidden HUD via MHUD: " + HUD_IDENTIFIER);
            return true;
        } catch (Exception e) {
            LOGGER.warning("Failed to hide HUD via MHUD: " + e.getMessage());
            return false;
        }
    }

    /**
     * Set a custom HUD with a specific identifier via MHUD.
     *
     * @param player The Player entity
     * @param playerRef The PlayerRef
     * @param hud The CustomUIHud to display
     * @param identifier The MHUD identifier for this HUD
     * @return true if successfully set via MHUD
     */
    public static boolean setCustomHud(Player player, PlayerRef playerRef, CustomUIHud hud, String identifier) {
        if (!isAvailable()) {
            return false;
        }

        try {
            // Same call as the toast variant, with the caller's identifier, so each HUD can be
            // shown and hidden independently.
            setCustomHudMethod.invoke(mhudInstance, player, playerRef, identifier, hud);
            LOGGER.fine("Set HUD via MHUD: " + identifier);
            return true;
        } catch (Exception e) {
            LOGGER.warning("Failed to set HUD via MHUD (" + identifier + "): " + e.getMessage());
            return false;
        }
    }

    /**
     * Hide a custom HUD with a specific identifier via MHUD.
     *
     * @param player The Player entity
     * @param playerRef The PlayerRef
     * @param identifier The MHUD identifier for this HUD
     * @return true if successfully hidden via MHUD
     */
    public static boolean hideCustomHud(Player player, PlayerRef playerRef, String identifier) {
        if (!isAvailable()) {
            return false;
        }

        try {
            int paramCount = hideCustomHudMethod.getParameterCount();
            // A count of 2 means the (Player, String) overload, in which playerRef is unused.
            if (paramCount == 2) {
                hideCustomHudMethod.invoke(mhudInstance, player, identifier);
            } else {
                hideCustomHudMethod.invoke(mhudInstance, player, playerRef, identifier);
            }
            LOGGER.fine("Hidden HUD via MHUD: " + identifier);
            return true;
        } catch (Exception e) {
            LOGGER.warning("Failed to hide HUD via MHUD (" + identifier + "): " + e.getMessage());
            return false;
        }
    }

    /**
     * Get the HUD identifier used for MHUD integration.
     */
    public static String getHudIdentifier() {
        return HUD_IDENTIFIER;
    }
}
