// Stand-in for the game server's ECS command buffer (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.component;

public class CommandBuffer<ECS_TYPE> {
    private final Store<ECS_TYPE> store;

    public CommandBuffer(Store<ECS_TYPE> store) {
        this.store = store;
    }

    public <T> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        return store.getComponent(ref, type);
    }

    public ECS_TYPE getExternalData() {
        return store.getExternalData();
    }
}
