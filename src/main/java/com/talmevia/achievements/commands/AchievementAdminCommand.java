/*
 * Builds the /ksachievementadmin command tree (alias acadmin), with every node requiring
 * ks.achievements.admin. panel opens the admin UI. list, grant and revoke act on a player found
 * through the admin service's exact lookup. simulate fires test triggers for the calling player.
 * list, grant and revoke resolve their target with findPlayer and hand the work to the plugin's
 * player admin service, whose futures send the reply later. Grant and revoke share runPlayerOp and
 * resultText. Every user-facing string goes through text(), which localizes a key and fills
 * numbered placeholders.
 */
package com.talmevia.achievements.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.config.AchievementConfig;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.service.AchievementService;
import com.talmevia.achievements.service.players.PlayerHit;
import com.talmevia.achievements.service.players.PlayerOp;
import com.talmevia.achievements.util.ShowcaseCompat;
import com.kyuubisoft.core.util.CommandUtils;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Administrative commands for the achievement system.
 */
public class AchievementAdminCommand extends AbstractCommandCollection {

    private final AchievementPlugin plugin;
    private final AchievementConfig config;
    private final AchievementService service;

    public AchievementAdminCommand(AchievementPlugin plugin) {
        super("ksachievementadmin", "Achievement admin commands");
        requirePermission("ks.achievements.admin");
        this.plugin = plugin;
        // Config and service are read once here, so every sub-command uses the instances the
        // plugin returned when this command was built.
        this.config = plugin.getAchievementConfig();
        this.service = plugin.getService();
        addAliases("acadmin");

        // Sub-commands
        addSubCommand(new PanelCommand());
        addSubCommand(new ListCommand());
        addSubCommand(new GrantCommand());
        addSubCommand(new RevokeCommand());
        addSubCommand(new SimulateCommand());
    }

    /**
     * /ksachievementadmin panel - Opens the admin panel.
     */
    private class PanelCommand extends AbstractPlayerCommand {
        PanelCommand() {
            super("panel", "Opens the achievement admin panel");
            requirePermission("ks.achievements.admin");
        }

        @Override
        protected void execute(
                @Nonnull CommandContext ctx,
                @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref,
                @Nonnull PlayerRef playerRef,
                @Nonnull World world) {
            // Get the Player object
            var player = plugin.getPlayer(playerRef.getUuid());
            if (player == null) {
                ctx.sendMessage(Message.raw(service.getLocalizedFor(playerRef, "cmd.error.player_data_not_loaded")).color("#FF5555"));
                return;
            }

            try {
                // A false return ends the command silently; the confirmation is sent only after
                // the panel actually opened.
                if (!plugin.openAdmin(player, playerRef, ref, store)) return;
                ctx.sendMessage(Message.raw(service.getLocalized(player, "cmd.admin.opening_panel")));
            } catch (Exception e) {
                // String.valueOf turns a null exception message into "null", because
                // String.replace would throw on a null replacement.
                ctx.sendMessage(Message.raw(service.getLocalized(player, "cmd.admin.failed_open_panel").replace("{0}", String.valueOf(e.getMessage()))));
                plugin.getPluginLogger().warning("Failed to open the achievements admin: " + e);
            }
        }
    }

    /**
     * /ksachievementadmin list <player> - Shows player's achievements.
     */
    private class ListCommand extends CommandBase {
        private final Argument<?, String> playerArg;

        ListCommand() {
            super("list", "View player achievements");
            requirePermission("ks.achievements.admin");
            this.playerArg = withRequiredArg("player", "Target player name or UUID", ArgTypes.STRING);
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            PlayerRef senderRef = CommandUtils.resolvePlayerRef(ctx);
            // From the console there is no PlayerRef, so sender is null and every message is
            // localized with a null player.
            Player sender = senderRef != null ? plugin.getPlayer(senderRef.getUuid()) : null;
            String playerName = ctx.get(playerArg);
            PlayerHit target = findPlayer(ctx, sender, playerName);
            var admin = plugin.getPlayerAdminService();
            // When the admin service is missing, findPlayer already finds no hits and reports
            // "player not found". Either way the user has been told before this return.
            if (target == null || admin == null) return;
            // The snapshot loads asynchronously. The reply is sent from this callback, possibly
            // after executeSync has returned, and a failed load or a null snapshot is reported as
            // player not found.
            admin.load(target.uuid()).whenComplete((snap, error) -> {
                if (error != null || snap == null) {
                    ctx.sendMessage(Message.raw(text(sender, "achievements.cmd.player_not_found", playerName)));
                    return;
                }
                ctx.sendMessage(Message.raw(listText(sender, snap)));
            });
        }
    }

