// Stand-in for the core plug-in's GameDataProvider (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/** Block groups and NPC roles from the small list in standin/core-data.json. */
public final class GameDataProvider {

    private static JsonObject data;

    private GameDataProvider() {
    }

    /** The stand-in's data file (also read by the citizen and dialog services). */
    public static synchronized JsonObject standinData() {
        if (data == null) {
            try (Reader r = new InputStreamReader(
                    GameDataProvider.class.getResourceAsStream("/standin/core-data.json"), StandardCharsets.UTF_8)) {
                data = JsonParser.parseReader(r).getAsJsonObject();
            } catch (Exception e) {
                throw new IllegalStateException("standin/core-data.json unreadable", e);
            }
        }
        return data;
    }

    public static Collection<String> getAllBlockGroups() {
        return new ArrayList<>(standinData().getAsJsonObject("blockGroups").keySet());
    }

    public static List<String> getBlockIdsByGroup(String group) {
        List<String> out = new ArrayList<>();
        JsonElement ids = standinData().getAsJsonObject("blockGroups").get(group);
        if (ids != null) ids.getAsJsonArray().forEach(e -> out.add(e.getAsString()));
        return out;
    }

    public static List<String> getAllBlockIds() {
        TreeSet<String> all = new TreeSet<>();
        for (String g : getAllBlockGroups()) all.addAll(getBlockIdsByGroup(g));
        return new ArrayList<>(all);
    }

    public static Collection<String> getAllNPCRoleNames() {
        List<String> out = new ArrayList<>();
        standinData().getAsJsonArray("npcRoles").forEach(e -> out.add(e.getAsString()));
        return out;
    }
}
