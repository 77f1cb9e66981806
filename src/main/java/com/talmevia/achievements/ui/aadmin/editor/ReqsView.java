/*
 * Builds and drives the Requires tab of the achievement editor. render reads the edited definition
 * and the draft held by Ed to fill the chain panel (previous, current and next stage plus the
 * append button) and the prerequisite chips, and attaches "rq:" click actions to those elements.
 * handle acts on the verbs named in those actions: show, del, add, goto, open and append. The
 * chain position comes from ChainNav.of over the draft's achievements, and is computed again when
 * a stage button is clicked. Only the show and del branches fall through to e.edited(), and del
 * stores its result through set.
 */
package com.talmevia.achievements.ui.aadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.Outcome;
import com.talmevia.achievements.admin.Severity;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.Tone;
import com.talmevia.achievements.ui.aadmin.editor.model.ChainNav;
import com.talmevia.achievements.ui.aadmin.editor.pick.PickState;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>Requires</b> - this achievement's prerequisites, and where it sits in its
 * chain: the previous and next stage, and "Add next step".
 */
final class ReqsView {

    private ReqsView() {
    }

    /**
     * Passed to EdUi.chips as the row width for laying out the prerequisite chips.
     */
    private static final int ROW_WIDTH = 590;

    static void render(UICommandBuilder ui, UIEventBuilder ev, Ed e) {
        AchievementDefinition def = e.def;
        // Position of this achievement among all draft achievements; it supplies the stage number,
        // total, neighbours and full stage list used below.
        ChainNav.Position pos = ChainNav.of(e.d.achievements(), e.id);

        // ---- Where this sits in its chain ---------------------------------
        EdUi.section(ui, "#RqChainSec", e.t("aadmin.editor.rq.chain"));
        // Outside a chain a fixed note replaces the stage-of-total text.
        ui.set("#RqChainNote.Text", pos.isChain()
                ? e.t("aadmin.editor.rq.stage", pos.stage(), pos.total())
                : e.t("aadmin.editor.rq.no_chain"));

        // Each stage button shows only when ChainNav reports a neighbour on that side; otherwise
        // its "none" label shows instead.
        stage(ui, ev, e, "#RqPrev", pos.prev(), "rq:open:prev", e.t("aadmin.editor.rq.prev_none"));
        stage(ui, ev, e, "#RqNext", pos.next(), "rq:open:next", e.t("aadmin.editor.rq.next_none"));

        ui.set("#RqCurName.Text", AaUi.ellipsis(e.name(), 24));
        // The subtitle gives the stage number in a chain, and the raw id otherwise.
        ui.set("#RqCurSub.Text", pos.isChain()
                ? e.t("aadmin.editor.rq.stage", pos.stage(), pos.total()) : e.id);

        // In view-only mode the button is disabled and gets no click action, so no append event
        // can come from it.
        boolean canAppend = !e.c.viewOnly();
        AaUi.button(ui, "#RqAppend", e.t("aadmin.editor.rq.append"), canAppend);
        if (canAppend) {
            EdUi.click(ev, "#RqAppend", "rq:append");
        }
        // The chain's final stage, or this achievement when the stage list is empty. Both hint
        // keys receive its name; for example, with stages [a, b, c] and b being edited, isLast is
        // false and append_last is shown with c's name.
        String last = pos.stages().isEmpty() ? e.id : pos.stages().get(pos.stages().size() - 1);
        ui.set("#RqAppendHint.Text", e.t(pos.isLast()
                ? "aadmin.editor.rq.append_hint" : "aadmin.editor.rq.append_last", e.nameOf(last)));

        // ---- The prerequisites themselves ---------------------------------
        List<String> req = def.getRequiresList();
        EdUi.section(ui, "#RqSec", e.t("aadmin.editor.rq.sec"));
        ui.set("#RqCount.Text", e.t("aadmin.editor.rq.count", req.size()));

        List<EdUi.Chip> chips = new ArrayList<>();
        // An id missing from the draft gets the missing text in a red tint and no goto action; a
        // known id shows its name and icon and links to "rq:goto:<id>".
        for (String r : req) {
            boolean known = e.d.has(r);
            String text = known ? e.nameOf(r) : e.t("aadmin.editor.rq.missing", r);
            // Known prerequisites show their display name and icon.
            AchievementDefinition other = known ? e.d.achievement(r) : null;
            chips.add(new EdUi.Chip(AaUi.ellipsis(text, 32),
                    other != null ? other.getIconItem() : null,
                    known ? null : "#f18da0ff", true, known ? "rq:goto:" + r : null));
        }
        EdUi.chips(ui, ev, e.st, "#RqChips", chips, ROW_WIDTH, "rq:del");
        ui.set("#RqEmpty.Visible", req.isEmpty());
        ui.set("#RqEmpty.Text", e.t("aadmin.editor.rq.empty"));

        ui.set("#RqAdd.Text", e.t("aadmin.editor.rq.add"));
        EdUi.click(ev, "#RqAdd", "rq:add");
        ui.set("#RqAddHint.Text", e.t("aadmin.editor.rq.add_hint"));

        // With no issue both dots stay hidden; with one, the error dot shows only for ERROR
        // severity and the warning dot for any other.
        String issue = e.issueText("requires");
        ui.set("#RqMsg.Text", issue != null ? issue : "");
        ui.set("#RqMsg.Style.TextColor", EdUi.color(e.worst("requires")));
        ui.set("#RqDotErr.Visible", issue != null && e.worst("requires") == Severity.ERROR);
        ui.set("#RqDotWarn.Visible", issue != null && e.worst("requires") != Severity.ERROR);

        // A gold tint marks the chip row while the requires field is focused; fully transparent
        // otherwise.
        AaUi.color(ui, "#RqChips", e.focused("requires") ? "#c9a45c33" : "#00000000");
        EdUi.toggle(ui, "#RqShow", def.getShowRequires(),
                e.t("aadmin.editor.rq.show"), e.t("aadmin.editor.rq.show_sub"));
        EdUi.click(ev, "#RqShow", "rq:show");

        // A definition without a trigger counts as "manual", so only an auto_on_prerequisites
        // trigger gets the auto note.
        String type = def.getTrigger() != null ? def.getTrigger().getType() : "manual";
        ui.set("#RqNote.Text", e.t("auto_on_prerequisites".equals(type)
                ? "aadmin.editor.rq.note_auto" : "aadmin.editor.rq.note"));
    }

