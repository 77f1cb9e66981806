// Stand-in for the game server's interaction asset type (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.plugin.CodecRegistry;

public abstract class Interaction {
    /** The id -> interaction class table that plug-ins extend. */
    public static final CodecRegistry<Interaction> CODEC = new CodecRegistry<>();

    public abstract void run(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler);
}
