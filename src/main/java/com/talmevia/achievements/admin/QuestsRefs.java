/*
 * Reflectively reads the quests mod to list where achievement or title ids are used as quest
 * prerequisites, quest rewards or chapter rewards. scan first checks availability, then runs two
 * passes: quests through the API singleton, and chapters through the plugin singleton's chapter
 * manager. Each pass has its own catch, so a failure in one keeps the results of the other, along
 * with entries already added before the failure. Both passes share the rewards helper, which turns
 * reward objects into QuestUse entries, and the call helper, which invokes public no-argument
 * methods by name.
 */
package com.talmevia.achievements.admin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * Reflective scan of the quests mod's content for achievement and title ids in quest
 * prerequisites, quest rewards and chapter rewards. Best-effort: when the mod is missing
 * or unreadable it simply contributes nothing.
 */
final class QuestsRefs {
    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");
    /**
     * Both class names are resolved only at run time, so the quests mod is not needed to compile
     * or load this class.
     */
    private static final String API = "com.kyuubisoft.quests.api.QuestAPI";
    private static final String PLUGIN = "com.kyuubisoft.quests.QuestPlugin";

    private QuestsRefs() {
    }

    /**
     * Quests availability via {@code QuestAPI.isAvailable()}. Reflective so the mod's
     * absence simply means "not available" -- never a lookup failure.
     */
    static boolean available() {
        try {
            Class<?> api = Class.forName(API);
            // isAvailable is static, so it is invoked with a null target; a null or non-Boolean
            // result counts as false.
            Object ok = api.getMethod("isAvailable").invoke(null);
            return Boolean.TRUE.equals(ok);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return false; // Quests absent -> nothing available
        }
    }

    static List<AchContext.QuestUse> scan() {
        List<AchContext.QuestUse> out = new ArrayList<>();
        if (!available()) return out; // no loaded quests -> no quest refs
        try { // QUESTS
            Class<?> apiClass = Class.forName(API);
            // The API instance comes from a static getInstance; a null instance means no quest
            // pass and no chapter pass.
            Object api = apiClass.getMethod("getInstance").invoke(null);
            if (api == null) return out;
            Object ids = apiClass.getMethod("getAllQuestIds").invoke(api);
            // The method handle is looked up once, before the loop, and reused for every quest id.
            Method getDef = apiClass.getMethod("getQuestDefinition", String.class);
            // If the id list is not a Collection, the quest pass is skipped silently.
            if (ids instanceof Collection<?> list) {
                for (Object idObj : list) {
                    // Entries that are not strings are skipped instead of failing the whole pass.
                    if (!(idObj instanceof String questId)) continue;
                    Object def = getDef.invoke(api, questId);
                    if (def == null) continue;
                    Object prereq = call(def, "getPrerequisites");
                    if (prereq != null
                            && call(prereq, "getAchievements") instanceof Collection<?> achs) {
                        for (Object a : achs) {
                            if (a instanceof String s && !s.isBlank()) {
                                out.add(new AchContext.QuestUse("quest", questId, "prerequisite", s));
                            }
                        }
                    }
                    // Rewards are read for every quest, whether or not it had prerequisites.
                    rewards(out, "quest", questId, call(def, "getRewards"));
                }
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // An error partway through keeps the QuestUse entries already added, so results can be
            // partial.
            LOGGER.fine("Quests references not readable: " + e);
        }
        try { // CHAPTERS: chapter rewards live outside the quest definitions.
            Class<?> pluginClass = Class.forName(PLUGIN);
            Object plugin = pluginClass.getMethod("getInstance").invoke(null);
            // With no plugin instance, or no chapter manager, the chapter pass adds nothing.
            Object chapters = plugin != null ? call(plugin, "getChapterManager") : null;
            if (chapters != null && call(chapters, "getAllChapters") instanceof Collection<?> all) {
                for (Object ch : all) {
                    if (ch == null) continue;
                    Object id = call(ch, "getId");
                    // Chapters whose id is not a string are skipped.
                    if (id instanceof String chapterId) {
                        rewards(out, "chapter", chapterId, call(ch, "getRewards"));
                    }
                }
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            LOGGER.fine("Quests chapter references not readable: " + e);
        }
        return out;
    }

    /** Collects achievement/title rewards from a quest/chapter rewards list. */
    private static void rewards(List<AchContext.QuestUse> out, String ownerKind, String ownerId,
            Object rewards) throws ReflectiveOperationException {
        // A rewards value that is not a Collection, including null, adds nothing.
        if (!(rewards instanceof Collection<?> list)) return;
        for (Object r : list) {
            if (r == null) continue;
            Object type = call(r, "getType");
            // The type must equal the exact string "achievement" or "title"; for example, a
            // "title" reward with title id "champion" on quest q1 adds ("quest", "q1",
            // "reward_title", "champion"), and any other type is ignored.
            if ("achievement".equals(type)) {
                Object s = call(r, "getAchievementId");
                if (s instanceof String ach && !ach.isBlank()) {
                    out.add(new AchContext.QuestUse(ownerKind, ownerId, "reward_achievement", ach));
                }
            } else if ("title".equals(type)) {
                Object s = call(r, "getTitleId");
                if (s instanceof String tid && !tid.isBlank()) {
                    out.add(new AchContext.QuestUse(ownerKind, ownerId, "reward_title", tid));
                }
            }
        }
    }

    /** Reflective no-argument call by method name. */
    private static Object call(Object target, String method)
            throws ReflectiveOperationException {
        // getMethod finds only public methods, including inherited ones, on the object's runtime
        // class; a missing method throws and ends the current pass.
        Method m = target.getClass().getMethod(method);
        return m.invoke(target);
    }
}
