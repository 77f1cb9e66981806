package com.talmevia.achievements.config;

/**
 * The title an achievement grants: its id and a {@code #RRGGBB} colour (may be null).
 */
public class Title
{
    private String id;
    private String color;

    public Title() {}

    public Title(String id, String color)
    {
        this.id = id;
        this.color = color;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
}
