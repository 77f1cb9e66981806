package com.talmevia.achievements.ui.book;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.book.BookService;

import java.util.UUID;

/**
 * The per-open bundle handed to every tab renderer instead of a growing
 * parameter list. Holds the plugin, the player, the service handle and the
 * state.
 */
public record BookContext(AchievementPlugin plugin, Player player, PlayerRef playerRef,
                          BookService service, BookState state) {

    /**
     * Both accessors read from playerRef rather than player, so playerRef must be non-null even
     * where player is.
     */
    public UUID uuid() {
        return playerRef.getUuid();
    }

    public String playerName() {
        return playerRef.getUsername();
    }
}
