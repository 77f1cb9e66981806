/*
 * Wraps the Core item picker so the admin shell can embed it, converting between the shell's
 * ItemPick request and result types and the picker's own. create() checks for the picker's UI
 * document and classes and returns null when either is absent, so callers must cope with no
 * picker. Actions starting with "ip:" go to handle(), which maps each picker outcome to a Handled
 * value. mount, render, close and isOpen pass straight through to the picker.
 */
package com.talmevia.achievements.ui.aadmin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.kyuubisoft.core.ui.itempicker.ItemPicker;

import java.util.logging.Logger;

/**
 * Bridge to the Core item picker ({@code com.kyuubisoft.core.ui.itempicker}).
 */
final class CorePicker {

    private static final Logger LOGGER = Logger.getLogger("Achievement Admin");

    /** Event prefix of the embedded picker overlay. */
    static final String PREFIX = "ip:";

    /** Result of forwarding one event to the overlay. */
    record Handled(boolean changed, boolean search, ItemPick.Result result) {
        static final Handled NONE = new Handled(false, false, null);
    }

    private final ItemPicker picker;

    // Ensures the missing-picker message is logged only once.
    private static volatile boolean oldCoreLogged;

    private CorePicker(ItemPicker picker) {
        this.picker = picker;
    }

    /** Null when this Core has no item picker. */
    static CorePicker create() {
        try {
            // The picker's UI document must be present.
            if (ItemPicker.class.getResource("/Common/UI/Custom/Pages/Common/ItemPicker.ui") == null) {
                return null;
            }
            // These key names match AdminEvent.KEY_ACTION and KEY_PICKER_QUERY, so the picker's
            // events decode into the same AdminEvent as the shell's own.
            return new CorePicker(new ItemPicker("Action", "@IpQuery"));
        } catch (LinkageError e) {
            // A LinkageError means the picker classes or methods are absent at runtime; the flag
            // suppresses repeat log lines after the first.
            if (!oldCoreLogged) {
                oldCoreLogged = true;
                LOGGER.info("Achievement admin: no item picker, Core lacks its 2.9.0 API (" + e + ")");
            }
            return null;
        }
    }

    /** Whether an event id belongs to the overlay rather than the tab's own handling. */
    static boolean owns(String action) {
        // A null action is never owned; "ip:search" is, "list:open" is not.
        return action != null && action.startsWith(PREFIX);
    }

    void mount(UICommandBuilder ui, String host) {
        ItemPicker.mount(ui, host);
    }

    void open(ItemPick.Request request) {
        // Multi requests carry the preselected set and drop current; single requests carry current
        // and drop the set.
        ItemPicker.Request req = request.multi()
                ? ItemPicker.Request.multi(request.title(), request.subtitle(), request.already())
                : ItemPicker.Request.single(request.title(), request.subtitle(), request.current());
        // Optional actions are added only when labelled, since a null label means no such action.
        if (request.clearLabel() != null) req = req.withClear(request.clearLabel());
        if (request.extraLabel() != null) req = req.withExtra(request.extraLabel());
        picker.open(req);
    }

    void close() {
        picker.close();
    }

    boolean isOpen() {
        return picker.isOpen();
    }

    Handled handle(String action, String query, PlayerRef viewer) {
        ItemPicker.Result result = picker.handle(action, query, viewer);
        return switch (result.kind()) {
            case NONE -> Handled.NONE;
            // CHANGED means redraw without a result; search marks changes from the query field.
            case CHANGED -> new Handled(true, ItemPicker.isSearch(action), null);
            // Finishing kinds carry their ids into ItemPick.Result, which copies them and treats
            // null as empty.
            case PICKED -> new Handled(true, false,
                    new ItemPick.Result(ItemPick.Kind.PICKED, result.ids()));
            case CONFIRMED -> new Handled(true, false,
                    new ItemPick.Result(ItemPick.Kind.CONFIRMED, result.ids()));
            case CLEARED -> new Handled(true, false,
                    new ItemPick.Result(ItemPick.Kind.CLEARED, result.ids()));
            case EXTRA -> new Handled(true, false,
                    new ItemPick.Result(ItemPick.Kind.EXTRA, result.ids()));
            case CLOSED -> new Handled(true, false,
                    new ItemPick.Result(ItemPick.Kind.CLOSED, result.ids()));
        };
    }

    void render(UICommandBuilder ui, UIEventBuilder ev, PlayerRef viewer) {
        picker.render(ui, ev, viewer);
    }
}
