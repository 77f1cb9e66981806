// Stand-in for the game server's entity store (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EntityEventSystem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Store<ECS_TYPE> {
    private final ECS_TYPE externalData;
    private final Map<Ref<ECS_TYPE>, Holder<ECS_TYPE>> entities = new ConcurrentHashMap<>();
    private final List<EntityEventSystem<ECS_TYPE, ?>> systems = new CopyOnWriteArrayList<>();

    public Store(ECS_TYPE externalData) {
        this.externalData = externalData;
    }

    public ECS_TYPE getExternalData() {
        return externalData;
    }

    public <T> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        Holder<ECS_TYPE> h = ref == null || !ref.isValid() ? null : entities.get(ref);
        return h == null ? null : h.getComponent(type);
    }

    public Ref<ECS_TYPE> addEntity(Holder<ECS_TYPE> holder) {
        Ref<ECS_TYPE> ref = new Ref<>(this);
        entities.put(ref, holder);
        return ref;
    }

    public void removeEntity(Ref<ECS_TYPE> ref) {
        entities.remove(ref);
        ref.invalidate();
    }

    public void registerSystem(EntityEventSystem<ECS_TYPE, ?> system) {
        systems.add(system);
    }

    /** Hands an entity event to every system whose event type and query match. */
    public void invoke(Ref<ECS_TYPE> ref, Object event) {
        for (EntityEventSystem<ECS_TYPE, ?> s : systems) {
            if (s.getEventType().isInstance(event) && s.getQuery().matches(this, ref)) {
                s.dispatch(new ArchetypeChunk<>(List.of(ref)), this, new CommandBuffer<>(this), event);
            }
        }
    }
}
