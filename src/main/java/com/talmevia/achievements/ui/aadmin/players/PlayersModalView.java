/*
 * Redraws the player action dialog from the tab's current modal and snapshot. It sets the title
 * and subtitle, a list of check issues, an optional detail line, the amount and switch blocks, the
 * reason field and the confirm button, then sizes the window to fit. Issues come from the
 * service's check of the op the modal builds; a revert instead checks its audit row. A blocking
 * issue, a running op or missing write permission disables confirm. Each control is bound to an
 * action string under "players", such as "m:ok" or "in:mamt".
 */
package com.talmevia.achievements.ui.aadmin.players;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.service.players.AuditEntry;
import com.talmevia.achievements.service.players.OpIssue;
import com.talmevia.achievements.service.players.PlayerAdminService;
import com.talmevia.achievements.service.players.PlayerOp;
import com.talmevia.achievements.service.players.PlayerOpChecks;
import com.talmevia.achievements.service.players.PlayerSnapshot;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.AdminCtx;
import com.talmevia.achievements.ui.aadmin.Bind;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Draws the action modal from PlayersTab state. With push false, the text inputs are left as
 * the admin typed them.
 */
final class PlayersModalView {

    /**
     * Only six issue rows exist. Issues past the sixth are neither drawn nor counted in the
     * height, though they still count toward blocking.
     */
    private static final int ISSUE_SLOTS = 6;
    /**
     * Dot textures for blocking, worth-deciding and informational issues.
     */
    private static final String DOT_ERR = "Achievements/dot-danger.png";
    private static final String DOT_WARN = "Achievements/dot-legendary.png";
    private static final String DOT_INFO = "Achievements/dot-slate.png";

    private PlayersModalView() {
    }

