package com.talmevia.achievements.ui.aadmin;

import com.talmevia.achievements.admin.AchDraft;
import com.talmevia.achievements.admin.BackupInfo;
import com.talmevia.achievements.admin.Change;
import com.talmevia.achievements.admin.Kind;
import com.talmevia.achievements.admin.TranslationDraft;
import com.talmevia.achievements.i18n.PluginI18n;
import com.talmevia.achievements.ui.aadmin.settings.SettingsSearch;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Text helpers of the shell: subtitle, display names read from the draft
 * and change descriptions.
 */
public final class ShellText {

    /** Value preview length in change lines. */
    private static final int VALUE_MAX = 40;

    private ShellText() {}

    /** Subtitle below the window title: counts and current language. */
    static String subtitle(AdminCtx c) {
        AchDraft draft = c.draft();
        return c.t("aadmin.subtitle", draft.ids().size(), draft.categories().size(), draft.titles().size(),
                c.languageName(c.language()));
    }

    /** Creation time of the newest backup, or null if there is none. */
    static Long lastSave(AchDraft draft) {
        try {
            List<BackupInfo> backups = draft.backups();
            // Index 0 is read as the newest backup, so backups() must list newest first.
            return backups.isEmpty() ? null : backups.get(0).createdAt();
        } catch (RuntimeException ex) {
            // Any failure reading backups shows as "no save".
            return null;
        }
    }

    /**
     * Text of the draft in the selected language, else the translation
     * fallback, else {@code orElse}.
     */
    public static String draftText(AdminCtx c, String key, String orElse) {
        TranslationDraft tr = c.draft().translations();
        String s = tr.get(key, c.language());
        // A blank text counts as missing at both steps, so whitespace in the selected language
        // falls through to the fallback.
        if (s == null || s.isBlank()) s = tr.fallback(key, c.language());
        return s == null || s.isBlank() ? orElse : s;
    }

    /** Display name of a category, with a readable fallback from its id. */
    public static String categoryName(AdminCtx c, String categoryId) {
        // A null or empty id returns "" without a draft lookup.
        if (categoryId == null || categoryId.isEmpty()) return "";
        return draftText(c, AchDraft.categoryKey(categoryId), PluginI18n.readableFallback(categoryId));
    }

    /** Display text of a title, with a readable fallback from its id. */
    public static String titleText(AdminCtx c, String titleId) {
        if (titleId == null || titleId.isEmpty()) return "";
        return draftText(c, AchDraft.titleKey(titleId), PluginI18n.readableFallback(titleId));
    }

    /**
     * One change as a translated line: which object, what changed, and the
     * value before and after.
     */
    static String changeLine(AdminCtx c, Change ch) {
        StringBuilder sb = new StringBuilder();
        String obj = objectLabel(c, ch.kind(), ch.objectId());
        if (!obj.isEmpty()) sb.append(obj).append(": ");
        sb.append(label(c, ch));
        // The before and after values show only if at least one is set; a null or empty side shows
        // the "empty" text, and each side is cut to 40 characters.
        if (ch.before() != null || ch.after() != null) {
            sb.append(' ').append(AaUi.ellipsis(value(c, ch.before()), VALUE_MAX))
              .append(" › ").append(AaUi.ellipsis(value(c, ch.after()), VALUE_MAX));
        }
        return sb.toString();
    }

    /**
     * Translated change label: for settings and prefix changes with a path
     * the setting's own label, otherwise the change's label key.
     */
    private static String label(AdminCtx c, Change ch) {
        // The setting's own label is used only for SETTINGS and PREFIX with a non-empty path; a
        // null result or an exception falls back to the label key.
        if ((ch.kind() == Kind.SETTINGS || ch.kind() == Kind.PREFIX)
                && ch.path() != null && !ch.path().isEmpty()) {
            try {
                String setting = SettingsSearch.label(ch.path(), c::t);
                if (setting != null) return setting;
            } catch (RuntimeException ignored) {
                // Fall back to the label key
            }
        }
        // Without a label key the label is empty, so the line may end at "name: ".
        return ch.labelKey() != null ? c.t(ch.labelKey(), ch.labelArgs()) : "";
    }

    private static String value(AdminCtx c, String v) {
        return v == null || v.isEmpty() ? c.t("aadmin.chg.empty") : v;
    }

    /** Human-readable name of a changed object. */
    static String objectLabel(AdminCtx c, Kind kind, String objectId) {
        if (kind == null) return "";
        // The switch has no default, so each new Kind constant needs a case here.
        return switch (kind) {
            // An achievement with a null id yields "", which changedObjects skips.
            case ACHIEVEMENT -> objectId == null ? "" : c.draft().displayName(objectId, c.language());
            case CATEGORY -> c.t("aadmin.chg.category", categoryName(c, objectId));
            case TITLE -> c.t("aadmin.chg.title", titleText(c, objectId));
            case PREFIX -> c.t("aadmin.chg.prefix", objectId == null ? "" : objectId);
            case SETTINGS -> c.t("aadmin.chg.settings");
            case TRANSLATION -> c.t("aadmin.chg.translation");
        };
    }

    /** Distinct quoted names of the changed objects, at most three, then an ellipsis. */
    static String changedObjects(AdminCtx c, List<Change> changes) {
        // Keeps first-seen order and drops duplicates by their quoted text.
        Set<String> names = new LinkedHashSet<>();
        for (Change ch : changes) {
            String name = objectLabel(c, ch.kind(), ch.objectId());
            if (!name.isEmpty()) names.add(c.t("aadmin.quote", name));
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String name : names) {
            // With five distinct names the result is "A, B, C …"; exactly three gives no ellipsis.
            if (i == 3) {
                sb.append(" …");
                break;
            }
            if (i > 0) sb.append(", ");
            sb.append(name);
            i++;
        }
        return sb.toString();
    }

}
