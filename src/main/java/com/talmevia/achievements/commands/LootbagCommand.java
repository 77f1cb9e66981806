/*
 * Handles the kslootbags command (aliases lb and lootbag), which opens the lootbag inventory page
 * for the player who ran it. execute runs a chain of guards: the sender must be a player, hold the
 * lootbags permission, resolve to a Player with loaded achievement data, have pending lootbags,
 * and have a valid entity reference. Each failed guard replies with a message and returns an
 * already completed future. Only when all pass is the page built and opened on the player's world
 * executor.
 */
package com.talmevia.achievements.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.kslang.KsLang;
import com.talmevia.achievements.ui.LootbagInventoryPage;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Opens the player-facing lootbag inventory UI.
 */
public class LootbagCommand extends AbstractCommand {

    private final AchievementPlugin plugin;

    /**
     * Passing false to the superclass and calling requireNoPermission leaves access to the
     * explicit permission check inside execute.
     */
    public LootbagCommand(AchievementPlugin plugin) {
        super("kslootbags", "Opens the Lootbag Inventory", false);
        this.requireNoPermission();
        this.plugin = plugin;
        this.addAliases("lb", "lootbag");
    }

    @Override
    @Nullable
    protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
        if (!(ctx.sender() instanceof PlayerRef playerRef)) {
            // No Player is known yet, so the message is localized with a null player.
            ctx.sendMessage(Message.raw(plugin.getService().getLocalized(null, "cmd.error.players_only")));
            return CompletableFuture.completedFuture(null);
        }

        // Permission check
        if (!playerRef.hasPermission("ks.achievements.user.lootbags", true)) {
            // Unlike the other replies, this text is fixed rather than looked up through the
            // service.
            playerRef.sendMessage(Message.raw("No permission.").color("#FF5555"));
            return CompletableFuture.completedFuture(null);
        }

        Player player = plugin.getPlayer(playerRef.getUuid());
        if (player == null) {
            // A PlayerRef sender that the plugin cannot resolve to a Player gets the same
            // players-only reply.
            ctx.sendMessage(Message.raw(plugin.getService().getLocalized(null, "cmd.error.players_only")));
            return CompletableFuture.completedFuture(null);
        }

        PlayerAchievementData data = plugin.getService().getPlayerData(player);
        if (data == null) {
            ctx.sendMessage(Message.raw(plugin.getService().getLocalized(player, "cmd.error.player_data_not_loaded"))
                    .color("#FF5555"));
            return CompletableFuture.completedFuture(null);
        }

        // With nothing pending, the command stops here, so the page is never opened empty.
        if (!data.hasPendingLootbags()) {
            ctx.sendMessage(Message.raw(plugin.getService().getLocalized(player, "cmd.error.no_lootbags")).color("#FFAA00"));
            return CompletableFuture.completedFuture(null);
        }

        Ref<EntityStore> ref = player.getReference();
        // The store at 75 is read from this reference, so a missing or stale reference must end
        // the command first.
        if (ref == null || !ref.isValid()) {
            ctx.sendMessage(Message.raw(plugin.getService().getLocalized(player, "cmd.error.player_ref_invalid")));
            return CompletableFuture.completedFuture(null);
        }

        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();

        // World is passed as the Executor, so the body runs on that world's thread and the
        // returned future completes when it finishes. Exceptions are caught and logged, so the
        // future still completes normally after a failure.
        return CompletableFuture.runAsync(() -> {
            try {
                PlayerRef playerRefComponent = store.getComponent(ref, PlayerRef.getComponentType());

                if (playerRefComponent == null) {
                    plugin.getPluginLogger().warning("PlayerRef component is null for " + player.getPlayerRef().getUsername());
                    return;
                }

                // Building and opening the page both happen inside KsLang.run with the player's
                // component.
                KsLang.run(playerRefComponent, () -> {
                    LootbagInventoryPage page = new LootbagInventoryPage(plugin, player, playerRefComponent);
                    player.getPageManager().openCustomPage(ref, store, page);
                });
            } catch (Exception e) {
                plugin.getPluginLogger().severe("Failed to open lootbags: " + e.getMessage());
                e.printStackTrace();
            }
        }, world);
    }
}
