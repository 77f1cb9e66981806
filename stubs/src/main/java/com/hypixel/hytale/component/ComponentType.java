// Stand-in for the game server's component type (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public class ComponentType<ECS_TYPE, T> implements Query<ECS_TYPE> {
    private final Class<T> type;

    public ComponentType(Class<T> type) {
        this.type = type;
    }

    T cast(Object o) {
        return type.isInstance(o) ? type.cast(o) : null;
    }

    @Override
    public boolean matches(Store<ECS_TYPE> store, Ref<ECS_TYPE> ref) {
        return store.getComponent(ref, this) != null;
    }
}
