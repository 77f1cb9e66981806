/*
 * Tests the JSON path helpers in JsonDiff. leaves lists differing values by dotted and indexed
 * path, and apply replays them. get and set walk such paths and tell an absent value from JSON
 * null. mergeMissing copies default keys that a loaded object lacks. The helper o parses JSON
 * written with single quotes by turning them into double quotes.
 */
package com.talmevia.achievements.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.List;
import org.junit.jupiter.api.Test;

class JsonDiffTest {

    private static JsonObject o(String json) {
        return JsonParser.parseString(json.replace('\'', '"')).getAsJsonObject();
    }

    @Test
    void leavesArePerFieldAndApplyingThemTurnsBeforeIntoAfter() {
        JsonObject before = o("{'id':'a','trigger':{'count':5,'target':'any'},'rewards':[{'t':1},{'t':2}],'tags':[1],'old':true}");
        JsonObject after = o("{'id':'a','trigger':{'count':9,'target':'any'},'rewards':[{'t':1},{'t':3}],'tags':[1,2],'new':'x'}");

        // Nested objects are compared per field (trigger.count), arrays of objects per index
        // (rewards[1].t), and the tags array comes out as one leaf. A removed key (old) and an
        // added key (new) come last, with the missing side marked absent.
        List<JsonDiff.Leaf> leaves = JsonDiff.leaves(before, after);

        assertEquals(List.of("trigger.count", "rewards[1].t", "tags", "old", "new"),
                leaves.stream().map(JsonDiff.Leaf::path).toList());
        assertTrue(JsonDiff.isAbsent(leaves.get(3).after()));
        assertTrue(JsonDiff.isAbsent(leaves.get(4).before()));
        // A deep copy has no differences, so the list is empty.
        assertTrue(JsonDiff.leaves(before, before.deepCopy()).isEmpty());

        JsonObject target = before.deepCopy();
        JsonDiff.apply(target, leaves);
        // Applying the leaves must also drop the removed key, or the result would not equal after.
        assertEquals(after, target);
    }

    @Test
    void pathAccessAndAbsentVersusNull() {
        JsonObject root = o("{'rewards':[{'amount':2}],'n':null}");
        assertEquals(new JsonPrimitive(2), JsonDiff.get(root, "rewards[0].amount"));
        // An index past the array's end returns the absent marker instead of throwing.
        assertTrue(JsonDiff.isAbsent(JsonDiff.get(root, "rewards[3].amount")));
        // Absent and JSON null are different, while a stored JSON null counts the same as a Java
        // null.
        assertFalse(JsonDiff.same(JsonDiff.get(root, "missing"), JsonNull.INSTANCE));
        assertTrue(JsonDiff.same(JsonDiff.get(root, "n"), null));
        // set refuses an out-of-range index but creates the missing display object on the way to
        // color.
        assertFalse(JsonDiff.set(root, "rewards[3].amount", new JsonPrimitive(1)));
        assertTrue(JsonDiff.set(root, "display.color", new JsonPrimitive("#fff")));
        assertEquals("#fff", root.getAsJsonObject("display").get("color").getAsString());
    }

    @Test
    void mergeMissingAddsOnlyAbsentKeysAndNeverRefillsPrefixes() {
        JsonObject loaded = o("{'display':{'mode':'chat'},'groupPrefixes':{'admin':{}}}");
        JsonObject defaults = o("{'display':{'mode':'both','color':'#fff'},'groupPrefixes':{'admin':{},'vip':{}},'export':{'on':true}}");

        // Returns true when a key was added: display gains color and export appears. groupPrefixes
        // does not get vip, and a second call adds nothing and returns false.
        assertTrue(JsonDiff.mergeMissing(loaded, defaults));

        assertEquals(o("{'display':{'mode':'chat','color':'#fff'},'groupPrefixes':{'admin':{}},'export':{'on':true}}"), loaded);
        assertFalse(JsonDiff.mergeMissing(loaded, defaults));
    }
}