    static void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                       PlayersTab tab, boolean push) {
        PlayerModal m = tab.modal;
        PlayerSnapshot s = tab.snapshot;
        // Nothing is drawn unless both a modal and a player snapshot are present.
        if (m == null || s == null) return;
        String id = "players";
        PlayerAdminService service = tab.service(c);
        // The lowercased kind builds the text keys; for example, REMOVE_PENDING gives
        // "aadmin.players.m.remove_pending.title".
        String kind = m.kind.name().toLowerCase(Locale.ROOT);

        ui.set("#PmTitle.Text", c.t("aadmin.players.m." + kind + ".title"));
        // The achievement or the pending reward it touches.
        String what = m.achievementId != null
            ? PlayerText.name(c, m.achievementId)
            : pendingLabel(c, s, m.rewardUid);
        // When there is neither an achievement nor a known pending reward, the subtitle names only
        // the player.
        ui.set("#PmSub.Text", what == null || what.isEmpty()
            ? c.t("aadmin.players.m.sub_player", s.name())
            : c.t("aadmin.players.m.sub", s.name(), AaUi.ellipsis(what, 48)));
        Bind.click(ev, "#PmClose", Bind.action(id, "m:close"));

        // The op is rebuilt on every render, so the checks reflect the amount and switch as they
        // currently stand.
        PlayerOp op = m.op(s, c.playerRef().getUsername(), c.playerRef().getUuid());
        List<OpIssue> issues = m.kind == PlayerModal.Kind.REVERT
            ? revertIssues(c, service, m, s)
            : (op == null ? List.of(OpIssue.error("aadmin.op.check.invalid"))
            : service.check(op, s));
        // The list is copied first so the insert never touches List.of or the service's returned
        // list. Inserting at index 0 keeps the amount error in the first visible slot.
        if (m.hasAmount() && m.amountValue() < 0) {
            issues = new ArrayList<>(issues);
            issues.add(0, OpIssue.error("aadmin.players.m.amount_invalid"));
        }
        boolean blocking = PlayerOpChecks.blocking(issues);

        int shown = Math.min(ISSUE_SLOTS, issues.size());
        // Every slot is visited so rows shown by an earlier render are hidden when fewer issues
        // remain.
        for (int i = 0; i < ISSUE_SLOTS; i++) {
            boolean on = i < shown;
            ui.set("#PmI" + i + ".Visible", on);
            if (!on) continue;
            OpIssue issue = issues.get(i);
            ui.set("#PmI" + i + "Text.Text", c.t(issue.key(), issue.argArray()));
            ui.set("#PmI" + i + "Text.Style.TextColor",
                issue.blocking() ? "#f18da0ff" : "#c9c4baff");
            // Non-blocking issues get their dot colour from warningDot().
            AaUi.texture(ui, "#PmI" + i + "Dot",
                issue.blocking() ? DOT_ERR : warningDot(issue));
        }

        // Detail — cascade list, or what a revert touches.
        String detail = detail(c, service, m, s);
        // A null detail hides the whole detail box.
        ui.set("#PmDetailBox.Visible", detail != null);
        if (detail != null) ui.set("#PmDetail.Text", detail);

        // Amount.
        ui.set("#PmAmtBox.Visible", m.hasAmount());
        if (m.hasAmount()) {
            ui.set("#PmAmtCap.Text", c.t(m.kind == PlayerModal.Kind.PROGRESS
                ? "aadmin.players.m.amount_progress" : "aadmin.players.m.amount_points"));
            // Values are pushed only on a push, so a redraw triggered by an input event does not
            // overwrite the field being typed in.
            if (push) ui.set("#PmAmt.Value", m.amount);
            // Input bindings are registered on every render, whether or not values are pushed.
            Bind.input(ev, "#PmAmt", Bind.action(id, "in:mamt"));
            ui.set("#PmAmtHint.Text", amountHint(c, m, s));
        }

        // Switch.
        ui.set("#PmSwBox.Visible", m.hasSwitch());
        if (m.hasSwitch()) {
            ui.set("#PmSwOn.Visible", m.switchOn);
            ui.set("#PmSwOff.Visible", !m.switchOn);
            ui.set("#PmSwTitle.Text", c.t("aadmin.players.m." + kind + ".switch"));
            ui.set("#PmSwSub.Text", c.t("aadmin.players.m." + kind + ".switch_"
                + (m.switchOn ? "on" : "off")));
            Bind.click(ev, "#PmSw", Bind.action(id, "m:sw"));
        }

        // Reason.
        ui.set("#PmReasonCap.Text", c.t("aadmin.players.m.reason"));
        ui.set("#PmReason.PlaceholderText", c.t("aadmin.players.m.reason_ph"));
        // The reason field follows the same push rule as the amount field.
        if (push) ui.set("#PmReason.Value", m.reason);
        Bind.input(ev, "#PmReason", Bind.action(id, "in:mreason"));

        // OK.
        boolean canRun = !blocking && !m.busy && c.mayWrite();
        // The label is chosen in priority order: busy first, then the queue label for an offline
        // player on any non-revert kind, then the kind's own label. For example, GRANT on an
        // offline player shows ok_queue.
        String okLabel = c.t(m.busy ? "aadmin.players.m.busy"
            : (!s.online() && m.kind != PlayerModal.Kind.REVERT
                ? "aadmin.players.m.ok_queue" : "aadmin.players.m." + kind + ".ok"));
        ui.set("#PmCancel.Text", c.t("aadmin.players.m.cancel"));
        Bind.click(ev, "#PmCancel", Bind.action(id, "m:close"));
        // Exactly one of the three buttons is visible. Only the enabled one receives the "m:ok"
        // binding.
        ui.set("#PmOk.Visible", canRun && !m.danger());
        ui.set("#PmOkDanger.Visible", canRun && m.danger());
        ui.set("#PmOkOff.Visible", !canRun);
        ui.set("#PmOk.Text", okLabel);
        ui.set("#PmOkDanger.Text", okLabel);
        ui.set("#PmOkOffLabel.Text", okLabel);
        if (canRun) Bind.click(ev, m.danger() ? "#PmOkDanger" : "#PmOk",
            Bind.action(id, "m:ok"));
        // The offline note is shown only when the player is offline; otherwise the footer is
        // cleared.
        ui.set("#PmFoot.Text", s.online() ? "" : c.t("aadmin.players.m.offline_note"));

        // Resize around the blocks that are actually showing.
        int height = 108 + shown * 30
            + (detail != null ? 54 : 0)
            + (m.hasAmount() ? 58 : 0)
            + (m.hasSwitch() ? 54 : 0)
            + 60 + 18 + 34;
        // The width is fixed and the height is the sum of the visible blocks. For example, two
        // issues plus an amount block gives 108+60+58+60+18+34 = 338. With no issues and no blocks
        // the sum is 220, which is raised to 300.
        AaUi.size(ui, "#PmWin", 580, Math.max(300, height));
    }

    /** Cascade list / revert summary as one detail line, or null. */
    private static String detail(AdminCtx c, PlayerAdminService service,
                                 PlayerModal m, PlayerSnapshot s) {
        // REVOKE shows detail only with cascade on. It names each extra achievement the cascade
        // would remove, joined and cut to 220 characters, or a "none more" line if there are none.
        return switch (m.kind) {
            case REVOKE -> {
                if (!m.switchOn) yield null;
                List<String> more = service.revokeCascade(s, m.achievementId);
                if (more.isEmpty()) yield c.t("aadmin.players.m.revoke.none_more");
                List<String> names = new ArrayList<>();
                for (String id : more) names.add(PlayerText.name(c, id));
                yield c.t("aadmin.players.m.revoke.more", more.size(),
                    AaUi.ellipsis(String.join(", ", names), 220));
            }
            case REVERT -> {
                // With no audit row there is no detail; revertIssues() already reports the revert
                // as not possible.
                AuditEntry row = service.logRow(m.auditId);
                if (row == null) yield null;
                yield c.t(row.state() == AuditEntry.State.QUEUED
                        ? "aadmin.players.m.revert.queued" : "aadmin.players.m.revert.applied",
                    PlayerText.op(c, row.op()), PlayerText.dateTime(row.at()));
            }
            case RESET -> {
                // This line takes no arguments and is shown only if the achievement definition
                // still exists.
                AchievementDefinition def =
                    c.plugin().getAchievementConfig().getAchievement(m.achievementId);
                yield def == null ? null : c.t("aadmin.players.m.reset.what");
            }
            default -> null;
        };
    }

    /** The revert's own feasibility (hard errors) plus
     *  {@link PlayerAdminService#revertWouldSkip}'s warnings. */
    private static List<OpIssue> revertIssues(AdminCtx c, PlayerAdminService service,
                                              PlayerModal m, PlayerSnapshot s) {
        // A missing or non-undoable row stops here with a single error. Otherwise, issues are
        // added in this order: the newer-overlap error, the skipped-items warning, the applied-row
        // warnings, and the offline warning.
        List<OpIssue> out = new ArrayList<>();
        AuditEntry row = service.logRow(m.auditId);
        if (row == null || !PlayersTab.undoable(row)) {
            out.add(OpIssue.error("aadmin.op.failed.not_revertible"));
            return out;
        }
        // A newer overlapping op has to be reverted first.
        AuditEntry newer = row.state() == AuditEntry.State.APPLIED
            ? service.newerOverlap(row.id()) : null;
        // This check applies only to applied rows, because a queued row has no newer overlap to
        // look up.
        if (newer != null) {
            out.add(OpIssue.error("aadmin.players.m.revert.newer_first",
                PlayerText.op(c, newer.op()), PlayerText.dateTime(newer.at())));
        }
        // What a revert leaves in place, named.
        List<String> kept = service.revertWouldSkip(row.id(), s);
        if (!kept.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (String id : kept) names.add(PlayerText.name(c, id));
            out.add(OpIssue.warning("aadmin.players.m.revert.skips",
                kept.size(), AaUi.ellipsis(String.join(", ", names), 120)));
        }
        // What a revert of an applied op cannot undo.
        if (row.state() == AuditEntry.State.APPLIED) {
            out.add(OpIssue.warning("aadmin.players.m.revert.keeps"));
            // Only a grant that was announced gets the extra warning, since a quiet grant showed
            // nothing to the player.
            if (row.op().kind() == PlayerOp.Kind.GRANT && !row.op().quiet()) {
                out.add(OpIssue.warning("aadmin.players.m.revert.grant"));
            }
        }
        // The offline warning applies only to applied rows.
        if (!s.online() && row.state() == AuditEntry.State.APPLIED) {
            out.add(OpIssue.warning("aadmin.op.check.offline_queued"));
        }
        return out;
    }

    private static String amountHint(AdminCtx c, PlayerModal m, PlayerSnapshot s) {
        if (m.kind == PlayerModal.Kind.PROGRESS) {
            AchievementDefinition def =
                c.plugin().getAchievementConfig().getAchievement(m.achievementId);
            // The goal is the trigger count with a minimum of 1. A missing definition or trigger
            // also gives 1; for example, a count of 0 becomes 1.
            int goal = def == null ? 1 : Math.max(1,
                def.getTrigger() == null ? 1 : def.getTrigger().getCount());
            // An achievement with no recorded progress shows 0.
            int current = s.progress().getOrDefault(m.achievementId, 0);
            return c.t("aadmin.players.m.amount_progress_hint",
                PlayerText.n(c, current), PlayerText.n(c, goal));
        }
        // The points hint shows the player's current balance.
        return c.t("aadmin.players.m.amount_points_hint", PlayerText.n(c, s.points()));
    }

    private static String pendingLabel(AdminCtx c, PlayerSnapshot s, String uid) {
        PlayerSnapshot.Pending p = s.pendingByUid(uid);
        if (p == null) return null;
        // Non-command types are used as they are. A command is split by executor: "PLAYER" in any
        // case maps to command_player and anything else to command_console. Command labels are
        // also prefixed with "/".
        String type = !"command".equals(p.type()) ? p.type()
            : ("player".equalsIgnoreCase(p.executor())
            ? "command_player" : "command_console");
        String human = c.t("aadmin.players.rew.type." + type);
        return human + ": " + ("command".equals(p.type()) ? "/" : "") + p.what();
    }

    /**
     * This is called only for non-blocking issues and chooses the colour by the ending of the key.
     */
    private static String warningDot(OpIssue issue) {
        String key = issue.key();
        // Grey = informational, amber = worth deciding.
        return key.endsWith("offline_queued") || key.endsWith(".events") || key.endsWith(".quiet")
            ? DOT_INFO : DOT_WARN;
    }
}
