package com.talmevia.achievements.ui.aadmin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.admin.AchDraft;
import com.talmevia.achievements.admin.Change;
import com.talmevia.achievements.admin.Issue;
import com.talmevia.achievements.admin.JumpTarget;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * What the shell offers a tab.
 */
public interface AdminCtx {

    AchievementPlugin plugin();

    Player player();

    PlayerRef playerRef();

    Ref<EntityStore> ref();

    Store<EntityStore> store();

    AchDraft draft();

    List<Change> changes();

    List<Issue> issues();

    void status(String text, Tone tone);

    String t(String key, Object... args);

    /** Language the current page was rendered in. */
    String language();

    /** Display name for a language code. */
    String languageName(String code);

    void openTab(String tabId, String keep);

    /** Opens another tab and moves its cursor to the target. */
    void jump(JumpTarget target);

    /** Id of the tab currently on screen. */
    String currentTab();

    /**
     * Whether the Core item picker is available on this server. Callers
     * need a fallback when it is not.
     */
    boolean hasItemPicker();

    /**
     * Opens the item picker for the given request; the outcome arrives
     * through {@code onResult}. Only call when {@link #hasItemPicker()} is true.
     */
    void pickItem(ItemPick.Request request, Consumer<ItemPick.Result> onResult);

    /** Ask before acting. */
    void confirm(String text, String action);

    /** Ask before acting, with custom button labels; {@code danger} marks a destructive action. */
    void confirm(String title, String message, String confirmLabel, String cancelLabel, boolean danger);

    /** Show a full-screen dialog hosted by the current page. */
    void openModal(String document);

    /** Close the currently shown full-screen dialog. */
    void closeModal();

    /** Current modal document path. */
    String modalDocument();

    boolean mayAdmin();

    boolean mayConsole();

    /** Whether draft edits may be applied. */
    boolean mayWrite();

    /** Whether the admin is in view-only mode. */
    boolean viewOnly();

    /** Schedules the debounced soft rebuild. */
    void scheduleSoft();

    void refresh();

    /** Opens another page instead of this one. */
    void openPage(CustomUIPage page);

    /** A callback that brings this page back with the given tab and nav entry. */
    Runnable backHere(String tab, String nav);

    /** Slow work off the event thread; the callback receives the result. */
    <T> void runAsync(Supplier<T> work, Consumer<T> onDone);

    /** Calls {@code onDone} with the future's result once it completes. */
    <T> void whenDone(CompletableFuture<T> future, Consumer<T> onDone);

    /**
     * Slow work with a visible busy state, so the action cannot be fired
     * again while it runs.
     */
    <T> void runBusy(String label, Supplier<T> work, Consumer<T> onDone);

    /**
     * True while a runBusy job is in flight. Tabs can check it before offering an action that
     * would start another.
     */
    boolean busy();
}
