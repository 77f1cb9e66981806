// Stand-in for the game server's command registry (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandRegistry {
    private final List<AbstractCommand> commands = new CopyOnWriteArrayList<>();

    public void registerCommand(AbstractCommand command) {
        commands.add(command);
    }

    /** Runs {@code /name args...} for the sender; tells whether a command ran without failing. */
    public boolean dispatch(CommandSender sender, String line) {
        List<String> tokens = HytaleServer.tokenize(line.startsWith("/") ? line.substring(1) : line);
        if (tokens.isEmpty()) return false;
        for (AbstractCommand c : commands) {
            if (c.matches(tokens.get(0))) {
                try {
                    return c.dispatch(sender, c.getName(), tokens.subList(1, tokens.size()));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    sender.sendMessage(Message.raw("Command failed: " + e).color("#FF5555"));
                    return false;
                }
            }
        }
        sender.sendMessage(Message.raw("Unknown command: " + tokens.get(0)).color("#FF5555"));
        return false;
    }
}