    /** One of the two fixed stage buttons: its content, or its disabled reason. */
    private static void stage(UICommandBuilder ui, UIEventBuilder ev, Ed e,
            String id, String stageId, String verb, String none) {
        boolean has = stageId != null;
        ui.set(id + ".Visible", has);
        ui.set(id + "None.Visible", !has);
        ui.set(id + "NoneLabel.Text", none);
        if (!has) {
            return;
        }
        ui.set(id + "Name.Text", AaUi.ellipsis(e.nameOf(stageId), 24));

        // The stage may be absent from the draft, in which case the subtitle is just its id; with
        // a trigger it becomes, e.g., "b · 10", the count formatted by EdUi.n for e.lang.
        AchievementDefinition d = e.d.achievement(stageId);
        String sub = stageId;
        if (d != null && d.getTrigger() != null) {
            // Show the stage's goal count next to its id.
            sub = stageId + " \u00b7 "
                    + EdUi.n(d.getTrigger().getCount(), e.lang);
        }
        ui.set(id + "Sub.Text", AaUi.ellipsis(sub, 34));
        EdUi.click(ev, id, verb);
    }

    /**
     * Returns false only for an unknown verb; every known verb returns true, even when it changes
     * nothing.
     */
    static boolean handle(String verb, String arg, Ed e) {
        AchievementDefinition def = e.def;
        switch (verb) {
            case "show" -> def.setShowRequires(!def.getShowRequires());
            case "del" -> {
                int i = EdUi.parse(arg);
                // Works on a copy of the list; an index outside it returns without touching the
                // definition or calling e.edited().
                List<String> req = new ArrayList<>(def.getRequiresList());
                if (i < 0 || i >= req.size()) {
                    return true;
                }
                req.remove(i);
                set(def, req);
            }
            case "add" -> {
                // Changes nothing here: it opens an achievement picker for the requires list,
                // preselected with the current ids.
                PickState p = new PickState(PickState.Kind.ACHIEVEMENT,
                        PickState.For.REQUIRES, -1, true);
                p.selection = new ArrayList<>(def.getRequiresList());
                e.st.picker = p;
                return true;
            }
            case "goto" -> {
                // Only an id that exists in the draft is opened, at its requires section.
                if (arg != null && e.d.has(arg)) {
                    e.c.openTab("editor", arg + "#requires");
                }
                return true;
            }
            case "open" -> {
                // The chain is looked up again at click time, so the target follows the current
                // achievement list.
                ChainNav.Position pos = ChainNav.of(e.d.achievements(), e.id);
                String target = "prev".equals(arg) ? pos.prev() : pos.next();
                if (target != null) {
                    e.c.openTab("editor", target);
                }
                return true;
            }
            case "append" -> {
                // Checked again here, apart from the button being disabled in view-only mode.
                if (!e.mayEdit()) {
                    return true;
                }
                Outcome o = e.d.appendStage(e.id);
                e.c.status(e.t(o.key(), o.args()),
                        o.ok() ? Tone.OK : Tone.BAD);
                // The outcome is always shown as a status line; the editor jumps only when it
                // succeeded and its first argument names an achievement now in the draft.
                if (o.ok() && o.args().length > 0 && e.d.has(String.valueOf(o.args()[0]))) {
                    // Open the new stage at its goal count.
                    e.c.openTab("editor", o.args()[0] + "#trigger.count");
                }
                return true;
            }
            default -> {
                return false;
            }
        }
        // Reached only by show and by a del with a valid index.
        e.edited();
        return true;
    }

    /**
     * Write a requires list back to the model: nothing clears it, a single id
     * is stored as a scalar, more as a list. Blank, duplicate or
     * self-referential entries are dropped.
     */
    static void set(AchievementDefinition def, List<String> req) {
        // Order is kept and the first occurrence wins: with id "x", ["a", " ", "a", "x", "b"]
        // becomes ["a", "b"] and is stored as a list, while ["a", "x"] becomes the scalar "a".
        List<String> clean = new ArrayList<>();
        for (String r : req) {
            if (r != null && !r.isBlank() && !clean.contains(r) && !r.equals(def.getId())) {
                clean.add(r);
            }
        }
        if (clean.isEmpty()) {
            def.setRequires((String) null);
        } else if (clean.size() == 1) {
            def.setRequires(clean.get(0));
        } else {
            def.setRequires(clean);
        }
    }
}
