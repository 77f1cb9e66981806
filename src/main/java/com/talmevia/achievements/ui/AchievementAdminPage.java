package com.talmevia.achievements.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.kslang.KsLang;
import com.talmevia.achievements.service.players.AchAdminAccess;
import com.talmevia.achievements.ui.aadmin.AdminEvent;
import com.talmevia.achievements.ui.aadmin.AdminShell;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Achievement admin window; the tabs and their content are handled by {@link AdminShell}.
 */
public class AchievementAdminPage extends InteractiveCustomUIPage<AdminEvent> {

    /**
     * One logger is shared by all admin pages, so repeated failures are only condensed per page
     * through failedActions.
     */
    private static final Logger LOGGER = Logger.getLogger("Achievement Admin");

    private final Player player;
    private final PlayerRef playerRef;
    private final AdminShell shell;

    /** Event actions whose failure was already logged with a stack trace — repeats are spam. */
    private final Set<String> failedActions = ConcurrentHashMap.newKeySet();

    public AchievementAdminPage(AchievementPlugin plugin, Player player, PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction,
            AdminEvent.CODEC);
        this.player = player;
        this.playerRef = playerRef;
        // The shell never touches the page manager itself; the Host routes its updates, closing,
        // nested page opens and the active check back through this page.
        this.shell = new AdminShell(plugin, player, playerRef, new AdminShell.Host() {
            @Override
            public void send(UICommandBuilder ui, UIEventBuilder events) {
                sendUpdate(ui, events, false);
            }

            @Override
            public void close() {
                AchievementAdminPage.this.close();
            }

            @Override
            public void open(CustomUIPage page, Ref<EntityStore> ref, Store<EntityStore> store) {
                player.getPageManager().openCustomPage(ref, store, page);
            }

            @Override
            public boolean isActive() {
                // True only while this instance is the player's current custom page, so the shell
                // can tell when another page has replaced it.
                return player.getPageManager().getCustomPage() == AchievementAdminPage.this;
            }
        });
    }

    /** Open straight on a tab, with an optional tab argument. */
    public AchievementAdminPage openOn(String tabId, String arg) {
        // Returns this so the call can be chained into openCustomPage, as open() does.
        shell.openOn(tabId, arg);
        return this;
    }

    /**
     * Open the admin window if the player may view it.
     *
     * @return false when the player or its ref is missing or access is denied
     */
    public static boolean open(AchievementPlugin plugin, Player player, PlayerRef playerRef,
                               Ref<EntityStore> ref, Store<EntityStore> store,
                               String tabId, String arg) {
        if (player == null || playerRef == null) return false;
        // A true result from denyView means access is refused; the page is then never constructed.
        if (AchAdminAccess.denyView(playerRef)) return false;
        // The tab is chosen before the page reaches the page manager, so the first build already
        // shows it.
        player.getPageManager().openCustomPage(ref, store,
            new AchievementAdminPage(plugin, player, playerRef).openOn(tabId, arg));
        return true;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        // Re-check access server-side before anything is built; without it the page closes.
        if (!AchAdminAccess.mayView(playerRef)) {
            AchAdminAccess.denyView(playerRef);
            World world = player.getWorld();
            if (world != null) {
                // The close is queued on the world instead of run inside build; with no world
                // nothing is closed and the build stays empty.
                world.execute(this::close);
            }
            return;
        }
        // Build in the player's language.
        KsLang.run(playerRef, () -> {
            shell.build(ref, store, ui, events);
        });
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull AdminEvent data) {
        KsLang.run(playerRef, () -> {
            try {
                // The base class sees the event before the shell acts on it.
                super.handleDataEvent(ref, store, data);
                shell.handle(ref, store, data);
            } catch (Exception e) {
                // Log the first failure of an action with the full stack, repeats only
                // briefly — then try to recover the window.
                if (failedActions.add(String.valueOf(data.action()))) {
                    LOGGER.log(Level.SEVERE, "Achievement admin event '" + data.action()
                        + "' failed", e);
                } else {
                    LOGGER.fine("Achievement admin event '" + data.action() + "' failed again: " + e);
                }
                try {
                    shell.recover();
                } catch (RuntimeException again) {
                    // Last resort: at least refresh the window so nothing stays frozen.
                    LOGGER.warning("Achievement admin: recovery after '" + data.action()
                        + "' failed: " + again);
                    sendUpdate(new UICommandBuilder(), false);
                }
            }
        });
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        try {
            // A failing shell cleanup must not stop super.onDismiss, so it is caught and logged
            // only at fine level.
            shell.dismissed();
        } catch (RuntimeException e) {
            LOGGER.fine("Achievement admin: dismiss cleanup failed: " + e.getMessage());
        }
        super.onDismiss(ref, store);
    }
}
