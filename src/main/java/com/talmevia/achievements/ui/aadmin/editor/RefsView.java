/*
 * Builds the editor's references tab: player counts, a capped list of places that point at the
 * achievement, and one-line summaries of what delete, rename and disable would touch. of() stores
 * the References on e.st keyed by id, and PreviewView reads through the same method. render wires
 * each row's open button to "rf:open:<index>". handle resolves that index against the same stored
 * list, so it points to the row that was drawn.
 */
package com.talmevia.achievements.ui.aadmin.editor;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.JumpTarget;
import com.talmevia.achievements.admin.References;
import com.talmevia.achievements.admin.Source;
import com.talmevia.achievements.ui.aadmin.AaUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows player counts and every place the achievement is referenced, and
 * describes what deleting, renaming or disabling it would affect.
 */
final class RefsView {

    /**
     * Row layout appended once per drawn reference.
     */
    static final String ROW = "Pages/AchievementAdmin/AaEditorRefRow.ui";
    /**
     * Only this many rows are drawn; the rest are summarised by the "more" line.
     */
    private static final int MAX_ROWS = 30;

    private RefsView() {}

    static References of(Ed e) {
        // Same id-keyed caching as the impact preview: a null result is never reused and is
        // requested again.
        if (e.st.refs instanceof References r && e.id.equals(e.st.refsFor)) return r;
        References r = e.d.references(e.id);
        e.st.refs = r;
        e.st.refsFor = e.id;
        return r;
    }

    static void render(UICommandBuilder ui, UIEventBuilder ev, Ed e) {
        References refs = of(e);
        References.PlayerCounts pc = refs.players();

        EdUi.section(ui, "#RfPlSec", e.t("aadmin.editor.rf.players"));
        ui.set("#RfPlNote.Text", pc == null ? e.t("aadmin.editor.rf.players_unknown")
                : e.t(pc.exact() ? "aadmin.editor.rf.players_exact" : "aadmin.editor.rf.players_estimate",
                EdUi.n(pc.knownPlayers(), e.lang)));
        // Four values in fixed order; index i feeds both #RfN i and the caption key rf.n i. When
        // counts are unknown, all four show dashes.
        String[] nums = pc == null
                ? new String[]{"-", "-", "-", "-"}
                : new String[]{EdUi.n(pc.owners(), e.lang), EdUi.n(pc.ownersOnline(), e.lang),
                        EdUi.n(pc.progressOnline(), e.lang), EdUi.n(pc.activeTitleOnline(), e.lang)};
        for (int i = 0; i < 4; i++) {
            ui.set("#RfN" + i + ".Text", nums[i]);
            ui.set("#RfC" + i + ".Text", e.t("aadmin.editor.rf.n" + i));
        }

        List<References.Ref> refList = refs.refs();
        EdUi.section(ui, "#RfSec", e.t("aadmin.editor.rf.sec"));
        ui.set("#RfCount.Text", String.valueOf(refList.size()));

        int rows = Math.min(MAX_ROWS, refList.size());
        // Rows are only cleared and re-appended when the id or row count changes; their contents
        // are refreshed on every render below. The list height is 44 px per row, e.g. 30 rows give
        // 1320.
        if (e.st.rebuild("#RfList", e.id + ":" + rows)) {
            ui.clear("#RfList");
            for (int i = 0; i < rows; i++) ui.append("#RfList", ROW);
        }
        AaUi.height(ui, "#RfList", rows * 44);
        for (int i = 0; i < rows; i++) {
            References.Ref r = refList.get(i);
            String sel = "#RfList[" + i + "]";
            String[] kind = kind(e, r.type());
            EdUi.chip(ui, sel + " #RfKind", kind[0], kind[1], kind[2], 17, 10);
            ui.set(sel + " #RfName.Text", AaUi.ellipsis(owner(e, r), 60));
            ui.set(sel + " #RfSub.Text", AaUi.ellipsis(sub(e, r), 80));
            // Only editable references with a target get an open button and a click event.
            boolean open = r.target() != null && r.editable();
            ui.set(sel + " #RfOpen.Visible", open);
            if (open) {
                ui.set(sel + " #RfOpenLabel.Text", e.t("aadmin.editor.rf.open"));
                EdUi.click(ev, sel + " #RfOpen", "rf:open:" + i);
            }
        }
        ui.set("#RfEmpty.Visible", refList.isEmpty());
        ui.set("#RfEmpty.Text", e.t("aadmin.editor.rf.empty"));
        ui.set("#RfMore.Visible", refList.size() > MAX_ROWS);
        ui.set("#RfMore.Text", e.t("aadmin.editor.rf.more", refList.size() - MAX_ROWS));

        // Per-action preview: what each action would change, counted from the
        // same references the rows above are drawn from.
        EdUi.section(ui, "#RfWhatSec", e.t("aadmin.editor.rf.what"));
        Source src = e.source();
        // depends counts REQUIRES references; outside counts every reference that is not editable.
        // Both feed the delete and rename summaries.
        int depends = refs.count(References.Type.REQUIRES);
        int outside = 0;
        for (References.Ref r : refList) if (!r.editable()) outside++;
        // Own achievements get counted delete effects; other sources get a fixed text for override
        // or standard. Shipped sources get a fixed rename text instead of counts.
        ui.set("#RfDel.Text", src.isOwn()
                ? e.t("aadmin.editor.rf.del", depends, outside)
                : e.t(src == Source.OVERRIDE ? "aadmin.editor.rf.del_override" : "aadmin.editor.rf.del_standard"));
        ui.set("#RfRen.Text", src.isShipped()
                ? e.t("aadmin.editor.rf.ren_shipped")
                : e.t("aadmin.editor.rf.ren", depends, outside));
        ui.set("#RfDis.Text", e.t("aadmin.editor.rf.dis"));
    }

