/*
 * Exposes the achievement system to other mods through one static instance that init creates and
 * getInstance or isAvailable read, so callers must check availability first. Most player queries
 * fetch PlayerAchievementData through the plugin's service and fall back to false, 0, an empty
 * collection or null when the service or data is absent. Metadata queries read the plugin's
 * achievement config. Grants, revokes and increments go through the service, while setProgress and
 * point changes write to the player data directly. Unlock and progress listeners sit in
 * copy-on-write lists that notifyUnlock and notifyProgress walk, and trigger-source names live in
 * a static set shared by every instance.
 */
package com.talmevia.achievements.api;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.service.AchievementService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

/**
 * Public API for other mods to interact with achievements.
 *
 * <pre>{@code
 * if (AchievementAPI.isAvailable()) {
 *     AchievementAPI api = AchievementAPI.getInstance();
 *     boolean has = api.hasAchievement(player, "first_blocks_mined");
 *     api.incrementProgress(player, "blocks_mined", 10);
 * }
 * }</pre>
 */
public class AchievementAPI {

    private static final Logger LOGGER = Logger.getLogger("AchievementAPI");
    /**
     * Set by init; each later call to init replaces it, and it stays null until the first call.
     */
    private static AchievementAPI instance;
    private final AchievementPlugin plugin;
    /**
     * Copy-on-write lists let the notify loops iterate a snapshot, so adding or removing a
     * listener during a notification does not throw ConcurrentModificationException.
     */
    private final List<BiConsumer<Player, String>> unlockListeners = new CopyOnWriteArrayList<>();
    private final List<BiConsumer<Player, String>> progressListeners = new CopyOnWriteArrayList<>();

    private AchievementAPI(AchievementPlugin plugin) {
        this.plugin = plugin;
    }

    /** Initialize the API. Called internally during plugin startup. */
    public static void init(AchievementPlugin plugin) {
        // A new instance starts with empty listener lists, so listeners registered on a previous
        // instance are not carried over.
        instance = new AchievementAPI(plugin);
        LOGGER.info("AchievementAPI initialized");
    }

    /** @return the API instance, or null if not yet initialized */
    public static AchievementAPI getInstance() {
        return instance;
    }

    /** @return true if the API is available */
    public static boolean isAvailable() {
        return instance != null;
    }

    // ===== Achievement Checking =====

    public boolean hasAchievement(Player player, String achievementId) {
        PlayerAchievementData data = getPlayerData(player);
        // Missing data, because the service is not ready or knows no such player, reads as not
        // unlocked.
        return data != null && data.hasUnlocked(achievementId);
    }

    public boolean hasAchievement(UUID playerId, String achievementId) {
        // The UUID must resolve to a player through the plugin; if it does not, the answer is
        // false without looking at any stored data.
        Player player = plugin.getPlayer(playerId);
        return player != null && hasAchievement(player, achievementId);
    }

    // ===== Progress Querying =====

    public int getProgress(Player player, String achievementId) {
        PlayerAchievementData data = getPlayerData(player);
        return data != null ? data.getProgress(achievementId) : 0;
    }

    public int getRequiredProgress(String achievementId) {
        AchievementDefinition def = plugin.getAchievementConfig().getAchievement(achievementId);
        // The goal is the trigger's count, so a trigger with count 100 returns 100; -1 separates
        // an unknown id or a trigger-less definition from any real count.
        if (def != null && def.getTrigger() != null) {
            return def.getTrigger().getCount();
        }
        return -1;
    }

    // ===== Achievement Data =====

    public Set<String> getUnlockedAchievements(Player player) {
        PlayerAchievementData data = getPlayerData(player);
        // Set.copyOf hands back an unmodifiable snapshot, so the caller cannot change the stored
        // unlocked set through it.
        return data != null ? Set.copyOf(data.getUnlocked()) : Collections.emptySet();
    }

