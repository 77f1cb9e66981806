package com.talmevia.achievements.ui.aadmin;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared markup helpers for the admin's UI components: each value goes
 * into the client as a typed {@link com.hypixel.hytale.server.core.ui.Value}.
 */
public final class AaUi {

    /** UI kit folder, relative to the .ui file. */
    public static final String KIT = "KSPremium/";

    /** Sprites live in the achievements mod, not in the kit. */
    public static final String SPRITES = "Achievements/";

    // Palette
    public static final String CHAMPAGNE = "#e9d3a0ff";
    public static final String GOLD = "#d4af6aff";
    public static final String GOLD_LINE = "#c9a45cff";
    public static final String TEXT = "#eef0f4ff";
    public static final String SOFT = "#c9c4baff";
    public static final String MUTED = "#938f86ff";
    public static final String FAINT = "#5f6470ff";
    public static final String RED = "#f18da0ff";
    public static final String AMBER = "#e0a23cff";
    public static final String GREEN = "#43c98bff";
    public static final String BLUE = "#7fb8f0ff";
    /** Hairline tone. */
    public static final String LINE = "#2a3240ff";
    public static final String GOLD_DIM = "#8a7444ff";
    public static final String RED_LINE = "#9a3346ff";
    public static final String GREEN_LINE = "#24513cff";

    private AaUi() {
    }

    /** Fills an element's background with a typed color. */
    public static void color(UICommandBuilder ui, String id, String hex) {
        // The whole Background is sent as one PatchStyle, so a later color() or texture() call on
        // the same id replaces this one.
        ui.setObject(id + ".Background", new PatchStyle().setColor(Value.<String>of(hex)));
    }

    /** Paints an element's background with a texture instead of a flat tint. */
    public static void texture(UICommandBuilder ui, String id, String path) {
        PatchStyle ps = new PatchStyle();
        ps.setTexturePath(Value.<String>of(path));
        ui.setObject(id + ".Background", ps);
    }

    /** Sets an absolute width and height on an element's anchor. */
    public static void size(UICommandBuilder ui, String id, int width, int height) {
        // Width and height go into one Anchor. Use this rather than width() then height(), which
        // send two separate Anchor objects.
        Anchor anchor = new Anchor();
        anchor.setWidth(Value.<Integer>of(width));
        anchor.setHeight(Value.<Integer>of(height));
        ui.setObject(id + ".Anchor", anchor);
    }

    /**
     * Sends an Anchor that holds only a width.
     */
    public static void width(UICommandBuilder ui, String id, int width) {
        Anchor anchor = new Anchor();
        anchor.setWidth(Value.<Integer>of(width));
        ui.setObject(id + ".Anchor", anchor);
    }

    /**
     * Sends an Anchor that holds only a height.
     */
    public static void height(UICommandBuilder ui, String id, int height) {
        Anchor anchor = new Anchor();
        anchor.setHeight(Value.<Integer>of(height));
        ui.setObject(id + ".Anchor", anchor);
    }

    /**
     * Sets a segmented-toggle pill: its {@code Label} text, the visibility
     * of its {@code On} fill and the label color.
     */
    public static void pill(UICommandBuilder ui, String id, String label, boolean on) {
        // The child ids are built by appending to the id itself, so "#Foo" targets the
        // sibling-style ids "#FooLabel" and "#FooOn".
        ui.set(id + "Label.Text", label);
        ui.set(id + "On.Visible", on);
        ui.set(id + "Label.Style.TextColor", on ? CHAMPAGNE : MUTED);
    }

    /**
     * Shows a pill slot with its {@code #PLabel}/{@code #POn} children and
     * sizes it to its label.
     *
     * @param min the minimum pill width
     */
    public static void slot(UICommandBuilder ui, String slot, String label, boolean on, int min) {
        ui.set(slot + ".Visible", true);
        // Unlike pill(), these are descendant selectors (note the space): #PLabel and #POn must
        // sit inside the slot element.
        ui.set(slot + " #PLabel.Text", label);
        ui.set(slot + " #PLabel.Style.TextColor", on ? CHAMPAGNE : MUTED);
        ui.set(slot + " #POn.Visible", on);
        // Example: label "ON" with min 40 gives capsWidth 16, plus 22 makes 38, floored to 40,
        // plus 4 makes 44 by 24.
        size(ui, slot, pillWidth(label, min) + 4, 24);
    }

