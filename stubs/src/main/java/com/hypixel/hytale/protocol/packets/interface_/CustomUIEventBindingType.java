// Stand-in for the game server's UI event binding kinds (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.protocol.packets.interface_;

/** Activating = click, ValueChanged = typed/changed value, Validating = Enter/commit. */
public enum CustomUIEventBindingType {
    Activating, ValueChanged, Validating
}