    public int getUnlockedCount(Player player) {
        PlayerAchievementData data = getPlayerData(player);
        if (data == null) return 0;

        // Count only unlocked that still exist
        int count = 0;
        // Walks the active definitions rather than the unlocked ids, so ids unlocked earlier that
        // are no longer active are not counted: unlocked {a, b, old} with active {a, b, c} gives
        // 2.
        for (AchievementDefinition def : plugin.getAchievementConfig().getActiveAchievements()) {
            if (data.hasUnlocked(def.getId())) {
                count++;
            }
        }
        return count;
    }

    public int getTotalAchievementCount() {
        // Uses the same active list as getUnlockedCount, so the two give a consistent
        // unlocked-of-total pair.
        return plugin.getAchievementConfig().getActiveAchievements().size();
    }

    public long getUnlockTimestamp(Player player, String achievementId) {
        PlayerAchievementData data = getPlayerData(player);
        // Returns 0 when there is no data, the same value the data method's result is compared
        // against for "no timestamp" by callers.
        return data != null ? data.getUnlockTimestamp(achievementId) : 0;
    }

    // ===== Achievement Metadata =====

    public List<String> getAllAchievementIds() {
        List<String> ids = new ArrayList<>();
        // Reads getAchievements, not the active list used by the counts above, so this list and
        // getTotalAchievementCount can differ.
        for (AchievementDefinition def : plugin.getAchievementConfig().getAchievements()) {
            ids.add(def.getId());
        }
        return ids;
    }

    public List<String> getAchievementsByCategory(String category) {
        List<String> ids = new ArrayList<>();
        for (AchievementDefinition def : plugin.getAchievementConfig().getAchievements()) {
            // The argument is on the left of equals, so definitions with a null category simply do
            // not match, while a null category argument throws NullPointerException.
            if (category.equals(def.getCategory())) {
                ids.add(def.getId());
            }
        }
        return ids;
    }

    public boolean achievementExists(String achievementId) {
        return plugin.getAchievementConfig().getAchievement(achievementId) != null;
    }

    // ===== Title Integration =====

    /** @return the achievement id whose title is shown, or null if untitled */
    public String getActiveTitle(Player player) {
        PlayerAchievementData data = getPlayerData(player);
        return data != null ? data.getActiveTitle() : null;
    }

    /** @return the shown achievement's raw title id, or null */
    public String getActiveTitleId(Player player) {
        String achievementId = getActiveTitle(player);
        // Null comes back when there is no active title, when the id no longer has a definition,
        // or when the definition has no title.
        AchievementDefinition def = achievementId != null
                ? plugin.getAchievementConfig().getAchievement(achievementId) : null;
        return def != null && def.getTitle() != null ? def.getTitle().getId() : null;
    }

    public Set<String> getUnlockedTitles(Player player) {
        Set<String> titles = new HashSet<>();
        PlayerAchievementData data = getPlayerData(player);
        if (data == null) return titles;

        // Unlocked ids whose definitions are gone or carry no title id are skipped, and the set
        // merges title ids that several achievements share.
        for (String achievementId : data.getUnlocked()) {
            AchievementDefinition def = plugin.getAchievementConfig().getAchievement(achievementId);
            if (def != null && def.getTitle() != null && def.getTitle().getId() != null) {
                titles.add(def.getTitle().getId());
            }
        }
        return titles;
    }

    // ===== Achievement Granting (Admin/API) =====

    public boolean grantAchievement(Player player, String achievementId) {
        // Order matters: an unknown id is logged and refused, an owned one is refused silently,
        // and only then does the service grant; a missing service also gives false.
        if (!achievementExists(achievementId)) {
            LOGGER.warning("Cannot grant non-existent achievement: " + achievementId);
            return false;
        }
        if (hasAchievement(player, achievementId)) {
            return false;  // Already has it
        }
        AchievementService service = plugin.getService();
        if (service != null) {
            return service.grantAchievement(player, achievementId, true);
        }
        return false;
    }

