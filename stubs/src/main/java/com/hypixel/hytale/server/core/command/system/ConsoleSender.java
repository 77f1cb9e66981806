// Stand-in for the game server's console command sender (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;

public final class ConsoleSender implements CommandSender {
    public static final ConsoleSender INSTANCE = new ConsoleSender();

    private ConsoleSender() {}

    @Override
    public void sendMessage(Message message) {
        HytaleServer.println("[Console] " + message.getText());
    }

    @Override
    public boolean hasPermission(String node) {
        return true;
    }
}
