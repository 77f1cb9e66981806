// Stand-in for the game server's plug-in manifest (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;

/** The fields of {@code manifest.json}. */
public class PluginManifest {
    private final JsonObject json;

    public PluginManifest(JsonObject json) {
        this.json = json;
    }

    public String getMain() {
        return json.get("Main").getAsString();
    }

    public String getVersion() {
        return json.has("Version") ? json.get("Version").getAsString() : null;
    }
}
