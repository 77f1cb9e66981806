package com.talmevia.achievements.ui.aadmin.editor.model;

import java.util.List;
import java.util.Locale;

/**
 * The presets and rules the title section offers for an achievement's title color.
 *
 * <p>A title color is a hex value; the editor offers a palette of quick swatches and also takes a typed hex.
 */
public final class TitleColors
{
    /** The quick-pick swatches, in display order. */
    public static final List<String> SWATCHES =
        List.of("#FFFFFF", "#FFD700", "#FF4444", "#FF6347", "#32CD32", "#1E90FF", "#9370DB", "#808080");

    private TitleColors()
    {
    }

    /** Whether {@code color}, trimmed, is a {@code #} followed by six hex digits. */
    public static boolean valid(String color)
    {
        return color != null && color.trim().matches("#[0-9A-Fa-f]{6}");
    }

    /**
     * Reduces typed input to an upper cased {@code #RRGGBB}, adding a missing {@code #}, or null when blank.
     * An invalid entry comes back trimmed but otherwise as typed.
     */
    public static String normalize(String typed)
    {
        if(typed == null)
            return null;
        String t = typed.trim();
        if(t.isEmpty())
            return null;
        // Six bare hex digits get a "#": "ff0000" gives "#FF0000". Text that is not a valid color,
        // like "#ff00", is returned trimmed and uncased.
        if(!t.startsWith("#") && t.matches("[0-9A-Fa-f]{6}"))
            t = "#" + t;
        return valid(t) ? t.toUpperCase(Locale.ROOT) : t;
    }

    /** The lowercase {@code #rrggbbff} form of a color, white when it is not valid. */
    public static String ui(String color)
    {
        // An opaque alpha is appended, so "#FFD700" gives "#ffd700ff".
        return valid(color) ? color.trim().toLowerCase(Locale.ROOT) + "ff" : "#ffffffff";
    }

    /**
     * A readable text color for {@code color}: the color itself, or a soft neutral when its linearised relative
     * luminance is very low; white when it is not valid.
     */
    public static String readable(String color)
    {
        if(!valid(color))
            return "#ffffffff";
        // valid() ensures six hex digits follow the "#", and these always fit in an int.
        int rgb = Integer.parseInt(color.trim().substring(1), 16);
        double r = lin((rgb >> 16 & 0xff) / 255.0);
        double g = lin((rgb >> 8 & 0xff) / 255.0);
        double b = lin((rgb & 0xff) / 255.0);
        // These are the sRGB relative luminance weights. "#000000" gives 0 and falls back to the
        // neutral, while "#808080" gives about 0.216 and keeps its own color.
        double lum = 0.2126 * r + 0.7152 * g + 0.0722 * b;
        return lum < 0.08 ? "#c9c4baff" : ui(color);
    }

    private static double lin(double c)
    {
        // This is the sRGB linearisation: values up to 0.03928 are scaled linearly, and higher
        // ones use the 2.4 power curve.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
