package com.talmevia.achievements.ui.aadmin.editor;

import com.hypixel.hytale.server.core.Message;
import com.talmevia.achievements.admin.AchDraft;
import com.talmevia.achievements.admin.Issue;
import com.talmevia.achievements.admin.Severity;
import com.talmevia.achievements.admin.Source;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.ui.aadmin.AdminCtx;
import com.talmevia.achievements.ui.aadmin.Tone;
import com.talmevia.achievements.ui.book.Items;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-render view shared by the item editor and its sections — resolves the
 * current item, its text language, its provenance, and its findings from the
 * live draft via {@link AdminCtx}.
 */
final class Ed {

    final AdminCtx c;
    final AchDraft d;
    final EditorState st;
    final String id;          // current item id
    final AchievementDefinition def;
    final String lang;        // editor language (en-US when unset)
    private List<Issue> issues;

    Ed(AdminCtx c, EditorState st) {
        this.c = c;
        this.d = c.draft();
        this.st = st;
        this.id = st.achId;
        // The definition is null when there is no current id or no draft, and issues() then yields
        // nothing.
        this.def = id == null || d == null ? null : d.achievement(id);
        // en-US is the fallback when the context has no language.
        this.lang = c.language() != null ? c.language() : "en-US";
    }

    String t(String key, Object... args) {
        return c.t(key, args);
    }

    /** Language text is edited in: the chosen text language, else the editor language. */
    String textLang() {
        return st.textLang != null ? st.textLang : lang;
    }

    Source source() {
        Source s = d.source(id);
        // An id the draft gives no source for is treated as NEW.
        return s != null ? s : Source.NEW;
    }

    /** True when mutators may run; warns otherwise (view-only edit guard). */
    boolean mayEdit() {
        if (!c.viewOnly()) {
            return true;
        }
        c.status(t("aadmin.editor.view_only"), Tone.WARN);
        return false;
    }

    /** Display name in the editor's current language. */
    String name() {
        return d.displayName(id, lang);
    }

    /**
     * Display name of another achievement by id — the current-language name
     * when the id is in the draft, otherwise the id itself; empty for a null id.
     */
    String nameOf(String achievementId) {
        if (achievementId == null) {
            return "";
        }
        return d.has(achievementId) ? d.displayName(achievementId, lang) : achievementId;
    }

    /** Display name for an item id. */
    static Message itemName(String itemId) {
        return Items.name(itemId);
    }

    /**
     * Whether an item id exists: the draft lookup's verdict if it has one,
     * else true when the item is known, else null when no verdict is possible;
     * false for a null or blank id.
     */
    Boolean itemExists(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return false;
        }
        Boolean b = d.lookup().itemExists(itemId);
        // Three outcomes: the draft's verdict first, then TRUE if the item is known, else null for
        // "cannot tell". Null never means false.
        return b != null ? b : (Items.item(itemId) != null ? Boolean.TRUE : null);
    }

    /** Findings for this item, computed lazily and cached until the next edit. */
    List<Issue> issues() {
        // The result is cached for this view's life. Both edited() and editedText() null it so the
        // next call recomputes.
        if (issues == null) {
            List<Issue> mine = new ArrayList<>();
            if (def != null) {
                for (Issue i : c.issues()) {
                    if (i.concerns(id)) {
                        mine.add(i);
                    }
                }
            }
            issues = mine;
        }
        return issues;
    }

    /** Findings anchored at {@code field} (the section/field key) or below it. */
    List<Issue> issuesAt(String field) {
        List<Issue> out = new ArrayList<>();
        for (Issue i : issues()) {
            String f = i.target() != null ? i.target().field() : null;
            if (f == null) {
                continue;
            }
            // Only exact or separator-bounded prefixes match. The field "reward" matches "reward",
            // "reward:0" and "reward.item" but not "rewards".
            if (f.equals(field) || f.startsWith(field + ":") || f.startsWith(field + ".")) {
                out.add(i);
            }
        }
        return out;
    }

    /** Worst severity anchored at {@code field}, or null. */
    Severity worst(String field) {
        Severity w = null;
        for (Issue i : issuesAt(field)) {
            // ERROR is the worst level, so the scan stops at the first one.
            if (i.severity() == Severity.ERROR) {
                return Severity.ERROR;
            }
            if (i.severity() == Severity.WARNING) {
                w = Severity.WARNING;
            } else if (w == null) {
                // Any severity other than ERROR or WARNING counts as INFO, and never downgrades an
                // earlier WARNING.
                w = Severity.INFO;
            }
        }
        return w;
    }

    /** The most severe finding's text at {@code field}, or null. */
    String issueText(String field) {
        Issue best = null;
        for (Issue i : issuesAt(field)) {
            // A lower ordinal is treated as more severe. On ties the earliest finding wins because
            // the comparison is strict.
            if (best == null || i.severity().ordinal() < best.severity().ordinal()) {
                best = i;
            }
        }
        return best == null ? null : t(best.key(), best.args());
    }

    /** Count of {@code sev} findings for this item inside {@code section} (any section when null). */
    int count(Severity sev, String section) {
        int n = 0;
        for (Issue i : issues()) {
            // Findings without a target are never counted, even when section is null.
            if (i.severity() == sev && i.target() != null
                    && (section == null || section.equals(i.target().section()))) {
                n++;
            }
        }
        return n;
    }

    /** True when {@code field} is the current focus target (jump landing). */
    boolean focused(String field) {
        String f = st.focus;
        // Uses the same prefix rule as issuesAt, so a jump to "field:n" also focuses "field".
        return f != null && (f.equals(field) || f.startsWith(field + ":") || f.startsWith(field + "."));
    }

    /** Mutation hook: clears focus, drops impact, resets findings, marks the draft edited. */
    void edited() {
        st.focus = null;
        st.dropImpact();
        issues = null;
        d.markEdited();
    }

    /** A text edit: like {@link #edited()} but keeps the impact view. */
    void editedText() {
        st.focus = null;
        issues = null;
        d.markEdited();
    }
}
