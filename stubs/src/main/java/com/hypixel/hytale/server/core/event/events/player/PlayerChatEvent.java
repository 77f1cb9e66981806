// Stand-in for the game server's chat event (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public class PlayerChatEvent {
    public interface Formatter {
        Message format(PlayerRef sender, String message);
    }

    private final PlayerRef sender;
    private volatile boolean cancelled;
    private volatile Formatter formatter;

    public PlayerChatEvent(PlayerRef sender) {
        this.sender = sender;
    }

    public PlayerRef getSender() {
        return sender;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
    }

    public Formatter getFormatter() {
        return formatter;
    }
}
