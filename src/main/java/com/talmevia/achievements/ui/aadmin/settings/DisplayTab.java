/*
 * Builds the display settings tab and gives the "prefixes" section its own rows: a header, one
 * editable row per group on the current page of the prefix list, an add row and a note. Input
 * actions write prefix, colour and priority into the settings draft. Other actions add or delete
 * groups, page the list and import groups from LuckPerms. Text that fails validation is kept in
 * the inherited raw map until it is corrected or the group is deleted, and rows show that raw text
 * instead of the draft value. State set by act (page, newName, pushNewName, msg, msgBad) is read
 * by the next render, and pushNewName is reset once the add row has sent the name.
 */
package com.talmevia.achievements.ui.aadmin.settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.Issue;
import com.talmevia.achievements.admin.JumpTarget;
import com.talmevia.achievements.admin.Severity;
import com.talmevia.achievements.integration.LuckPermsIntegration;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.AdminCtx;
import com.talmevia.achievements.ui.aadmin.Bind;
import com.talmevia.achievements.ui.aadmin.Tone;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Display settings plus the group prefix list, which has its own pager. Invalid input
 * stays in {@code raw} until it is corrected.
 */
public final class DisplayTab extends SettingsTabBase {

    /**
     * Used only to log failed LuckPerms imports.
     */
    private static final Logger LOGGER = Logger.getLogger("Achievement Admin");

    /**
     * Id of the one section whose rows this tab builds itself; every special hook returns early
     * for other sections.
     */
    private static final String SEC = "prefixes";

    // ---- tab-local input state ------------------------------------------------------------

    /** Page of the prefix list; separate from the tab's own page. */
    private int page;

    /** Text of the add field; only sent to the client on rebuild or after an add. */
    private String newName = "";
    /**
     * Set after a successful add so the next render sends the cleared name field; addRow resets it
     * once the value has been sent.
     */
    private boolean pushNewName;

    /**
     * Feedback shown under the add row; while null the import hint is shown instead.
     */
    private String msg;
    /**
     * Only matters while msg is non-null; picks the error text colour for the message.
     */
    private boolean msgBad;

    @Override public String id() { return "display"; }

    /**
     * The base cleanup runs first, then the half-typed name and the message are dropped. The list
     * page and pushNewName are kept.
     */
    @Override public void leave(AdminCtx c) {
        super.leave(c);
        newName = "";
        msg = null;
    }

    // ---- special rows -------------------------------------------------------------------

    @Override
    protected String sectionNote(String sectionId, AdminCtx c) {
        if (!SEC.equals(sectionId)) return null;
        // Counts every prefix in the draft, not only those on the current page.
        return c.t("aadmin.set.pfx.count", PrefixModel.rows(SettingsDraft.current(c)).size());
    }

    @Override
    protected void specialRows(String sectionId, List<Row> rows, AdminCtx c) {
        if (!SEC.equals(sectionId)) return;
        List<PrefixModel.Prefix> all = PrefixModel.rows(SettingsDraft.current(c));
        // Re-clamped on every build, because a delete or another draft change can shrink the list
        // between renders.
        page = PrefixModel.clampPage(page, all.size());
        rows.add(new Row("AaSetPrefixHead.ui", "pfxhead", "", null));
        for (PrefixModel.Prefix p : PrefixModel.page(all, page)) {
            // The row key carries the group name, which renderSpecial passes to prefixRow as the
            // group.
            rows.add(new Row("AaSetPrefix.ui", "pfx", p.group(), null));
        }
        rows.add(new Row("AaSetPrefixAdd.ui", "pfxadd", "", null));
        rows.add(note("aadmin.set.note.prefixes", Tone.INFO));
    }

