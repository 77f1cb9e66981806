/*
 * Immutable validation finding with a severity, a message key and arguments, an optional jump
 * target and a flag telling whether it was found in the draft. Only errors flagged inDraft count
 * as blocking. concerns() decides by the jump target whether the issue belongs to an object, and
 * withInDraft() re-creates the issue with another flag.
 */
package com.talmevia.achievements.admin;

import java.util.Arrays;
import java.util.Objects;

public record Issue(Severity severity, String key, Object[] args, JumpTarget target, boolean inDraft) {

    public Issue {
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(key, "key");
        // Arguments are copied both in and out, and equals and hashCode compare them by content.
        args = args == null ? new Object[0] : args.clone();
    }

    public Issue(Severity severity, String key, Object[] args, JumpTarget target) {
        this(severity, key, args, target, false);
    }

    @Override
    public Object[] args() {
        return args.clone();
    }

    /**
     * An error outside the draft does not block.
     */
    public boolean blocking() {
        return severity == Severity.ERROR && inDraft;
    }

    /**
     * Whether this issue's jump target points at the object of the given kind and id.
     */
    public boolean concerns(Kind kind, String id) {
        if (target == null) {
            return false;
        }
        String tab = target.tab();
        // Achievement, category and title issues match on their own tab plus an equal object id,
        // and a null id matches a null object id.
        return switch (kind) {
            case ACHIEVEMENT -> JumpTarget.TAB_EDITOR.equals(tab) && Objects.equals(id, target.objectId());
            case CATEGORY -> JumpTarget.TAB_CATEGORIES.equals(tab) && Objects.equals(id, target.objectId());
            case TITLE -> JumpTarget.TAB_TITLES.equals(tab) && Objects.equals(id, target.objectId());
            // For settings, a null id accepts any issue on a settings tab; otherwise the id must
            // equal the target field.
            case SETTINGS -> SettingsTabs.isSettingsTab(tab)
                    && (id == null || id.equals(target.field()));
            // Every setting below a prefix's path counts for that prefix.
            case PREFIX -> target.field() != null
                    && (target.field().equals("groupPrefixes." + id)
                    || target.field().startsWith("groupPrefixes." + id + "."));
            // Translation issues never match through a target.
            case TRANSLATION -> false;
        };
    }

    public boolean concerns(String achievementId) {
        return concerns(Kind.ACHIEVEMENT, achievementId);
    }

    Issue withInDraft(boolean value) {
        return new Issue(severity, key, args, target, value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Issue other
                && severity == other.severity && key.equals(other.key) && Arrays.equals(args, other.args)
                && Objects.equals(target, other.target) && inDraft == other.inDraft;
    }

    @Override
    public int hashCode() {
        return Objects.hash(severity, key, Arrays.hashCode(args), target, inDraft);
    }

    @Override
    public String toString() {
        return severity + " " + key + Arrays.toString(args) + " @" + target
                + (inDraft ? " (draft)" : "");
    }
}
