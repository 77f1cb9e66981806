// Stand-in for the game server's player-only command (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

/** Refuses the console; runs on the player's world thread. */
public abstract class AbstractPlayerCommand extends AbstractCommand {
    protected AbstractPlayerCommand(String name, String description) {
        super(name, description);
    }

    @Override
    protected final CompletableFuture<Void> execute(CommandContext context) {
        Player player = context.sender() instanceof PlayerRef p ? HytaleServer.get().getPlayer(p.getUuid()) : null;
        if (player == null || player.wasRemoved()) {
            context.sendMessage(Message.raw("This command can only be used by a player in a world.").color("#FF5555"));
            return CompletableFuture.completedFuture(null);
        }
        Ref<EntityStore> ref = player.getReference();
        World world = player.getWorld();
        return CompletableFuture.runAsync(() -> execute(context, ref.getStore(), ref, player.getPlayerRef(), world),
                r -> {
                    if (world.isInThread()) r.run(); else world.execute(r);
                });
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);
}
