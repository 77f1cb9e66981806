// Stand-in for the game server's inventory change ECS event (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.event.events.ecs;

public class InventoryChangeEvent {
}
