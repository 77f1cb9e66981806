package com.talmevia.achievements.ui.aadmin;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

/**
 * Event-binding shapes the shell uses several times over.
 */
public final class Bind {
    private Bind() {
    }

    /** "tab:verb" as one action token. */
    public static String action(String tab, String verb) {
        // Example: action("list", "open") gives "list:open".
        return tab + ":" + verb;
    }

    public static void click(UIEventBuilder ev, String selector, String action) {
        ev.addEventBinding(CustomUIEventBindingType.Activating, selector,
                EventData.of(AdminEvent.KEY_ACTION, action), false);
    }

    /** Value changes carry the action and the element's current value. */
    public static void input(UIEventBuilder ev, String selector, String action) {
        ev.addEventBinding(CustomUIEventBindingType.ValueChanged, selector,
                EventData.of(AdminEvent.KEY_ACTION, action)
                        .append(AdminEvent.KEY_VALUE, selector + ".Value"), false);
    }

    /** Enter: same payload as {@link #input}, fired when a field is committed. */
    public static void enter(UIEventBuilder ev, String selector, String action) {
        // Validating fires on commit rather than on every keystroke, and it carries the same
        // payload as input().
        ev.addEventBinding(CustomUIEventBindingType.Validating, selector,
                EventData.of(AdminEvent.KEY_ACTION, action)
                        .append(AdminEvent.KEY_VALUE, selector + ".Value"), false);
    }
}
