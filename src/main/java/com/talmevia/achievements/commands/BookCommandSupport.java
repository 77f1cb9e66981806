/*
 * Shared path for the player-facing book commands. It checks that the sender is a player, that the
 * player holds the given permission, and that both the loaded Player and its entity reference are
 * available, then opens the achievement book on the requested tab. Each failed check sends a
 * localized message and returns an already completed future. Opening is scheduled with the
 * player's World as the executor, so the returned future completes only when that task has run.
 * Exceptions inside it are logged, not propagated.
 */
package com.talmevia.achievements.commands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.ui.AchievementScreens;

import java.util.concurrent.CompletableFuture;

final class BookCommandSupport {

    private BookCommandSupport() {}

    static CompletableFuture<Void> openBook(AchievementPlugin plugin, CommandContext ctx, String permission, String tab) {
        if (!(ctx.sender() instanceof PlayerRef playerRef)) {
            ctx.sendMessage(Message.raw(plugin.getService().getLocalized(null, "cmd.error.players_only")));
            return CompletableFuture.completedFuture(null);
        }

        if (!playerRef.hasPermission(permission, true)) {
            playerRef.sendMessage(Message.raw(plugin.getService().getLocalizedFor(playerRef, "cmd.error.no_permission")).color("#FF5555"));
            return CompletableFuture.completedFuture(null);
        }

        Player player = plugin.getPlayer(playerRef.getUuid());
        if (player == null) {
            // players_only is reused here for a player whose Player object is not loaded.
            ctx.sendMessage(Message.raw(plugin.getService().getLocalizedFor(playerRef, "cmd.error.players_only")));
            return CompletableFuture.completedFuture(null);
        }

        var ref = player.getReference();
        // A missing or invalid reference stops the command before anything is scheduled on the
        // world.
        if (ref == null || !ref.isValid()) {
            ctx.sendMessage(Message.raw(plugin.getService().getLocalizedFor(playerRef, "cmd.error.player_ref_invalid")));
            return CompletableFuture.completedFuture(null);
        }

        var store = ref.getStore();
        World world = store.getExternalData().getWorld();

        // The World acts as the Executor, so the store is read and the screen is opened on that
        // world's thread.
        return CompletableFuture.runAsync(() -> {
            try {
                // The PlayerRef component is read again from the store inside the task. If the
                // entity no longer has one, only a warning is logged and the book stays closed.
                PlayerRef refComponent = store.getComponent(ref, PlayerRef.getComponentType());
                if (refComponent == null) {
                    plugin.getPluginLogger().warning("PlayerRef component is null for " + playerRef.getUsername());
                    return;
                }
                AchievementScreens.openBook(player, refComponent, ref, store, tab);
            } catch (Exception e) {
                plugin.getPluginLogger().severe("Failed to open the achievement book: " + e.getMessage());
                e.printStackTrace();
            }
        }, world);
    }
}
