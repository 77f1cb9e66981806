// Stand-in for the core plug-in's shared settings window (not the real API): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.settings;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Settings sections per mod; opening one shows its rows (label -> value) for the player. */
public final class KsSettingsRegistry {

    /** A section of a mod's settings; rows are built per player (label -> current value). */
    public record Section(String id, Function<PlayerRef, Map<String, String>> rows) {}

    private record Mod(String displayName, List<Section> sections) {}

    private static final Map<String, Mod> MODS = new ConcurrentHashMap<>();

    private KsSettingsRegistry() {}

    public static void register(String modId, String displayName, List<Section> sections) {
        MODS.put(modId, new Mod(displayName, List.copyOf(sections)));
    }

    public static void unregister(String modId) {
        MODS.remove(modId);
    }

    /** Opens the window at a mod's section (the first one if the id is unknown). */
    public static void open(PlayerRef playerRef, String modId, String sectionId) {
        Mod mod = MODS.get(modId);
        if (mod == null || mod.sections().isEmpty()) throw new IllegalStateException("No settings registered for " + modId);
        Section section = mod.sections().stream().filter(s -> s.id().equals(sectionId)).findFirst()
                .orElse(mod.sections().getFirst());
        StringBuilder out = new StringBuilder("[" + playerRef.getUsername() + "] KS settings " + mod.displayName()
                + " > " + section.id());
        section.rows().apply(playerRef).forEach((k, v) -> out.append(" | ").append(k).append(": ").append(v));
        HytaleServer.println(out.toString());
    }
}
