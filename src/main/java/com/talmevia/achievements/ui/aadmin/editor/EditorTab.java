package com.talmevia.achievements.ui.aadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.JumpTarget;
import com.talmevia.achievements.admin.Kind;
import com.talmevia.achievements.admin.Outcome;
import com.talmevia.achievements.admin.References;
import com.talmevia.achievements.admin.Source;
import com.talmevia.achievements.ui.aadmin.AdminCtx;
import com.talmevia.achievements.ui.aadmin.AdminTab;
import com.talmevia.achievements.ui.aadmin.Tone;
import com.talmevia.achievements.ui.aadmin.editor.model.Section;

import java.util.Objects;

/**
 * The editor tab: header plus the section the user picked, or the picker while
 * it is open. A create run replaces the whole editor with its own view.
 */
public class EditorTab implements AdminTab {

    static final String DOC = "Pages/AchievementAdmin/AaEditor.ui";

    private final EditorState st = new EditorState();

    @Override public String id() { return "editor"; }

    @Override public String navId() { return "list"; }

    @Override
    public void open(String arg, AdminCtx c) {
        if (arg == null || arg.isBlank()) {
            // Opened cold, the navigator is the only useful destination.
            if (st.achId == null && !st.creating) c.openTab("list", null);
            return;
        }
        if (arg.equals("new")) { NewView.start(st, c, null); return; }
        // 'new:copy:<id>' starts a create run seeded from that achievement;
        // 'new:stage:<member>' appends a stage to that member's series.
        if (arg.startsWith("new:copy:")) {
            NewView.start(st, c, arg.substring("new:copy:".length()));
            return;
        }
        if (arg.startsWith("new:stage:")) {
            appendStage(c, arg.substring("new:stage:".length()));
            return;
        }
        // '<id>#<field>' opens the achievement focused on that field.
        int hash = arg.indexOf('#');
        String id = hash >= 0 ? arg.substring(0, hash) : arg;
        String field = hash >= 0 ? arg.substring(hash + 1) : null;
        // Opening a specific id ends any create run in progress.
        st.creating = false;
        st.open(id, field);
        // An id that is neither in the draft nor pending deletion has nothing to edit.
        if (!c.draft().has(id) && !c.draft().deleted().contains(c.draft().savedIdOf(id))) {
            c.openTab("list", null);
        }
    }

    /**
     * Appends a stage to the given member's series and opens the new stage's count;
     * when view-only or refused, goes back to the list on that member.
     */
    private void appendStage(AdminCtx c, String memberId) {
        if (c.viewOnly()) {
            c.status(c.t("aadmin.editor.view_only"), Tone.WARN);
            c.openTab("list", memberId);
            return;
        }
        Outcome o = c.draft().appendStage(memberId);
        c.status(c.t(o.key(), o.args()), o.ok() ? Tone.OK : Tone.BAD);
        // The first outcome argument is taken as the new stage's id. The stage is opened only when
        // the draft really holds that id; otherwise this falls back to the list.
        if (o.ok() && o.args().length > 0 && c.draft().has(String.valueOf(o.args()[0]))) {
            c.openTab("editor", o.args()[0] + "#trigger.count");
            return;
        }
        c.openTab("list", memberId);
    }

    @Override
    public void focus(JumpTarget target, AdminCtx c) {
        if (target == null || target.objectId() == null) return;
        st.creating = false;
        st.open(target.objectId(), target.field());
    }

    @Override
    public void mount(UICommandBuilder ui, AdminCtx c) {
        ui.append("#TabBody", st.creating ? "Pages/AchievementAdmin/AaEditorNew.ui" : DOC);
        // A fresh mount has nothing rendered yet, so the next render pushes everything.
        st.resetRender();
        st.pushFields = true;
        st.pushNew = true;
    }

    @Override
    public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        // A create run replaces the whole editor.
        if (st.creating) {
            NewView.render(ui, ev, c, st, push);
            return;
        }
        Ed e = new Ed(c, st);
        HeadView.render(ui, ev, e);

        // Swap the section body only when the document behind it changes.
        String doc = e.def == null ? null
                : st.picker != null ? "Pages/AchievementAdmin/AaEditorPicker.ui" : st.section.document();
        boolean fresh = false;
        // The document is compared by value, so switching between sections that share a document
        // keeps the mounted body.
        if (!Objects.equals(doc, st.mountedDoc)) {
            ui.clear("#EdSecHost");
            if (doc != null) ui.append("#EdSecHost", doc);
            st.mountedDoc = doc;
            // Cached build state belongs to the old document and would point at elements that were
            // just cleared.
            st.built.clear();
            fresh = true;
        }

