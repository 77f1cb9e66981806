/*
 * Registers /ksrewards with the aliases reward and rw. It has no command-level permission;
 * openBook checks ks.achievements.user.rewards and opens the achievement book directly on its
 * rewards tab.
 */
package com.talmevia.achievements.commands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.talmevia.achievements.AchievementPlugin;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Command shortcut to open directly on the achievement rewards tab.
 */
public class RewardsCommand extends AbstractCommand {

    private final AchievementPlugin plugin;

    public RewardsCommand(AchievementPlugin plugin) {
        super("ksrewards", "Opens the rewards of the achievement book", false);
        requireNoPermission();
        this.plugin = plugin;
        addAliases("reward", "rw");
    }

    @Nullable
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
        // The tab name and the permission are passed through unchanged to the shared opener.
        return BookCommandSupport.openBook(plugin, ctx, "ks.achievements.user.rewards", "rewards");
    }
}
