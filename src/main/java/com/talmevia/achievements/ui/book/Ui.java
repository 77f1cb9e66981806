package com.talmevia.achievements.ui.book;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * UI helpers for the book — the palette, anchor math for sizes and progress bars, the rarity rings,
 * item icons, chips, event bindings and placeholder-filled messages.
 */
public final class Ui {

    // Palette.
    public static final String GOLD = "#d4af6aff";
    public static final String GOLD_LINE = "#c9a45cff";  // active card frame
    public static final String GOLD_DIM = "#8a7444ff";
    public static final String GOLD_PATH = "#b8924fff";
    public static final String CHAMPAGNE = "#e9d3a0ff";
    public static final String TEXT = "#eef0f4ff";
    public static final String BODY = "#c8ccd4ff";
    public static final String MUTED = "#938f86ff";
    public static final String FAINT = "#5f6470ff";      // hidden titles, empty active title
    public static final String LINE = "#2a3240ff";
    public static final String LINE_SOFT = "#1a212dff";  // unselected card frame
    public static final String SLOT = "#0f141dff";
    public static final String SLOT_ON = "#151c27ff";
    public static final String OK = "#43c98bff";
    public static final String OK_LINE = "#24513cff";
    public static final String WARN = "#e2b062ff";       // partial reward note
    public static final String BAD = "#f18da0ff";

    public static final int CHIP_HEIGHT = 20;    // chip height in px

    // Quality rings (Common..Legendary).
    private static final String[] RINGS = {"Common", "Uncommon", "Rare", "Epic", "Legendary"};

    private Ui() {
    }

    // ---------- colour & anchor ----------

    /** A flat solid-colour {@link PatchStyle}. */
    public static PatchStyle color(String hex) {
        return new PatchStyle().setColor(Value.of(hex));
    }

    /** A texture-backed {@link PatchStyle}. */
    public static PatchStyle texture(String path) {
        PatchStyle ps = new PatchStyle();
        ps.setTexturePath(Value.of(path));
        return ps;
    }

    /** Set an element's background to a solid colour. */
    public static void background(UICommandBuilder ui, String id, String hex) {
        ui.setObject(id + ".Background", color(hex));
    }

    /** Width-only anchor. */
    public static void width(UICommandBuilder ui, String id, int width) {
        Anchor a = new Anchor();
        a.setWidth(Value.of(width));
        ui.setObject(id + ".Anchor", a);
    }

    /** Height-only anchor. */
    public static void height(UICommandBuilder ui, String id, int height) {
        Anchor a = new Anchor();
        a.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", a);
    }

    /** Full explicit rect: Left + Top + Width + Height in one anchor. */
    public static void box(UICommandBuilder ui, String id, int left, int top, int width, int height) {
        Anchor a = new Anchor();
        a.setLeft(Value.of(left));
        a.setTop(Value.of(top));
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", a);
    }

    /** Size a progress-bar fill to a 0..1 fraction of its {@code innerWidth}-pixel track (1px inset); hidden at 0. */
    public static void fill(UICommandBuilder ui, String id, double fraction, int innerWidth) {
        int width = BookModel.fillWidth(fraction, innerWidth);
        // Visible is set before the early return. A fill that drops to zero width is hidden even
        // if an earlier render showed it.
        ui.set(id + ".Visible", width > 0);
        if (width <= 0) return;
        Anchor a = new Anchor();
        // Left, Top and Bottom are inset by 1px, so the fill sits one pixel in from the track on
        // those sides.
        a.setLeft(Value.of(1));
        a.setTop(Value.of(1));
        a.setBottom(Value.of(1));
        a.setWidth(Value.of(width));
        ui.setObject(id + ".Anchor", a);
    }

    /** Like {@link #fill(UICommandBuilder, String, double, int)} but without the inset. */
    public static void fillFlat(UICommandBuilder ui, String id, double fraction, int width) {
        int w = BookModel.fillWidth(fraction, width);
        ui.set(id + ".Visible", w > 0);
        if (w <= 0) return;
        Anchor a = new Anchor();
        a.setLeft(Value.of(0));
        a.setTop(Value.of(0));
        a.setBottom(Value.of(0));
        a.setWidth(Value.of(w));
        ui.setObject(id + ".Anchor", a);
    }

    // ---------- rarity rings & quantity ----------

