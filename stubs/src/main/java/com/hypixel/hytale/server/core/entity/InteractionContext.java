// Stand-in for the game server's interaction context (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class InteractionContext {
    /** The interaction's mutable state. */
    public static class State {
        public InteractionState state = InteractionState.Finished;
    }

    private final CommandBuffer<EntityStore> commandBuffer;
    private final Ref<EntityStore> entity;
    private final State state = new State();

    public InteractionContext(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> entity) {
        this.commandBuffer = commandBuffer;
        this.entity = entity;
    }

    public CommandBuffer<EntityStore> getCommandBuffer() {
        return commandBuffer;
    }

    public Ref<EntityStore> getEntity() {
        return entity;
    }

    public State getState() {
        return state;
    }
}
