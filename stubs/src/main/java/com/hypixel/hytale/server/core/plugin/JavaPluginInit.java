// Stand-in for the game server's plug-in init data (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public class JavaPluginInit {
    final Path dataDirectory;
    final PluginManifest manifest;

    public JavaPluginInit(Path dataDirectory, PluginManifest manifest) {
        this.dataDirectory = dataDirectory;
        this.manifest = manifest;
    }
}
