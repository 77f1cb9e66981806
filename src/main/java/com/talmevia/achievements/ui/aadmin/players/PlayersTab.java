package com.talmevia.achievements.ui.aadmin.players;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.service.players.ActionResult;
import com.talmevia.achievements.service.players.AuditEntry;
import com.talmevia.achievements.service.players.PlayerAdminService;
import com.talmevia.achievements.service.players.PlayerHit;
import com.talmevia.achievements.service.players.PlayerOp;
import com.talmevia.achievements.service.players.PlayerOpChecks;
import com.talmevia.achievements.service.players.PlayerSnapshot;
import com.talmevia.achievements.ui.aadmin.AdminCtx;
import com.talmevia.achievements.ui.aadmin.AdminTab;
import com.talmevia.achievements.ui.aadmin.Tone;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** The Players tab. Dashboard -> profile with sub-pages for achievements, pending rewards and
 * the audit log; every write goes through a confirm modal. */
public final class PlayersTab implements AdminTab {
    static final String ID = "players";
    static final String DOC = "Pages/AchievementAdmin/AaPlayers.ui";
    static final String MODAL_DOC = "Pages/AchievementAdmin/AaPlayersModal.ui";

    /** Dashboard search text + status filter + page. */
    String query = "";
    PlayersModel.Filter filter = PlayersModel.Filter.ALL;
    int page;
    List<PlayerHit> hits = List.of();
    /** Number of known players; -1 until first fetched. */
    int known = -1;
    /** Selected profile, null = dashboard. */
    UUID selected;
    PlayerSnapshot snapshot;
    boolean loading;
    /** Discards a load that landed after the viewer moved on. */
    private long loadSeq;

    /** Sub-page + its view state. */
    PlayersModel.Sub sub = PlayersModel.Sub.ACH;
    String achQuery = "";
    PlayersModel.AchFilter achFilter = PlayersModel.AchFilter.OPEN;
    int achPage;
    String achSel;
    int rewPage;
    String rewSel;
    int logPage;
    String logSel;

    /** The modal on screen, and the view's memo of what is shown. */
    PlayerModal modal;
    final PlayersView.Shown shown = new PlayersView.Shown();

    @Override public String id() { return ID; }

    /** Live server population. */
    @Override public String navCount(AdminCtx c) {
        // This counts online players only, not all known players.
        return String.valueOf(c.plugin().getOnlinePlayers().size());
    }

    @Override
    public void open(String arg, AdminCtx c) {
        // An argument that parses as a UUID opens that profile. Any other text becomes the search
        // query on page 0.
        if (arg != null && !arg.isBlank()) {
            UUID id = uuid(arg);
            if (id != null) {
                select(id, c);
            } else {
                query = arg.trim();
                page = 0;
            }
        }
        refreshHits(c);
    }

    @Override
    public void mount(UICommandBuilder ui, AdminCtx c) {
        ui.append("#TabBody", DOC);
        // The freshly appended document has nothing painted, so the view's memo must not claim
        // otherwise.
        shown.reset();
    }