    /**
     * Sets a chip's text, text color and line color in one go. Passing
     * null/empty text hides the chip.
     */
    public static void chip(UICommandBuilder ui, String chip, String text, String textColor,
                            String lineColor) {
        // When the chip is hidden, the method returns early and the label text and colors keep
        // their previous values.
        boolean show = text != null && !text.isEmpty();
        ui.set(chip + ".Visible", show);
        if (!show) return;
        ui.set(chip + "Label.Text", text);
        ui.set(chip + "Label.Style.TextColor", textColor);
        // The line color becomes the chip's own background.
        color(ui, chip, lineColor);
    }

    /** A dropdown entry: stored value and what the field displays. */
    public record Option(String value, String label) {
    }

    /**
     * Fills a dropdown: entries are sent as a {@code List<DropdownEntryInfo>},
     * and a null value selects nothing.
     */
    public static void dropdown(UICommandBuilder ui, String sel, List<Option> options, String value) {
        List<DropdownEntryInfo> entries = new ArrayList<>(options.size());
        for (Option o : options) {
            entries.add(new DropdownEntryInfo(LocalizableString.fromString(o.label()), o.value()));
        }
        ui.set(sel + ".Entries", entries);
        // A null value is sent as the empty string.
        ui.set(sel + ".Value", value == null ? "" : value);
    }

    /**
     * Sets a button to an enabled/disabled state. The button has an active
     * instance and an {@code Off} instance with its own {@code OffLabel};
     * exactly one of them is visible at a time.
     */
    public static void button(UICommandBuilder ui, String id, String label, boolean enabled) {
        ui.set(id + ".Text", label);
        ui.set(id + ".Visible", enabled);
        ui.set(id + "Off.Visible", !enabled);
        // OffLabel always gets the same text, so the disabled instance reads the same as the
        // active one.
        ui.set(id + "OffLabel.Text", label);
    }

    /**
     * Sets a settings toggle to an on/off state via its {@code On}/{@code Off}
     * children, and its {@code Title} and optional {@code Sub} text.
     */
    public static void toggle(UICommandBuilder ui, String id, boolean on, String title, String sub) {
        ui.set(id + "On.Visible", on);
        ui.set(id + "Off.Visible", !on);
        ui.set(id + "Title.Text", title);
        // A null sub leaves the Sub text unchanged rather than clearing it.
        if (sub != null) ui.set(id + "Sub.Text", sub);
    }

    /**
     * Estimated rendered width of an all-caps, letter-spaced UI label, used to
     * size elements to their text. The caller adds its own horizontal padding.
     */
    public static int capsWidth(String text, int fontPx, float letterSpacing) {
        if (text == null) return 0;
        // Example: "ACHIEVEMENTS" at 8px with spacing 2 gives 8 * 0.74 + 2 = 7.92 per char, and 12
        // * 7.92 = 95.04, which rounds to 95. Length counts UTF-16 chars.
        float perChar = fontPx * 0.74f + letterSpacing; // caps-average + tracking
        return Math.round(text.length() * perChar);
    }

    /**
     * Width for a toggle pill sized to its label (see {@link #capsWidth})
     * plus inner offsets, floored at {@code min}.
     */
    public static int pillWidth(String text, int min) {
        // Example: "HIDDEN" gives 6 * 7.92 = 47.52, which rounds to 48, plus 22 makes 70, unless
        // min is larger.
        return Math.max(min, capsWidth(text, 8, 2f) + 22);
    }

    /**
     * The first glyph of a name, upper-cased, for an avatar placeholder.
     * Codepoint-safe.
     */
    public static String initial(String name) {
        if (name == null) return "?";
        String trimmed = name.trim();
        if (trimmed.isEmpty()) return "?";
        // offsetByCodePoints keeps a surrogate pair whole. toUpperCase uses the default locale.
        return trimmed.substring(0, trimmed.offsetByCodePoints(0, 1)).toUpperCase();
    }

    /** Clips text to {@code max} characters, appending an ellipsis when cut. */
    public static String ellipsis(String text, int max) {
        if (text == null) return "";
        // The ellipsis counts toward max: "Achievement" with max 5 gives "Achi…". With max 0 or
        // less, any non-empty text becomes just "…".
        return text.length() <= max ? text : text.substring(0, Math.max(0, max - 1)) + "…";
    }

    /**
     * A hex color in the client's {@code #rrggbbaa} form, or {@code null}
     * if the input isn't a {@code #rrggbb}/{@code #rrggbbaa} value.
     */
    public static String colorOrNull(String hex) {
        if (hex == null) return null;
        String h = hex.trim();
        // A 6-digit color gets full opacity appended.
        if (h.matches("#[0-9a-fA-F]{6}")) return h.toLowerCase() + "ff";
        // The whole trimmed string must match. Example: " #D4AF6A " gives "#d4af6aff".
        if (h.matches("#[0-9a-fA-F]{8}")) return h.toLowerCase();
        return null;
    }
}
