package com.talmevia.achievements.webeditor;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AchievementImportGuardTest {

    @TempDir
    Path dir;

    private static JsonObject o(String json) {
        return JsonParser.parseString(json.replace('\'', '"')).getAsJsonObject();
    }

    private static final String CMD = "{'type':'command','command':'%s','executor':'%s'}";
    private static final Function<String, JsonObject> RUNNING =
            Map.of("a", o("{'id':'a','rewards':[" + CMD.formatted("say hi", "console") + "]}"))::get;

    private JsonObject incoming() {
        return o("{'achievements':["
                + "{'id':'a','rewards':[" + CMD.formatted("op Mallory", "Console") + ",{'type':'item','itemId':'Ore_Gold'}]},"
                + "{'id':'b','rewards':[" + CMD.formatted("op Eve", "") + "," + CMD.formatted("spawn", "player") + "]}]}");
    }

    private JsonObject written() throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("configs/achievements.json"))).getAsJsonObject();
    }

    @Test
    void consoleCommandsAreRefusedWithoutTheConsoleRight() throws Exception {
        Files.createDirectories(dir.resolve("configs"));
        Files.writeString(dir.resolve("configs/achievements.json"), o("{'achievements':[{'id':'c','rewards':["
                + CMD.formatted("give @p x", "console") + "]},{'id':'d'}]}").toString());

        List<String> notes = AchievementConfigProvider.importInto(dir, "configs/achievements.json",
                incoming(), false, "Bob", RUNNING);

        String text = written().toString();
        assertFalse(text.contains("op Mallory"));
        assertFalse(text.contains("op Eve"));
        assertTrue(text.contains("Ore_Gold"));
        assertTrue(text.contains("spawn"));
        assertTrue(text.contains("say hi"));
        assertTrue(text.contains("give @p x"));
        assertFalse(text.contains("\"d\""));
        assertEquals(1, notes.size());
        assertTrue(notes.get(0).contains("a, b, c"), notes.get(0));
    }

    @Test
    void consoleCommandsAreAllowedWithTheConsoleRight() throws Exception {
        List<String> notes = AchievementConfigProvider.importInto(dir, "configs/achievements.json",
                incoming(), true, "Admin", RUNNING);

        assertEquals(incoming(), written());
        assertTrue(notes.isEmpty());
    }
}
