// Stand-in for the core plug-in's ShowcaseTexts (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.showcase;

import com.hypixel.hytale.server.core.universe.PlayerRef;

public final class ShowcaseTexts {

    private ShowcaseTexts() {
    }

    public static String hiddenTitle(PlayerRef viewer) {
        return "Player data is hidden";
    }

    public static String hiddenText(PlayerRef viewer) {
        return "Player data is not shown in showcase mode.";
    }
}
