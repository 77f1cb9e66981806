// Stand-in for the game server's UI event builder (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.List;

public class UIEventBuilder {
    /** Stand-in internal: one binding as the console client keeps it. */
    public record Binding(CustomUIEventBindingType type, String selector, EventData data) {
    }

    private final List<Binding> bindings = new ArrayList<>();

    public void addEventBinding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
        bindings.add(new Binding(type, selector, data));
    }

    /** Stand-in internal: read by the console client. */
    public List<Binding> bindings() {
        return bindings;
    }
}