    /**
     * Offline-fähige Achievement-Liste.
     */
    private String listText(Player sender, com.talmevia.achievements.service.players.PlayerSnapshot snap) {
        // Only active achievements are listed and counted. The footer therefore shows
        // unlocked-active against all-active, for example {0}=3 and {1}=12 when the snapshot holds
        // 3 of 12 active ids. Unlocked ids that are not active are not shown.
        List<AchievementDefinition> allAchievements = config.getActiveAchievements();
        StringBuilder sb = new StringBuilder();
        sb.append(text(sender, "achievements.cmd.list_header", snap.name())).append("\n");
        int unlockedCount = 0;
        for (AchievementDefinition def : allAchievements) {
            if (!snap.has(def.getId())) continue;
            unlockedCount++;
            sb.append("- ").append(service.getLocalizedName(sender, def.getId())).append("\n");
        }
        // The "none" line is added only when no active achievement matched. The header and total
        // are always present.
        if (unlockedCount == 0) {
            sb.append(service.getLocalized(sender, "achievements.cmd.list_none")).append("\n");
        }
        sb.append("\n").append(text(sender, "achievements.cmd.list_total", unlockedCount, allAchievements.size()));
        return sb.toString();
    }

    /**
     * /ksachievementadmin grant <player> <achievement> - Grants an achievement.
     */
    private class GrantCommand extends CommandBase {
        private final Argument<?, String> playerArg;
        private final Argument<?, String> achievementArg;

        GrantCommand() {
            super("grant", "Grants an achievement to a player");
            requirePermission("ks.achievements.admin");
            this.playerArg = withRequiredArg("player", "Target player name or UUID", ArgTypes.STRING);
            this.achievementArg = withRequiredArg("achievement", "Achievement ID", ArgTypes.STRING);
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            runPlayerOp(ctx, ctx.get(playerArg), ctx.get(achievementArg), PlayerOp.Kind.GRANT);
        }
    }

    /**
     * /ksachievementadmin revoke <player> <achievement> - Revokes an achievement.
     */
    private class RevokeCommand extends CommandBase {
        private final Argument<?, String> playerArg;
        private final Argument<?, String> achievementArg;

        RevokeCommand() {
            super("revoke", "Revokes an achievement from a player");
            requirePermission("ks.achievements.admin");
            this.playerArg = withRequiredArg("player", "Target player name or UUID", ArgTypes.STRING);
            this.achievementArg = withRequiredArg("achievement", "Achievement ID", ArgTypes.STRING);
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            runPlayerOp(ctx, ctx.get(playerArg), ctx.get(achievementArg), PlayerOp.Kind.REVOKE);
        }
    }

    /**
     * Gemeinsamer Grant/Revoke-Pfad für Online- und Offline-Ziele über eine PlayerOp.
     * Revoke nutzt die Cascade-Option; die Warnung über abhängige Achievements gibt es nur für Online-Ziele.
     */
    private void runPlayerOp(CommandContext ctx, String playerName, String achievementId, PlayerOp.Kind kind) {
        PlayerRef senderRef = CommandUtils.resolvePlayerRef(ctx);
        // Showcase-blocked players are rejected before any lookup. The console has no senderRef
        // and is never blocked here.
        if (senderRef != null && ShowcaseCompat.isShowcaseBlocked(senderRef)) {
            ctx.sendMessage(Message.raw(service.getLocalizedFor(senderRef, "cmd.error.no_permission")));
            return;
        }
        Player sender = senderRef != null ? plugin.getPlayer(senderRef.getUuid()) : null;
        var admin = plugin.getPlayerAdminService();
        PlayerHit target = findPlayer(ctx, sender, playerName);
        if (target == null || admin == null) return;
        // Only grant checks the id against the config. Revoke passes any id through, and its
        // outcome comes back in the admin service's result.
        if (kind == PlayerOp.Kind.GRANT && config.getAchievement(achievementId) == null) {
            ctx.sendMessage(Message.raw(text(sender, "achievements.cmd.achievement_not_found", achievementId)));
            return;
        }
        // Cascading applies only to revoke and only when the admin config enables it. It reaches
        // the op as the "cascade" string, or null otherwise.
        boolean cascade = kind == PlayerOp.Kind.REVOKE && config.getAdminConfig().cascadeRevoke;
        // The warning is sent before the op is applied and does not depend on the cascade flag, so
        // it also appears when cascadeRevoke is off. It needs the target online because dependents
        // are computed for the live player.
        if (kind == PlayerOp.Kind.REVOKE && target.online() && config.getAdminConfig().cascadeRevokeWarning) {
            List<String> dependent = service.getDependentAchievements(achievementId, target.uuid());
            if (!dependent.isEmpty()) {
                ctx.sendMessage(Message.raw(text(sender, "cmd.admin.cascade_warning", String.join(", ", dependent))));
            }
        }
        // Console runs are recorded as "console" with a null admin UUID.
        String adminName = senderRef != null ? senderRef.getUsername() : "console";
        UUID adminUuid = senderRef != null ? senderRef.getUuid() : null;
        // The final argument records the source, for example "/ksachievementadmin revoke" for
        // REVOKE.
        PlayerOp op = PlayerOp.of(kind, target.uuid(), target.name(), achievementId, null,
                cascade ? "cascade" : null, 0, adminName, adminUuid, "/ksachievementadmin " + kind.name().toLowerCase());
        // The op is always applied through applyAsConsole, whoever the sender is. An error or a
        // null result sends the failed_grant_achievement message for revoke as well as grant.
        admin.applyAsConsole(op).whenComplete((result, error) -> {
            if (error != null || result == null) {
                ctx.sendMessage(Message.raw(service.getLocalized(sender, "cmd.error.failed_grant_achievement")));
                return;
            }
            ctx.sendMessage(Message.raw(resultText(sender, kind, target, achievementId, result)));
        });
    }