    /**
     * Returns label, text colour and background colour. The switch has no default, so it must list
     * every reference type and must be extended when one is added.
     */
    private static String[] kind(Ed e, References.Type type) {
        String label = e.t("aadmin.editor.rf.k." + type.name().toLowerCase(Locale.ROOT));
        return switch (type) {
            case REQUIRES -> new String[]{label, "#d4af6aff", "#6a5428ff"};
            case QUEST_PREREQUISITE, QUEST_REWARD, QUEST_TITLE, CHAPTER_REWARD ->
                    new String[]{label, "#7fb8f0ff", "#1f4a73ff"};
            case TITLE_SHARED -> new String[]{label, "#d4af6aff", "#6a5428ff"};
            case CORE_DIALOG -> new String[]{label, "#938f86ff", "#2a3240ff"};
            case DISABLED_LIST -> new String[]{label, "#e0a23cff", "#5a4420ff"};
        };
    }

    /**
     * Owners of REQUIRES and TITLE_SHARED references are achievement ids resolved to display
     * names; other owners are shown raw, with null as "".
     */
    private static String owner(Ed e, References.Ref r) {
        return switch (r.type()) {
            case REQUIRES, TITLE_SHARED -> e.nameOf(r.ownerId());
            default -> r.ownerId() == null ? "" : r.ownerId();
        };
    }

    private static String sub(Ed e, References.Ref r) {
        String d = r.detail() == null ? "" : r.detail();
        return switch (r.type()) {
            case REQUIRES -> e.t("aadmin.editor.rf.s.requires", r.ownerId());
            case QUEST_PREREQUISITE, QUEST_REWARD, QUEST_TITLE -> e.t("aadmin.editor.rf.s.quest", d);
            case CHAPTER_REWARD -> e.t("aadmin.editor.rf.s.chapter", d);
            case CORE_DIALOG -> e.t("aadmin.editor.rf.s.dialog", d);
            case TITLE_SHARED -> e.t("aadmin.editor.rf.s.title", d);
            case DISABLED_LIST -> e.t("aadmin.editor.rf.s.disabled");
        };
    }

    /**
     * Returns false only for verbs other than "open", leaving them to other handlers. Any open
     * click counts as handled, even with a bad index or no target.
     */
    static boolean handle(String verb, String arg, Ed e) {
        if (!"open".equals(verb)) return false;
        int i = EdUi.parse(arg);
        List<References.Ref> refList = new ArrayList<>(of(e).refs());
        if (i < 0 || i >= refList.size()) return true;
        JumpTarget t = refList.get(i).target();
        if (t == null) return true;
        // Another existing achievement opens in this editor; any other target
        // goes through the regular jump.
        if ("editor".equals(t.tab()) && t.objectId() != null && e.d.has(t.objectId())) {
            e.c.openTab("editor", t.objectId() + (t.field() != null ? "#" + t.field() : ""));
            return true;
        }
        e.c.jump(t);
        return true;
    }
}
