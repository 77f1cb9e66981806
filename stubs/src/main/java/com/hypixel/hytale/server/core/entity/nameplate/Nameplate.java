// Stand-in for the game server's nameplate component (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.entity.nameplate;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Nameplate {
    private static final ComponentType<EntityStore, Nameplate> TYPE = new ComponentType<>(Nameplate.class);
    private volatile String text;

    public Nameplate(String text) {
        this.text = text;
    }

    public static ComponentType<EntityStore, Nameplate> getComponentType() {
        return TYPE;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
