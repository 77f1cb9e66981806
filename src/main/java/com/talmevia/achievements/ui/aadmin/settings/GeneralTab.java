/*
 * Builds the general settings tab and three extras. Load toggles get hints and warnings with the
 * size of the file they control, and the language section gets a button into the KS settings. The
 * backups section gets an undo row plus up to five backup rows. A load toggle's hint and
 * off-warning count the achievement ids in its file and sum their unlocks from the server records.
 * Undo is a two-step flow: "undo" refuses while the draft has changes and otherwise opens a
 * confirmation whose action is "undo:ok". "undo:ok" checks write permission again and runs
 * undoLastCommit through runBusy, reporting the result as a status.
 */
package com.talmevia.achievements.ui.aadmin.settings;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.AchDraft;
import com.talmevia.achievements.admin.AdminRights;
import com.talmevia.achievements.admin.BackupInfo;
import com.talmevia.achievements.service.ServerRecords;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.AdminCtx;
import com.talmevia.achievements.ui.aadmin.Bind;
import com.talmevia.achievements.ui.aadmin.ShellPages;
import com.talmevia.achievements.ui.aadmin.Tone;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * General settings tab, plus two special sections that are not field lists: a button
 * into the KS language settings and the undo with the most recent backups.
 */
public final class GeneralTab extends SettingsTabBase {

    /**
     * Logs an unavailable backup list, at fine level only.
     */
    private static final Logger LOGGER = Logger.getLogger("Achievement Admin");

    /**
     * Day, month, hour and minute, no year; when() formats in the system default time zone.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd.MM. HH:mm");

    /** Most backups listed under the undo. */
    private static final int MAX_BACKUPS = 5;

    /**
     * Prefix of the off-warning note keys; the rest of the key is the toggle's path, which
     * noteText reads back.
     */
    private static final String NOTE_OFF = "load_off:";

    /** load toggle → the shipped file it controls. */
    private static final Map<String, String> FILE_OF = Map.of(
            "loadDefaultAchievements", "configs/achievements.json",
            "loadMmoAchievements", "configs/mmo_achievements.json",
            "loadRpgLevelingAchievements", "configs/rpg_leveling_achievements.json");

    @Override public String id() { return "general"; }

    @Override
    protected String hint(SettingsFields.Field f, AdminCtx c) {
        // Fields other than the three load toggles keep the base hint.
        String file = FILE_OF.get(f.path());
        if (file == null) return super.hint(f, c);
        int[] n = counts(c, file);
        return c.t("aadmin.set.load.hint", n[0], n[1], file);
    }

    /** @return [ids in the file, unlocks on this server]. */
    private static int[] counts(AdminCtx c, String file) {
        List<String> ids;
        try {
            // A file that cannot be read counts as zero ids, so the hint still renders.
            ids = c.draft().standardIds(file);
        } catch (RuntimeException e) {
            ids = List.of();
        }
        int unlocks = 0;
        ServerRecords records = c.plugin().getServerRecords();
        // Without server records the unlock count stays 0.
        if (records != null) {
            // Sums per-id unlock counts; ids "a" and "b" with 3 and 4 unlocks give [2, 7].
            for (String id : ids) unlocks += records.getUnlockCount(id);
        }
        return new int[]{ids.size(), unlocks};
    }

    /** Adds a warning for each load toggle that was on when saved and is now switched off. */
    @Override
    protected void notesAfter(String sectionId, List<Row> rows, AdminCtx c) {
        if (!"load".equals(sectionId)) return;
        JsonObject cur = SettingsDraft.current(c);
        JsonObject saved = SettingsDraft.saved(c);
        // Sorted, so the warnings keep a stable alphabetical order across renders.
        for (String path : FILE_OF.keySet().stream().sorted().toList()) {
            // A missing value counts as on in both the draft and the saved settings, so only an
            // explicit off in the draft warns.
            boolean nowOn = SettingsValues.bool(cur, path, true);
            boolean wasOn = SettingsValues.bool(saved, path, true);
            if (wasOn && !nowOn) rows.add(note(NOTE_OFF + path, Tone.WARN));
        }
    }

    @Override
    protected String noteText(String key, AdminCtx c) {
        if (!key.startsWith(NOTE_OFF)) return super.noteText(key, c);
        String path = key.substring(NOTE_OFF.length());
        String file = FILE_OF.get(path);
        // A key whose path has no known file reports zero ids and zero unlocks.
        int[] n = file != null ? counts(c, file) : new int[]{0, 0};
        // The toggle's label comes from the message key "aadmin.set." plus its path.
        return c.t("aadmin.set.note.load_off",
                c.t("aadmin.set." + path), n[0], n[1]);
    }