    /** Formatiert das Ergebnis einer PlayerOp für den Command. */
    private String resultText(Player sender, PlayerOp.Kind kind, PlayerHit target, String achievementId,
                              com.talmevia.achievements.service.players.ActionResult result) {
        // QUEUED means the op was accepted but not yet applied. Only the target name is reported.
        if (result.status() == com.talmevia.achievements.service.players.ActionResult.Status.QUEUED) {
            return text(sender, "aadmin.cmd.queued", target.name());
        }
        if (result.status() == com.talmevia.achievements.service.players.ActionResult.Status.APPLIED) {
            // Both keys get {0}=achievement id and {1}=target name.
            String key = kind == PlayerOp.Kind.GRANT ? "achievements.cmd.achievement_granted" : "achievements.cmd.achievement_revoked";
            String base = text(sender, key, achievementId, target.name());
            // For revoke, a positive Integer at result arg index 1 adds a second line. For
            // example, args [id, 2] appends also_revoked with {0}=2; a count of 0 or a non-Integer
            // adds nothing.
            if (kind == PlayerOp.Kind.REVOKE && result.args().size() > 1 && result.args().get(1) instanceof Integer n && n > 0) {
                base = base + "\n" + text(sender, "aadmin.cmd.also_revoked", n);
            }
            return base;
        }
        // These two check keys are mapped to command-specific wording. Any other key is localized
        // as-is, with the result's own args as placeholders.
        if ("aadmin.op.check.already_unlocked".equals(result.messageKey())) {
            return text(sender, "achievements.cmd.achievement_already_has", target.name());
        }
        if ("aadmin.op.check.not_unlocked".equals(result.messageKey())) {
            return text(sender, "achievements.cmd.achievement_doesnt_have", target.name());
        }
        return text(sender, result.messageKey(), result.argArray());
    }

    /** Obergrenze für simulierte Trigger-Events pro Aufruf. */
    static final int MAX_SIMULATE = 10_000;

    /**
     * /ksachievementadmin simulate <type> [count] - Simulates trigger events for testing.
     * Useful for verifying achievement progress tracking works correctly.
     */
    private class SimulateCommand extends CommandBase {
        private final Argument<?, String> typeArg;
        private final Argument<?, Integer> countArg;

