/*
 * Writes config.json, the bundled achievements file and a custom achievements file into a
 * temporary folder, then loads AchievementConfig and checks how definitions merge and are
 * repaired. The checks cover custom overrides by id, disabled ids, requirements naming unknown
 * ids, requirement cycles and a renamed trigger type. write turns single quotes into double
 * quotes, and ach builds one definition in category cat with a trigger type and count.
 */
package com.talmevia.achievements.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AchievementConfigTest {

    @TempDir
    Path dir;

    private void write(String rel, String json) throws Exception {
        Path p = dir.resolve(rel);
        Files.createDirectories(p.getParent());
        Files.writeString(p, json.replace('\'', '"'));
    }

    private static String ach(String id, String type, int count, String extra) {
        return "{'id':'" + id + "','category':'cat','trigger':{'type':'" + type + "','count':" + count + "}" + extra + "}";
    }

    @Test
    void customOverridesByIdDisabledLeavesPlayAndValidationRepairs() throws Exception {
        // The disabled id is padded with spaces, yet dis counts as disabled below, so ids are
        // trimmed. Both load flags are off.
        write("config.json", "{'loadMmoAchievements':false,'loadRpgLevelingAchievements':false,'disabledAchievements':[' dis ']}");
        write("configs/achievements.json", "{'configVersion':4,'achievements':["
                + ach("base", "blocks_mined", 5, "") + ","
                + ach("dis", "blocks_mined", 1, "") + ","
                + ach("orphan", "kills", 1, ",'requires':'ghost'") + ","
                + ach("cyc_a", "kills", 1, ",'requires':['cyc_b']") + ","
                + ach("cyc_b", "kills", 1, ",'requires':['cyc_a']") + ","
                + ach("play", "playtime", 60, "") + "]}");
        // The custom base replaces the bundled one: category mine, count 50, marked custom, and
        // only one base remains in the list.
        write("custom/custom_achievements.json", "{'achievements':[{'id':'base','category':'mine','trigger':{'type':'blocks_mined','count':50}}]}");

        AchievementConfig cfg = new AchievementConfig(dir);
        cfg.load();

        AchievementDefinition base = cfg.getAchievement("base");
        assertEquals("mine", base.getCategory());
        assertEquals(50, base.getTrigger().getCount());
        assertTrue(base.isCustom());
        assertEquals(1, cfg.getAchievements().stream().filter(d -> d.getId().equals("base")).count());

        // A disabled definition can still be looked up but is left out of the active list and the
        // trigger index.
        assertTrue(cfg.isDisabled("dis"));
        assertNotNull(cfg.getAchievement("dis"));
        assertFalse(cfg.getActiveAchievements().stream().anyMatch(d -> d.getId().equals("dis")));
        assertEquals(java.util.List.of(base), cfg.getAchievementsByTrigger("blocks_mined"));

        // A requirement on an unknown id keeps the achievement and marks that requirement as
        // fulfilled.
        assertTrue(cfg.getAchievement("orphan").isRequirementMarkedFulfilled("ghost"));
        // Of the two achievements requiring each other, cyc_a is dropped and cyc_b kept, which
        // breaks the cycle.
        assertNull(cfg.getAchievement("cyc_a"));
        assertNotNull(cfg.getAchievement("cyc_b"));

        // The playtime type is rewritten to playtime_minutes and indexed only under the new name.
        assertEquals("playtime_minutes", cfg.getAchievement("play").getTrigger().getType());
        assertEquals(1, cfg.getAchievementsByTrigger("playtime_minutes").size());
        assertTrue(cfg.getAchievementsByTrigger("playtime").isEmpty());
    }
}
