package com.talmevia.achievements.kslang;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.kyuubisoft.core.api.CoreAPI;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.i18n.PluginI18n;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Per-player language scope: {@link #run} runs a body with the player's language (Core's per-player
 * choice, else the server language) as the thread's current language.
 */
public final class KsLang {

    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();
    private static final List<BiConsumer<UUID, String>> LISTENERS = new CopyOnWriteArrayList<>();
    private static final Map<String, String> KNOWN = new LinkedHashMap<>();
    static {
        KNOWN.put("en-US", "English");
        KNOWN.put("de-DE", "Deutsch");
        KNOWN.put("fr-FR", "Français");
        KNOWN.put("es-ES", "Español");
        KNOWN.put("pt-BR", "Português (Brasil)");
        KNOWN.put("it-IT", "Italiano");
        KNOWN.put("nl-NL", "Nederlands");
        KNOWN.put("pl-PL", "Polski");
        KNOWN.put("ru-RU", "Русский");
        KNOWN.put("tr-TR", "Türkçe");
        KNOWN.put("ja-JP", "日本語");
        KNOWN.put("ko-KR", "한국어");
        KNOWN.put("zh-CN", "简体中文");
    }

    private static volatile AchievementPlugin plugin;
    private static CoreAPI.LanguageChangeListener coreListener;

    private KsLang() {}

    /** Binds the plug-in; listeners of an earlier start are dropped. */
    public static synchronized void init(AchievementPlugin owner, String modId, String displayName) {
        plugin = owner;
        LISTENERS.clear();
        if (coreListener != null) CoreAPI.removeLanguageChangeListener(coreListener);
        coreListener = null;
    }

    /** Runs the body synchronously in the player's language; nested calls restore the outer one. */
    public static void run(PlayerRef playerRef, Runnable body) {
        String outer = CURRENT.get();
        CURRENT.set(getPlayerLanguage(playerRef));
        try {
            body.run();
        } finally {
            if (outer == null) CURRENT.remove();
            else CURRENT.set(outer);
        }
    }

    /** The language of the innermost {@link #run}, or null outside any. */
    public static String getCurrentLanguage() {
        return CURRENT.get();
    }

    public static String getPlayerLanguage(PlayerRef playerRef) {
        String lang = playerRef != null ? CoreAPI.getPlayerLanguage(playerRef.getUuid()) : null;
        return lang != null ? lang : serverLanguage();
    }

    /** Languages the plug-in has texts for, code -> display name. */
    public static Map<String, String> getSupportedLanguages() {
        Map<String, String> out = new LinkedHashMap<>();
        PluginI18n i18n = PluginI18n.getInstance();
        for (String code : i18n != null ? i18n.languages() : List.of("en-US")) {
            out.put(code, KNOWN.getOrDefault(code, code));
        }
        return out;
    }

    public static Map<String, String> getKnownLanguages() {
        return Collections.unmodifiableMap(KNOWN);
    }

    /** Called with (player, new language) when a player changes the language in Core. */
    public static synchronized void addChangeListener(BiConsumer<UUID, String> listener) {
        LISTENERS.add(listener);
        if (coreListener == null) {
            coreListener = (pRef, pId) -> {
                String lang = CoreAPI.getPlayerLanguage(pId);
                for (BiConsumer<UUID, String> l : LISTENERS) l.accept(pId, lang != null ? lang : serverLanguage());
            };
            CoreAPI.addLanguageChangeListener(coreListener);
        }
    }

    private static String serverLanguage() {
        AchievementPlugin p = plugin;
        return p != null && p.getAchievementConfig() != null ? p.getAchievementConfig().getLanguage() : "en-US";
    }
}
