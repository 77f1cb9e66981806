// Stand-in for the game server's synchronous command (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

public abstract class CommandBase extends AbstractCommand {
    protected CommandBase(String name, String description) {
        super(name, description);
    }

    @Override
    protected final CompletableFuture<Void> execute(CommandContext context) {
        executeSync(context);
        return CompletableFuture.completedFuture(null);
    }

    protected abstract void executeSync(CommandContext context);
}