    @Override
    public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        if (hits.isEmpty() && known < 0) refreshHits(c);
        PlayersView.render(ui, ev, c, this, push);
        // Only paint the modal while this tab's modal document is the open one.
        if (modal != null && MODAL_DOC.equals(c.modalDocument())) {
            PlayersModalView.render(ui, ev, c, this, push);
        }
    }

    @Override
    public void leave(AdminCtx c) {
        // A typed amount or reason survives sub-pages but not the tab.
        modal = null;
    }

    @Override
    public boolean handle(String action, String value, AdminCtx c) {
        // Prefixed actions carry their own sub-keys and are routed before the verb split.
        if (action.startsWith("in:")) return input(action.substring(3), value, c);
        if (action.startsWith("m:")) return modalAction(action.substring(2), c);

        // Only the first colon splits, so arg may itself contain colons.
        int colon = action.indexOf(':');
        String verb = colon < 0 ? action : action.substring(0, colon);
        String arg = colon < 0 ? null : action.substring(colon + 1);
        switch (verb) {
            // Unrecognised names fall back to ALL. Names are case-sensitive constants.
            case "filter" -> { filter = enumOr(PlayersModel.Filter.class, arg, PlayersModel.Filter.ALL); page = 0; refreshHits(c); }
            // Bounds come from the filtered hits, the same list the dashboard pages.
            case "page" -> page = step(page, arg, filteredHits().size(), PlayersModel.PLAYERS_PER_PAGE);
            case "sel" -> { UUID id = uuid(arg); if (id != null) select(id, c); }
            case "reload" -> { if (selected != null) load(c); refreshHits(c); }

            case "sub" -> sub = enumOr(PlayersModel.Sub.class, arg, PlayersModel.Sub.ACH);

            // Achievements
            case "af" -> { achFilter = enumOr(PlayersModel.AchFilter.class, arg, PlayersModel.AchFilter.OPEN); achPage = 0; }
            case "apage" -> achPage = step(achPage, arg,
                    PlayersView.achRows(c, this).size(), PlayersModel.ACH_PER_PAGE);
            case "asel" -> achSel = arg;
            // An action on the selected achievement row.
            case "act" -> openFor(arg, c);
            // Player-wide actions.
            case "give" -> openModal(new PlayerModal(PlayerModal.Kind.GIVE_POINTS, null, null, null), c);
            case "take" -> openModal(new PlayerModal(PlayerModal.Kind.TAKE_POINTS, null, null, null), c);
            case "cleartitle" -> openModal(new PlayerModal(PlayerModal.Kind.CLEAR_TITLE, null, null, null), c);

            // Rewards
            case "rsel" -> rewSel = arg;
            case "rpage" -> rewPage = step(rewPage, arg,
                    snapshot != null ? snapshot.pending().size() : 0, PlayersModel.REW_PER_PAGE);

            case "deliver" -> { // the selected row's package
                // Without a selected package row, nothing opens.
                if (rewSel != null)
                    openModal(new PlayerModal(PlayerModal.Kind.DELIVER, null, rewSel, null), c);
            }
            case "deliverall" ->
                    openModal(new PlayerModal(PlayerModal.Kind.DELIVER_ALL, null, null, null), c);
            case "remove" -> { // [Remove] on the selected row
                if (rewSel != null)
                    openModal(new PlayerModal(PlayerModal.Kind.REMOVE_PENDING, null, rewSel, null), c);
            }

            // Log
            case "lsel" -> logSel = arg;
            case "lpage" -> logPage = step(logPage, arg, logRows(c).size(), PlayersModel.LOG_PER_PAGE);
            case "undo" -> {
                AuditEntry row = logSel != null ? service(c).logRow(logSel) : null;
                // Only undoable entries open a revert. The modal carries the entry's achievement
                // id and its audit id.
                if (row != null && undoable(row))
                    openModal(new PlayerModal(PlayerModal.Kind.REVERT, row.op().achievementId(), null, row.id()), c);
            }
            default -> { return false; }
        }
        return true;
    }

    /** Typed input: search fields and modal drafts. */
    private boolean input(String field, String value, AdminCtx c) {
        String v = value == null ? "" : value;
        switch (field) {
            case "search" -> { query = v; page = 0; refreshHits(c); }
            case "aq" -> { achQuery = v; achPage = 0; }
            case "mamt" -> { if (modal != null) modal.amount = v; }
            case "mreason" -> { if (modal != null) modal.reason = v; }
            default -> { return false; }
        }
        // Handled fields also return false. The value is stored, so the next render or confirm
        // still sees it.
        return false; // no rebuild while typing
    }

    /** Opens the modal for an action on the selected achievement; unknown actions are ignored. */
    private void openFor(String what, AdminCtx c) {
        // Row actions need a selected achievement.
        if (achSel == null || what == null) return;
        PlayerModal.Kind kind = switch (what) {
            case "grant" -> PlayerModal.Kind.GRANT;
            case "revoke" -> PlayerModal.Kind.REVOKE;
            case "reset" -> PlayerModal.Kind.RESET;
            case "progress" -> PlayerModal.Kind.PROGRESS;
            case "title" -> PlayerModal.Kind.SET_TITLE;
            default -> null;
        };
        if (kind == null) return;
        PlayerModal m = new PlayerModal(kind, achSel, null, null);
        // Grant starts switched on; revoke uses the service's default.
        if (kind == PlayerModal.Kind.GRANT) m.switchOn = true;
        if (kind == PlayerModal.Kind.REVOKE)
            m.switchOn = service(c).cascadeDefault();
        // Seed Set progress with the live value instead of zero.
        if (kind == PlayerModal.Kind.PROGRESS && snapshot != null)
            m.amount = String.valueOf(snapshot.progress().getOrDefault(achSel, 0));
        openModal(m, c);
    }

    /** Shared open guard: needs a loaded player and write access. */
    private void openModal(PlayerModal m, AdminCtx c) {
        // This is ignored while no player snapshot is loaded.
        if (snapshot == null) return;
        if (!c.mayWrite()) {
            c.status(c.t("aadmin.players.view_only"), Tone.WARN);
            return;
        }
        modal = m;
        c.openModal(MODAL_DOC);
    }

    private boolean modalAction(String verb, AdminCtx c) {
        if (modal == null) return false;
        switch (verb) {
            case "close" -> closeModal(c);
            case "sw" -> modal.switchOn = !modal.switchOn;
            case "ok" -> run(c);
            default -> { return false; }
        }
        return true;
    }

    private void closeModal(AdminCtx c) {
        modal = null;
        c.closeModal();
    }

    /** Confirms the open modal: runs its operation and reports the result. */
    private void run(AdminCtx c) {
        PlayerModal m = modal;
        // busy blocks a second confirm while the first request is in flight.
        if (m == null || m.busy || snapshot == null) return;
        // Write access is checked again at confirm, not only when the modal opened.
        if (!c.mayWrite()) {
            c.status(c.t("aadmin.players.view_only"), Tone.WARN);
            closeModal(c);
            return;
        }
        PlayerAdminService service = service(c);
        CompletableFuture<ActionResult> future;
        if (m.kind == PlayerModal.Kind.REVERT) {
            // The actor and an optional reason go with the revert.
            future = service.revert(m.auditId, c.playerRef(), blankToNull(m.reason));
        } else {
            PlayerOp op = m.op(snapshot, c.playerRef().getUsername(),
                    c.playerRef().getUuid());
            // null means an input is unmet, so nothing happens.
            if (op == null) return;
            // A blocking check sends no request and leaves the modal open and confirmable.
            if (PlayerOpChecks.blocking(service.check(op, snapshot))) return;
            future = service.apply(op, c.playerRef());
        }
        // busy is set only once a request exists, so every early return above leaves the modal
        // confirmable.
        m.busy = true;
        // Captured before the wait, because the selection may change before the result arrives.
        UUID target = snapshot.uuid();
        c.whenDone(future, result -> {
            if (modal == m) { // still on screen (not escaped mid-flight)
                modal = null;
                c.closeModal();
            }
            // A null result is reported as a failure.
            if (result == null) {
                c.status(c.t("aadmin.op.failed"), Tone.BAD);
            } else {
                Tone tone = switch (result.status()) {
                    case APPLIED -> Tone.OK;
                    case QUEUED -> Tone.WARN;
                    default -> Tone.BAD;
                };
                // Achievement ids in the message args are shown by name.
                c.status(c.t(result.messageKey(), statusArgs(c, result.argArray())), tone);
            }
            // Reload only if the same player is still selected. The dashboard list refreshes
            // either way.
            if (target.equals(selected)) load(c);
            refreshHits(c);
        });
    }

    // ---- Data ----

    /** The player admin service; may be null. */
    PlayerAdminService service(AdminCtx c) {
        return c.plugin().getPlayerAdminService();
    }

    /** Re-runs the search; the online/offline filter is applied locally. */
    void refreshHits(AdminCtx c) {
        PlayerAdminService s = service(c);
        if (s == null) {
            hits = List.of();
            known = 0;
            return;
        }
        // The service is always asked for everyone, and filteredHits() narrows the list. The page
        // is clamped because results can shrink under it.
        hits = s.search(query, PlayerAdminService.Filter.ALL, 0);
        known = s.knownPlayers();
        page = PlayersModel.clampPage(page, filteredHits().size(), PlayersModel.PLAYERS_PER_PAGE);
    }

    /** Search hits after the online/offline filter. */
    List<PlayerHit> filteredHits() {
        if (filter == PlayersModel.Filter.ALL) return hits;
        // ONLINE keeps hits that are online, and OFFLINE keeps those that are not.
        return hits.stream()
                .filter(h -> h.online() == (filter == PlayersModel.Filter.ONLINE))
                .toList();
    }

    /** Audit log of the selected player; the view pages it. */
    List<AuditEntry> logRows(AdminCtx c) {
        PlayerAdminService s = service(c);
        return s == null || selected == null ? List.of() : s.log(selected, 0);
    }

    /** Queued entries, and applied entries marked revertible, can be undone. */
    static boolean undoable(AuditEntry row) {
        // && binds tighter than ||. A QUEUED entry always qualifies, while an APPLIED one needs
        // revertible.
        return row != null && (row.state() == AuditEntry.State.QUEUED
                || row.state() == AuditEntry.State.APPLIED && row.revertible());
    }

    private void select(UUID id, AdminCtx c) {
        // Reselecting the same player keeps its selections and pages but still reloads.
        if (!id.equals(selected)) {
            selected = id;
            // The old player's snapshot is dropped, so nothing of theirs is shown and openModal
            // refuses until the new load lands.
            snapshot = null;
            // Selections and pages start clean on a new player; sub-page and filters stick.
            achSel = null;
            rewSel = null;
            logSel = null;
            achPage = rewPage = logPage = 0;
        }
        load(c);
    }

    private void load(AdminCtx c) {
        PlayerAdminService s = service(c);
        if (s == null || selected == null) return;
        // Each load takes a new sequence number, and only the newest callback writes the snapshot.
        // A stale callback also leaves loading set.
        long seq = ++loadSeq;
        loading = true;
        UUID id = selected;
        c.whenDone(s.load(id), snap -> {
            if (seq != loadSeq || !id.equals(selected)) return;
            snapshot = snap;
            loading = false;
        });
    }

    /** Copies the args, replacing achievement ids with their display names. */
    private static Object[] statusArgs(AdminCtx c, Object[] args) {
        // The result's own array is left unmodified.
        Object[] out = args.clone();
        for (int i = 0; i < out.length; i++) {
            // Any string argument equal to a configured achievement id is replaced, whatever its
            // role in the message.
            if (out[i] instanceof String s
                    && c.plugin().getAchievementConfig().getAchievement(s) != null)
                out[i] = PlayerText.name(c, s);
        }
        return out;
    }

    // ---- Plumbing ----

    private static int step(int page, String dir, int size, int perPage) {
        // An unknown or null direction keeps the page, which is then clamped.
        int p = "next".equals(dir) ? page + 1 : "prev".equals(dir) ? page - 1 : page;
        return PlayersModel.clampPage(p, size, perPage);
    }

    private static <E extends Enum<E>> E enumOr(Class<E> type, String name, E fallback) {
        try {
            return name == null ? fallback : Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private static UUID uuid(String text) {
        try {
            // Surrounding spaces are trimmed, and unparseable text gives null.
            return text == null ? null : UUID.fromString(text.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }
}
