// Stand-in for the game server's UI event data (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Key/value pairs sent with an event; a key starting with "@" names an element property ("#Id.Value"). */
public class EventData {
    private final Map<String, String> entries = new LinkedHashMap<>();

    public static EventData of(String key, String value) {
        return new EventData().append(key, value);
    }

    public EventData append(String key, String value) {
        entries.put(key, value);
        return this;
    }

    /** Stand-in internal: read by the console client. */
    public Map<String, String> entries() {
        return Collections.unmodifiableMap(entries);
    }
}
