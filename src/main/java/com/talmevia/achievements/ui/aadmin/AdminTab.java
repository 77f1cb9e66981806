package com.talmevia.achievements.ui.aadmin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.JumpTarget;

/** A focused view within the admin workspace. */
public interface AdminTab {

    String id();

    /** The rail entry this tab highlights; {@link #id()} by default. */
    default String navId() {
        // A tab with no rail entry of its own can return another entry's id to keep that entry
        // highlighted.
        return id();
    }

    /** Trailing count shown in this tab's rail row, or an empty string for none. */
    default String navCount(AdminCtx ctx) {
        // The default empty string means the row shows no count.
        return "";
    }

    /** Called when the tab is opened. */
    default void open(String nav, AdminCtx ctx) {
    }

    /** Bring this tab's view to the place a jump named. */
    default void focus(JumpTarget target, AdminCtx ctx) {
    }

    void mount(UICommandBuilder ui, AdminCtx ctx);

    /** Paints the tab; {@code push} asks for field values to be written again (false on a soft refresh). */
    void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx ctx, boolean push);

    /** Handles an action; returns whether it belonged to this tab. */
    boolean handle(String action, String raw, AdminCtx ctx);

    default void leave(AdminCtx ctx) {
    }
}
