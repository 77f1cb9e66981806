package com.talmevia.achievements.settings;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.kyuubisoft.core.settings.KsSettingsRegistry;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.book.HudPrefs;
import com.talmevia.achievements.kslang.KsLang;
import com.talmevia.achievements.ui.book.BookText;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The plug-in's sections in Core's shared settings window: the language and the tracker HUD
 * options of the book's settings popup.
 */
public final class AchievementKsSettings {

    private static final String MOD_ID = "achievements";

    private AchievementKsSettings() {}

    public static void register(AchievementPlugin plugin) {
        KsSettingsRegistry.register(MOD_ID, "Achievements", List.of(
                new KsSettingsRegistry.Section("language", ref -> rows(ref, m -> {
                    String lang = KsLang.getPlayerLanguage(ref);
                    m.put(BookText.t("set.language"), KsLang.getSupportedLanguages().getOrDefault(lang, lang));
                })),
                new KsSettingsRegistry.Section("hud", ref -> rows(ref, m -> {
                    HudPrefs p = plugin.getBookService().hudPrefs(ref.getUuid());
                    m.put(BookText.t("set.show_tracker"), String.valueOf(p.enabled()));
                    m.put(BookText.t("set.show_progress"), String.valueOf(p.showProgress()));
                    m.put(BookText.t("set.auto_next"), String.valueOf(p.autoTrackNext()));
                    m.put(BookText.t("set.hide_empty"), String.valueOf(p.hideWhenEmpty()));
                    m.put(BookText.t("set.max_tracked"), String.valueOf(p.maxTracked()));
                }))));
    }

    public static void unregister() {
        KsSettingsRegistry.unregister(MOD_ID);
    }

    /** Opens Core's settings window at a section ("language", "hud"). */
    public static void open(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store,
                            String section) {
        KsSettingsRegistry.open(playerRef, MOD_ID, section);
    }

    /** Rows built in the player's language. */
    private static Map<String, String> rows(PlayerRef ref, java.util.function.Consumer<Map<String, String>> fill) {
        Map<String, String> m = new LinkedHashMap<>();
        KsLang.run(ref, () -> fill.accept(m));
        return m;
    }
}
