// Stand-in for the core plug-in's DialogConditionProvider (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.dialog;

import com.hypixel.hytale.server.core.entity.entities.Player;

public interface DialogConditionProvider {

    boolean handles(String conditionType);

    boolean evaluate(Player player, String type, String value, boolean negate);
}
