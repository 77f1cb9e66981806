// Stand-in for the game client's custom UI (not the real API): a console client written from this plug-in's calls.
package com.hypixel.hytale.server.core.ui.client;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What one player's game client shows: the open page and the mounted HUDs. Commands that name a
 * missing document or element are rejected as a whole ("UI error: ..."), leaving the screen as it was.
 * Call on the world thread.
 */
public final class UiClient {
    private static final Map<UUID, UiClient> CLIENTS = new ConcurrentHashMap<>();

    private final PlayerRef playerRef;
    private CustomUIPage page;
    private UiView pageView;
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;
    private final Map<String, CustomUIHud> huds = new LinkedHashMap<>();
    private final Map<CustomUIHud, UiView> hudViews = new IdentityHashMap<>();

    private UiClient(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    public static UiClient of(PlayerRef ref) {
        return CLIENTS.computeIfAbsent(ref.getUuid(), u -> new UiClient(ref));
    }

    public static void forget(UUID uuid) {
        CLIENTS.remove(uuid);
    }

    /** Builds the page; if the client rejects it, the page does not open and the old one stays. */
    public void open(CustomUIPage newPage, Ref<EntityStore> ref, Store<EntityStore> store) {
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        newPage.build(ref, ui, events, store);
        UiView view = new UiView();
        if (!apply(view, ui, events)) return;
        CustomUIPage old = page;
        Ref<EntityStore> oldRef = this.ref;
        Store<EntityStore> oldStore = this.store;
        page = newPage;
        pageView = view;
        this.ref = ref;
        this.store = store;
        if (old != null && old != newPage) old.onDismiss(oldRef, oldStore);
    }

    public CustomUIPage getPage() {
        return page;
    }

    /** The player closes the page (Esc); runs its onDismiss. */
    public void closePage() {
        if (page != null) close(page);
    }

    public void close(CustomUIPage p) {
        if (p != page) return;
        page = null;
        pageView = null;
        p.onDismiss(ref, store);
    }

    public void update(CustomUIPage p, UICommandBuilder ui, UIEventBuilder events, boolean clear) {
        if (p != page) return;
        UiView view = clear ? new UiView() : pageView.copy();
        if (apply(view, ui, events)) pageView = view;
    }

    /** Mounts (or replaces) the HUD under this key and builds it. */
    public void setHud(String key, CustomUIHud hud) {
        CustomUIHud old = huds.put(key, hud);
        if (old != null) hudViews.remove(old);
        hudViews.remove(hud);
        hud.show();
        if (!hudViews.containsKey(hud)) huds.remove(key);
    }

    public void removeHud(String key) {
        CustomUIHud old = huds.remove(key);
        if (old != null) hudViews.remove(old);
    }

    public CustomUIHud getHud(String key) {
        return huds.get(key);
    }

    public void updateHud(CustomUIHud hud, boolean clear, UICommandBuilder ui) {
        if (!huds.containsValue(hud)) return;
        UiView cur = hudViews.get(hud);
        UiView view = clear || cur == null ? new UiView() : cur.copy();
        if (apply(view, ui, null)) hudViews.put(hud, view);
    }

    /** The open page, then the HUDs, as indented "#Id = text" lines. */
    public String show() {
        StringBuilder out = new StringBuilder();
        if (page != null) {
            out.append("page ").append(page.getClass().getSimpleName()).append('\n');
            pageView.render(out, 1);
        }
        for (Map.Entry<String, CustomUIHud> e : huds.entrySet()) {
            UiView v = hudViews.get(e.getValue());
            if (v == null) continue;
            out.append("hud ").append(e.getKey()).append('\n');
            v.render(out, 1);
        }
        return out.length() == 0 ? "(nothing on screen)" : out.substring(0, out.length() - 1);
    }

    public void click(String selector) {
        fire(selector, CustomUIEventBindingType.Activating, null);
    }

    /** Sets the element's Value as the player would, then fires its ValueChanged bindings. */
    public void type(String selector, String value) {
        fire(selector, CustomUIEventBindingType.ValueChanged, value);
    }

    public void enter(String selector) {
        fire(selector, CustomUIEventBindingType.Validating, null);
    }

    private void fire(String selector, CustomUIEventBindingType type, String value) {
        if (page == null) {
            error("no page open");
            return;
        }
        CustomUIPage p = page;
        List<UIEventBuilder.Binding> bindings;
        try {
            UiElement el = pageView.resolve(selector);
            if (pageView.hidden(el)) throw new IllegalArgumentException(selector + " is not visible");
            if (value != null) el.props.put("Value", value);
            bindings = pageView.bindingsOn(el, type);
        } catch (IllegalArgumentException e) {
            error(e.getMessage());
            return;
        }
        if (bindings.isEmpty() && value == null) error("no " + type + " binding on " + selector);
        for (UIEventBuilder.Binding b : bindings) {
            if (page != p) return;
            Map<String, String> data;
            try {
                data = pageView.eventData(b);
            } catch (IllegalArgumentException e) {
                error(e.getMessage());
                return;
            }
            p.handleEvent(ref, store, data);
        }
    }

    private static boolean apply(UiView view, UICommandBuilder ui, UIEventBuilder events) {
        try {
            view.apply(ui, events);
            return true;
        } catch (IllegalArgumentException e) {
            error(e.getMessage());
            return false;
        }
    }

    private static void error(String msg) {
        HytaleServer.println("UI error: " + msg);
    }
}