    @Override
    protected void renderSpecial(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
            String p, Row r, boolean rebuild, boolean push) {
        switch (r.kind()) {
            case "pfxhead" -> {
                ui.set(p + "#SphName.Text", c.t("aadmin.set.pfx.group"));
                ui.set(p + "#SphPrefix.Text", c.t("aadmin.set.pfx.prefix"));
                ui.set(p + "#SphColor.Text", c.t("aadmin.set.pfx.color"));
                ui.set(p + "#SphPrio.Text", c.t("aadmin.set.pfx.priority"));
            }
            case "pfx" -> prefixRow(ui, ev, c, p, r.key(), rebuild, push);
            case "pfxadd" -> addRow(ui, ev, c, p, rebuild, push);
            // Unknown kinds render nothing.
            default -> {
            }
        }
    }

    /**
     * Field values are only sent on rebuild or push, so text being typed is not overwritten.
     */
    private void prefixRow(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
            String p, String group, boolean rebuild, boolean push) {
        JsonObject cur = SettingsDraft.current(c);
        JsonObject saved = SettingsDraft.saved(c);
        // Draft path of this group's entry; its three fields sit below it as .prefix, .color and
        // .priority.
        String base = "groupPrefixes." + group;
        ui.set(p + "#SpName.Text", group);

        if (rebuild || push) {
            ui.set(p + "#SpPrefix.Value", text(base + ".prefix", cur));
            ui.set(p + "#SpColor.Value", text(base + ".color", cur));
            ui.set(p + "#SpPrio.Value", text(base + ".priority", cur));
        }

        // The swatch follows the raw text while the colour is invalid, so it matches what the user
        // sees. Otherwise it uses the draft value, or a fixed default when that is missing.
        String color = raw.containsKey(base + ".color")
                ? raw.get(base + ".color")
                : SettingsValues.string(cur, base + ".color", "#AAAAAA");
        // colorOrNull yields null for text that is not a usable colour, and the swatch then gets a
        // fixed fallback colour.
        String hex = AaUi.colorOrNull(color);
        AaUi.color(ui, p + "#SpSwatch", hex != null ? hex : "#00000000");

        // Only colour and priority can be invalid; typedPrefix never puts prefix text into raw.
        boolean err = raw.containsKey(base + ".color") || raw.containsKey(base + ".priority");
        ui.set(p + "#SpErr.Visible", err);
        // The changed-dot compares the group's whole entry with the saved settings and is hidden
        // while an error is shown.
        ui.set(p + "#SpDot.Visible", !err && !SettingsValues.same(cur, saved, base));
        // The bar marks a focused row or an invalid entry.
        boolean marked = focus != null && (focus.equals(base) || focus.startsWith(base + "."));
        ui.set(p + "#SpBar.Visible", marked || err);
        AaUi.color(ui, p + "#SpBar", err ? "#9a3346ff" : "#c9a45cff");

        // Each action string carries the group and field; act splits it at the last colon, so
        // "in:pfx:vip:color" gives group "vip" and part "color".
        Bind.input(ev, p + "#SpPrefix", Bind.action(id(), "in:pfx:" + group + ":prefix"));
        Bind.input(ev, p + "#SpColor", Bind.action(id(), "in:pfx:" + group + ":color"));
        Bind.input(ev, p + "#SpPrio", Bind.action(id(), "in:pfx:" + group + ":priority"));
        Bind.click(ev, p + "#SpDel", Bind.action(id(), "pfxdel:" + group));
    }

    /** The entry field shows the raw text while it is invalid, otherwise the canonical value. */
    private String text(String path, JsonObject cur) {
        // Raw text wins, so an invalid entry is not replaced by the last valid draft value on
        // rebuild.
        if (raw.containsKey(path)) return raw.get(path);
        return SettingsValues.display(SettingsValues.get(cur, path));
    }

