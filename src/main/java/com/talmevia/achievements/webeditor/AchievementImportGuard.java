package com.talmevia.achievements.webeditor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/**
 * Guards a web editor save of an achievements file against changing console command
 * rewards.
 *
 * - For each incoming achievement whose console command rewards differ from the running
 *   achievement, the incoming console rewards are replaced by exactly the running ones;
 *   the other incoming rewards stay as sent. Entries without a difference stay as sent.
 * - When the save replaces the whole file, achievements of the existing file that are
 *   missing from the save but carry console command rewards are re-inserted unchanged.
 */
public final class AchievementImportGuard {

    /** Filtered file plus the IDs whose console commands were kept. */
    public record Outcome(JsonObject file, List<String> kept) {}

    private AchievementImportGuard() {}

    /**
     * @param incoming    the file the editor wants to save
     * @param existingFile the file currently on disk, or {@code null} if it is missing or unreadable
     * @param running     live lookup of the running achievement as a plain JSON object
     *                    (serialized the same way the file is), {@code null} if missing
     * @param replacesFile {@code true} when this save writes a full replacement of the file;
     *                    only then are achievements missing from the save re-inserted
     */
    public static Outcome guard(JsonObject incoming, JsonObject existingFile,
                                Function<String, JsonObject> running, boolean replacesFile) {
        // The copy keeps the caller's object unchanged; entries below are edited in place inside
        // this copy.
        JsonObject out = incoming.deepCopy();
        Set<String> kept = new LinkedHashSet<>();
        Set<String> sent = new HashSet<>();

        JsonArray entries = out.has("achievements") && out.get("achievements").isJsonArray()
                ? out.getAsJsonArray("achievements") : null;
        if (entries != null) {
            for (JsonElement el : entries) {
                String id = idOf(el);
                if (id == null) {
                    continue; // entry without an id stays as it is
                }
                sent.add(id);
                JsonObject entry = el.getAsJsonObject();
                // Null for a new achievement, whose signature is then empty. Any console rewards
                // it was sent with are stripped by restore.
                JsonObject now = running.apply(id);
                // Console commands unchanged -> the entry stays as sent
                if (signature(entry).equals(signature(now))) {
                    continue;
                }
                restore(entry, now);
                kept.add(id);
            }
        }

        // Existing entries the save drops are deleted only when they have no console rewards;
        // others come back.
        if (replacesFile && existingFile != null && existingFile.has("achievements")
                && existingFile.get("achievements").isJsonArray()) {
            for (JsonElement el : existingFile.getAsJsonArray("achievements")) {
                String id = idOf(el);
                if (id == null || sent.contains(id)) {
                    continue;
                }
                JsonObject entry = el.getAsJsonObject();
                if (signature(entry).isEmpty()) {
                    continue; // no console commands to keep
                }
                // The save's "achievements" value was not an array, so it is replaced by a new one
                // holding only re-inserted entries.
                if (entries == null) {
                    entries = new JsonArray();
                    out.add("achievements", entries);
                }
                // Copied so the outcome shares no tree with existingFile.
                entries.add(el.deepCopy());
                kept.add(id);
            }
        }

        // The LinkedHashSet lists an ID once, in first-seen order, even if it was both restored
        // and re-inserted.
        return new Outcome(out, List.copyOf(kept));
    }

    /**
     * Canonical description of the console commands of one entry, independent of all
     * other serialized details: <code>command|executor</code> strings of the console
     * rewards. Equal signatures mean: the editor did not change anything that affects
     * console commands.
     */
    static List<String> signature(JsonObject entry) {
        List<String> out = new ArrayList<>();
        if (entry == null || !entry.has("rewards") || !entry.get("rewards").isJsonArray()) {
            return out;
        }
        for (JsonElement r : entry.getAsJsonArray("rewards")) {
            if (isConsole(r)) {
                JsonObject o = r.getAsJsonObject();
                // E.g. {type:"command", command:"give x", executor:"Console"} -> "give x|console".
                out.add(text(o.get("command")) + "|" + executor(o));
            }
        }
        return out;
    }

    /** A console-executed command reward (everything except explicit <code>executor: player</code>). */
    static boolean isConsole(JsonElement reward) {
        if (reward == null || !reward.isJsonObject()) {
            return false;
        }
        JsonObject o = reward.getAsJsonObject();
        // A missing executor counts as console. "Player" in any case is lowercased to player and
        // excluded; "type" is compared case-sensitively.
        return "command".equals(text(o.get("type"))) && !"player".equals(executor(o));
    }

    /** Replaces the incoming console commands with exactly the running ones, other rewards stay. */
    private static void restore(JsonObject entry, JsonObject now) {
        JsonArray rewards = new JsonArray();
        if (entry.has("rewards") && entry.get("rewards").isJsonArray()) {
            for (JsonElement r : entry.getAsJsonArray("rewards")) {
                if (!isConsole(r)) {
                    // Non-console rewards keep their order, with the running console rewards
                    // appended after them. Sent [console A, item B] with running [console C]
                    // becomes [item B, console C].
                    rewards.add(r);
                }
            }
        }
        if (now != null && now.has("rewards") && now.get("rewards").isJsonArray()) {
            for (JsonElement r : now.getAsJsonArray("rewards")) {
                if (isConsole(r)) {
                    rewards.add(r.deepCopy());
                }
            }
        }
        entry.add("rewards", rewards);
    }

    private static String executor(JsonObject reward) {
        String ex = text(reward.get("executor"));
        // Locale.ROOT keeps the comparison independent of the server's default locale.
        return ex.isEmpty() ? "console" : ex.toLowerCase(Locale.ROOT);
    }

    private static String text(JsonElement e) {
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static String idOf(JsonElement el) {
        if (el != null && el.isJsonObject()) {
            JsonElement id = el.getAsJsonObject().get("id");
            // A numeric id such as 5 becomes "5"; object or array ids count as missing.
            return id != null && id.isJsonPrimitive() ? id.getAsString() : null;
        }
        return null;
    }
}
