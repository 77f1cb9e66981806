package com.talmevia.achievements.ui.aadmin.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talmevia.achievements.admin.Issue;
import com.talmevia.achievements.ui.aadmin.AdminCtx;

/** Shared model access for the settings sections. */
final class SettingsDraft {
    private SettingsDraft() {}

    /** Settings as currently drafted, or an empty object. */
    static JsonObject current(AdminCtx c) {
        JsonObject o = c.draft().settings();
        // A null draft yields a fresh empty object, so writes to it are not stored anywhere.
        return o != null ? o : new JsonObject();
    }

    /** The saved baseline, or an empty object. */
    static JsonObject saved(AdminCtx c) {
        JsonObject o = c.draft().savedSettings();
        return o != null ? o : new JsonObject();
    }

    static void set(AdminCtx c, String path, JsonElement value) {
        c.draft().setSetting(path, value);
    }

    static void inputError(AdminCtx c, String key, Issue issue) {
        c.draft().setInputError(key, issue);
    }
}
