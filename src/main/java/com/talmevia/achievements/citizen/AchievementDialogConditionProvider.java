/*
 * Answers the dialog conditions "achievement_unlocked" and "achievement_count" from a player's
 * achievement data. handles() tells the dialog system which types to route here, and evaluate()
 * computes the raw result before applying the negate flag. A blank value, a missing service or
 * missing player data returns negate directly. A plain condition therefore fails in those cases,
 * and a negated one passes.
 */
package com.talmevia.achievements.citizen;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.data.PlayerAchievementData;
import com.talmevia.achievements.service.AchievementService;
import com.kyuubisoft.core.dialog.DialogConditionProvider;

import java.util.Set;
import java.util.logging.Logger;

/**
 * Condition provider for achievement-based dialog conditions.
 */
public class AchievementDialogConditionProvider implements DialogConditionProvider {

    private static final Logger LOGGER = Logger.getLogger("Achievements Conditions");

    private static final Set<String> HANDLED_TYPES = Set.of(
        "achievement_unlocked",
        "achievement_count"
    );

    private final AchievementPlugin plugin;

    public AchievementDialogConditionProvider(AchievementPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean handles(String conditionType) {
        return HANDLED_TYPES.contains(conditionType);
    }

    @Override
    public boolean evaluate(Player player, String type, String value, boolean negate) {
        if (value == null || value.isEmpty()) {
            return negate;
        }

        AchievementService service = plugin.getService();
        if (service == null) {
            return negate;
        }

        PlayerAchievementData data = service.getPlayerData(player);
        if (data == null) {
            return negate;
        }

        // An unrecognised type gives false before negation, so a negated unknown type evaluates to
        // true.
        boolean result = switch (type) {
            case "achievement_unlocked" -> data.hasUnlocked(value);

            // The value is a minimum count. For example "5" is met with 5 or more unlocked
            // achievements. A non-numeric value logs a warning and yields false, which negate then
            // turns into true.
            case "achievement_count" -> {
                try {
                    int required = Integer.parseInt(value);
                    yield data.getUnlocked().size() >= required;
                } catch (NumberFormatException e) {
                    LOGGER.warning("Invalid achievement_count value: " + value);
                    yield false;
                }
            }

            default -> false;
        };

        return negate ? !result : result;
    }
}