    public boolean revokeAchievement(Player player, String achievementId) {
        // Success means the service returned a non-empty result; an empty one counts as nothing
        // revoked.
        if (!hasAchievement(player, achievementId)) return false;
        AchievementService service = plugin.getService();
        if (service == null) return false;
        return !service.revokeAchievement(player, achievementId, false).isEmpty();
    }

    public void setProgress(Player player, String achievementId, int progress) {
        PlayerAchievementData data = getPlayerData(player);
        if (data != null) {
            // Bypasses the service, and does nothing when no data is available.
            data.setProgress(achievementId, progress);
        }
    }

    public int incrementProgress(Player player, String achievementId, int amount) {
        // Increments the named achievement; achievements that use the id as their
        // trigger type receive the trigger as well.
        AchievementService service = plugin.getService();
        // Null service, player or id returns 0 without side effects; unlike processTrigger, the
        // amount is not checked here.
        if (service == null || player == null || achievementId == null) {
            return 0;
        }
        AchievementDefinition def = plugin.getAchievementConfig().getAchievement(achievementId);
        // When the id names an achievement, that achievement gets the amount directly, and any
        // achievements using the id as a trigger type receive the trigger with the named one
        // excluded, so it is not counted twice. For example, "blocks_mined" with 10 adds 10 to
        // that achievement and then fires its trigger for the rest. The returned value is the
        // service's progress for the named achievement.
        if (def != null) {
            int progress = service.incrementSingle(player, def, amount);
            if (!plugin.getAchievementConfig().getAchievementsByTrigger(achievementId).isEmpty()) {
                service.processTriggerExcept(player, achievementId, def.getId(), amount);
            }
            return progress;
        }
        // Not an achievement id: treat it as a custom trigger type.
        if (!plugin.getAchievementConfig().getAchievementsByTrigger(achievementId).isEmpty()) {
            service.processTrigger(player, achievementId, null, amount);
        }
        return 0;
    }

    /** Fires a trigger of the given type for a player. */
    public void processTrigger(Player player, String triggerType, String target, int amount) {
        AchievementService service = plugin.getService();
        // Calls with a null player or type, or an amount of zero or less, are silently ignored.
        if (service != null && player != null && triggerType != null && amount > 0) {
            service.processTrigger(player, triggerType, target, amount);
        }
    }

    // ==== Trigger sources ======

    /** Lowercased names of the registered trigger-source modules. */
    private static final Set<String> TRIGGER_SOURCES = ConcurrentHashMap.newKeySet();

    /** Registers a trigger-source module by name (case-insensitive). */
    public void registerTriggerSource(String mod) {
        if (mod != null && !mod.isBlank()) {
            // Stored trimmed and lowercased with Locale.ROOT, so " MyMod " and "mymod" are one
            // entry regardless of the JVM's default locale; null or blank names are rejected.
            TRIGGER_SOURCES.add(mod.trim().toLowerCase(java.util.Locale.ROOT));
        }
    }

    /** Unregisters a trigger-source module by name (case-insensitive). */
    public void unregisterTriggerSource(String mod) {
        if (mod != null) {
            // Applies the same normalization as registration so that the removal matches the
            // stored form.
            TRIGGER_SOURCES.remove(mod.trim().toLowerCase(java.util.Locale.ROOT));
        }
    }

    /** @return true when the named trigger-source module is registered. */
    public static boolean triggerSourcePresent(String mod) {
        // Static so other code can check a source without holding an API instance; the name is
        // normalized as on registration.
        return mod != null && TRIGGER_SOURCES.contains(mod.trim().toLowerCase(java.util.Locale.ROOT));
    }

    // ===== Event Listeners =====

    public void onAchievementUnlock(BiConsumer<Player, String> listener) {
        unlockListeners.add(listener);
    }

    public void removeUnlockListener(BiConsumer<Player, String> listener) {
        unlockListeners.remove(listener);
    }

    public void onProgressUpdate(BiConsumer<Player, String> listener) {
        progressListeners.add(listener);
    }

    public void removeProgressListener(BiConsumer<Player, String> listener) {
        progressListeners.remove(listener);
    }

