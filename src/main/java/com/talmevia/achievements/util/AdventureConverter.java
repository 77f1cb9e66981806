/*
 * Turns player-facing strings written with MiniMessage tags or legacy '&'/'§' codes into Hytale
 * Message objects, and inspects such strings for the style still in effect at their end.
 * toHytaleMessage picks a parser, then componentToMessage walks the Adventure component tree and
 * passes colour, bold and italic down to children. The trailing helpers (getTrailingStyle,
 * getTrailingColor, getTrailingGradient) read the raw string rather than a parsed tree.
 * applyGradient and applyRainbow then build per-character coloured messages from such results. All
 * state is static and immutable, so the methods can be called in any order.
 */
package com.talmevia.achievements.util;

import com.hypixel.hytale.server.core.Message;

import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class AdventureConverter {

    /**
     * Used only for warnings on parse failures and fine-level traces of what the trailing-style
     * scanners found.
     */
    private static final Logger LOGGER = Logger.getLogger("KyuubiSoft Achievements");
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    /**
     * Deserializes '&'-prefixed legacy codes; the '§' variant is created on demand in
     * toHytaleMessage.
     */
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.legacyAmpersand();

    public static Message toHytaleMessage(String text) {
        if (text == null || text.isEmpty()) {
            return Message.raw("");
        }

        try {
            // The legacy path is taken only when a legacy marker is present and no '<' appears, so
            // any string with a tag goes to MiniMessage even if it also holds '&' codes.
            boolean hasLegacyFormat = text.indexOf('&') != -1 || text.indexOf('§') != -1;

            Component component;
            if (hasLegacyFormat && !text.contains("<")) {

                // A string with both '&' and '§' uses the ampersand serializer, so its '§' codes
                // are not read as formatting.
                component = (text.indexOf('&') == -1 ? LegacyComponentSerializer.legacySection() : LEGACY_SERIALIZER)
                        .deserialize(text);
            } else {

                component = MINI_MESSAGE.deserialize(text);
            }

            return componentToMessage(component);

        } catch (Exception e) {
            // Any parser exception degrades to plain text instead of propagating, so a malformed
            // tag never blocks the message from being sent.
            LOGGER.warning("Failed to parse formatted text '" + text + "': " + e.getMessage());

            return Message.raw(stripAllFormatting(text));
        }
    }

    public static Message componentToMessage(Component component) {
        return componentToMessage(component, null, false, false);
    }

    /**
     * Recursive step: each component becomes one Message, and its children are joined after it in
     * order. Only colour, bold and italic are carried over; the inherited values come from the
     * nearest ancestor that set them.
     */
    private static Message componentToMessage(Component component, TextColor inheritedColor,
            boolean inheritedBold, boolean inheritedItalic) {
        if (component == null) {
            return Message.raw("");
        }

        String content = "";
        // Non-text components contribute empty content but still have their children converted.
        if (component instanceof TextComponent) {
            content = ((TextComponent) component).content();
        }

        Message message = Message.raw(content);

        TextColor color = component.color();
        if (color != null) {
            message = message.color(color.asHexString());
        } else if (inheritedColor != null) {
            message = message.color(inheritedColor.asHexString());
        }

        TextDecoration.State bold = component.decoration(TextDecoration.BOLD);
        // NOT_SET falls back to the parent's value, while an explicit FALSE stops the inheritance,
        // e.g. a child marked not-bold under a bold parent stays plain.
        boolean isBold = (bold == TextDecoration.State.TRUE) ||
                (bold == TextDecoration.State.NOT_SET && inheritedBold);
        if (isBold) {
            message = message.bold(true);
        }

        TextDecoration.State italic = component.decoration(TextDecoration.ITALIC);
        boolean isItalic = (italic == TextDecoration.State.TRUE) ||
                (italic == TextDecoration.State.NOT_SET && inheritedItalic);
        if (isItalic) {
            message = message.italic(true);
        }

        // A child with no colour of its own takes this component's colour, or failing that, the
        // colour inherited from above.
        TextColor colorForChildren = (color != null) ? color : inheritedColor;

        if (!component.children().isEmpty()) {
            for (Component child : component.children()) {
                Message childMessage = componentToMessage(child, colorForChildren,
                        isBold, isItalic);
                message = Message.join(message, childMessage);
            }
        }

        return message;
    }

    /**
     * The legacy pattern matches only lowercase codes, and the tag pattern removes any '<...>'
     * span, including literal text that happens to look like a tag.
     */
    public static String stripAllFormatting(String text) {
        if (text == null) {
            return null;
        }

        String result = text.replaceAll("[&§][0-9a-fk-or]", "");

        result = result.replaceAll("<[^>]+>", "");

        return result.trim();
    }

    /**
     * A cheap pre-check: a bare '<' or '&' counts as formatting even if it is not a valid tag or
     * code.
     */
    public static boolean hasFormatting(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }

        return text.contains("<") ||
                text.contains("&") ||
                text.contains("§");
    }

    /**
     * Snapshot of the styles left open at the end of a string; color is a "#RRGGBB" string or
     * null.
     */
    public static class TrailingStyle {
        private final String color; 
        private final boolean bold;
        private final boolean italic;
        private final boolean underlined;
        private final boolean strikethrough;

        public TrailingStyle(String color, boolean bold, boolean italic, boolean underlined, boolean strikethrough) {
            this.color = color;
            this.bold = bold;
            this.italic = italic;
            this.underlined = underlined;
            this.strikethrough = strikethrough;
        }

        public String getColor() { return color; }
        public boolean isBold() { return bold; }
        public boolean isItalic() { return italic; }
        public boolean isUnderlined() { return underlined; }
        public boolean isStrikethrough() { return strikethrough; }

        public boolean hasAnyStyle() {
            return color != null || bold || italic || underlined || strikethrough;
        }
    }

    /**
     * Returns null instead of an empty style when nothing is open, so callers can test for null
     * alone.
     */
    public static TrailingStyle getTrailingStyle(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }

        String color = getTrailingColor(text);

        boolean bold = isStyleActive(text, "bold", "l");
        boolean italic = isStyleActive(text, "italic", "o");
        boolean underlined = isStyleActive(text, "underlined", "n");
        boolean strikethrough = isStyleActive(text, "strikethrough", "m");

        if (color == null && !bold && !italic && !underlined && !strikethrough) {
            return null;
        }

        LOGGER.fine("Extracted trailing style: color=" + color + ", bold=" + bold + ", italic=" + italic);
        return new TrailingStyle(color, bold, italic, underlined, strikethrough);
    }

    /**
     * A MiniMessage tag counts as open when it has more openings than closings, e.g. "<bold>Hi"
     * gives 1 > 0 and returns true. Otherwise the last legacy code must follow the last '&r'/'§r':
     * in "&lHi&r" the code sits at 0 and the reset at 4, so the result is false.
     */
    private static boolean isStyleActive(String text, String miniMessageTag, String legacyCode) {
        String openTag = "<" + miniMessageTag + ">";
        String closeTag = "</" + miniMessageTag + ">";

        int openCount = countOccurrences(text, openTag);
        int closeCount = countOccurrences(text, closeTag);

        if (openCount > closeCount) {
            return true;
        }

        int lastLegacy = Math.max(text.lastIndexOf("&" + legacyCode), text.lastIndexOf("§" + legacyCode));
        int lastReset = Math.max(text.lastIndexOf("&r"), text.lastIndexOf("§r"));

        return lastLegacy > lastReset;
    }

    /**
     * Counts non-overlapping matches by skipping past each hit.
     */
    private static int countOccurrences(String text, String sub) {
        int count = 0;
        int idx = 0;
        while ((idx = text.indexOf(sub, idx)) != -1) {
            count++;
            idx += sub.length();
        }
        return count;
    }

    /**
     * Three sources are tried in order: a "<#RRGGBB>" tag, a "<color:#RRGGBB>" tag, then a legacy
     * colour code. Each one counts only if no visible text follows it once tags are stripped.
     * "Hello <#FF0000>" yields "#FF0000", while "<#FF0000>Hello" leaves "Hello" after the tag and
     * yields nothing from that source.
     */
    public static String getTrailingColor(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }

        String trailingColor = null;

        int lastHexTag = text.lastIndexOf("<#");
        // lastHexTag + 8 is where the '>' of a nine-character "<#RRGGBB>" tag sits, so the
        // substring starts at that '>' and the next step drops it.
        if (lastHexTag >= 0 && lastHexTag + 8 <= text.length()) {
            String afterTag = text.substring(lastHexTag + 8);

            int closeTag = afterTag.indexOf('>');
            if (closeTag >= 0) {
                afterTag = afterTag.substring(closeTag + 1);
            }

            String textAfter = afterTag.replaceAll("<[^>]*>", "").trim();

            if (textAfter.isEmpty()) {
                trailingColor = text.substring(lastHexTag + 1, lastHexTag + 8);
                LOGGER.fine("Found trailing hex color tag: " + trailingColor);
            }
        }

        if (trailingColor == null) {
            int lastColorTag = text.lastIndexOf("<color:#");
            // 15 is the length of "<color:#RRGGBB>", and the substring from 7 skips "<color:" and
            // keeps "#RRGGBB".
            if (lastColorTag >= 0 && lastColorTag + 15 <= text.length()) {
                String afterTag = text.substring(lastColorTag);
                int closeTag = afterTag.indexOf('>');
                if (closeTag >= 0) {
                    String colorValue = afterTag.substring(7, closeTag);
                    String textAfter = afterTag.substring(closeTag + 1).replaceAll("<[^>]*>", "").trim();

                    if (textAfter.isEmpty() && colorValue.startsWith("#") && colorValue.length() == 7) {
                        trailingColor = colorValue;
                        LOGGER.fine("Found trailing <color:#> tag: " + trailingColor);
                    }
                }
            }
        }

        if (trailingColor == null) {

            int lastAmpersand = -1;
            // Scanning starts at length - 2, so charAt(i + 1) is always in bounds. The scan runs
            // backwards and stops at the last colour code that has nothing visible after it.
            for (int i = text.length() - 2; i >= 0; i--) {
                char c = text.charAt(i);
                if (c == '&' || c == '§') {
                    char colorChar = text.charAt(i + 1);
                    if (isLegacyColorCode(colorChar)) {

                        String afterCode = text.substring(i + 2).replaceAll("<[^>]*>", "").trim();
                        if (afterCode.isEmpty()) {
                            lastAmpersand = i;
                            break;
                        }
                    }
                }
            }

            if (lastAmpersand >= 0) {
                char colorChar = text.charAt(lastAmpersand + 1);
                trailingColor = legacyToHex(colorChar);
                LOGGER.fine("Found trailing legacy color code: &" + colorChar + " -> " + trailingColor);
            }
        }

        if (trailingColor != null) {
            LOGGER.fine("Extracted trailing color: " + trailingColor + " from: " + text);
        }

        return trailingColor;
    }

    /**
     * Describes an unclosed gradient or rainbow tag at the end of a string. Start and end colours
     * are set only for gradients, and phase is used only for rainbows.
     */
    public static class TrailingGradient {
        private final String type;
        private final String startColor;
        private final String endColor;
        private final float phase;

        public TrailingGradient(String type, String startColor, String endColor, float phase) {
            this.type = type;
            this.startColor = startColor;
            this.endColor = endColor;
            this.phase = phase;
        }

        public String getType() { return type; }
        public String getStartColor() { return startColor; }
        public String getEndColor() { return endColor; }
        public float getPhase() { return phase; }
        public boolean isGradient() { return "gradient".equals(type); }
        public boolean isRainbow() { return "rainbow".equals(type); }
    }

    /**
     * A gradient is checked before a rainbow, and each counts only when its last opening comes
     * after its last closing tag.
     */
    public static TrailingGradient getTrailingGradient(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }

        int lastGradientOpen = text.lastIndexOf("<gradient:");
        int lastGradientClose = text.lastIndexOf("</gradient>");

        if (lastGradientOpen > lastGradientClose) {

            int tagEnd = text.indexOf(">", lastGradientOpen);
            if (tagEnd > lastGradientOpen) {
                // 10 skips "<gradient:", so "<gradient:ff0000:00ff00>" gives parts "ff0000" and
                // "00ff00", which become "#ff0000" and "#00ff00". Stops beyond the second are
                // ignored.
                String tagContent = text.substring(lastGradientOpen + 10, tagEnd);
                String[] parts = tagContent.split(":");
                if (parts.length >= 2) {
                    String startColor = parts[0].startsWith("#") ? parts[0] : "#" + parts[0];
                    String endColor = parts[1].startsWith("#") ? parts[1] : "#" + parts[1];

                    if (isValidHexColor(startColor) && isValidHexColor(endColor)) {
                        LOGGER.fine("Found trailing gradient: " + startColor + " -> " + endColor);
                        return new TrailingGradient("gradient", startColor, endColor, 0f);
                    }
                }
            }
        }

        int lastRainbowOpen = text.lastIndexOf("<rainbow");
        int lastRainbowClose = text.lastIndexOf("</rainbow>");

        if (lastRainbowOpen > lastRainbowClose) {
            float phase = 0f;

            int tagEnd = text.indexOf(">", lastRainbowOpen);
            if (tagEnd > lastRainbowOpen) {
                // 8 skips "<rainbow", so "<rainbow:0.5>" leaves ":0.5" and gives a phase of 0.5. A
                // bare "<rainbow>" or an unparseable number keeps phase 0.
                String tagContent = text.substring(lastRainbowOpen + 8, tagEnd);
                if (tagContent.startsWith(":")) {
                    try {
                        phase = Float.parseFloat(tagContent.substring(1));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            LOGGER.fine("Found trailing rainbow with phase: " + phase);
            return new TrailingGradient("rainbow", null, null, phase);
        }

        return null;
    }

    /**
     * Requires '#' plus six characters that Integer.parseInt accepts in base 16.
     */
    private static boolean isValidHexColor(String color) {
        if (color == null || !color.startsWith("#") || color.length() != 7) {
            return false;
        }
        try {
            Integer.parseInt(color.substring(1), 16);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Colours each character separately by linear interpolation from start to end colour, so the
     * first and last characters get exactly those colours. With "abc", #000000 and #FF0000, the
     * middle character has ratio 0.5, red 127, and gets "#7F0000".
     */
    public static Message applyGradient(String text, String startColor, String endColor, boolean bold, boolean italic) {
        if (text == null || text.isEmpty()) {
            return Message.raw("");
        }

        int[] startRGB = hexToRGB(startColor);
        int[] endRGB = hexToRGB(endColor);

        // If either colour is unparseable, the whole text gets the start colour as given instead
        // of a gradient.
        if (startRGB == null || endRGB == null) {

            Message msg = Message.raw(text);
            if (startColor != null) msg = msg.color(startColor);
            if (bold) msg = msg.bold(true);
            if (italic) msg = msg.italic(true);
            return msg;
        }

        Message result = Message.raw("");
        for (int i = 0; i < text.length(); i++) {

            // A one-character text gets ratio 0, which avoids dividing by zero.
            float ratio = text.length() > 1 ? (float) i / (text.length() - 1) : 0f;
            int r = (int) (startRGB[0] + ratio * (endRGB[0] - startRGB[0]));
            int g = (int) (startRGB[1] + ratio * (endRGB[1] - startRGB[1]));
            int b = (int) (startRGB[2] + ratio * (endRGB[2] - startRGB[2]));

            String color = String.format("#%02X%02X%02X", r, g, b);

            Message charMsg = Message.raw(String.valueOf(text.charAt(i))).color(color);
            if (bold) charMsg = charMsg.bold(true);
            if (italic) charMsg = charMsg.italic(true);

            result = Message.join(result, charMsg);
        }

        return result;
    }

    public static Message applyRainbow(String text, float phase, boolean bold, boolean italic) {
        if (text == null || text.isEmpty()) {
            return Message.raw("");
        }

        Message result = Message.raw("");
        for (int i = 0; i < text.length(); i++) {

            // Hue steps evenly across the text and wraps at 1. With phase 0 and four characters,
            // the hues are 0, 0.25, 0.5 and 0.75, so the phase shifts where the cycle starts.
            float hue = (phase + (float) i / text.length()) % 1f;

            int[] rgb = hsvToRGB(hue, 1f, 1f);
            String color = String.format("#%02X%02X%02X", rgb[0], rgb[1], rgb[2]);

            Message charMsg = Message.raw(String.valueOf(text.charAt(i))).color(color);
            if (bold) charMsg = charMsg.bold(true);
            if (italic) charMsg = charMsg.italic(true);

            result = Message.join(result, charMsg);
        }

        return result;
    }

    /**
     * Returns null rather than throwing on any malformed input, which is the signal applyGradient
     * uses to fall back.
     */
    private static int[] hexToRGB(String hex) {
        if (hex == null || !hex.startsWith("#") || hex.length() != 7) {
            return null;
        }
        try {
            int r = Integer.parseInt(hex.substring(1, 3), 16);
            int g = Integer.parseInt(hex.substring(3, 5), 16);
            int b = Integer.parseInt(hex.substring(5, 7), 16);
            return new int[]{r, g, b};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Standard HSV-to-RGB conversion with components in 0..1. For h = 0.25, s = v = 1: c = 1, x =
     * 0.5, m = 0, and the second sextant gives (127, 255, 0) after truncation.
     */
    private static int[] hsvToRGB(float h, float s, float v) {
        float c = v * s;
        float x = c * (1 - Math.abs((h * 6) % 2 - 1));
        float m = v - c;

        float r, g, b;
        if (h < 1f / 6f) {
            r = c; g = x; b = 0;
        } else if (h < 2f / 6f) {
            r = x; g = c; b = 0;
        } else if (h < 3f / 6f) {
            r = 0; g = c; b = x;
        } else if (h < 4f / 6f) {
            r = 0; g = x; b = c;
        } else if (h < 5f / 6f) {
            r = x; g = 0; b = c;
        } else {
            r = c; g = 0; b = x;
        }

        return new int[]{
            (int) ((r + m) * 255),
            (int) ((g + m) * 255),
            (int) ((b + m) * 255)
        };
    }

    /**
     * Accepts only the hexadecimal digits that legacy colour codes use, in either case; format
     * codes such as 'l' or 'r' are rejected.
     */
    private static boolean isLegacyColorCode(char c) {
        return (c >= '0' && c <= '9') ||
                (c >= 'a' && c <= 'f') ||
                (c >= 'A' && c <= 'F');
    }

    /**
     * Maps each legacy colour code to a fixed hex colour and returns null for anything else; the
     * lowercase step makes 'A' and 'a' equivalent.
     */
    private static String legacyToHex(char c) {
        return switch (Character.toLowerCase(c)) {
            case '0' -> "#000000";
            case '1' -> "#0000AA";
            case '2' -> "#00AA00";
            case '3' -> "#00AAAA";
            case '4' -> "#AA0000";
            case '5' -> "#AA00AA";
            case '6' -> "#FFAA00";
            case '7' -> "#AAAAAA";
            case '8' -> "#555555";
            case '9' -> "#5555FF";
            case 'a' -> "#55FF55";
            case 'b' -> "#55FFFF";
            case 'c' -> "#FF5555";
            case 'd' -> "#FF55FF";
            case 'e' -> "#FFFF55";
            case 'f' -> "#FFFFFF";
            default -> null;
        };
    }
}
