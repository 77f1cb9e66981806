// Stand-in for the core plug-in's LanguageSettingsHelper (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.i18n;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.kyuubisoft.core.api.CoreAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The per-player language dropdown: "auto" (the client's language) or a fixed language. */
public final class LanguageSettingsHelper {

    private static final String AUTO = "auto";
    private static final String[][] LANGUAGES = {
            {"en-US", "English"}, {"de-DE", "Deutsch"}, {"fr-FR", "Français"}, {"es-ES", "Español"}};

    private LanguageSettingsHelper() {
    }

    public static String getAutoLanguageName(PlayerRef playerRef) {
        return "Auto (English)";
    }

    public static List<DropdownEntryInfo> createLanguageDropdownEntries(String autoName) {
        List<DropdownEntryInfo> out = new ArrayList<>();
        out.add(new DropdownEntryInfo(LocalizableString.fromString(autoName), AUTO));
        for (String[] l : LANGUAGES) out.add(new DropdownEntryInfo(LocalizableString.fromString(l[1]), l[0]));
        return out;
    }

    public static String getCurrentDropdownValue(UUID playerId) {
        String lang = CoreAPI.getPlayerLanguage(playerId);
        return lang == null ? AUTO : lang;
    }

    /** Stores the selection ("auto" clears it) and fires the core language listeners. */
    public static void applyLanguageSelection(UUID playerId, String username, String value) {
        Player p = HytaleServer.get().getPlayer(playerId);
        CoreAPI.setPlayerLanguage(playerId, p == null ? null : p.getPlayerRef(),
                AUTO.equals(value) ? null : value);
    }
}
