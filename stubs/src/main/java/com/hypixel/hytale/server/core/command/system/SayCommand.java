// Stand-in for the game server's own say command (not the real one): the text after /say goes to every player.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SayCommand extends AbstractCommand {
    public SayCommand() {
        super("say", "Sends a message to every player");
    }

    /** The whole rest of the line is the message, so no arguments are parsed. */
    @Override
    public boolean dispatch(CommandSender sender, String label, List<String> tokens) {
        Message text = Message.raw(String.join(" ", tokens));
        for (Player p : HytaleServer.get().getOnlinePlayers()) p.getPlayerRef().sendMessage(text);
        return true;
    }

    @Override
    protected CompletableFuture<Void> execute(CommandContext context) {
        return CompletableFuture.completedFuture(null);
    }
}
