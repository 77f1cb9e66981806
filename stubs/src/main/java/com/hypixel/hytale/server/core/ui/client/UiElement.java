// Stand-in for the game server's UI element tree (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.ui.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One element of a custom UI document: {@code Type #Id { Prop: value; Child #Id { } }}.
 * Properties with a plain value (string, true/false, integer) are kept; others are kept as raw text.
 */
final class UiElement {
    final String type;
    final String id;
    final Map<String, Object> props = new HashMap<>();
    final List<UiElement> children = new ArrayList<>();
    /** Something was appended into it: its children are shown with their [index]. */
    boolean container;

    UiElement(String type, String id) {
        this.type = type;
        this.id = id;
    }

    UiElement copy() {
        UiElement c = new UiElement(type, id);
        c.props.putAll(props);
        c.container = container;
        for (UiElement ch : children) c.children.add(ch.copy());
        return c;
    }

    /** First descendant with this id, depth first in document order. */
    UiElement find(String wanted) {
        for (UiElement ch : children) {
            if (wanted.equals(ch.id)) return ch;
            UiElement f = ch.find(wanted);
            if (f != null) return f;
        }
        return null;
    }

    boolean hidden() {
        Object v = props.get("Visible");
        return Boolean.FALSE.equals(v) || "false".equals(v);
    }

    /** Top-level elements of a document; throws IllegalArgumentException on a syntax error. */
    static List<UiElement> parse(String src, String name) {
        Parser p = new Parser(src, name);
        UiElement top = new UiElement("", null);
        p.body(top, false);
        return top.children;
    }

    private static final class Parser {
        private final String s;
        private final String name;
        private int i;

        Parser(String s, String name) {
            this.s = s;
            this.name = name;
        }

        void body(UiElement owner, boolean nested) {
            while (true) {
                skip();
                if (i >= s.length()) {
                    if (nested) throw error("missing }");
                    return;
                }
                char c = s.charAt(i);
                if (c == '}') {
                    if (!nested) throw error("unexpected }");
                    i++;
                    return;
                }
                String word = c == '#' ? "" : word();
                if (c != '#' && word.isEmpty()) throw error("unexpected '" + c + "'");
                skip();
                char n = i < s.length() ? s.charAt(i) : 0;
                if (n == ':' || n == '=') {
                    i++;
                    String raw = value();
                    if (n == ':') owner.props.put(word, literal(raw));
                } else if (n == '#' || n == '{') {
                    String id = null;
                    if (n == '#') {
                        i++;
                        id = word();
                        if (id.isEmpty()) throw error("missing id after #");
                        skip();
                    }
                    if (i >= s.length() || s.charAt(i) != '{') throw error("expected { after " + word + (id == null ? "" : " #" + id));
                    i++;
                    UiElement el = new UiElement(word, id);
                    body(el, true);
                    owner.children.add(el);
                } else {
                    throw error("expected :, # or { after '" + word + "'");
                }
            }
        }

        private String word() {
            int st = i;
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_$@.".indexOf(s.charAt(i)) >= 0)) i++;
            return s.substring(st, i);
        }

        /** Raw text up to ';' (consumed) or '}' (left) outside quotes and brackets. */
        private String value() {
            int st = i, depth = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '"') {
                    for (i++; i < s.length() && s.charAt(i) != '"'; i++) if (s.charAt(i) == '\\') i++;
                } else if (c == '(' || c == '[' || c == '{') {
                    depth++;
                } else if (c == ')' || c == ']' || (c == '}' && depth > 0)) {
                    depth--;
                } else if (depth == 0 && (c == ';' || c == '}')) {
                    String v = s.substring(st, i).trim();
                    if (c == ';') i++;
                    return v;
                }
                i++;
            }
            throw error("missing ;");
        }

        private static Object literal(String v) {
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                return v.substring(1, v.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            }
            if (v.equals("true") || v.equals("false")) return Boolean.valueOf(v);
            if (v.matches("-?\\d+")) return Integer.valueOf(v);
            return v;
        }

        private void skip() {
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (s.startsWith("//", i)) {
                    while (i < s.length() && s.charAt(i) != '\n') i++;
                } else if (s.startsWith("/*", i)) {
                    int e = s.indexOf("*/", i + 2);
                    i = e < 0 ? s.length() : e + 2;
                } else {
                    return;
                }
            }
        }

        private IllegalArgumentException error(String what) {
            int line = 1;
            for (int k = 0; k < Math.min(i, s.length()); k++) if (s.charAt(k) == '\n') line++;
            return new IllegalArgumentException(name + ":" + line + ": " + what);
        }
    }
}
