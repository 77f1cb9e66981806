// Stand-in for the game server's client-side UI state (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.ui.client;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The element tree and event bindings of one page or HUD, as the client holds them. */
final class UiView {
    private static final String DOC_ROOT = "Common/UI/Custom/";
    private static final Pattern PART = Pattern.compile("#([A-Za-z0-9_]+)((?:\\[\\d+])*)");
    private static final Pattern INDEX = Pattern.compile("\\[(\\d+)]");

    private final UiElement root;
    /** Keyed by type and selector: a later binding of the same element and type replaces the earlier one. */
    private final Map<String, UIEventBuilder.Binding> bindings;

    UiView() {
        this(new UiElement("", null), new LinkedHashMap<>());
    }

    private UiView(UiElement root, Map<String, UIEventBuilder.Binding> bindings) {
        this.root = root;
        this.bindings = bindings;
    }

    UiView copy() {
        return new UiView(root.copy(), new LinkedHashMap<>(bindings));
    }

    /** Applies commands and bindings in order; throws IllegalArgumentException on the first bad one. */
    void apply(UICommandBuilder ui, UIEventBuilder events) {
        if (ui != null) {
            for (UICommandBuilder.Command c : ui.commands()) {
                switch (c.op()) {
                    case "append" -> into(c.selector()).children.addAll(load((String) c.value()));
                    case "appendInline" -> into(c.selector()).children.addAll(UiElement.parse((String) c.value(), "inline markup"));
                    case "clear" -> resolve(c.selector()).children.clear();
                    default -> {
                        String[] ep = split(c.selector());
                        if (ep[1] == null) throw new IllegalArgumentException("no property in selector '" + c.selector() + "'");
                        resolve(ep[0]).props.put(ep[1], c.value());
                    }
                }
            }
        }
        if (events != null) {
            for (UIEventBuilder.Binding b : events.bindings()) {
                resolve(b.selector());
                bindings.put(b.type() + " " + b.selector(), b);
            }
        }
    }

    private UiElement into(String selector) {
        if (selector == null) return root;
        UiElement el = resolve(selector);
        el.container = true;
        return el;
    }

    private static List<UiElement> load(String doc) {
        String path = DOC_ROOT + doc;
        try (InputStream in = UiView.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalArgumentException("document not found: " + path);
            return UiElement.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), doc);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + path + ": " + e.getMessage());
        }
    }

    /** "#A #B[2] #C" to its element; an unknown element or index is an error. */
    UiElement resolve(String selector) {
        UiElement cur = root;
        for (String part : selector.trim().split("\\s+")) {
            Matcher m = PART.matcher(part);
            if (!m.matches()) throw new IllegalArgumentException("bad selector '" + selector + "'");
            UiElement next = cur.find(m.group(1));
            if (next == null) throw new IllegalArgumentException("unknown element #" + m.group(1) + " in '" + selector + "'");
            Matcher ix = INDEX.matcher(m.group(2));
            while (ix.find()) {
                int i = Integer.parseInt(ix.group(1));
                if (i >= next.children.size()) throw new IllegalArgumentException("no child [" + i + "] in '" + selector + "'");
                next = next.children.get(i);
            }
            cur = next;
        }
        return cur;
    }

    /** "#A #B.Style.TextColor" to {"#A #B", "Style.TextColor"}; the property is null when absent. */
    static String[] split(String selector) {
        int last = Math.max(selector.lastIndexOf(' '), selector.lastIndexOf(']'));
        int dot = selector.indexOf('.', last + 1);
        return dot < 0 ? new String[]{selector, null} : new String[]{selector.substring(0, dot), selector.substring(dot + 1)};
    }

    /** Bindings of this type on the element the selector names, in binding order. */
    List<UIEventBuilder.Binding> bindingsOn(UiElement el, CustomUIEventBindingType type) {
        List<UIEventBuilder.Binding> out = new ArrayList<>();
        for (UIEventBuilder.Binding b : bindings.values()) {
            if (b.type() != type) continue;
            try {
                if (resolve(b.selector()) == el) out.add(b);
            } catch (IllegalArgumentException stale) {
                // its element was cleared since: nothing to fire
            }
        }
        return out;
    }

    /** True when the element or one of its ancestors has Visible = false. */
    boolean hidden(UiElement el) {
        return hiddenUnder(root, el, false) == Boolean.TRUE;
    }

    private static Boolean hiddenUnder(UiElement at, UiElement el, boolean hidden) {
        boolean h = hidden || at.hidden();
        if (at == el) return h;
        for (UiElement ch : at.children) {
            Boolean r = hiddenUnder(ch, el, h);
            if (r != null) return r;
        }
        return null;
    }

    /** The event map: "@" keys get the current value of the element property they name, if it has one. */
    Map<String, String> eventData(UIEventBuilder.Binding b) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : b.data().entries().entrySet()) {
            if (!e.getKey().startsWith("@")) {
                out.put(e.getKey(), e.getValue());
                continue;
            }
            String[] ep = split(e.getValue());
            if (ep[1] == null) throw new IllegalArgumentException("no property in '" + e.getValue() + "'");
            Object v = resolve(ep[0]).props.get(ep[1]);
            if (v != null) out.put(e.getKey(), text(v));
        }
        return out;
    }

    static String text(Object v) {
        return v instanceof Message m ? m.getText() : String.valueOf(v);
    }

    /** Indented lines "#Id = text", "[hidden]" for hidden elements, skipping elements with nothing to show. */
    void render(StringBuilder out, int depth) {
        for (UiElement ch : root.children) render(ch, null, depth, out);
    }

    private static void render(UiElement e, String label, int depth, StringBuilder out) {
        Object t = e.props.get("Text");
        if (t == null) t = e.props.get("TextSpans");
        if (t == null) t = e.props.get("Value");
        String text = t == null ? "" : text(t);
        boolean named = e.id != null || label != null;
        String head = (label == null ? "" : label + " ") + (e.id != null ? "#" + e.id : e.type)
                + (text.isEmpty() ? "" : " = " + text);
        if (e.hidden()) {
            if (named) line(out, depth, head + " [hidden]");
            return;
        }
        boolean own = named || !text.isEmpty();
        StringBuilder sub = new StringBuilder();
        for (int i = 0; i < e.children.size(); i++) {
            render(e.children.get(i), e.container ? "[" + i + "]" : null, own ? depth + 1 : depth, sub);
        }
        if (own && (!text.isEmpty() || sub.length() > 0)) line(out, depth, head);
        out.append(sub);
    }

    private static void line(StringBuilder out, int depth, String s) {
        out.append("  ".repeat(depth)).append(s).append('\n');
    }
}
