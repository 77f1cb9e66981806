// Stand-in for the game server's command sender (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

public interface CommandSender {
    void sendMessage(Message message);

    boolean hasPermission(String node);
}
