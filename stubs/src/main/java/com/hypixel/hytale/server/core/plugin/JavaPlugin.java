// Stand-in for the game server's plug-in base class (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public Path getDataDirectory() {
        return init.dataDirectory;
    }

    public PluginManifest getManifest() {
        return init.manifest;
    }

    public CommandRegistry getCommandRegistry() {
        return HytaleServer.get().getCommandRegistry();
    }

    public EventRegistry getEventRegistry() {
        return HytaleServer.get().getEventRegistry();
    }

    public EntityStoreRegistry getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    public <T> CodecRegistry<T> getCodecRegistry(CodecRegistry<T> codec) {
        return codec;
    }
}
