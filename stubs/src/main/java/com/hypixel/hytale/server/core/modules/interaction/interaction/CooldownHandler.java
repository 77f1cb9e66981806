// Stand-in for the game server's interaction cooldown handler (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.modules.interaction.interaction;

public class CooldownHandler {
}
