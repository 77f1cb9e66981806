// Stand-in for the core plug-in's CoreAPI (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.api;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.kyuubisoft.core.storage.MySQLPlayerDataStorage;
import com.kyuubisoft.core.storage.PlayerDataStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CoreAPI {

    @FunctionalInterface
    public interface LanguageChangeListener {
        void onLanguageChanged(PlayerRef playerRef, UUID playerId);
    }

    @FunctionalInterface
    public interface NpcPageOpener {
        void open(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store);
    }

    @FunctionalInterface
    public interface ShowcaseResetHook {
        void reset(Player player, PlayerRef playerRef);
    }

    private static final boolean DEBUG = Boolean.getBoolean("kscore.debug");
    private static final List<LanguageChangeListener> LANG_LISTENERS = new CopyOnWriteArrayList<>();
    private static final Map<UUID, String> LANGUAGES = new ConcurrentHashMap<>();
    private static final Map<String, NpcPageOpener> NPC_PAGES = new ConcurrentHashMap<>();
    private static final Map<String, ShowcaseResetHook> RESET_HOOKS = new ConcurrentHashMap<>();
    private static volatile boolean showcaseMode;

    private CoreAPI() {
    }

    public static boolean isDebug() {
        return DEBUG;
    }

    /** MariaDB storage when the ks.mysql.url setting names a local database, else null. */
    public static PlayerDataStorage getMySQLStorage() {
        return MySQLPlayerDataStorage.fromSettings();
    }

    public static void addLanguageChangeListener(LanguageChangeListener l) {
        LANG_LISTENERS.add(l);
    }

    public static void removeLanguageChangeListener(LanguageChangeListener l) {
        LANG_LISTENERS.remove(l);
    }

    /** Null = not set (the client's language applies). */
    public static String getPlayerLanguage(UUID playerId) {
        return playerId == null ? null : LANGUAGES.get(playerId);
    }

    public static void setPlayerLanguage(PlayerRef playerRef, String lang) {
        setPlayerLanguage(playerRef.getUuid(), playerRef, lang);
    }

    /** Stores the language (null or blank clears it) and fires the listeners. */
    public static void setPlayerLanguage(UUID playerId, PlayerRef playerRef, String lang) {
        if (lang == null || lang.isBlank()) LANGUAGES.remove(playerId);
        else LANGUAGES.put(playerId, lang);
        for (LanguageChangeListener l : LANG_LISTENERS) l.onLanguageChanged(playerRef, playerId);
    }

    public static void registerNpcPageOpener(String id, NpcPageOpener opener) {
        NPC_PAGES.put(id, opener);
    }

    /** Opens the page an NPC names; false when no opener has that id. */
    public static boolean openNpcPage(String id, Player player) {
        NpcPageOpener opener = NPC_PAGES.get(id);
        if (opener == null) return false;
        opener.open(player, player.getPlayerRef(), player.getReference(),
                player.getWorld().getEntityStore().getStore());
        return true;
    }

    public static void registerShowcaseResetHook(String name, ShowcaseResetHook hook) {
        RESET_HOOKS.put(name, hook);
    }

    /** Runs every reset hook for the player; returns the names of the hooks run. */
    public static List<String> runShowcaseReset(Player player) {
        List<String> ran = new ArrayList<>();
        for (Map.Entry<String, ShowcaseResetHook> e : RESET_HOOKS.entrySet()) {
            e.getValue().reset(player, player.getPlayerRef());
            ran.add(e.getKey());
        }
        return ran;
    }

    public static boolean isShowcaseMode() {
        return showcaseMode;
    }

    public static void setShowcaseMode(boolean on) {
        showcaseMode = on;
    }

    /** In showcase mode visitors are blocked unless they hold the bypass node. */
    public static boolean isShowcaseBlocked(PlayerRef playerRef) {
        return showcaseMode && (playerRef == null || !playerRef.hasPermission("ks.core.showcase.bypass"));
    }

    /** True (and tells the player) when a write is blocked by showcase mode. */
    public static boolean showcaseWriteGuard(Player player, PlayerRef playerRef) {
        if (!isShowcaseBlocked(playerRef)) return false;
        if (playerRef != null) playerRef.sendMessage(Message.raw("This is disabled in showcase mode."));
        return true;
    }
}
