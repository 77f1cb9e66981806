// Stand-in for the core plug-in's NotificationHelper (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.util;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public final class NotificationHelper {

    private NotificationHelper() {
    }

    public static void success(PlayerRef playerRef, String headline, String text) {
        if (playerRef != null) playerRef.sendMessage(Message.raw(headline + ": " + text).color("#55FF55"));
    }
}
