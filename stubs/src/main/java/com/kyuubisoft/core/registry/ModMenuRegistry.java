// Stand-in for the core plug-in's ModMenuRegistry (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.registry;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.client.UiClient;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.kyuubisoft.core.webeditor.ModConfigProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The core admin menu: mod cards with openers, reload handlers, mod language listeners and web-editor providers. */
public final class ModMenuRegistry {

    @FunctionalInterface
    public interface Opener {
        void open(Player player, PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store);
    }

    /** A mod card; the hub lists only its title, so subtitle, version and icon are not kept. */
    public record ModMenuEntry(String modId, String title, Opener opener) {
        public ModMenuEntry(String modId, String title, String subtitle, String version, String icon, Opener opener) {
            this(modId, title, opener);
        }
    }

    private record ReloadHandler(String modId, String name, Supplier<String> status) {
    }

    private record LangListener(String modId, Consumer<String> listener) {
    }

    private static final Map<String, ModMenuEntry> ENTRIES = new ConcurrentHashMap<>();
    private static final List<ReloadHandler> RELOADS = new CopyOnWriteArrayList<>();
    private static final List<LangListener> LANGS = new CopyOnWriteArrayList<>();
    private static final List<ModConfigProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private ModMenuRegistry() {
    }

    public static void register(ModMenuEntry entry) {
        ENTRIES.put(entry.modId(), entry);
    }

    public static ModMenuEntry getEntry(String modId) {
        return ENTRIES.get(modId);
    }

    public static void addLanguageChangeListener(String modId, Consumer<String> listener) {
        LANGS.add(new LangListener(modId, listener));
    }

    public static void addConfigProvider(ModConfigProvider provider) {
        PROVIDERS.add(provider);
    }

    public static void addReloadHandler(String modId, String name, Supplier<String> status) {
        RELOADS.add(new ReloadHandler(modId, name, status));
    }

    public static void unregisterAll(String modId) {
        ENTRIES.remove(modId);
        RELOADS.removeIf(r -> r.modId().equals(modId));
        LANGS.removeIf(l -> l.modId().equals(modId));
        PROVIDERS.removeIf(p -> modId.equals(p.getModId()));
    }

    /** The hub: closes the open page and lists the mod cards to the player. */
    public static void openCoreAdmin(Player player, PlayerRef playerRef, Ref<EntityStore> ref,
                                     Store<EntityStore> store) {
        UiClient.of(playerRef).closePage();
        StringBuilder sb = new StringBuilder("Core admin:");
        for (ModMenuEntry e : ENTRIES.values()) sb.append(" [").append(e.modId()).append("] ").append(e.title());
        playerRef.sendMessage(Message.raw(sb.toString()));
    }

    /** Opens a mod card's page; false when the mod has no card. */
    public static boolean open(String modId, Player player) {
        ModMenuEntry e = ENTRIES.get(modId);
        if (e == null || e.opener() == null) return false;
        e.opener().open(player, player.getPlayerRef(), player.getReference(),
                player.getWorld().getEntityStore().getStore());
        return true;
    }

    /** Runs the mod's reload handlers; returns "name: status" per handler. */
    public static List<String> reload(String modId) {
        List<String> out = new ArrayList<>();
        for (ReloadHandler r : RELOADS) {
            if (r.modId().equals(modId)) out.add(r.name() + ": " + r.status().get());
        }
        return out;
    }

    /** Sets a mod's language: fires its language listeners; returns how many ran. */
    public static int setModLanguage(String modId, String lang) {
        int n = 0;
        for (LangListener l : LANGS) {
            if (l.modId().equals(modId)) {
                l.listener().accept(lang);
                n++;
            }
        }
        return n;
    }

    public static ModConfigProvider getConfigProvider(String modId) {
        for (ModConfigProvider p : PROVIDERS) if (modId.equals(p.getModId())) return p;
        return null;
    }
}
