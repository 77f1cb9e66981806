package com.talmevia.achievements.ui.aadmin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.admin.AchDraft;
import com.talmevia.achievements.admin.AchDraftRegistry;
import com.talmevia.achievements.admin.Change;
import com.talmevia.achievements.admin.CommitResult;
import com.talmevia.achievements.admin.Issue;
import com.talmevia.achievements.admin.JumpTarget;
import com.talmevia.achievements.kslang.KsLang;
import com.talmevia.achievements.service.players.AchAdminAccess;
import com.talmevia.achievements.ui.AchievementAdminPage;
import com.talmevia.achievements.ui.book.BookText;
import com.talmevia.achievements.util.ShowcaseCompat;
import com.kyuubisoft.core.registry.ModMenuRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * The controller of the admin tool: the window shell, the modal host and the
 * item picker layer around one active tab.
 *
 * The document is appended once per build; tab switches, modals and the
 * picker are partial updates of fixed handles. Durable state refreshes go
 * through {@link #scheduleSoft}, immediate feedback through hard redraws.
 * While a background job started through {@link #runBusy} or a save runs,
 * the shell is locked: events are dropped and deferred results wait until
 * the shell is free again.
 */
public final class AdminShell implements AdminCtx {

    public static final String DOC = "Pages/AchievementAdmin/AaWindow.ui";
    public static final String BODY = "#TabBody";
    public static final String MODAL_HOST = "#ModalHost";
    /** Mount point of the item picker. */
    static final String PICKER_HOST = "#ItemPickerHost";
    /** Prefix separating shell verbs from tab verbs. */
    static final String PREFIX = "aa:";
    private static final Logger LOGGER = Logger.getLogger("Achievement Admin");
    /** Delay for soft refreshes and for deferred results waiting on a busy shell. */
    private static final long SOFT_DELAY_MS = 250L;

    /**
     * How the shell reaches the page it is mounted in, so the controller
     * stays page-agnostic.
     */
    public interface Host {
        void send(UICommandBuilder ui, UIEventBuilder events);

        /** Close the mounting page. */
        void close();

        /** Replace the mounted page with another one. */
        void open(CustomUIPage page, Ref<EntityStore> ref, Store<EntityStore> store);

        boolean isActive();
    }

    /** Which overlay is shown. */
    enum Overlay { NONE, CONFIRM, CLOSE }
    /** Where leaving goes after the close guard resolves. */
    enum Leave { CLOSE, BACK }

    private final AchievementPlugin plugin;
    private final Player player;
    private final PlayerRef playerRef;
    private final Host host;
    private final AchDraft draft;

    private final Map<String, AdminTab> tabs = new HashMap<>();
    private final CorePicker itemPicker = CorePicker.create();
    private final ShellState st = new ShellState();

    private Ref<EntityStore> ref;
    private Store<EntityStore> store;

    private boolean built;
    private boolean mountBody = true;
    private boolean mountModal;
    private Consumer<ItemPick.Result> pickerCallback;
    /** Per-render caches: filled only during a render pass, cleared around it. */
    private List<Change> cachedChanges;
    private List<Issue> cachedIssues;
    private boolean renderPass;
    /** At most one soft refresh is pending at a time. */
    private volatile boolean softPending;
    /** A background job holds the shell; events and refreshes are dropped meanwhile. */
    private volatile boolean busy;
    /** Set only around the frame that shows the busy text. */
    private boolean busyFrame;
    /** Bumped by every openTab; a nested open supersedes the outer one. */
    private int openGen;

    public AdminShell(AchievementPlugin plugin, Player player, PlayerRef playerRef, Host host) {
        this.plugin = plugin;
        this.player = player;
        this.playerRef = playerRef;
        this.host = host;
        // The draft comes from a registry keyed by the player's UUID, so it outlives this shell
        // and a reopened page continues it.
        this.draft = AchDraftRegistry.of(playerRef.getUuid());
    }

    /** Choose the tab to show before the first build. */
    public void openOn(String tabId, String arg) {
        if (tabId != null && AdminNav.isTab(tabId)) {
            st.current = tabId;
            st.openArg = arg;
        }
    }

    // ------------------------------------------------------------------
    //  Build + render
    // ------------------------------------------------------------------

    /** Full build: append the document, open the initial tab once, then draw. */
    public void build(Ref<EntityStore> ref, Store<EntityStore> store,
            UICommandBuilder ui, UIEventBuilder events) {
        this.ref = ref;
        this.store = store;
        // Refreshed on every build and again before a save, since console rights may change while
        // the page is open.
        draft.setMayConsole(mayConsole());
        ui.append(DOC);
        // The document is appended again on every build, so the picker has to be mounted again
        // too.
        if (itemPicker != null) itemPicker.mount(ui, PICKER_HOST);
        // Only the first build opens the tab and reports restored changes. Later builds append the
        // document again but keep the tab state.
        if (!built) {
            built = true;
            AdminTab first = tab(st.current);
            if (first != null) first.open(st.openArg, this);
            // Report changes carried over into this draft.
            int restored = draft.changeCount();
            if (restored > 0) {
                status(t("aadmin.status.restored", restored), Tone.WARN);
            }
            st.lastSave = ShellText.lastSave(draft);
        }
        mountBody = true;
        // A modal that was open before the rebuild is mounted again.
        mountModal = st.modalDoc != null;
        st.resetShown();
        render(ui, events, true);
        // The body mount is one-shot.
        mountBody = false;
    }

    /**
     * Render and send a frame. Skipped when the page is gone or a job holds
     * the shell; a failing render forces a full remount next time.
     */
    private void redraw(boolean push) {
        if (!host.isActive()) return;
        if (busy && !busyFrame) {
            // Only the frame that shows the busy text passes while a job runs.
            return;
        }
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        try {
            render(ui, events, push);
        } catch (RuntimeException e) {
            // A partial frame may leave the client out of step. Forgetting what was shown makes
            // the next frame send everything.
            st.resetShown();
            mountBody = true;
            mountModal = true;
            throw e;
        }
        host.send(ui, events);
        // The body mount is one-shot.
        mountBody = false;
    }

    private void render(UICommandBuilder ui, UIEventBuilder ev, boolean push) {
        // Cleared at the start as well, so a pass never reads lists left over from an earlier one.
        cachedChanges = null;
        cachedIssues = null;
        renderPass = true;
        try {
            AdminTab tab = tab(st.current);
            if (mountBody) {
                ui.clear(BODY);
                if (tab != null) tab.mount(ui, this);
            }
            if (mountModal) {
                ui.clear(MODAL_HOST);
                if (st.modalDoc != null) ui.append(MODAL_HOST, st.modalDoc);
                mountModal = false;
            }
            ShellView.render(ui, ev, this, st, tab, push);
            if (tab != null) {
                try {
                    tab.render(ui, ev, this, push);
                } catch (RuntimeException e) {
                    // A broken tab shows an error status instead of failing
                    // the whole frame.
                    LOGGER.warning("Achievement admin: tab " + tab.id()
                            + " failed to render: " + e);
                    e.printStackTrace();
                    ShellView.status(ui, t("aadmin.status.tab_failed"), Tone.BAD);
                }
            }
            // mountModal was cleared above, so if it is set here, openModal or closeModal ran
            // inside the tab's render.
            if (mountModal && st.modalDoc == null) {
                // closeModal() ran during the render above: empty the host.
                ui.clear(MODAL_HOST);
                mountModal = false;
            } else if (mountModal) {
                // A modal was opened during this render: mount it on the next refresh.
                scheduleSoft();
            }
            if (itemPicker != null) itemPicker.render(ui, ev, playerRef);
            ui.set("#AaPickLayer.Visible", itemPicker != null && itemPicker.isOpen());
        } finally {
            renderPass = false;
            cachedChanges = null;
            cachedIssues = null;
        }
    }

    // ------------------------------------------------------------------
    //  Event dispatch
    // ------------------------------------------------------------------

    /**
     * Dispatch one event. Shell verbs carry the {@code aa:} prefix, everything
     * else is forwarded to the active tab as {@code tabId:verb}. A busy shell
     * drops every event.
     */
    public void handle(Ref<EntityStore> ref, Store<EntityStore> store, AdminEvent e) {
        this.ref = ref;
        this.store = store;
        // Keep the draft alive in the registry.
        AchDraftRegistry.touch(playerRef.getUuid());
        // Checked before the busy check, so revoked access closes the page even while a job runs.
        if (!AchAdminAccess.mayView(playerRef)) {
            // Access was revoked while the page was open.
            AchAdminAccess.denyView(playerRef);
            host.close();
            return;
        }
        String action = e.action();
        if (action == null || action.isEmpty()) return;
        if (busy) return; // no UI mutation while a job runs
        if (itemPicker != null && CorePicker.owns(action)) {
            pickerEvent(action, e.pickerQuery());
            return;
        }
        if (action.startsWith(PREFIX)) {
            String verb = action.substring(PREFIX.length());
            if (verb.startsWith("in:")) {
                shellInput(verb.substring(3), e.value());
                return;
            }
            // A false result means the page was left or a busy frame was already sent, so there is
            // nothing to redraw.
            if (shellAction(verb)) redraw(true);
            return;
        }
        routeToTab(action, e.value());
    }

    /** Forward a tab verb to the active tab; a verb for an inactive tab is stale. */
    private void routeToTab(String action, String value) {
        int colon = action.indexOf(':');
        // No colon, or a colon at index 0 (an empty tab id), is not a tab verb.
        if (colon <= 0) return;
        String tabId = action.substring(0, colon);
        String verb = action.substring(colon + 1);
        // A late event from a tab already left is ignored.
        if (!tabId.equals(st.current)) return;
        AdminTab tab = tab(tabId);
        if (tab == null) return;
        if (verb.startsWith("in:")) {
            // Text input refreshes softly.
            tab.handle(verb, value, this);
            // The tab's return value is ignored here. Typing always ends in a soft refresh, and
            // the search results and change list stay open.
            scheduleSoft();
            return;
        }
        // Any other interaction closes the search results and the change list.
        st.closeSearch();
        st.changesOpen = false;
        if (tab.handle(verb, value, this)) redraw(true);
    }

    private void shellInput(String field, String value) {
        if ("search".equals(field)) {
            // A null value counts as an empty query.
            st.searchQuery = value != null ? value : "";
            st.hits = ShellSearch.hits(this, st.searchQuery);
            scheduleSoft();
        }
    }

    /** A shell verb, optionally followed by {@code :} and an argument. */
    private boolean shellAction(String verb) {
        int colon = verb.indexOf(':');
        String what = colon < 0 ? verb : verb.substring(0, colon);
        String arg = colon < 0 ? "" : verb.substring(colon + 1);
        switch (what) {
            case "nav":
                st.closeSearch();
                st.changesOpen = false;
                return navigate(arg);
            case "hit": {
                List<GlobalSearch.Hit> flat = GlobalSearch.flatten(st.hits);
                int i = parseInt(arg);
                st.closeSearch();
                // An out-of-range or unparsable index still redraws, which closes the results.
                if (i < 0 || i >= flat.size()) return true;
                return ShellSearch.open(this, flat.get(i));
            }
            case "save": return save(false, false);
            case "saveforce": return save(true, false);
            case "discard": discard(); return true;
            case "changes": st.changesOpen = !st.changesOpen; return true;
            case "chg": {
                List<Change> list = draft.changes();
                int i = parseInt(arg);
                st.changesOpen = false;
                // The index points into the change list as it is now. A change without a target
                // only closes the list.
                if (i >= 0 && i < list.size() && list.get(i).target() != null) {
                    jump(list.get(i).target());
                }
                return true;
            }
            case "close": return leave(Leave.CLOSE);
            case "back": return leave(Leave.BACK);
            case "closeask": return closeAsk(arg);
            case "confirm": return confirmed("ok".equals(arg));
            default:
                LOGGER.fine("Achievement admin: unknown shell action " + verb);
                return true;
        }
    }

    /** Open a tab by id, or hand a non-tab section to its own page. */
    private boolean navigate(String id) {
        AdminNav.Item item = AdminNav.byId(id);
        if (item == null) return true;
        if (item.kind() == AdminNav.Kind.LOOTBAG_PAGE) {
            return ShellPages.openLootbags(this);
        }
        openTab(item.tab(), null);
        return true;
    }

    /**
     * Picker events: a search refreshes softly, other changes redraw, and a
     * picked result goes to the pending callback before a redraw.
     */
    private void pickerEvent(String action, String query) {
        CorePicker.Handled r = itemPicker.handle(action, query, playerRef);
        if (!r.changed()) return;
        if (r.result() == null) {
            if (r.search()) scheduleSoft();
            else redraw(true);
            return;
        }
        // The callback is cleared before it runs, so a callback that opens a new picker through
        // pickItem keeps its new callback.
        Consumer<ItemPick.Result> cb = pickerCallback;
        pickerCallback = null;
        if (cb != null) {
            try {
                cb.accept(r.result());
            } catch (RuntimeException e) {
                LOGGER.warning("Achievement admin: item picker result failed: " + e);
            }
        }
        redraw(true);
    }

    // ------------------------------------------------------------------
    //  Save / discard / leave
    // ------------------------------------------------------------------

    /**
     * Save the draft in the background while the shell is locked.
     * {@code exitAfter} leaves the page once the save succeeded.
     */
    private boolean save(boolean overwrite, boolean exitAfter) {
        if (busy) return false;
        if (!draft.hasChanges()) {
            status(t("aadmin.status.nothing"), Tone.MUTED);
            return true;
        }
        if (!AchAdminAccess.mayWrite(playerRef)) {
            // Defense in depth.
            status(t("aadmin.status.no_write"), Tone.BAD);
            return true;
        }
        draft.setMayConsole(mayConsole());
        // Blocking issues stop the save before anything is submitted.
        int blocking = draft.blockingIssues().size();
        if (blocking > 0) {
            openTab("check", "draft");
            status(t("aadmin.status.save_blocked", blocking), Tone.BAD);
            return true;
        }
        beginBusy(t("aadmin.status.saving"));
        CompletableFuture<CommitResult> future;
        try {
            future = draft.commitAsync(playerRef, overwrite);
        } catch (RuntimeException e) {
            // Nothing was submitted: unlock the shell again.
            busy = false;
            LOGGER.warning("Achievement admin: save could not start: " + e);
            // String.valueOf turns a missing message into the text "null" instead of throwing.
            status(t("aadmin.status.save_failed", String.valueOf(e.getMessage())), Tone.BAD);
            return true;
        }
        runBusyFuture(future, (r, error) -> saved(r, error, exitAfter));
        // False because the busy frame has already been sent and a redraw now would be dropped
        // anyway. The completion handler redraws.
        return false;
    }

    private boolean saved(CommitResult r, Throwable error, boolean exitAfter) {
        if (r == null) {
            LOGGER.warning("Achievement admin: save failed: " + error);
            status(t("aadmin.status.save_failed",
                    error != null ? String.valueOf(error.getMessage()) : "?"), Tone.BAD);
            return true;
        }
        String text = t(r.key(), r.args());
        switch (r.status()) {
            case SAVED:
                st.lastSave = System.currentTimeMillis();
                // Follow a renamed object so the open tab points at its new id.
                if (st.openArg != null && r.renamed().containsKey(st.openArg)) {
                    st.openArg = r.renamed().get(st.openArg);
                }
                status(t("aadmin.status.saved", ShellView.time(st.lastSave), text), Tone.OK);
                if (exitAfter) return exit();
                // Reopen the tab on the freshly saved state.
                reopenCurrent();
                return true;
            case NOTHING_TO_SAVE:
                status(text, Tone.MUTED);
                break;
            case BLOCKED:
                // Show the blocking issues.
                openTab("check", "draft");
                status(text, Tone.BAD);
                break;
            case CONFLICT:
                status(text, Tone.BAD);
                // OK on the conflict dialog dispatches aa:saveforce, which commits with overwrite
                // set.
                confirm(t("aadmin.conflict.title"),
                        text + " " + t("aadmin.conflict.hint", String.join(", ", r.conflicts())),
                        t("aadmin.conflict.ok"), "aa:saveforce", true);
                break;
            default:
                status(text, Tone.BAD);
                break;
        }
        return true;
    }

    private void discard() {
        if (!draft.hasChanges()) return;
        draft.discard();
        status(t("aadmin.status.discarded"), Tone.MUTED);
        reopenCurrent();
    }

    /** Re-run the active tab's open, as after a save or discard. */
    public void reopenCurrent() {
        AdminTab tab = tab(st.current);
        if (tab == null) return;
        closeModal();
        tab.open(st.openArg, this);
        mountBody = true;
    }

    /**
     * Close or go back to the hub: a view-only draft is dropped, a clean
     * draft leaves directly, a dirty one asks first.
     */
    private boolean leave(Leave how) {
        // Recorded first so that exit() still knows the destination when it runs later, after the
        // close prompt or an asynchronous save.
        st.leave = how;
        if (viewOnly()) {
            // Changes that can never be saved are dropped silently.
            draft.discard();
            AchDraftRegistry.drop(playerRef.getUuid());
            return exit();
        }
        if (draft.hasChanges()) {
            st.overlay = Overlay.CLOSE;
            return true;
        }
        return exit();
    }

    private boolean closeAsk(String how) {
        switch (how) {
            case "keep": st.overlay = Overlay.NONE; break;
            case "discard":
                st.overlay = Overlay.NONE;
                draft.discard();
                AchDraftRegistry.drop(playerRef.getUuid());
                return exit();
            case "save":
                st.overlay = Overlay.NONE;
                // Leaves through exit() only when the result is SAVED.
                return save(false, true); // exits on success, stays open on a block
            default: break;
        }
        return true;
    }

    /** Let the active tab clean up, then go back to the hub or close. */
    private boolean exit() {
        AdminTab tab = tab(st.current);
        if (tab != null) tab.leave(this);
        // Goes back to the hub. If the hub cannot be opened, falls through to closing the page.
        if (st.leave == Leave.BACK) {
            try {
                ModMenuRegistry.openCoreAdmin(player, playerRef, ref, store);
                // False because the page has been replaced, so there is nothing to redraw.
                return false;
            } catch (LinkageError | RuntimeException e) {
                LOGGER.fine("Achievement admin: hub not available: " + e);
            }
        }
        host.close();
        return false;
    }

    private boolean confirmed(boolean ok) {
        String action = st.confirmAction;
        st.overlay = Overlay.NONE;
        st.confirmAction = null;
        if (!ok || action == null) return true;
        // A shell action such as "aa:saveforce" is dispatched again as if clicked; that one is a
        // forced save.
        if (action.startsWith(PREFIX)) return shellAction(action.substring(PREFIX.length()));
        int colon = action.indexOf(':');
        // A confirmed tab action runs only if its tab is still current. It gets a null value, and
        // its result is ignored because a redraw always follows.
        if (colon > 0 && action.substring(0, colon).equals(st.current)) {
            AdminTab tab = tab(st.current);
            if (tab != null) tab.handle(action.substring(colon + 1), null, this);
        }
        return true;
    }

    /**
     * Recovery: close overlays, forget what was shown and remount the body,
     * so the next frame re-sends everything.
     */
    public void recover() {
        closeModal();
        st.overlay = Overlay.NONE;
        st.changesOpen = false;
        st.resetShown();
        mountBody = true;
        redraw(true);
    }

    /** The client closed the page: let the active tab clean up unless a job still runs. */
    public void dismissed() {
        // While a job runs, the tab is not told to leave. This is skipped, not deferred.
        if (busy) return;
        AdminTab tab = tab(st.current);
        if (tab != null) tab.leave(this);
    }

    // ------------------------------------------------------------------
    //  AdminCtx — refresh
    // ------------------------------------------------------------------

    /** One soft refresh after a short delay; at most one is pending. */
    @Override
    public void scheduleSoft() {
        if (softPending) return;
        softPending = true;
        // The ref is captured now, so the delayed task checks this entity and not a ref installed
        // later by another event.
        Ref<EntityStore> r = ref;
        try {
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() ->
                    onWorld(r, () -> {
                        // Cleared before redrawing so the redraw itself can schedule the next soft
                        // refresh. The dropped path clears it too; otherwise no soft refresh could
                        // ever be scheduled again.
                        softPending = false;
                        // A busy shell is frozen anyway.
                        if (!busy) redraw(false);
                    }, () -> softPending = false),
                    SOFT_DELAY_MS, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            softPending = false; // executor unavailable
        }
    }

    // ------------------------------------------------------------------
    //  AdminCtx — background work
    // ------------------------------------------------------------------

    /**
     * Run {@code work} on the admin I/O executor and deliver the result on
     * the world thread; a refused submit delivers {@code null} right away.
     */
    @Override
    public <T> void runAsync(Supplier<T> work, Consumer<T> onWorldThread) {
        if (work == null || onWorldThread == null) return;
        CompletableFuture<T> future = supplyOnAdminIo(work);
        if (future == null) {
            // On a refused submit the consumer runs at once on the calling thread, and no redraw
            // follows from here.
            onWorldThread.accept(null);
            return;
        }
        whenDone(future, onWorldThread);
    }

    /** Deliver the result of an already running future on the world thread. */
    @Override
    public <T> void whenDone(CompletableFuture<T> future, Consumer<T> onWorldThread) {
        if (future == null || onWorldThread == null) return;
        Ref<EntityStore> r = ref;
        future.whenComplete((result, error) -> {
            if (error != null) {
                LOGGER.warning("Achievement admin: background work failed: " + unwrap(error));
            }
            // A failed job delivers null, so consumers must treat null as failure.
            T value = error == null ? result : null;
            // Results wait until no job holds the shell, so they never change state behind the
            // busy frame.
            deliver(r, () -> {
                onWorldThread.accept(value);
                redraw(true);
            });
        });
    }

    /**
     * Like {@link #runAsync}, but the whole shell is locked with a busy text
     * until the result has been handled.
     */
    @Override
    public <T> void runBusy(String busyText, Supplier<T> work, Consumer<T> onWorldThread) {
        if (work == null || onWorldThread == null) return;
        if (busy) {
            status(t("aadmin.status.busy"), Tone.WARN);
            return;
        }
        beginBusy(busyText);
        CompletableFuture<T> future = supplyOnAdminIo(work);
        if (future == null) {
            // Nothing ran: unlock and deliver null like a failed job.
            busy = false;
            onWorldThread.accept(null);
            return;
        }
        runBusyFuture(future, (result, error) -> {
            onWorldThread.accept(result);
            return true;
        });
    }

    @Override
    public boolean busy() {
        return busy;
    }

    /** Show the busy text, lock the shell and ship exactly one frame for it. */
    private void beginBusy(String text) {
        status(text, Tone.INFO);
        st.busyText = text;
        busy = true;
        busyFrame = true;
        // busyFrame is reset even if the redraw throws; otherwise every later redraw would pass
        // while busy.
        try {
            redraw(true);
        } finally {
            busyFrame = false;
        }
    }

    /**
     * On the world thread: unlock the shell, hand the result to {@code done}
     * and redraw if it returns true.
     */
    private <T> void runBusyFuture(CompletableFuture<T> future, BusyDone<T> done) {
        Ref<EntityStore> r = ref;
        future.whenComplete((result, error) -> onWorld(r, () -> {
            // The lock is released before the handler runs. Otherwise the handler's own status,
            // redraw and follow-up jobs would be dropped, as they are while busy is set.
            busy = false;
            st.busyText = null;
            T o = error == null ? result : null;
            boolean again;
            try {
                again = done.done(o, error == null ? null : unwrap(error));
            } catch (RuntimeException e) {
                // A failing handler must not leave the shell stale.
                LOGGER.warning("Achievement admin: result of a background job failed: " + e);
                again = true;
            }
            if (again) redraw(true);
        }, () -> busy = false));
    }

    /** Handles a busy job's result; returns whether to redraw afterwards. */
    @FunctionalInterface
    private interface BusyDone<T> {
        boolean done(T result, Throwable error);
    }

    /**
     * Submit to the plugin's admin I/O executor, or the common pool when
     * there is none; {@code null} when the submit is refused.
     */
    private <T> CompletableFuture<T> supplyOnAdminIo(Supplier<T> work) {
        ExecutorService io = plugin.getAdminIo();
        try {
            // Without a plugin executor, the common pool is used.
            return io != null ? CompletableFuture.supplyAsync(work, io)
                    : CompletableFuture.supplyAsync(work);
        } catch (RejectedExecutionException e) {
            LOGGER.warning("Achievement admin: background work refused (queue full): " + e);
            status(t("aadmin.status.io_busy"), Tone.WARN);
            return null;
        }
    }

    /**
     * World-thread delivery that waits, one delay at a time, until no job
     * holds the shell.
     */
    private void deliver(Ref<EntityStore> r, Runnable task) {
        onWorld(r, () -> {
            if (!busy) {
                task.run();
                return;
            }
            try {
                // Checks again every SOFT_DELAY_MS until the shell is free.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(
                        () -> deliver(r, task), SOFT_DELAY_MS, TimeUnit.MILLISECONDS);
            } catch (RuntimeException e) {
                // Executor gone: nothing left to wait for.
                LOGGER.fine("Achievement admin: deferred result dropped: " + e.getMessage());
            }
        }, () -> { });
    }

    /**
     * supplyAsync completes exceptionally with a CompletionException around the thrown exception.
     * Unwrapping gives the original for logs and status texts.
     */
    static Throwable unwrap(Throwable t) {
        return t instanceof CompletionException && t.getCause() != null
                ? t.getCause() : t;
    }

    /**
     * Run {@code task} on the entity's world thread with the player's
     * language active; {@code dropped} runs instead when that is not possible
     * or the task fails.
     */
    private void onWorld(Ref<EntityStore> r, Runnable task, Runnable dropped) {
        try {
            if (r == null || !r.isValid()) {
                dropped.run();
                return;
            }
            EntityStore es = r.getStore().getExternalData();
            es.getWorld().execute(() -> {
                // Checked again on the world thread, because the entity or the page may be gone
                // between scheduling and running.
                if (!r.isValid() || !host.isActive()) {
                    dropped.run();
                    return;
                }
                KsLang.run(playerRef, () -> {
                    try {
                        task.run();
                    } catch (RuntimeException e1) {
                        // The dropped path also runs on failure, so flags it resets, such as
                        // softPending or busy, do not stay set.
                        dropped.run();
                        LOGGER.warning("Achievement admin: deferred refresh failed: "
                                + e1.getMessage());
                    }
                });
            });
        } catch (RuntimeException e) {
            // A refresh is cosmetic: never let it throw out of a teardown path.
            dropped.run();
            LOGGER.fine("Achievement admin: refresh not scheduled: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    //  AdminCtx — accessors + services
    // ------------------------------------------------------------------

    @Override
    public void refresh() {
        redraw(true);
    }

    @Override
    public AchievementPlugin plugin() {
        return plugin;
    }

    @Override
    public Player player() {
        return player;
    }

    @Override
    public PlayerRef playerRef() {
        return playerRef;
    }

    @Override
    public Ref<EntityStore> ref() {
        return ref;
    }

    @Override
    public Store<EntityStore> store() {
        return store;
    }

    @Override
    public AchDraft draft() {
        return draft;
    }

    @Override
    public List<Change> changes() {
        // The caches live only during a render pass. Every widget of one frame shares one change
        // list and one validation, while calls between frames always see the current draft.
        if (cachedChanges != null) return cachedChanges;
        List<Change> c = draft.changes();
        if (renderPass) cachedChanges = c;
        return c;
    }

    @Override
    public List<Issue> issues() {
        if (cachedIssues != null) return cachedIssues;
        List<Issue> i = draft.validate();
        if (renderPass) cachedIssues = i;
        return i;
    }

    @Override
    public void status(String text, Tone tone) {
        st.status = text;
        st.statusTone = tone != null ? tone : Tone.MUTED;
        // The status is stamped with the draft's last edit time, not the wall clock.
        st.statusAt = draft.lastEditAt();
    }

    @Override
    public String t(String key, Object... args) {
        if (key == null) return "";
        // Null args are passed on as an empty array.
        return BookText.format(BookText.raw(key), args != null ? args : new Object[0]);
    }

    @Override
    public String language() {
        return KsLang.getPlayerLanguage(playerRef);
    }

    @Override
    public String languageName(String code) {
        if (code == null) return "";
        String name = KsLang.getSupportedLanguages().get(code);
        if (name == null) name = KsLang.getKnownLanguages().get(code);
        return name != null ? name : code;
    }

    // ------------------------------------------------------------------
    //  AdminCtx — navigation + picker + modal
    // ------------------------------------------------------------------

    @Override
    public void openTab(String tabId, String arg) {
        AdminTab next = tab(tabId);
        if (next == null) return;
        AdminTab cur = tab(st.current);
        // Reopening the same tab does not call its leave.
        if (cur != null && cur != next) cur.leave(this);
        closeModal();
        // The picker belongs to the tab being left.
        if (itemPicker != null && itemPicker.isOpen()) itemPicker.close();
        // A pending callback must not fire into the tab being opened.
        pickerCallback = null;
        st.closeSearch();
        st.changesOpen = false;
        mountBody = true;
        // The generation is taken before open() runs. If that open switches tabs itself, the inner
        // call bumps openGen, so the outer call sees a newer generation and leaves st.current and
        // st.openArg to the inner one. Example: opening "list" takes generation 3, and its open()
        // calls openTab("editor"), which takes 4. Back outside, 3 != 4, so "editor" stays current.
        int gen = ++openGen;
        next.open(arg, this);
        // open() may itself switch tabs; the newer open then owns the state.
        if (gen == openGen) {
            st.current = tabId;
            st.openArg = arg;
        }
    }

    @Override
    public void jump(JumpTarget target) {
        if (target == null) return;
        String tab = target.tab();
        // A list target with an object id opens that object in the editor.
        if ("list".equals(tab) && target.objectId() != null) {
            tab = "editor";
        }
        if (!AdminNav.isTab(tab)) return; // unknown tabs are ignored
        openTab(tab, target.objectId());
        AdminTab t = tab(tab);
        if (t != null) t.focus(target, this);
    }

    @Override
    public String currentTab() {
        return st.current;
    }

    @Override
    public boolean hasItemPicker() {
        return itemPicker != null;
    }

    @Override
    public void pickItem(ItemPick.Request request, Consumer<ItemPick.Result> onResult) {
        if (itemPicker == null || request == null) return;
        itemPicker.open(request);
        pickerCallback = onResult;
    }

    @Override
    public void confirm(String text, String okAction) {
        confirm(t("aadmin.confirm.title"), text, t("aadmin.confirm.ok"), okAction, false);
    }

    @Override
    public void confirm(String title, String text, String okLabel, String okAction, boolean danger) {
        st.overlay = Overlay.CONFIRM;
        st.confirmTitle = title;
        st.confirmText = text;
        st.confirmOk = okLabel;
        st.confirmAction = okAction;
        st.confirmDanger = danger;
    }

    @Override
    public void openModal(String document) {
        st.modalDoc = document;
        mountModal = true;
    }

    @Override
    public void closeModal() {
        // Nothing to remove: avoid a needless remount.
        if (st.modalDoc == null) return;
        st.modalDoc = null;
        mountModal = true;
    }

    @Override
    public String modalDocument() {
        return st.modalDoc;
    }

    @Override
    public boolean mayAdmin() {
        return AchAdminAccess.mayAdmin(playerRef);
    }

    @Override
    public boolean mayConsole() {
        return AchAdminAccess.mayConsole(playerRef);
    }

    @Override
    public boolean mayWrite() {
        return AchAdminAccess.mayWrite(playerRef);
    }

    @Override
    public boolean viewOnly() {
        return !mayWrite();
    }

    @Override
    public void openPage(CustomUIPage page) {
        // Leaving the admin page: let the active tab clean up.
        AdminTab cur = tab(st.current);
        // The tab leaves even when no page is given.
        if (cur != null) cur.leave(this);
        if (page != null) host.open(page, ref, store);
    }

    @Override
    public Runnable backHere(String tabId, String arg) {
        // The ref and store are captured now. The returned runnable reopens the admin page on the
        // given tab with them.
        Ref<EntityStore> r = ref;
        Store<EntityStore> s = store;
        return () -> AchievementAdminPage.open(plugin, player, playerRef, r, s, tabId, arg);
    }

    /** Lazily created, cached for the shell's lifetime. */
    AdminTab tab(String id) {
        if (id == null) return null;
        // computeIfAbsent stores no entry for a null result, so an id that is not a tab is looked
        // up again on each call, while placeholders stay cached. Rights are therefore checked only
        // when a tab is first created. A later change of rights keeps whichever tab was created
        // first.
        return tabs.computeIfAbsent(id, k -> {
            // Showcase-blocked players get a placeholder.
            if (PLAYERS.equals(k) && ShowcaseCompat.isShowcaseBlocked(playerRef)) {
                return new PlaceholderTab(k, "showcase.hidden");
            }
            // Players without admin rights get a placeholder.
            if (PLAYERS.equals(k) && !mayAdmin()) {
                return new PlaceholderTab(k, "aadmin.placeholder.admin_only");
            }
            try {
                AdminTab t = AdminTabs.create(k);
                if (t != null) return t;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // A broken tab degrades to a placeholder instead of taking the shell down.
                LOGGER.warning("Achievement admin: tab " + k + " could not be created: " + e);
            }
            return AdminNav.isTab(k) ? new PlaceholderTab(k) : null;
        });
    }

    /**
     * Returns -1 for null, empty or non-numeric text; callers treat -1 as out of range.
     */
    static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static final String PLAYERS = "players";
}
