/*
 * Compares two Gson trees and reports each differing leaf under a path such as rewards[1].target,
 * and writes such leaves back into a JsonObject. leaves() recurses through collect(), using same()
 * for equality and the ABSENT marker for missing fields. get() and set() walk the Step list parsed
 * by steps(), and apply() replays the after values of a diff through set(). mergeMissing() fills
 * in default fields and text() shortens values for the preview.
 */
package com.talmevia.achievements.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Path-wise comparison of two JSON trees, reporting differences field by field
 * ({@code rewards[1].target}), and path-wise writing of single leaves into an existing tree.
 */
final class JsonDiff {

    /** Marker for a missing field; no file value equals it. */
    static final JsonElement ABSENT = new AbsentMarker();

    /**
     * before/after of one leaf; one side is {@link #ABSENT} for an added or removed field.
     */
    record Leaf(String path, JsonElement before, JsonElement after) {
    }

    private JsonDiff() {
    }

    /** The differing leaves of two trees; equal trees yield none. */
    static List<Leaf> leaves(JsonElement before, JsonElement after) {
        List<Leaf> out = new ArrayList<>();
        // Null roots count as absent, so diffing null against an object yields one leaf at the
        // empty path.
        collect("", before == null ? ABSENT : before, after == null ? ABSENT : after, out);
        return out;
    }

    private static void collect(String path, JsonElement a, JsonElement b, List<Leaf> out) {
        if (same(a, b)) {
            return;
        }
        // Objects recurse once per key over the union of both key sets, keys of the first side
        // first; a key on only one side is ABSENT on the other. For example, {a:1} against
        // {a:2,b:3} yields a 1 to 2 and b absent to 3.
        if (a != ABSENT && b != ABSENT && a.isJsonObject() && b.isJsonObject()) {
            Set<String> keys = new LinkedHashSet<>(a.getAsJsonObject().keySet());
            keys.addAll(b.getAsJsonObject().keySet());
            for (String k : keys) {
                JsonElement x = a.getAsJsonObject().has(k) ? a.getAsJsonObject().get(k) : ABSENT;
                JsonElement y = b.getAsJsonObject().has(k) ? b.getAsJsonObject().get(k) : ABSENT;
                collect(path.isEmpty() ? k : path + "." + k, x, y, out);
            }
            return;
        }
        // Arrays descend element by element only when their lengths match and they are not the
        // root, so every element path has a key before its bracket, which steps() requires. When
        // lengths differ, the whole array is one leaf rather than a list of shifted indices.
        if (a != ABSENT && b != ABSENT && a.isJsonArray() && b.isJsonArray()
                && a.getAsJsonArray().size() == b.getAsJsonArray().size() && !path.isEmpty()) {
            JsonArray x = a.getAsJsonArray();
            JsonArray y = b.getAsJsonArray();
            for (int i = 0; i < x.size(); i++) {
                collect(path + "[" + i + "]", x.get(i), y.get(i), out);
            }
            return;
        }
        // Anything else is a single leaf: a type change, differing primitives, arrays of different
        // length, or one side absent.
        out.add(new Leaf(path, a, b));
    }

    /**
     * Value equality; {@code null} counts as JSON null, and {@link #ABSENT} only equals itself.
     */
    static boolean same(JsonElement a, JsonElement b) {
        // ABSENT only equals itself, so a removed key and a key set to JSON null stay distinct.
        if (a == ABSENT || b == ABSENT) {
            return a == b;
        }
        if (a == null) {
            a = JsonNull.INSTANCE;
        }
        if (b == null) {
            b = JsonNull.INSTANCE;
        }
        // Gson elements compare by value, so equal subtrees from separate trees match.
        return Objects.equals(a, b);
    }

    static boolean isAbsent(JsonElement e) {
        return e == ABSENT;
    }

    // ---------- path access ----------

    /** The leaf at a dot path with {@code[n]} for array elements; {@link #ABSENT} when it is not there. */
    static JsonElement get(JsonElement root, String path) {
        // An empty path addresses the root itself.
        if (path == null || path.isEmpty()) {
            return root == null ? ABSENT : root;
        }
        JsonElement cur = root;
        for (Step step : steps(path)) {
            // A missing intermediate value ends the walk as ABSENT rather than throwing.
            if (cur == null || cur == ABSENT) {
                return ABSENT;
            }
            // A negative index marks a plain key step. Otherwise the key must name an array and
            // the index must lie inside it.
            if (step.index < 0) {
                if (!cur.isJsonObject() || !cur.getAsJsonObject().has(step.key)) {
                    return ABSENT;
                }
                cur = cur.getAsJsonObject().get(step.key);
            } else {
                if (!cur.isJsonObject() || !cur.getAsJsonObject().has(step.key)) {
                    return ABSENT;
                }
                JsonElement arr = cur.getAsJsonObject().get(step.key);
                if (!arr.isJsonArray() || step.index >= arr.getAsJsonArray().size()) {
                    return ABSENT;
                }
                cur = arr.getAsJsonArray().get(step.index);
            }
        }
        return cur;
    }

