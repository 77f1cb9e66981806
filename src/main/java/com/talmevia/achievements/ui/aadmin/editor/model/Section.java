package com.talmevia.achievements.ui.aadmin.editor.model;

import java.util.Locale;

/**
 * The sections of the achievement editor, and the mapping from a field path to the section that holds it.
 *
 * <p>Each section has a stable id and its own document. {@link #ofField} maps a field path to its section.
 */
public enum Section
{
    BASICS("basics", "AaEditorBasics.ui"),
    TEXTS("texts", "AaEditorTexts.ui"),
    TRIGGER("trigger", "AaEditorTrigger.ui"),
    REQUIRES("requires", "AaEditorReqs.ui"),
    TITLE("title", "AaEditorTitle.ui"),
    REWARDS("rewards", "AaEditorRewards.ui"),
    REFS("refs", "AaEditorRefs.ui");

    private final String id;
    private final String document;

    Section(String id, String document)
    {
        this.id = id;
        this.document = document;
    }

    /** The stable section id. */
    public String id()
    {
        return id;
    }

    /** The full document path this section loads. */
    public String document()
    {
        return "Pages/AchievementAdmin/" + document;
    }

    /** The language key for this section's tab label. */
    public String labelKey()
    {
        return "aadmin.editor.sec." + id;
    }

    /** The section for a stable id, defaulting to basics. */
    public static Section of(String id)
    {
        if(id != null)
        {
            String low = id.toLowerCase(Locale.ROOT);
            for(Section s : values())
                if(s.id.equals(low))
                    return s;
        }
        // A null, blank or unknown id falls back to basics.
        return BASICS;
    }

    /** The section that holds a draft field, defaulting to basics. */
    public static Section ofField(String field)
    {
        if(field == null || field.isBlank())
            return BASICS;
        // Exact names are tested before the prefixes. "trigger", "title" and "reward" match any
        // field that starts with them, such as "rewards" or "reward:2".
        if(field.equals("name") || field.equals("description"))
            return TEXTS;
        if(field.startsWith("trigger"))
            return TRIGGER;
        if(field.equals("requires") || field.equals("showRequires"))
            return REQUIRES;
        if(field.startsWith("title"))
            return TITLE;
        if(field.startsWith("reward"))
            return REWARDS;
        // Any field not matched above, including unknown ones, is treated as a basics field.
        return BASICS;
    }

    /** The row index embedded in a draft field path like {@code reward:2}, or -1 when it carries none. */
    public static int index(String field)
    {
        if(field == null)
            return -1;
        // Only the second colon part is read: "reward:2:item" gives 2, "reward:x" gives -1, and
        // "reward:-3" gives -3.
        String[] parts = field.split(":");
        if(parts.length < 2)
            return -1;
        try
        {
            return Integer.parseInt(parts[1]);
        }
        catch(NumberFormatException e)
        {
            return -1;
        }
    }
}
