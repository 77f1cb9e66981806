/*
 * Registers a single "language" section with the shared settings registry under the id
 * "achievements". The section's rows are rebuilt for each player inside KsLang.run, so the label
 * is translated into that player's language. unregister removes the entry by the same id, and open
 * shows the window at a given section.
 */
package com.talmevia.achievements.settings;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.kyuubisoft.core.settings.KsSettingsRegistry;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.kslang.KsLang;
import com.talmevia.achievements.ui.book.BookText;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The plug-in's section in Core's shared settings window: the player's language.
 */
public final class AchievementKsSettings {

    private static final String MOD_ID = "achievements";

    private AchievementKsSettings() {}

    public static void register(AchievementPlugin plugin) {
        KsSettingsRegistry.register(MOD_ID, "Achievements", List.of(
                new KsSettingsRegistry.Section("language", ref -> rows(ref, m -> {
                    String lang = KsLang.getPlayerLanguage(ref);
                    // Maps the translated label to the display name of the player's language, or
                    // to the raw code when no name is known for it.
                    m.put(BookText.t("set.language"), KsLang.getSupportedLanguages().getOrDefault(lang, lang));
                }))));
    }

    public static void unregister() {
        KsSettingsRegistry.unregister(MOD_ID);
    }

    /** Opens Core's settings window at a section ("language"). */
    public static void open(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store,
                            String section) {
        KsSettingsRegistry.open(playerRef, MOD_ID, section);
    }

    /** Rows built in the player's language. */
    private static Map<String, String> rows(PlayerRef ref, java.util.function.Consumer<Map<String, String>> fill) {
        Map<String, String> m = new LinkedHashMap<>();
        // run is synchronous, so the map is filled before it is returned; LinkedHashMap keeps the
        // rows in the order they were put.
        KsLang.run(ref, () -> fill.accept(m));
        return m;
    }
}
