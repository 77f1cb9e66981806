// Stand-in for the game server's ECS event system (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

public abstract class EntityEventSystem<ECS_TYPE, EventType> {
    private final Class<EventType> eventType;

    protected EntityEventSystem(Class<EventType> eventType) {
        this.eventType = eventType;
    }

    public Class<EventType> getEventType() {
        return eventType;
    }

    public abstract Query<ECS_TYPE> getQuery();

    public abstract void handle(int index, ArchetypeChunk<ECS_TYPE> chunk, Store<ECS_TYPE> store,
                                CommandBuffer<ECS_TYPE> commandBuffer, EventType event);

    public void dispatch(ArchetypeChunk<ECS_TYPE> chunk, Store<ECS_TYPE> store, CommandBuffer<ECS_TYPE> buffer, Object event) {
        handle(0, chunk, store, buffer, eventType.cast(event));
    }
}
