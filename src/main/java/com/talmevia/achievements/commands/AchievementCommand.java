/*
 * Registers /ksachievements with the aliases achievement and ac. The command itself requires no
 * permission, because openBook checks ks.achievements.user.use for the player before opening the
 * book on its overview tab.
 */
package com.talmevia.achievements.commands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.talmevia.achievements.AchievementPlugin;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Main command to open the achievement book.
 */
public class AchievementCommand extends AbstractCommand {

    private final AchievementPlugin plugin;

    public AchievementCommand(AchievementPlugin plugin) {
        super("ksachievements", "Opens the achievement book", false);
        requireNoPermission();
        this.plugin = plugin;
        addAliases("achievement", "ac");
    }

    @Nullable
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
        // On every early exit the future returned here is already complete.
        return BookCommandSupport.openBook(plugin, ctx, "ks.achievements.user.use", "overview");
    }
}
