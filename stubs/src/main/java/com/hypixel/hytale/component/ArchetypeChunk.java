// Stand-in for the game server's archetype chunk (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.component;

import java.util.List;

public class ArchetypeChunk<ECS_TYPE> {
    private final List<Ref<ECS_TYPE>> refs;

    ArchetypeChunk(List<Ref<ECS_TYPE>> refs) {
        this.refs = refs;
    }

    public Ref<ECS_TYPE> getReferenceTo(int index) {
        return refs.get(index);
    }
}
