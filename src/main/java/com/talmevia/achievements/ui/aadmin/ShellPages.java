package com.talmevia.achievements.ui.aadmin;

import com.talmevia.achievements.settings.AchievementKsSettings;
import com.kyuubisoft.core.registry.ModMenuRegistry;

import java.util.logging.Logger;

/**
 * Opens external pages from the admin shell: the Lootbag admin from the KS
 * menu registry and the KS settings pages.
 */
public final class ShellPages {

    /**
     * Same logger name as ShellSearch, so both write to one logger.
     */
    private static final Logger LOGGER = Logger.getLogger("Achievement Admin");

    /** Menu id of the Lootbag admin. */
    static final String LOOTBAG_ENTRY = "lootbag";
    /** Permission node required to open the Lootbag admin. */
    static final String LOOTBAG_ADMIN = "ks.lootbag.admin";

    private ShellPages() {}

    /**
     * Opens the Lootbag admin in place of the admin window. Returns
     * {@code false} once it has been opened, {@code true} when the admin
     * window stays and shows a status text instead.
     */
    static boolean openLootbags(AdminCtx c) {
        try {
            ModMenuRegistry.ModMenuEntry entry = ModMenuRegistry.getEntry(LOOTBAG_ENTRY);
            // A missing entry and an entry without an opener both count as Lootbag being off.
            if (entry == null || entry.opener() == null) {
                c.status(c.t("aadmin.status.lootbag_off"), Tone.WARN);
                return true;
            }
            if (!c.playerRef().hasPermission(LOOTBAG_ADMIN)) {
                c.status(c.t("aadmin.status.lootbag_no_perm", LOOTBAG_ADMIN), Tone.WARN);
                return true;
            }
            // Close the admin page only after the checks passed.
            c.openPage(null);
            entry.opener().open(c.player(), c.playerRef(), c.ref(), c.store());
            return false;
        } catch (LinkageError | RuntimeException e) {
            // LinkageError: the Lootbag API may be missing or incompatible.
            LOGGER.warning("Achievement admin: Lootbag admin could not open: " + e);
            c.status(c.t("aadmin.status.lootbag_off"), Tone.WARN);
            return true;
        }
    }

    /**
     * Opens the KS settings at the given page in place of the admin window.
     * Same return contract as {@link #openLootbags}.
     */
    public static boolean openKsSettings(AdminCtx c, String page) {
        try {
            // There is no pre-check here; openPage(null) runs first, so a failure in open() comes
            // after it.
            c.openPage(null);
            AchievementKsSettings.open(c.player(), c.playerRef(), c.ref(), c.store(), page);
            return false;
        } catch (LinkageError | RuntimeException e) {
            // Logged at fine only, unlike the Lootbag failure, which is a warning.
            LOGGER.fine("Achievement admin: KS settings not available: " + e);
            c.status(c.t("aadmin.status.kssettings_off"), Tone.WARN);
            return true;
        }
    }
}