        SimulateCommand() {
            super("simulate", "Simulates trigger events for testing");
            requirePermission("ks.achievements.admin");
            this.typeArg = withRequiredArg("type", "Trigger type (blocks_mined, blocks_placed, kills, etc.)", ArgTypes.STRING);
            this.countArg = withOptionalArg("count", "Number of times to trigger (default 1, max " + MAX_SIMULATE + ")", ArgTypes.INTEGER);
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            // Check if sender is a player
            if (!ctx.isPlayer()) {
                ctx.sendMessage(Message.raw(service.getLocalized(null, "cmd.error.players_only")));
                return;
            }
            PlayerRef playerRef = CommandUtils.resolvePlayerRef(ctx);
            // An unresolvable sender and a showcase-blocked sender both get no_permission. The
            // localizing player may be null here.
            if (playerRef == null || ShowcaseCompat.isShowcaseBlocked(playerRef)) {
                Player blockedSender = playerRef != null ? plugin.getPlayer(playerRef.getUuid()) : null;
                ctx.sendMessage(Message.raw(service.getLocalized(blockedSender, "cmd.error.no_permission")));
                return;
            }
            // Get the Player object
            var player = plugin.getPlayer(playerRef.getUuid());
            if (player == null) {
                ctx.sendMessage(Message.raw(service.getLocalizedFor(playerRef, "cmd.error.player_data_not_loaded")).color("#FF5555"));
                return;
            }

            String triggerType = ctx.get(typeArg);
            Integer countValue = ctx.get(countArg);
            // Examples: an absent count gives 1, -5 gives 1, 250 stays 250, and 20000 becomes
            // 10000.
            int count = Math.max(1, Math.min(MAX_SIMULATE, countValue != null ? countValue : 1));

            // Valid trigger types
            List<String> validTypes = List.of(
                "blocks_mined", "blocks_placed", "kills", "player_kills", "chat_messages"
            );

            if (!validTypes.contains(triggerType)) {
                ctx.sendMessage(Message.raw(service.getLocalized(player, "cmd.admin.unknown_trigger_type").replace("{0}", triggerType)));
                ctx.sendMessage(Message.raw(service.getLocalized(player, "cmd.admin.valid_trigger_types")));
                return;
            }

            // Run on player's thread for thread safety
            plugin.runOnPlayerThread(player.getUuid(), p -> {
                for (int i = 0; i < count; i++) {
                    switch (triggerType) {
                        // Block types go through the block tracker with the id "test_block". The
                        // other types call processTrigger on the service directly.
                        case "blocks_mined" -> plugin.getBlockTracker().trackBlockMined(p, "test_block");
                        case "blocks_placed" -> plugin.getBlockTracker().trackBlockPlaced(p, "test_block");
                        // kills uses the target "any_mob", while player_kills and chat_messages
                        // pass a null target.
                        case "kills" -> service.processTrigger(p, "kills", "any_mob", 1);
                        case "player_kills" -> service.processTrigger(p, "player_kills", null, 1);
                        case "chat_messages" -> service.processTrigger(p, "chat_messages", null, 1);
                        default -> { /* Already validated */ }
                    }
                }
                ctx.sendMessage(Message.raw(service.getLocalized(p, "cmd.admin.simulated").replace("{0}", String.valueOf(count)).replace("{1}", triggerType)));
            });
        }
    }

    /**
     * Löst einen Spieler über Name oder UUID auf; bei keinem oder mehreren Treffern wird eine Meldung
     * gesendet und null geliefert.
     */
    private PlayerHit findPlayer(CommandContext ctx, Player sender, String name) {
        var admin = plugin.getPlayerAdminService();
        // With no admin service or a null name the list stays empty, so the caller receives null
        // after a not-found message.
        List<PlayerHit> hits = admin != null && name != null ? admin.resolveExact(name) : List.of();
        // Only a single exact hit is accepted. Zero hits and several hits both return null after
        // telling the user.
        if (hits.size() == 1) return hits.get(0);
        if (hits.isEmpty()) {
            ctx.sendMessage(Message.raw(text(sender, "achievements.cmd.player_not_found", name)));
            return null;
        }
        StringBuilder ids = new StringBuilder();
        // At most the first three UUIDs are listed. For example, 5 hits send {0}=name, {1}=5 and
        // {2}=three comma-separated UUIDs.
        for (int i = 0; i < Math.min(3, hits.size()); i++) ids.append(i > 0 ? ", " : "").append(hits.get(i).uuid());
        ctx.sendMessage(Message.raw(text(sender, "aadmin.cmd.ambiguous", name, hits.size(), ids)));
        return null;
    }

    /**
     * Localizes the key, then replaces {0}, {1}, … in argument order using String.valueOf, so a
     * null argument prints "null". Placeholders without a matching argument stay literal. For
     * example, text(s, key, 3, 12) turns "{0}/{1}" into "3/12".
     */
    private String text(Player sender, String key, Object... args) {
        String t = service.getLocalized(sender, key);
        List<Object> list = args == null ? List.of() : java.util.Arrays.asList(args);
        for (int i = 0; i < list.size(); i++) {
            t = t.replace("{" + i + "}", String.valueOf(list.get(i)));
        }
        return t;
    }

}