    private void addRow(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
            String p, boolean rebuild, boolean push) {
        // The name field is only overwritten on rebuild or after a successful add.
        if (rebuild || push) {
            ui.set(p + "#SpaName.PlaceholderText", c.t("aadmin.set.pfx.new_ph"));
            // A push caused by typing refreshes the placeholder but not the value. Only a rebuild
            // or a pending pushNewName overwrites the name field.
            if (rebuild || pushNewName) {
                ui.set(p + "#SpaName.Value", newName);
                pushNewName = false;
            }
        }
        ui.set(p + "#SpaAdd.Text", c.t("aadmin.set.pfx.add"));
        ui.set(p + "#SpaLp.Text", c.t("aadmin.set.pfx.import"));
        ui.set(p + "#SpaMsg.Text", msg != null ? msg : c.t("aadmin.set.pfx.import_hint"));
        // The error colour is used only for a bad message; the hint and success messages share the
        // neutral colour.
        ui.set(p + "#SpaMsg.Style.TextColor", msg != null && msgBad ? "#f18da0ff" : "#5f6470ff");

        // The prefix list has its own pager.
        int size = PrefixModel.rows(SettingsDraft.current(c)).size();
        // The pager is hidden when everything fits on one page; the page number is shown
        // one-based.
        int pages = PrefixModel.pages(size);
        ui.set(p + "#SpaPager.Visible", pages > 1);
        if (pages > 1) {
            ui.set(p + "#SpaPage.Text", c.t("aadmin.page", page + 1, pages));
            Bind.click(ev, p + "#SpaPrev", Bind.action(id(), "pfxpage:-1"));
            Bind.click(ev, p + "#SpaNext", Bind.action(id(), "pfxpage:1"));
        }

        Bind.input(ev, p + "#SpaName", Bind.action(id(), "in:pfxnew"));
        Bind.enter(ev, p + "#SpaName", Bind.action(id(), "pfxadd"));
        Bind.click(ev, p + "#SpaAdd", Bind.action(id(), "pfxadd"));
        Bind.click(ev, p + "#SpaLp", Bind.action(id(), "pfxlp"));
    }

    // ---- actions ------------------------------------------------------------------------

