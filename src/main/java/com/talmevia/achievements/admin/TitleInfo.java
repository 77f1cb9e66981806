package com.talmevia.achievements.admin;

import java.util.List;

/** A title and the achievements it is reachable through. */
public record TitleInfo(String titleId, String color, List<String> achievements) {
    /**
     * Null becomes an empty list; copying keeps shared() from changing when the caller's list
     * changes.
     */
    public TitleInfo { achievements = achievements == null ? List.of() : List.copyOf(achievements); }

    /** A title is shared as soon as more than one achievement grants it. */
    public boolean shared() { return achievements.size() > 1; }

    /** Translation key of the title name. */
    public String textKey() { return AchDraft.titleKey(titleId); }
}
