// Stand-in for the game server's plug-in loader (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Loads the plug-in named by {@code manifest.json} on the classpath and drives its life cycle. */
public final class PluginLoader {
    private PluginLoader() {}

    public static JavaPlugin load(Path dataDirectory) throws Exception {
        PluginManifest manifest;
        try (InputStream in = PluginLoader.class.getClassLoader().getResourceAsStream("manifest.json")) {
            if (in == null) throw new IllegalStateException("manifest.json not found on the classpath");
            manifest = new PluginManifest(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        }
        Files.createDirectories(dataDirectory);
        return (JavaPlugin) Class.forName(manifest.getMain()).getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(dataDirectory, manifest));
    }

    public static void setup(JavaPlugin plugin) {
        plugin.setup();
    }

    public static void start(JavaPlugin plugin) {
        plugin.start();
    }

    public static void shutdown(JavaPlugin plugin) {
        plugin.shutdown();
    }
}
