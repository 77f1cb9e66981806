/*
 * Turns citizen (NPC) events into achievement triggers. An interaction becomes an "npc_interact"
 * trigger keyed by the citizen id, and a finished dialog becomes a "dialog_complete" trigger keyed
 * by the dialog id, each with an amount of 1. Dialog choices produce nothing. The service is
 * looked up on the plugin for every event.
 */
package com.talmevia.achievements.citizen;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.service.AchievementService;
import com.kyuubisoft.core.citizen.CitizenListener;

import java.util.logging.Logger;

/**
 * Listener für Citizen-Events zur Achievement-Fortschrittsverfolgung.
 */
public class AchievementCitizenListener implements CitizenListener {

    private static final Logger LOGGER = Logger.getLogger("Achievements Citizens");

    private final AchievementPlugin plugin;

    public AchievementCitizenListener(AchievementPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onCitizenInteract(Player player, String citizenId) {
        AchievementService service = plugin.getService();
        // With no service available the event is dropped: it is not queued for later and nothing
        // is logged.
        if (service == null) return;

        // Trigger NPC interaction
        service.processTrigger(player, "npc_interact", citizenId, 1);

        // Logged at FINE only, so this line appears only when the logger level is lowered.
        LOGGER.fine("NPC interact tracked: " + player.getPlayerRef().getUsername() + " -> " + citizenId);
    }

    @Override
    public void onDialogComplete(Player player, String dialogId) {
        AchievementService service = plugin.getService();
        if (service == null) return;

        // Trigger dialog completion
        service.processTrigger(player, "dialog_complete", dialogId, 1);

        LOGGER.fine("Dialog complete tracked: " + player.getPlayerRef().getUsername() + " -> " + dialogId);
    }

    @Override
    public void onDialogChoice(Player player, String dialogId, int choiceIndex, String choiceText) {
        // Dialog choices are not tracked
    }
}
