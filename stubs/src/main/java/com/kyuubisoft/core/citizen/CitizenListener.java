// Stand-in for the core plug-in's CitizenListener (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.citizen;

import com.hypixel.hytale.server.core.entity.entities.Player;

public interface CitizenListener {

    void onCitizenInteract(Player player, String citizenId);

    void onDialogComplete(Player player, String dialogId);

    void onDialogChoice(Player player, String dialogId, int choiceIndex, String choiceText);
}