    @Override
    protected boolean act(String action, String value, AdminCtx c) {
        // Only stores the typed name; the add itself happens on "pfxadd".
        if (action.equals("in:pfxnew")) {
            newName = value == null ? "" : value;
            return true;
        }
        if (action.startsWith("in:pfx:")) {
            String rest = action.substring("in:pfx:".length());
            int colon = rest.lastIndexOf(':');
            // A colon at index 0, or none at all, means an empty group or no field part, so the
            // action is not handled here.
            if (colon <= 0) return false;
            typedPrefix(c, rest.substring(0, colon), rest.substring(colon + 1), value);
            // Rows are not rebuilt per keystroke: the client keeps what was typed.
            return true;
        }
        if (action.startsWith("pfxpage:")) {
            int size = PrefixModel.rows(SettingsDraft.current(c)).size();
            // Any suffix other than "1" moves back one page, and clampPage keeps the result within
            // the list.
            page = PrefixModel.clampPage(page + ("1".equals(action.substring("pfxpage:".length())) ? 1 : -1), size);
            return true;
        }
        if (action.startsWith("pfxdel:")) {
            String group = action.substring("pfxdel:".length());
            // Deleting a group that is no longer in the draft still counts as handled and changes
            // nothing.
            if (!exists(c, group)) return true;
            // Raw text for all three fields is cleared so a stale error cannot show on a later
            // group with the same name.
            for (String part : new String[]{"prefix", "color", "priority"}) {
                clearRaw(c, "groupPrefixes." + group + "." + part);
            }
            // A null value is written for the group's whole entry, not just for one field.
            SettingsDraft.set(c, "groupPrefixes." + group, null);
            msg = c.t("aadmin.set.pfx.removed", group);
            msgBad = false;
            return true;
        }
        switch (action) {
            case "pfxadd" -> {
                // A non-null value carried by the action replaces the stored text; otherwise the
                // text collected through "in:pfxnew" is used.
                if (value != null) newName = value;
                List<PrefixModel.Prefix> rows = PrefixModel.rows(SettingsDraft.current(c));
                // checkNew returns a message key on rejection or null when the name may be added.
                // The normalized name fills the rejection message.
                String err = PrefixModel.checkNew(newName, rows);
                if (err != null) {
                    msg = c.t(err, PrefixModel.normalize(newName));
                    msgBad = true;
                    return true;
                }
                String name = PrefixModel.normalize(newName);
                SettingsDraft.set(c, "groupPrefixes." + name, PrefixModel.newGroup(name, null));
                // rows was read before the new group was set, so one is added to count it.
                page = PrefixModel.pages(rows.size() + 1) - 1; // onto the new row
                msg = c.t("aadmin.set.pfx.added", name);
                msgBad = false;
                newName = "";
                // newName is now empty, and this makes the next render send that empty value to
                // the field.
                pushNewName = true;
                return true;
            }
            case "pfxlp" -> {
                importLuckPerms(c);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Linear scan over the draft's prefix rows, by exact group name.
     */
    private boolean exists(AdminCtx c, String group) {
        for (PrefixModel.Prefix p : PrefixModel.rows(SettingsDraft.current(c))) {
            if (p.group().equals(group)) return true;
        }
        return false;
    }

    private void typedPrefix(AdminCtx c, String group, String part, String value) {
        // Edits to a group that is no longer in the draft are dropped.
        if (!exists(c, group)) return;
        String path = "groupPrefixes." + group + "." + part;
        // Checks and stored values use the trimmed text, while rawError keeps the untrimmed input
        // so the field shows exactly what was typed.
        String text = value == null ? "" : value.trim();
        switch (part) {
            // A blank prefix writes null rather than an empty string; prefix input is never
            // rejected.
            case "prefix" -> SettingsDraft.set(c, path, text.isEmpty() ? null : new JsonPrimitive(text));
            case "color" -> {
                if (!SettingsValues.isColor(text)) {
                    rawError(c, path, value, "aadmin.set.err.color");
                    return;
                }
                // The raw entry is cleared before the valid value is written, so the row leaves
                // its error state on the next render.
                clearRaw(c, path);
                SettingsDraft.set(c, path, new JsonPrimitive(text));
            }
            case "priority" -> {
                Integer n = SettingsValues.parseNumber(text);
                // Accepts -100000 to 100000 inclusive; "100001" or non-numeric text leaves the
                // draft unchanged and keeps the text in raw.
                if (n == null || n < -100_000 || n > 100_000) {
                    rawError(c, path, value, "aadmin.set.err.number");
                    return;
                }
                clearRaw(c, path);
                SettingsDraft.set(c, path, new JsonPrimitive(n));
            }
            default -> {
            }
        }
    }

    /**
     * Keeps the field text in raw and registers an error issue with the draft under "settings:"
     * plus the path. The issue jumps back to this setting.
     */
    private void rawError(AdminCtx c, String path, String value, String key) {
        raw.put(path, value == null ? "" : value);
        SettingsDraft.inputError(c, "settings:" + path,
                new Issue(Severity.ERROR, key, new Object[0], JumpTarget.settings(path), true));
    }

    /**
     * Every failure path sets msgBad, so the import outcome always shows in the add row's message.
     */
    private void importLuckPerms(AdminCtx c) {
        try {
            LuckPermsIntegration lp = c.plugin().getLuckPermsIntegration();
            if (lp == null || !lp.isAvailable()) {
                msg = c.t("aadmin.set.pfx.lp_off");
                msgBad = true;
                return;
            }
            List<PrefixModel.Prefix> rows = PrefixModel.rows(SettingsDraft.current(c));
            // Builds the group-to-prefix map to add from the LuckPerms groups and the rows already
            // in the draft.
            Map<String, String> add = PrefixModel.toImport(lp.getAllGroupsWithPrefixes(), rows);
            for (Map.Entry<String, String> e : add.entrySet()) {
                SettingsDraft.set(c, "groupPrefixes." + e.getKey(), PrefixModel.newGroup(e.getKey(), e.getValue()));
            }
            msg = c.t("aadmin.set.pfx.imported", add.size());
            msgBad = false;
        } catch (LinkageError | RuntimeException e) {
            LOGGER.warning("Achievement admin: LuckPerms import failed: " + e);
            msg = c.t("aadmin.set.pfx.lp_off");
            msgBad = true;
        }
    }
}
