// Stand-in for the core plug-in's CitizenService (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.citizen;

import com.google.gson.Gson;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.kyuubisoft.core.data.GameDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** NPC ("citizen") manager: the citizens listed in the stand-in data, and listeners for their talks. */
public final class CitizenService {

    private static final CitizenService INSTANCE = new CitizenService();

    private final List<CitizenListener> listeners = new CopyOnWriteArrayList<>();
    private final List<CitizenData> citizens = new ArrayList<>();

    private CitizenService() {
        Gson gson = new Gson();
        GameDataProvider.standinData().getAsJsonArray("citizens")
                .forEach(e -> citizens.add(gson.fromJson(e, CitizenData.class)));
    }

    public static CitizenService getInstance() {
        return INSTANCE;
    }

    public void addListener(CitizenListener listener) {
        listeners.removeIf(l -> l.getClass() == listener.getClass()); // a mod started again replaces its old one
        listeners.add(listener);
    }

    public Iterable<CitizenData> getAllCitizens() {
        return List.copyOf(citizens);
    }

    public void fireInteract(Player player, String citizenId) {
        for (CitizenListener l : listeners) l.onCitizenInteract(player, citizenId);
    }

    public void fireDialogComplete(Player player, String dialogId) {
        for (CitizenListener l : listeners) l.onDialogComplete(player, dialogId);
    }
}
