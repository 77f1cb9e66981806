// Stand-in for the game server's component holder (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Holder<ECS_TYPE> {
    private final Map<ComponentType<ECS_TYPE, ?>, Object> components = new ConcurrentHashMap<>();

    public <T> T getComponent(ComponentType<ECS_TYPE, T> type) {
        return type.cast(components.get(type));
    }

    public <T> void addComponent(ComponentType<ECS_TYPE, T> type, T component) {
        components.put(type, component);
    }
}