    @Override
    protected void specialRows(String sectionId, List<Row> rows, AdminCtx c) {
        if ("language".equals(sectionId)) {
            rows.add(new Row("AaSetAction.ui", "lang", "", null));
            return;
        }
        if (!"backups".equals(sectionId)) return;
        rows.add(new Row("AaSetAction.ui", "undo", "", null));
        List<BackupInfo> list = backups(c);
        // Keeps the first MAX_BACKUPS entries in the order backups() returns them, keyed by backup
        // id.
        for (int i = 0; i < Math.min(MAX_BACKUPS, list.size()); i++) {
            rows.add(new Row("AaSetBackup.ui", "backup", list.get(i).id(), null));
        }
    }

    /**
     * Any runtime failure yields an empty list, so the backups section and undo row still render.
     */
    private static List<BackupInfo> backups(AdminCtx c) {
        try {
            return c.draft().backups();
        } catch (RuntimeException e) {
            LOGGER.fine("Achievement admin: backups unavailable: " + e);
            return List.of();
        }
    }

    @Override
    protected void renderSpecial(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
            String p, Row r, boolean rebuild, boolean push) {
        switch (r.kind()) {
            case "lang" -> {
                ui.set(p + "#SaTitle.Text", c.t("aadmin.set.lang.title"));
                ui.set(p + "#SaSub.Text", c.t("aadmin.set.lang.sub"));
                AaUi.button(ui, p + "#SaBtn", c.t("aadmin.set.lang.open"), true);
                Bind.click(ev, p + "#SaBtn", Bind.action(id(), "kssettings"));
            }
            case "undo" -> {
                // The first list entry supplies the time and admin shown in the undo text.
                List<BackupInfo> list = backups(c);
                boolean any = !list.isEmpty();
                // An open draft blocks the undo.
                boolean draftOpen = c.draft().hasChanges();
                ui.set(p + "#SaTitle.Text", c.t("aadmin.set.undo.title"));
                ui.set(p + "#SaSub.Text", !any
                        ? c.t("aadmin.set.undo.none")
                        : draftOpen
                                ? c.t("aadmin.set.undo.draft_open")
                                : c.t("aadmin.set.undo.sub",
                                        when(list.get(0).createdAt()), list.get(0).admin()));
                // The button is disabled without backups, with an open draft, in view-only mode or
                // while busy; only an enabled button gets a click binding.
                boolean can = any && !draftOpen && !c.viewOnly() && !c.busy();
                AaUi.button(ui, p + "#SaBtn", c.t("aadmin.set.undo.button"), can);
                if (can) Bind.click(ev, p + "#SaBtn", Bind.action(id(), "undo"));
            }
            case "backup" -> {
                // The list is fetched again and matched by id; if the backup is gone by then, the
                // row's texts are not set.
                for (BackupInfo b : backups(c)) {
                    if (!b.id().equals(r.key())) continue;
                    ui.set(p + "#SbWhen.Text", when(b.createdAt()));
                    ui.set(p + "#SbWho.Text", c.t("aadmin.set.backup.who",
                            b.admin(), b.changes()));
                    ui.set(p + "#SbFiles.Text", c.t("aadmin.set.backup.files", b.files().size()));
                    break;
                }
            }
            default -> {
            }
        }
    }

    private static String when(long millis) {
        return WHEN.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    @Override
    protected boolean act(String action, String value, AdminCtx c) {
        switch (action) {
            // Opens the KS language settings.
            case "kssettings" -> { return ShellPages.openKsSettings(c, "language"); }
            case "undo" -> {
                // An open draft must be saved or discarded before an undo.
                if (c.draft().hasChanges()) {
                    c.status(c.t("aadmin.set.undo.draft_open"), Tone.WARN);
                    return true;
                }
                // Nothing is undone yet; confirming sends "undo:ok", which does the work.
                c.confirm(c.t("aadmin.set.undo.title"), c.t("aadmin.set.undo.ask"),
                        c.t("aadmin.set.undo.button"), Bind.action(id(), "undo:ok"), true);
            }
            case "undo:ok" -> {
                // Write permission is checked again because the confirmation arrives as a separate
                // action.
                if (!c.mayWrite()) {
                    c.status(c.t("aadmin.status.no_write"), Tone.BAD);
                    return true;
                }
                AchDraft d = c.draft();
                // Rights are built from the player's name and current permissions at confirmation
                // time.
                AdminRights rights = new AdminRights(c.playerRef().getUsername(), c.mayWrite(), c.mayConsole());
                // The callback gets the undo result: null reports a failure, otherwise the
                // result's key and args form the status, in gold only when it succeeded.
                c.runBusy(c.t("aadmin.status.undoing"), () -> d.undoLastCommit(rights), r -> {
                            if (r == null) {
                                c.status(c.t("aadmin.status.undo_failed"), Tone.BAD);
                                return;
                            }
                            c.status(c.t(r.key(), r.args()), r.ok() ? Tone.GOLD : Tone.BAD);
                        });
                return false;
            }
            default -> { return false; }
        }
        // Reached only by "undo", after a warning or the confirmation.
        return true;
    }
}
