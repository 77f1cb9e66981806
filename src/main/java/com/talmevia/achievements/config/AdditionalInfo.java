package com.talmevia.achievements.config;

/**
 * An extra text block shown with an achievement.
 */
public class AdditionalInfo
{
    private String text;
    private String color;

    /** An empty block counts as absent. */
    public boolean hasText() { return text != null && !text.isBlank(); }

    public String getText() { return text; }
    public String getColor() { return color; }
}
