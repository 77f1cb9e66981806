// Stand-in for the game server's interaction state enum (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.protocol;

public enum InteractionState {
    Finished, Failed
}
