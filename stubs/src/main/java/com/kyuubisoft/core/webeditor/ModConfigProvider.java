// Stand-in for the core plug-in's ModConfigProvider (not the real one): written from this plug-in's calls; called members only.
package com.kyuubisoft.core.webeditor;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

/** A mod's configs and texts for the web editor. */
public interface ModConfigProvider {

    String getModId();

    Map<String, JsonElement> exportConfigs();

    Map<String, Map<String, String>> exportLocalization();

    /** Imports one file with the saving admin's rights; returns the notes to show. */
    List<String> importConfig(String fileName, JsonElement data, EditorImportRights rights);

    void importConfig(String fileName, JsonElement data);

    void importLocalization(String language, Map<String, String> translations);

    String reload();
}
