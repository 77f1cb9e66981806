// Stand-in for the game server's player ready event (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PlayerReadyEvent {
    private final Ref<EntityStore> ref;
    private final Player player;

    public PlayerReadyEvent(Ref<EntityStore> ref, Player player) {
        this.ref = ref;
        this.player = player;
    }

    /** The entity reference (the host names it so). */
    public Ref<EntityStore> getPlayerRef() {
        return ref;
    }

    public Player getPlayer() {
        return player;
    }
}
