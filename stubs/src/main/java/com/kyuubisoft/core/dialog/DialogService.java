// Stand-in for the core plug-in's DialogService (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.dialog;

import com.google.gson.Gson;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.kyuubisoft.core.data.GameDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Dialogs listed in the stand-in data, and the pluggable dialog conditions. */
public final class DialogService {

    private static final DialogService INSTANCE = new DialogService();

    private final List<DialogConditionProvider> providers = new CopyOnWriteArrayList<>();
    private final List<DialogTree> dialogs = new ArrayList<>();

    private DialogService() {
        Gson gson = new Gson();
        GameDataProvider.standinData().getAsJsonArray("dialogs")
                .forEach(e -> dialogs.add(gson.fromJson(e, DialogTree.class)));
    }

    public static DialogService getInstance() {
        return INSTANCE;
    }

    public void addConditionProvider(DialogConditionProvider provider) {
        providers.removeIf(l -> l.getClass() == provider.getClass()); // a mod started again replaces its old one
        providers.add(provider);
    }

    public Iterable<DialogTree> getAllDialogs() {
        return List.copyOf(dialogs);
    }

    /** Asks the first provider that handles the type; null when none does. */
    public Boolean evaluate(Player player, String type, String value, boolean negate) {
        for (DialogConditionProvider p : providers) {
            if (p.handles(type)) return p.evaluate(player, type, value, negate);
        }
        return null;
    }
}
