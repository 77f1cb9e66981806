/*
 * When an entity triggers this instant interaction, firstRun gets that entity's Player component
 * through the interaction's command buffer, then the world and store from the buffer's external
 * data, and finally the PlayerRef from that store. A missing piece, a missing plugin instance or a
 * thrown exception marks the interaction Failed and stops. A player without the use permission
 * gets a red localized error and the state is left as it was. Otherwise the achievement book opens
 * on its "overview" page.
 */
package com.talmevia.achievements.interaction;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.ui.AchievementScreens;

import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Interaction handler that opens the Achievement Gallery when used.
 */
public class OpenAchievementsInteraction extends SimpleInstantInteraction {

    private static final Logger LOGGER = Logger.getLogger("Achievements");

    /**
     * Builds on the parent codec and adds no fields, so a configured instance carries only the
     * inherited settings and is created through the no-argument constructor.
     */
    public static final BuilderCodec<OpenAchievementsInteraction> CODEC = BuilderCodec
            .builder(OpenAchievementsInteraction.class, OpenAchievementsInteraction::new,
                    SimpleInstantInteraction.CODEC)
            .build();

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType,
                            @Nonnull InteractionContext interactionContext,
                            @Nonnull CooldownHandler cooldownHandler) {

        CommandBuffer<EntityStore> commandBuffer = interactionContext.getCommandBuffer();
        if (commandBuffer == null) {
            // Without a command buffer no component can be looked up, so the interaction is marked
            // Failed before any further work.
            interactionContext.getState().state = InteractionState.Failed;
            return;
        }

        Ref<EntityStore> ref = interactionContext.getEntity();
        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        // Entities that are not players, such as NPCs, have no Player component and end here as
        // Failed.
        if (player == null) {
            interactionContext.getState().state = InteractionState.Failed;
            return;
        }

        World world = commandBuffer.getExternalData().getWorld();
        Store<EntityStore> store = commandBuffer.getExternalData().getStore();

        if (world == null || store == null) {
            interactionContext.getState().state = InteractionState.Failed;
            return;
        }

        try {
            AchievementPlugin plugin = AchievementPlugin.getInstance();
            if (plugin == null) {
                LOGGER.warning("AchievementPlugin instance not available");
                interactionContext.getState().state = InteractionState.Failed;
                return;
            }

            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef == null) {
                LOGGER.warning("Could not get PlayerRef for player");
                interactionContext.getState().state = InteractionState.Failed;
                return;
            }

            // Re-check the use-level permission before opening the book
            if (!playerRef.hasPermission("ks.achievements.user.use", true)) {
                playerRef.sendMessage(
                        Message.raw(plugin.getService().getLocalizedFor(playerRef, "cmd.error.no_permission"))
                                .color("#FF5555"));
                // A refused permission only returns, so the interaction does not count as Failed
                // and the error message is the player's only feedback.
                return;
            }

            // Both the Player and its PlayerRef are passed, together with the entity ref and store
            // used for the lookups above.
            AchievementScreens.openBook(player, playerRef, ref, store, "overview");

            LOGGER.fine("Opened the achievement book via item for " + playerRef.getUsername());

        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace, so the cause must be read
            // from the message text.
            LOGGER.warning("Error opening Achievement Gallery: " + e.getMessage());
            interactionContext.getState().state = InteractionState.Failed;
        }
    }
}