    /** Show only the quality ring matching {@code rarity} and hide the others. */
    public static void ring(UICommandBuilder ui, String prefix, String rarity) {
        String on = Items.ringSuffix(rarity);
        // All five rings are set. A rarity that ringSuffix doesn't map to an entry of RINGS,
        // including null, hides them all.
        for (String r : RINGS) ui.set(prefix + r + ".Visible", r.equals(on));
    }

    /** Show the quality ring matching {@code rarity}, if any; the others are left as they are. */
    public static void ringOn(UICommandBuilder ui, String prefix, String rarity) {
        String on = Items.ringSuffix(rarity);
        // Unlike ring, this never hides anything. It only gives the right result on a cell whose
        // rings start hidden.
        if (on != null) ui.set(prefix + on + ".Visible", true);
    }

    /** Show an item icon for a valid item id; an invalid id hides the icon and sets no ItemId. */
    public static void icon(UICommandBuilder ui, String id, String itemId) {
        String valid = Items.valid(itemId);
        ui.set(id + ".Visible", valid != null);
        if (valid != null) ui.set(id + ".ItemId", valid);
    }

    // ---------- inline components ----------

    /** A chip: label text and colour, background colour, and an anchor sized to the text. */
    public static void chip(UICommandBuilder ui, String id, String labelId, String text,
                            String textColor, String lineColor) {
        ui.set(labelId + ".Text", text);
        ui.set(labelId + ".Style.TextColor", textColor);
        background(ui, id, lineColor);
        // The width follows the text, and the height is fixed at CHIP_HEIGHT.
        size(ui, id, BookModel.chipWidth(text), CHIP_HEIGHT);
    }

    /** Width + height anchor. */
    public static void size(UICommandBuilder ui, String id, int width, int height) {
        Anchor a = new Anchor();
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(height));
        ui.setObject(id + ".Anchor", a);
    }

    // ---------- event bindings ----------

    /** Bind an {@code Activating} (click) event to an Action carried in {@code EventData}. */
    public static void bind(UIEventBuilder events, String selector, String action) {
        // Each binding carries its action under the "Action" key of the event data.
        events.addEventBinding(CustomUIEventBindingType.Activating, selector, EventData.of("Action", action), false);
    }

    // ---------- message building ----------

    /**
     * Substitute positional {@code {N}} placeholders in a template with the pre-styled {@code args},
     * joined with the raw text between them. An unparseable or out-of-range token is kept literal.
     */
    public static Message fill(String template, Message... args) {
        return fill(template, null, args);
    }

    /**
     * {@link #fill(String, Message...)} with a colour for the template's literal text; the arg runs
     * keep their own styling.
     */
    public static Message fill(String template, String textColor, Message... args) {
        List<Message> parts = new ArrayList<>();
        int i = 0;
        // For example, "Got {0} from {1}" with two args yields "Got ", arg 0, " from ", arg 1.
        while (i < template.length()) {
            int open = template.indexOf('{', i);
            int close = open >= 0 ? template.indexOf('}', open) : -1;
            // When there is no further '{' or no matching '}', the walk ends and the rest is kept
            // as literal text.
            if (open < 0 || close < 0) {
                parts.add(text(template.substring(i), textColor));
                break;
            }
            int index = parseIndex(template.substring(open + 1, close));
            // Non-numbers, negatives and indexes past args are kept verbatim, together with the
            // text before them. parseInt doesn't trim, so "{ 0}" stays literal. A stray '{' before
            // a placeholder pairs with that placeholder's '}', so "{ {0}" is all literal.
            if (index < 0 || index >= args.length) {
                // Not a valid placeholder token — keep it verbatim.
                parts.add(text(template.substring(i, close + 1), textColor));
                i = close + 1;
                continue;
            }
            if (open > i) parts.add(text(template.substring(i, open), textColor));
            // Args are inserted as given. The same arg may appear several times, and each run
            // keeps its own styling.
            parts.add(args[index]);
            i = close + 1;
        }
        // An empty template produces no parts and yields an empty raw message.
        return parts.isEmpty() ? Message.raw("") : Message.join(parts.toArray(new Message[0]));
    }

    private static Message text(String s, String color) {
        Message m = Message.raw(s);
        return color != null ? m.color(color) : m;
    }

    private static int parseIndex(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