    /** Called by the plugin when an achievement is unlocked. Notifies API listeners. */
    public void notifyUnlock(Player player, String achievementId) {
        // Each listener runs in its own try, so one that throws neither stops the others nor
        // reaches the caller; only its message is logged.
        for (BiConsumer<Player, String> listener : unlockListeners) {
            try {
                listener.accept(player, achievementId);
            } catch (Exception e) {
                LOGGER.warning("Error in unlock listener: " + e.getMessage());
            }
        }
    }

    /** Called by the plugin when progress updates. Notifies API listeners. */
    public void notifyProgress(Player player, String achievementId) {
        for (BiConsumer<Player, String> listener : progressListeners) {
            try {
                listener.accept(player, achievementId);
            } catch (Exception e) {
                LOGGER.warning("Error in progress listener: " + e.getMessage());
            }
        }
    }

    // ===== Stats Access =====

    public int getTotalBlocksMined(Player player) {
        PlayerAchievementData data = getPlayerData(player);
        return data != null ? data.getStats().getTotalBlocksMined() : 0;
    }

    public int getTotalBlocksPlaced(Player player) {
        PlayerAchievementData data = getPlayerData(player);
        return data != null ? data.getStats().getTotalBlocksPlaced() : 0;
    }

    public int getTotalMobKills(Player player) {
        PlayerAchievementData data = getPlayerData(player);
        return data != null ? data.getStats().getTotalMobKills() : 0;
    }

    public long getPlaytimeMinutes(Player player) {
        PlayerAchievementData data = getPlayerData(player);
        // Reads the playtimeMinutes field of the stats directly rather than through a getter like
        // the other stats.
        return data != null ? data.getStats().playtimeMinutes : 0;
    }

    // ===== Achievement Points =====

    public int getAchievementPoints(Player player) {
        PlayerAchievementData data = getPlayerData(player);
        return data != null ? data.getAchievementPoints() : 0;
    }

    public void addAchievementPoints(Player player, int amount) {
        PlayerAchievementData data = getPlayerData(player);
        if (data != null) {
            // The amount is passed on unchecked; with no data the call does nothing.
            data.addAchievementPoints(amount);
        }
    }

    public boolean spendAchievementPoints(Player player, int amount) {
        PlayerAchievementData data = getPlayerData(player);
        // False when there is no data; otherwise the data's own answer is returned.
        return data != null && data.spendAchievementPoints(amount);
    }

    public boolean setActiveTitle(Player player, String titleId) {
        PlayerAchievementData data = getPlayerData(player);
        if (data == null) return false;

        // A null or blank id clears the title instead of setting one.
        if (titleId == null || titleId.isBlank()) {
            data.removeTitle();
        } else {
            // An id that is an unlocked, still-defined achievement is used as is; otherwise the
            // book service maps it to an unlocked source achievement, and a null from there
            // refuses the request before anything changes. What gets stored is therefore an
            // achievement id, not a title id.
            String achievementId = data.hasUnlocked(titleId)
                    && plugin.getAchievementConfig().getAchievement(titleId) != null
                    ? titleId : plugin.getBookService().unlockedSourceOf(data, titleId);
            if (achievementId == null) return false;
            data.setActiveTitle(achievementId);
        }

        // The refresh follows both clearing and setting, and is skipped when there is no display
        // manager; the stored change stands either way.
        if (plugin.getTitleDisplayManager() != null) {
            plugin.getTitleDisplayManager().refreshTitle(player);
        }
        return true;
    }

    public String getTitleDisplayName(Player player, String titleId) {
        AchievementService service = plugin.getService();
        // Without a service, the raw title id is returned as the display name.
        return service != null ? service.getLocalizedTitle(player, titleId) : titleId;
    }

    // ===== Internal Helpers =====

    private PlayerAchievementData getPlayerData(Player player) {
        // Single path to player data, returning null whenever the service is not yet available.
        AchievementService service = plugin.getService();
        return service != null ? service.getPlayerData(player) : null;
    }
}
