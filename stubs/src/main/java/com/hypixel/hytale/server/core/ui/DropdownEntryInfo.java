// Stand-in for the game server's dropdown entry (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.ui;

public record DropdownEntryInfo(LocalizableString label, String value) {
}
