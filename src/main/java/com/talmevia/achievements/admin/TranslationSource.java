package com.talmevia.achievements.admin;

import java.util.List;
import java.util.Set;

/**
 * The language files: which languages exist and what each one holds.
 */
public interface TranslationSource {

    /**
     * May omit en-US; TranslationDraft.languages() puts it in front then.
     */
    List<String> languages();

    /** Text in a language as it currently resolves. */
    String exact(String language, String key);

    /** The bundled baseline only, ignoring any language file on disk. */
    String bundled(String language, String key);

    /** Text in a language's custom file, or null. */
    String custom(String language, String key);

    /**
     * The pack whose language file carries this key in that language, or null.
     */
    String packFile(String language, String key);

    /**
     * Source keys only; TranslationDraft adds keys from its edits.
     */
    Set<String> keysWithPrefix(String prefix);
}