    /**
     * Write one leaf into an existing tree. A null or absent value drops the key or the element.
     * Returns false when the path does not fit the tree.
     */
    static boolean set(JsonObject root, String path, JsonElement value) {
        List<Step> steps = steps(path);
        // An empty path would replace the root, which this method cannot do.
        if (steps.isEmpty()) {
            return false;
        }
        JsonObject cur = root;
        // Every step except the last navigates. A missing or non-object value at a key step is
        // replaced by a fresh object, so writing a.b.c into {} yields {a:{b:{c:value}}}.
        for (int i = 0; i < steps.size() - 1; i++) {
            Step s = steps.get(i);
            JsonElement next;
            if (s.index < 0) {
                next = cur.get(s.key);
                if (next == null || !next.isJsonObject()) {
                    // Removing below a path that does not exist already holds, so nothing is
                    // created.
                    if (value == null || value == ABSENT) {
                        return true;
                    }
                    JsonObject created = new JsonObject();
                    cur.add(s.key, created);
                    next = created;
                }
            } else {
                // Array steps are never created or extended: an out-of-range index or a non-object
                // element makes the path unfit.
                JsonElement arr = cur.get(s.key);
                if (arr == null || !arr.isJsonArray() || s.index >= arr.getAsJsonArray().size()) {
                    return false;
                }
                next = arr.getAsJsonArray().get(s.index);
                if (!next.isJsonObject()) {
                    return false;
                }
            }
            cur = next.getAsJsonObject();
        }
        Step last = steps.getLast();
        boolean remove = value == null || value == ABSENT;
        if (last.index < 0) {
            if (remove) {
                cur.remove(last.key);
            } else {
                // The value is deep-copied so the target tree shares no nodes with the caller.
                cur.add(last.key, value.deepCopy());
            }
            return true;
        }
        JsonElement arr = cur.get(last.key);
        if (arr == null || !arr.isJsonArray() || last.index >= arr.getAsJsonArray().size()) {
            return false;
        }
        if (remove) {
            // Removal shifts later elements down, so higher indices of this array then refer to
            // different elements.
            arr.getAsJsonArray().remove(last.index);
        } else {
            arr.getAsJsonArray().set(last.index, value.deepCopy());
        }
        return true;
    }

    /**
     * Each leaf's after value is written and an ABSENT after removes the field; the boolean from
     * set is not checked, so a leaf whose path no longer fits is skipped.
     */
    static void apply(JsonObject target, List<Leaf> leaves) {
        for (Leaf l : leaves) {
            set(target, l.path(), l.after());
        }
    }

    /** Add defaults for fields the loaded file never carried (without overwriting anything). */
    static boolean mergeMissing(JsonObject target, JsonObject defaults) {
        // Recurses into objects present on both sides, except groupPrefixes and categoryIcons,
        // whose entries are left as the target has them. A JSON null in the target counts as
        // present. Returns true if anything was added at any depth.
        boolean changed = false;
        for (Map.Entry<String, JsonElement> e : defaults.entrySet()) {
            JsonElement existing = target.get(e.getKey());
            if (existing == null) {
                target.add(e.getKey(), e.getValue().deepCopy());
                changed = true;
            } else if (existing.isJsonObject() && e.getValue().isJsonObject()
                    && !"groupPrefixes".equals(e.getKey())
                    && !"categoryIcons".equals(e.getKey())) {
                changed |= mergeMissing(existing.getAsJsonObject(), e.getValue().getAsJsonObject());
            }
        }
        return changed;
    }

    /** A short display text of a leaf value for the commit preview. */
    static String text(JsonElement e) {
        // Absent and JSON null both show as null. Primitives show their raw string and others
        // their JSON text; anything over 60 characters becomes 59 characters plus an ellipsis, so
        // 100 characters come out as 60.
        if (e == null || e == ABSENT || e.isJsonNull()) {
            return null;
        }
        String s = e.isJsonPrimitive() ? e.getAsJsonPrimitive().getAsString() : e.toString();
        return s.length() > 60 ? s.substring(0, 59) + "\u2026" : s;
    }

    // ---------- internals ----------

    private record Step(String key, int index) {
    }

    /**
     * Splits on dots and skips empty parts. A part like rewards[1] with a key before the bracket
     * becomes an indexed step; anything else, such as [0] alone or a non-numeric index, becomes a
     * plain key with index -1. For example, rewards[1].target gives (rewards,1) then (target,-1).
     */
    private static List<Step> steps(String path) {
        List<Step> out = new ArrayList<>();
        for (String part : path.split("\\.")) {
            if (part.isEmpty()) {
                continue;
            }
            int br = part.indexOf('[');
            if (br > 0 && part.endsWith("]")) {
                try {
                    out.add(new Step(part.substring(0, br),
                            Integer.parseInt(part.substring(br + 1, part.length() - 1))));
                    continue;
                } catch (NumberFormatException ignored) {
                    // treat as a plain key
                }
            }
            out.add(new Step(part, -1));
        }
        return out;
    }

    /**
     * deepCopy returns the same instance, so identity checks against ABSENT still hold on copies.
     */
    private static final class AbsentMarker extends JsonElement {
        @Override
        public JsonElement deepCopy() {
            return this;
        }

        @Override
        public String toString() {
            return "<absent>";
        }
    }
}
