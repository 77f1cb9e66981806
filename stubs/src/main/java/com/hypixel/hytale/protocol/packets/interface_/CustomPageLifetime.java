// Stand-in for the game server's page lifetime (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime {
    CanDismissOrCloseThroughInteraction
}