        // pushFields is a one-shot request. It is consumed here, so later renders push only when
        // asked or when the body was remounted.
        boolean pushNow = push || fresh || st.pushFields;
        st.pushFields = false;

        if (e.def != null) {
            // The picker replaces the section body while it is open.
            if (st.picker != null) {
                // A freshly mounted picker has an empty query box, so its query must be pushed
                // along with it.
                if (fresh) st.picker.pushQuery = true;
                PickerView.render(ui, ev, e, st.picker, pushNow);
            } else {
                switch (st.section) {
                    case BASICS -> BasicsView.render(ui, ev, e, pushNow);
                    case TEXTS -> TextsView.render(ui, ev, e, pushNow);
                    case TRIGGER -> TriggerView.render(ui, ev, e, pushNow);
                    // The requirements and references views take no push flag.
                    case REQUIRES -> ReqsView.render(ui, ev, e);
                    case TITLE -> TitleView.render(ui, ev, e, pushNow);
                    case REWARDS -> RewardsView.render(ui, ev, e, pushNow);
                    case REFS -> RefsView.render(ui, ev, e);
                    default -> { }
                }
            }
        }
        PreviewView.render(ui, e);
    }

    @Override
    public boolean handle(String action, String value, AdminCtx c) {
        if (action == null) return false;
        // Actions are 'head:verb:arg'; the arg keeps any further ':'.
        String[] parts = action.split(":", 3);
        String head = parts[0];
        String verb = parts.length > 1 ? parts[1] : "";
        String arg = parts.length > 2 ? parts[2] : null;

        if (st.creating) {
            if ("in".equals(head)) {
                // Drops the "in:" prefix, so "in:nw.name" arrives as "nw.name".
                NewView.input(action.substring(3), value, c, st);
                return true;
            }
            // The create run only handles its own 'nw' actions.
            if ("nw".equals(head)) return NewView.handle(verb, arg, c, st);
            return false;
        }

        Ed e = new Ed(c, st);
        switch (head) {
            case "back" -> { c.openTab("list", st.achId); return true; }
            case "sec" -> {
                st.section = Section.of(verb);
                // Changing section closes the picker and drops the focus and rename state, which
                // belong to the old section.
                st.picker = null;
                st.focus = null;
                st.renaming = false;
                return true;
            }
            case "check" -> { c.openTab("check", st.achId); return true; }
            case "undodel" -> {
                if (e.def == null && e.mayEdit()) {
                    c.draft().revertObject(Kind.ACHIEVEMENT, st.achId);
                    c.status(c.t("aadmin.editor.undone", st.achId), Tone.OK);
                    st.dropCaches();
                    st.pushFields = true;
                }
                return true;
            }
            case "in" -> {
                // Typed values are swallowed without effect for a deleted achievement or in
                // view-only mode. They still count as handled.
                if (e.def != null && !c.viewOnly()) input(action.substring(3), value, e);
                return true;
            }
            default -> { }
        }
        // Past this point e.def is non-null for every handler.
        if (e.def == null) return true; // a deleted achievement only offers undo

        // These only navigate or page, so they run without edit rights.
        if ("rf".equals(head)) return RefsView.handle(verb, arg, e);
        if ("pk".equals(head)
                && ("close".equals(verb) || "tab".equals(verb)
                || "prev".equals(verb) || "next".equals(verb))) {
            return PickerView.handle(verb, arg, e);
        }
        if ("rq".equals(head) && ("goto".equals(verb) || "open".equals(verb))) {
            return ReqsView.handle(verb, arg, e);
        }
        if ("bs".equals(head) && "catpage".equals(verb))
            return BasicsView.handle(verb, arg, e);
        if ("tg".equals(head) && "optpage".equals(verb))
            return TriggerView.handle(verb, arg, e);
        if ("rw".equals(head) && "skpage".equals(verb))
            return RewardsView.handle(verb, arg, e);

        // Checked after the navigation cases above so paging and jumping still work without edit
        // rights.
        if (!e.mayEdit()) return true; // without edit rights, writes are swallowed

        return switch (head) {
            case "alt" -> toggleDisabled(e);
            case "del" -> askDelete(e);
            case "delok" -> delete(e);
            case "reset" -> askReset(e);
            case "resetok" -> reset(e);
            // Duplicating starts a create run seeded from this achievement.
            case "dup" -> { c.openTab("editor", "new:copy:" + st.achId); yield true; }
            case "bs" -> BasicsView.handle(verb, arg, e);
            case "tx" -> TextsView.handle(verb, arg, e);
            case "tg" -> TriggerView.handle(verb, arg, e);
            case "rq" -> ReqsView.handle(verb, arg, e);
            case "ti" -> TitleView.handle(verb, arg, e);
            case "rw" -> RewardsView.handle(verb, arg, e);
            case "pk" -> PickerView.handle(verb, arg, e);
            default -> false;
        };
    }

    /** Route a typed value to the section that owns its field prefix. */
    private void input(String field, String value, Ed e) {
        // A field with an unknown prefix is ignored.
        if (field == null) return;
        if (field.startsWith("bs.")) BasicsView.input(field, value, e);
        else if (field.startsWith("tx.")) TextsView.input(field, value, e);
        else if (field.startsWith("tg.")) TriggerView.input(field, value, e);
        else if (field.startsWith("ti.")) TitleView.input(field, value, e);
        else if (field.startsWith("rw.")) RewardsView.input(field, value, e);
        else if (field.startsWith("pk.")) PickerView.input(field, value, e);
    }

    /** Disable or restore. Reversible, so no confirmation. */
    private boolean toggleDisabled(Ed e) {
        // The new state is the inverse of what the draft reports now, so repeated clicks
        // alternate.
        boolean now = !e.d.isDisabled(e.id);
        Outcome o = e.d.setDisabled(e.id, now);
        e.c.status(e.t(o.key(), o.args()), o.ok() ? Tone.OK : Tone.BAD);
        // Runs even when the outcome failed, so the view reflects whatever the draft now holds.
        e.edited();
        return true;
    }

    /** The confirmation lists what the delete would leave referring to nothing. */
    private boolean askDelete(Ed e) {
        if (!e.source().isOwn()) return true; // only own achievements can be deleted
        References refs = RefsView.of(e);
        References.PlayerCounts pc = refs.players();
        int requires = refs.count(References.Type.REQUIRES);
        int outside = 0;
        // Counts references that cannot be edited here and so would be left dangling.
        for (References.Ref r : refs.refs()) if (!r.editable()) outside++;
        String text = e.t("aadmin.editor.del.text", e.name(), requires, outside,
                pc == null ? 0 : pc.owners());
        e.c.confirm(e.t("aadmin.editor.del.title"), text, e.t("aadmin.editor.del.ok"),
                EdUi.a("delok"), true);
        return true;
    }

    private boolean delete(Ed e) {
        // "delok" is re-checked here because it can arrive without passing through askDelete.
        if (!e.source().isOwn()) return true;
        String id = e.id;
        Outcome o = e.d.delete(id, true);
        e.c.status(e.t(o.key(), o.args()), o.ok() ? Tone.OK : Tone.BAD);
        if (o.ok()) {
            // Cached data describes the achievement before deletion.
            st.dropCaches();
            // Not held as a pending delete means nothing is left to show or undo here.
            if (!e.d.deleted().contains(e.d.savedIdOf(id))) e.c.openTab("list", null);
        }
        return true;
    }

    /** Reset only applies to an override of a default. */
    private boolean askReset(Ed e) {
        if (e.source() != Source.OVERRIDE) return true;
        e.c.confirm(e.t("aadmin.editor.reset.title"),
                e.t("aadmin.editor.reset.text", e.name(), String.valueOf(e.d.sourceFile(e.id))),
                e.t("aadmin.editor.reset.ok"), EdUi.a("resetok"), true);
        return true;
    }

    private boolean reset(Ed e) {
        Outcome o = e.d.resetToDefault(e.id);
        e.c.status(e.t(o.key(), o.args()), o.ok() ? Tone.OK : Tone.BAD);
        // Resetting replaces the whole definition, so every field is pushed and every section is
        // rebuilt.
        st.pushFields = true;
        st.dropCaches();
        st.built.clear();
        return true;
    }

    @Override
    public void leave(AdminCtx c) {
        // Only transient UI state is dropped. The open id and section survive, so returning shows
        // the same achievement.
        st.picker = null;
        st.focus = null;
        st.renaming = false;
    }

    /** The id being edited, or null during a create run. */
    public String achievementId() { return st.creating ? null : st.achId; }
}
