package com.talmevia.achievements.ui.aadmin.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.Issue;
import com.talmevia.achievements.admin.JumpTarget;
import com.talmevia.achievements.admin.Severity;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.AdminCtx;
import com.talmevia.achievements.ui.aadmin.AdminTab;
import com.talmevia.achievements.ui.aadmin.Bind;
import com.talmevia.achievements.ui.aadmin.ItemPick;
import com.talmevia.achievements.ui.aadmin.Tone;
import com.talmevia.achievements.ui.book.Items;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared renderer for the settings tabs.
 *
 * <p>The tab document is docked into the framework's {@code #TabBody} host, and the rows are
 * appended into the two column hosts {@code #SeColA} / {@code #SeColB}. Rows are reused
 * positionally; the rebuild only runs when the tab is mounted or the row set changes.
 */
public abstract class SettingsTabBase implements AdminTab {

    /**
     * Tab document docked into #TabBody on mount; rows are then appended into the two column hosts
     * inside it.
     */
    static final String DOC = "Pages/AchievementAdmin/AaSet.ui";
    static final String COL_A = "#SeColA";
    static final String COL_B = "#SeColB";

    private static final String DIR = "Pages/AchievementAdmin/";

    /** Line colours of a note row, by tone. */
    private static final String NOTE_WARN_LINE = "#6a5428ff";
    private static final String NOTE_INFO_LINE = "#1f4a73ff";
    private static final String NOTE_BAD_LINE = "#9a3346ff";

    /** A row: its document, its kind, its key (section id, field path or note key) and its field. */
    protected record Row(String doc, String kind, String key, SettingsFields.Field field) {}

    /** Typed text per field that did not validate yet. */
    protected final Map<String, String> raw = new HashMap<>();

    // --- tab state ---
    protected String focus;

    /** What is currently docked (null = nothing yet). A rebuild only runs when this changes. */
    private String shownSig;

    /**
     * The value and language each dropdown was built for; its slot is only rebuilt when either
     * changes.
     */
    private final Map<String, String> dropSig = new HashMap<>();

    /**
     * Shows the "new" chip in the header when a subclass returns true.
     */
    protected boolean isNew() {
        return false;
    }

    @Override
    public void open(String arg, AdminCtx c) {
        // A null or empty argument keeps whatever field was focused before.
        if (arg != null && !arg.isEmpty()) focus = arg;
    }

    @Override
    public void focus(JumpTarget target, AdminCtx c) {
        if (target == null || target.field() == null) return;
        focus = target.field();
    }

    @Override
    public void mount(UICommandBuilder ui, AdminCtx c) {
        ui.append("#TabBody", DOC);
        // A freshly docked document has empty columns, so forgetting the shown signature forces
        // the next render to rebuild, and the dropdown signatures no longer describe anything on
        // screen.
        shownSig = null;
        dropSig.clear();
    }

    @Override
    public void leave(AdminCtx c) {
        // Drop typed-but-invalid text with its tab.
        for (String path : List.copyOf(raw.keySet())) clearRaw(c, path);
        focus = null;
    }

    // ---------------------------------------------------------------- render

    @Override
    public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        JsonObject cur = SettingsDraft.current(c);
        JsonObject saved = SettingsDraft.saved(c);

        head(ui, ev, c);

        List<Row> colA = new ArrayList<>();
        List<Row> colB = new ArrayList<>();
        // Each section lands in column A or B as a header row followed by its field rows, or by
        // the rows a special section supplies itself.
        for (SettingsFields.Section s : SettingsFields.sections(id())) {
            List<Row> col = s.column() == SettingsFields.Column.A ? colA : colB;
            col.add(new Row("AaSetHead.ui", "head", s.id(), null));
            if (s.special()) {
                specialRows(s.id(), col, c);
                continue;
            }
            for (SettingsFields.Field f : s.fields()) col.add(fieldRow(f));
            notesAfter(s.id(), col, c);
        }

        // Rebuild only when the document shape changes.
        String sig = signature(colA) + "|" + signature(colB);
        boolean rebuild = !sig.equals(shownSig);
        if (rebuild) {
            ui.clear(COL_A);
            ui.clear(COL_B);
            // Freshly appended dropdowns are empty, so every dropdown must be filled again.
            dropSig.clear();
            for (Row r : colA) ui.append(COL_A, DIR + r.doc());
            for (Row r : colB) ui.append(COL_B, DIR + r.doc());
            shownSig = sig;
        }
        for (int i = 0; i < colA.size(); i++) {
            // Rows are addressed by position, e.g. "#SeColA[2] #SnField", so list order must match
            // the order the documents were appended.
            row(ui, ev, c, COL_A + "[" + i + "] ", colA.get(i), cur, saved, rebuild, push);
        }
        for (int i = 0; i < colB.size(); i++) {
            row(ui, ev, c, COL_B + "[" + i + "] ", colB.get(i), cur, saved, rebuild, push);
        }
    }

    private void head(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c) {
        ui.set("#SeTitle.Text", c.t("aadmin.set.tab." + id()));
        ui.set("#SeDesc.Text", c.t("aadmin.set.tab." + id() + ".desc"));

        ui.set("#SeNew.Visible", isNew());
        if (isNew()) ui.set("#SeNewLabel.Text", c.t("aadmin.chip.new"));

        // A tab with fields can be reset to its defaults; the button confirms first.
        boolean canReset = !SettingsFields.fields(id()).isEmpty();
        AaUi.button(ui, "#SeReset", c.t("aadmin.set.reset"), canReset);
        if (canReset) Bind.click(ev, "#SeReset", Bind.action(id(), "reset"));
    }

    private static Row fieldRow(SettingsFields.Field f) {
        return switch (f.type()) {
            case TOGGLE -> new Row("AaSetToggle.ui", "toggle", f.path(), f);
            case NUMBER -> new Row("AaSetNum.ui", "num", f.path(), f);
            case CHOICE -> f.dropdown() ? new Row("AaSetDrop.ui", "drop", f.path(), f)
                    : new Row("AaSetChoice.ui", "choice", f.path(), f);
            default -> new Row("AaSetText.ui", "text", f.path(), f); // text, colours and item ids
        };
    }

    /** Document + key identify a row for the purposes of deciding whether the shape changed. */
    private static String signature(List<Row> rows) {
        StringBuilder sb = new StringBuilder();
        for (Row r : rows) sb.append(r.doc()).append(':').append(r.key()).append(',');
        return sb.toString();
    }

    private void row(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String p, Row r,
                     JsonObject cur, JsonObject saved, boolean rebuild, boolean push) {
        switch (r.kind()) {
            case "head" -> {
                ui.set(p + "#ShTitle.Text", c.t("aadmin.set.sec." + r.key()));
                String note = sectionNote(r.key(), c);
                ui.set(p + "#ShNote.Text", note != null ? note : "");
                // Gold marks the focused section.
                boolean marked = r.key().equals(focus)
                        || r.key().equals(SettingsFields.sectionOf(focus));
                AaUi.color(ui, p + "#ShRule", marked ? "#c9a45cff" : "#18202cff");
            }
            case "toggle" -> toggleRow(ui, ev, c, p, r.field(), cur, saved);
            case "num" -> numRow(ui, ev, c, p, r.field(), cur, saved, rebuild, push);
            case "text" -> textRow(ui, ev, c, p, r.field(), cur, saved, rebuild, push);
            case "choice" -> choiceRow(ui, ev, c, p, r.field(), cur, saved);
            case "drop" -> dropRow(ui, ev, c, p, r.field(), cur, saved);
            case "note" -> noteRow(ui, p, r.key(), c);
            // Any kind not listed here belongs to a subclass.
            default -> renderSpecial(ui, ev, c, p, r, rebuild, push);
        }
    }

    private boolean marked(SettingsFields.Field f) {
        return f.path().equals(focus);
    }

    private boolean changed(SettingsFields.Field f, JsonObject cur, JsonObject saved) {
        return !SettingsValues.same(cur, saved, f.path());
    }

    /** A missing hint key reads as nothing. */
    protected String hint(SettingsFields.Field f, AdminCtx c) {
        String h = c.t(f.hintKey());
        // A lookup that returns its own key counts as a missing translation.
        if (f.hintKey().equals(h) || h.isBlank()) h = "";
        if (f.effect() == SettingsFields.Effect.NEXT_JOIN) {
            String join = c.t("aadmin.set.next_join");
            // Next-join fields always carry the next-join note, joined to any hint with " · ".
            h = h.isEmpty() ? join : h + " · " + join;
        }
        return h;
    }

    // ---------------------------------------------------------------- rows

    private void toggleRow(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String p,
                           SettingsFields.Field f, JsonObject cur, JsonObject saved) {
        // Falls back to the default tree, then to false, so an unset toggle shows its default
        // state.
        boolean on = SettingsValues.bool(cur, f.path(),
                SettingsValues.bool(SettingsValues.defaults(), f.path(), false));
        ui.set(p + "#StOn.Visible", on);
        ui.set(p + "#StOff.Visible", !on);
        ui.set(p + "#StTitle.Text", c.t(f.labelKey()));
        ui.set(p + "#StSub.Text", hint(f, c));
        ui.set(p + "#StDot.Visible", changed(f, cur, saved));
        ui.set(p + "#StBar.Visible", marked(f));
        Bind.click(ev, p + "#StBtn", Bind.action(id(), "tg:" + f.path()));
    }

    private void numRow(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String p,
                        SettingsFields.Field f, JsonObject cur, JsonObject saved, boolean rebuild, boolean push) {
        ui.set(p + "#SnTitle.Text", c.t(f.labelKey()));
        sub(ui, c, p + "#SnSub", f);
        // Field text is only written on a rebuild or an explicit push; rewriting it on every
        // render would overwrite what the admin is typing.
        if (rebuild || push) ui.set(p + "#SnField.Value", fieldText(f, cur));
        ui.set(p + "#SnDot.Visible", changed(f, cur, saved));
        // The bar also shows for invalid text, even when the field is not focused.
        ui.set(p + "#SnBar.Visible", marked(f) || raw.containsKey(f.path()));
        // Red while the field holds invalid text.
        AaUi.color(ui, p + "#SnBar", raw.containsKey(f.path()) ? "#9a3346ff" : "#c9a45cff");
        Bind.input(ev, p + "#SnField", Bind.action(id(), "in:" + f.path()));
    }

    private void textRow(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String p,
                         SettingsFields.Field f, JsonObject cur, JsonObject saved, boolean rebuild, boolean push) {
        ui.set(p + "#SxTitle.Text", c.t(f.labelKey()));
        sub(ui, c, p + "#SxSub", f);
        String text = fieldText(f, cur);
        if (rebuild || push) ui.set(p + "#SxField.Value", text);

        boolean color = f.type() == SettingsFields.Type.COLOR;
        boolean item = f.type() == SettingsFields.Type.ITEM;

        // Colour fields show a swatch of the typed or stored colour; transparent when not a colour.
        ui.set(p + "#SxSwatchBox.Visible", color);
        if (color) {
            // While invalid text is held, the swatch follows the typed text rather than the stored
            // value.
            String hex = AaUi.colorOrNull(raw.containsKey(f.path()) ? raw.get(f.path()) : text);
            AaUi.color(ui, p + "#SxSwatch", hex != null ? hex : "#00000000");
        }

        // Item fields show an icon, but only for an id the catalog knows.
        String icon = item ? Items.valid(text.trim()) : null;
        ui.set(p + "#SxIconBox.Visible", icon != null);
        if (icon != null) ui.set(p + "#SxIcon.ItemId", icon);

        // The pick button only appears where an item picker is available.
        boolean pick = item && c.hasItemPicker();
        ui.set(p + "#SxPickBox.Visible", pick);
        if (pick) {
            ui.set(p + "#SxPick.Text", c.t("aadmin.set.pick"));
            Bind.click(ev, p + "#SxPick", Bind.action(id(), "pick:" + f.path()));
        }

        ui.set(p + "#SxDot.Visible", changed(f, cur, saved));
        ui.set(p + "#SxBar.Visible", marked(f) || raw.containsKey(f.path()));
        AaUi.color(ui, p + "#SxBar", raw.containsKey(f.path()) ? "#9a3346ff" : "#c9a45cff");
        Bind.input(ev, p + "#SxField", Bind.action(id(), "in:" + f.path()));
    }

    private void choiceRow(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String p,
                           SettingsFields.Field f, JsonObject cur, JsonObject saved) {
        ui.set(p + "#ScTitle.Text", c.t(f.labelKey()));
        ui.set(p + "#ScSub.Text", hint(f, c));
        String value = SettingsValues.string(cur, f.path(),
                SettingsValues.string(SettingsValues.defaults(), f.path(), ""));

        // The document has three choice slots; slots past the field's choice count are hidden.
        for (int i = 0; i < 3; i++) {
            String slot = p + "#Sc" + i;
            if (i >= f.choices().size()) {
                ui.set(slot + ".Visible", false);
                continue;
            }
            String v = f.choices().get(i);
            AaUi.slot(ui, slot, c.t("aadmin.set.choice." + v), v.equals(value), 96);
            Bind.click(ev, slot + " #P", Bind.action(id(), "ch:" + f.path() + ":" + v));
        }
        ui.set(p + "#ScDot.Visible", changed(f, cur, saved));
        ui.set(p + "#ScBar.Visible", marked(f));
    }

    private void dropRow(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String p,
                         SettingsFields.Field f, JsonObject cur, JsonObject saved) {
        ui.set(p + "#SdTitle.Text", c.t(f.labelKey()));
        ui.set(p + "#SdSub.Text", hint(f, c));
        String value = SettingsValues.string(cur, f.path(),
                SettingsValues.string(SettingsValues.defaults(), f.path(), ""));

        // The dropdown is only rebuilt when its value or the language changed.
        String sig = value + "|" + c.language();
        if (!sig.equals(dropSig.get(f.path()))) {
            List<AaUi.Option> opts = new ArrayList<>();
            for (String v : f.choices()) opts.add(new AaUi.Option(v, c.t("aadmin.set.choice." + v)));
            AaUi.dropdown(ui, p + "#SdBox", opts, value);
            dropSig.put(f.path(), sig);
        }

        ui.set(p + "#SdDot.Visible", changed(f, cur, saved));
        ui.set(p + "#SdBar.Visible", marked(f));
        // Dropdown selections use the "in:dd:" prefix, which handle routes to choose, not to text
        // validation.
        Bind.input(ev, p + "#SdBox", Bind.action(id(), "in:dd:" + f.path()));
    }

    private void sub(UICommandBuilder ui, AdminCtx c, String sel, SettingsFields.Field f) {
        String typed = raw.get(f.path());
        // Only text the admin typed can carry an error; stored values always show the hint.
        String err = typed != null ? SettingsValues.check(f, typed) : null;
        if (err != null) {
            // Error texts may use min, max and maxLength as arguments, in that order.
            ui.set(sel + ".Text", c.t(err, f.min(), f.max(), f.maxLength()));
            ui.set(sel + ".Style.TextColor", "#f18da0ff");
        } else {
            ui.set(sel + ".Text", hint(f, c));
            ui.set(sel + ".Style.TextColor", "#5f6470ff");
        }
    }

    /** The field shows what the admin typed; invalid text stays until it validates. */
    private String fieldText(SettingsFields.Field f, JsonObject cur) {
        // Precedence: held invalid text, then the draft value, then the default.
        String typed = raw.get(f.path());
        if (typed != null) return typed;
        JsonElement e = SettingsValues.get(cur, f.path());
        if (e == null) e = SettingsValues.get(SettingsValues.defaults(), f.path());
        return SettingsValues.display(e);
    }

    private void noteRow(UICommandBuilder ui, String p, String key, AdminCtx c) {
        // "key" or "key|TONE"; without a tone the note is a warning.
        String[] parts = key.split("\\|", 2);
        // The tone name must match a Tone constant; note() always builds keys in that form.
        Tone tone = parts.length > 1 ? Tone.valueOf(parts[1]) : Tone.WARN;
        ui.set(p + "#SoText.Text", noteText(parts[0], c));
        AaUi.color(ui, p + "#SoLine", switch (tone) {
            case BAD -> NOTE_BAD_LINE;
            // Every tone other than BAD, INFO, OK and MUTED draws the warning line.
            case INFO, OK, MUTED -> NOTE_INFO_LINE;
            default -> NOTE_WARN_LINE;
        });
    }

    /** Hook for notes that depend on live data. */
    protected String noteText(String key, AdminCtx c) {
        return c.t(key);
    }

    /** A note row for tabs that assemble their rows themselves. */
    protected static Row note(String key, Tone tone) {
        // Packs the tone into the key, so the same text with another tone is a different row for
        // the signature.
        return new Row("AaSetNote.ui", "note", key + "|" + tone.name(), null);
    }

    // ---------------------------------------------------------------- hooks

    /** Rows for a {@linkplain SettingsFields.Section#special() special} section. */
    protected void specialRows(String sectionId, List<Row> rows, AdminCtx c) {}

    /** Notes that follow a regularly rendered section. */
    protected void notesAfter(String sectionId, List<Row> rows, AdminCtx c) {}

    /** Note under the header of {@code sectionId}. */
    protected String sectionNote(String sectionId, AdminCtx c) {
        return null;
    }

    /** Renders a tab-owned row kind beyond the shared ones. */
    protected void renderSpecial(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, String p, Row r,
                                 boolean rebuild, boolean push) {}

    /** Tab-specific actions the common ones do not cover. */
    protected boolean act(String action, String value, AdminCtx c) {
        return false;
    }

    // ---------------------------------------------------------------- actions

    @Override
    public final boolean handle(String action, String value, AdminCtx c) {
        if (action == null) return false;
        if (action.equals("reset")) {
            c.confirm(c.t("aadmin.set.reset.title"),
                    c.t("aadmin.set.reset.ask", c.t("aadmin.set.tab." + id())),
                    c.t("aadmin.set.reset.ok"), Bind.action(id(), "reset:ok"), false);
            return true;
        }
        if (action.equals("reset:ok")) {
            resetToDefaults(c);
            c.status(c.t("aadmin.set.reset.done", c.t("aadmin.set.tab." + id())), Tone.GOLD);
            return true;
        }
        if (action.startsWith("tg:")) {
            SettingsFields.Field f = own(action.substring(3));
            if (f == null || f.type() != SettingsFields.Type.TOGGLE) return false;
            JsonObject cur = SettingsDraft.current(c);
            boolean on = SettingsValues.bool(cur, f.path(),
                    SettingsValues.bool(SettingsValues.defaults(), f.path(), false));
            // Flips the effective value, so an unset toggle becomes the opposite of its default.
            SettingsDraft.set(c, f.path(), new JsonPrimitive(!on));
            return true;
        }
        if (action.startsWith("ch:")) { // ch:<path>:<value>
            String rest = action.substring(3);
            // The value follows the last colon, so a choice value cannot itself contain a colon. A
            // colon at index 0 means an empty path and is rejected.
            int colon = rest.lastIndexOf(':');
            if (colon <= 0) return false;
            choose(c, own(rest.substring(0, colon)), rest.substring(colon + 1));
            return true;
        }
        // Must be tested before "in:", which also matches this prefix.
        if (action.startsWith("in:dd:")) { // a selection is a commit
            choose(c, own(action.substring(6)), value);
            return true;
        }
        if (action.startsWith("in:")) {
            SettingsFields.Field f = own(action.substring(3));
            // "in:" actions for paths this tab does not own go to the subclass hook.
            if (f != null) typed(c, f, value);
            else act(action, value, c);
            return true;
        }
        if (action.startsWith("pick:")) { // open the item picker, write the result back
            SettingsFields.Field f = own(action.substring(5));
            if (f == null || f.type() != SettingsFields.Type.ITEM) return false;
            String current = fieldText(f, SettingsDraft.current(c)).trim();
            c.pickItem(ItemPick.Request.single(c.t(f.labelKey()), c.t("aadmin.set.pick.sub"),
                            current.isEmpty() ? null : current),
                    r -> {
                        if (r.kind() == ItemPick.Kind.PICKED && r.id() != null) {
                            clearRaw(c, f.path());
                            SettingsDraft.set(c, f.path(), new JsonPrimitive(r.id()));
                        }
                        // Anything but a pick leaves the value as it is.
                    });
            return true;
        }
        return act(action, value, c);
    }

    /** A field action is only honoured for a field this tab owns. */
    private SettingsFields.Field own(String path) {
        SettingsFields.Field f = SettingsFields.byPath(path);
        // A known path owned by another tab also yields null, so its actions are ignored here.
        return f != null && id().equals(SettingsFields.tabOf(path)) ? f : null;
    }

    private void choose(AdminCtx c, SettingsFields.Field f, String value) {
        // Only one of the field's offered choices is accepted.
        if (f == null || value == null || !f.choices().contains(value)) return;
        SettingsDraft.set(c, f.path(), new JsonPrimitive(value));
    }

    private void typed(AdminCtx c, SettingsFields.Field f, String value) {
        String text = value == null ? "" : value;
        String err = SettingsValues.check(f, text);
        if (err != null) {
            // Invalid text is held for display and reported as an error under "settings:<path>",
            // with a jump back to the field; the draft keeps its last valid value.
            raw.put(f.path(), text);
            SettingsDraft.inputError(c, inputKey(f.path()),
                    new Issue(Severity.ERROR, err, new Object[]{f.min(), f.max(), f.maxLength()},
                            JumpTarget.settings(f.path()), true));
            return;
        }
        // Valid text clears the held text and its error before the value is written.
        clearRaw(c, f.path());
        SettingsDraft.set(c, f.path(), SettingsValues.toJson(f, text));
    }

    /** Drop typed-but-invalid text, and its error with it. */
    protected void clearRaw(AdminCtx c, String path) {
        // The error is withdrawn only if text was actually held for the path.
        if (raw.remove(path) != null) SettingsDraft.inputError(c, inputKey(path), null);
    }

    private String inputKey(String path) {
        return "settings:" + path;
    }

    /** Sets this tab's fields to the defaults. */
    private void resetToDefaults(AdminCtx c) {
        JsonObject def = SettingsValues.defaults();
        for (SettingsFields.Field f : SettingsFields.fields(id())) {
            // Held invalid text would otherwise keep showing over the reset value.
            clearRaw(c, f.path());
            SettingsDraft.set(c, f.path(), SettingsValues.get(def, f.path()));
        }
    }
}
