package com.talmevia.achievements.admin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The editor's translation set: the {@link TranslationSource} plus sparse, revertable
 * overrides. Edits store {@code null} to mean "remove from the language file";
 * {@link #revert} forgets an edit outright so saving turns it into a no-op.
 *
 * <p>{@link #savedAtFirstEdit()} holds the value each text had before this draft
 * touched it.
 */
public final class TranslationDraft {

    /** Where the current text of a key/language comes from. */
    public enum Origin { MISSING, BUNDLED, CUSTOM, PACK, DRAFT, REMOVED }

    private final TranslationSource source;
    /**
     * Language to key to new text; a null value is a pending removal, not a missing edit. TreeMap
     * keeps languages sorted for edits() and savedAtFirstEdit().
     */
    private final Map<String, Map<String, String>> edits = new TreeMap<>();
    /** The value each edited text had when this draft first touched it ({@code null} = absent). */
    private final Map<String, Map<String, String>> firstSeen = new TreeMap<>();
    /** Languages this draft adds. */
    private final Set<String> addedLanguages = new TreeSet<>();

    TranslationDraft(TranslationSource source) {
        this.source = Objects.requireNonNull(source, "source");
    }

    TranslationSource source() { return source; }

    /** English first, then the source's languages, then languages this draft adds. */
    public List<String> languages() {
        List<String> out = new ArrayList<>(source.languages());
        // en-US is put in front only when the source lacks it; if the source lists it elsewhere,
        // its position is kept.
        if (!out.contains("en-US")) out.addFirst("en-US");
        // Added languages follow in sorted order; a code the source already lists is not repeated.
        for (String l : addedLanguages) if (!out.contains(l)) out.add(l);
        return out;
    }

    // ---- Language additions ----

    /** A Hytale language code: {@code xx-XX}. */
    public static boolean isLanguageCode(String code) {
        // Exactly two lowercase letters, a hyphen and two uppercase letters: "pt-BR" passes,
        // "pt-br" and "pt" fail. Null gives false.
        return code != null && code.matches("[a-z]{2}-[A-Z]{2}");
    }

    /** Adds a new language. It exists only in the working copy until saving. */
    public Outcome addLanguage(String code) {
        if (!isLanguageCode(code)) {
            // String.valueOf so a null code still yields a message argument.
            return Outcome.fail("aadmin.content.language.invalid", String.valueOf(code));
        }
        // A code the source lists or this draft already added is rejected, so no language appears
        // twice in languages().
        if (source.languages().contains(code) || addedLanguages.contains(code)) {
            return Outcome.fail("aadmin.content.language.exists", code);
        }
        addedLanguages.add(code);
        return Outcome.ok("aadmin.content.language.added", code);
    }

    /**
     * Removes an added language together with its edits. Only languages this draft
     * added can be removed.
     */
    public boolean removeAddedLanguage(String code) {
        // Source languages are never in addedLanguages, so they return false here and keep their
        // edits.
        if (!addedLanguages.remove(code)) return false;
        // Dropping the edits and first values too means nothing is saved or reported for the
        // removed language.
        edits.remove(code);
        firstSeen.remove(code);
        return true;
    }

    /**
     * An unmodifiable snapshot; later additions do not show in it.
     */
    public java.util.Set<String> addedLanguages() { return Set.copyOf(addedLanguages); }

    /** Text in a language, or null. */
    public String get(String key, String language) {
        Map<String, String> l = edits.get(language);
        // containsKey rather than a null check: a stored null is a recorded removal, distinct from
        // no edit.
        if (l != null && l.containsKey(key)) {
            String v = l.get(key);
            if (v != null) return v;
            // Removed from this language: a pack override still shows through,
            // otherwise the bundled text.
            String pack = packText(key, language);
            return pack != null ? pack : source.bundled(language, key);
        }
        // No edit: the text as the source currently resolves it.
        return source.exact(language, key);
    }

    /** Whether the language has a usable exact text for the key. */
    public boolean has(String key, String language) {
        String v = get(key, language);
        // An empty string counts as untranslated.
        return v != null && !v.isEmpty();
    }

    /** English first, then German: the substitute shown while a language's text is missing. */
    public String fallback(String key, String language) {
        // The requested language is skipped, so en-US falls back only to de-DE and de-DE only to
        // en-US. Draft edits count because get is used.
        for (String lang : List.of("en-US", "de-DE")) {
            if (lang.equals(language)) continue;
            String v = get(key, lang);
            if (v != null && !v.isEmpty()) return v;
        }
        return null;
    }

    /** Where the current text comes from. */
    public Origin origin(String key, String language) {
        Map<String, String> l = edits.get(language);
        if (l != null && l.containsKey(key)) {
            if (l.get(key) == null) {
                // Removed. A pack override still shows through; otherwise, if vanilla still
                // carries the text, that is what remains.
                if (packText(key, language) != null) return Origin.PACK;
                return source.bundled(language, key) != null ? Origin.BUNDLED : Origin.REMOVED;
            }
            return Origin.DRAFT;
        }
        // A pack file outranks the custom file; a key in both reports PACK.
        if (source.packFile(language, key) != null) return Origin.PACK;
        if (source.custom(language, key) != null) return Origin.CUSTOM;
        return source.exact(language, key) != null ? Origin.BUNDLED : Origin.MISSING;
    }

    /** The pack whose file overrides this language's text, or null. */
    public String packOverride(String key, String language) { return source.packFile(language, key); }

    /** Sets a text. Null or blank removes it from the language file. */
    public void set(String key, String language, String value) {
        // A null key or language is ignored without recording anything.
        if (language == null || key == null) return;
        // Whitespace-only text is treated as removal, e.g. "  " becomes null.
        String v = value == null || value.isBlank() ? null : value;
        // What sits at this path before this session touches it.
        String saved = source.custom(language, key);
        Map<String, String> seen = firstSeen.computeIfAbsent(language, k -> new LinkedHashMap<>());
        // Only the first touch records; later edits keep the pre-session value, so repeated edits
        // still report the original.
        if (!seen.containsKey(key)) seen.put(key, saved);
        Map<String, String> l = edits.computeIfAbsent(language, k -> new LinkedHashMap<>());
        if (v == null) {
            if (saved == null) {
                // Nothing custom to delete, so any pending edit for the key is simply dropped.
                l.remove(key);
            } else {
                l.put(key, null);           // only the custom entry goes; bundled needs no edit
            }
        } else if (v.equals(saved)) {
            // Setting the saved custom text again leaves nothing to save.
            l.remove(key);
        } else if (saved == null && v.equals(source.bundled(language, key))) {
            l.remove(key);                  // back to the vanilla text
        } else {
            l.put(key, v);
        }
        // Empty language maps are pruned so isEmpty() and isEdited() stay accurate.
        if (l.isEmpty()) edits.remove(language);
    }

    /** Removes a text from a language's file. */
    public void remove(String key, String language) {
        set(key, language, null);
    }

    // ---- Coverage ----

    public Map<String, Boolean> status(String key) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (String lang : languages()) out.put(lang, has(key, lang));
        return out;
    }

    public int translatedCount(String key) {
        int n = 0;
        for (String lang : languages()) if (has(key, lang)) n++;
        return n;
    }

    public List<String> missingLanguages(String key) {
        List<String> out = new ArrayList<>();
        for (String lang : languages()) if (!has(key, lang)) out.add(lang);
        return out;
    }

    // ---- Draft bookkeeping ----

    public boolean isEdited(String key, String language) {
        Map<String, String> l = edits.get(language);
        return l != null && l.containsKey(key);
    }

    public boolean isEdited(String key) {
        for (Map<String, String> m : edits.values()) if (m.containsKey(key)) return true;
        return false;
    }

    public Map<String, Map<String, String>> edits() {
        // A deep copy; callers may change it without touching the draft. Null removal values are
        // kept.
        Map<String, Map<String, String>> copy = new TreeMap<>();
        edits.forEach((lang, m) -> copy.put(lang, new LinkedHashMap<>(m)));
        return copy;
    }

    /** Keys starting with the prefix, from the source and from the draft's edits. */
    public Set<String> keysWithPrefix(String prefix) {
        // Keys that exist only as edits, such as a copyKey target, are included.
        Set<String> out = new TreeSet<>(source.keysWithPrefix(prefix));
        for (Map<String, String> m : edits.values()) {
            for (String k : m.keySet()) if (k.startsWith(prefix)) out.add(k);
        }
        return out;
    }

    /**
     * Customs that have frozen into copies of vanilla: {@code key -> languages}.
     * Only an exact match with the bundled text counts; languages with an edit are skipped.
     */
    public Map<String, List<String>> frozenTexts(java.util.Set<String> keys) {
        Map<String, List<String>> out = new TreeMap<>();
        for (String key : keys) {
            // Only source languages are scanned; languages this draft adds are never reported.
            for (String lang : source.languages()) {
                if (isEdited(key, lang)) continue;            // the author's own edit
                String custom = source.custom(lang, key);
                // A non-null custom equal to the bundled text; a missing bundled text never
                // matches.
                if (custom != null && custom.equals(source.bundled(lang, key))) {
                    out.computeIfAbsent(key, k -> new java.util.ArrayList<>()).add(lang);
                }
            }
        }
        return out;
    }

    /**
     * Empties {@link #frozenTexts} and reports how many paths changed. Marks the
     * frozen customs as removed.
     */
    public int removeFrozen(java.util.Set<String> keys) {
        int n = 0;
        for (var e : frozenTexts(keys).entrySet()) {
            // Each frozen path becomes a removal edit; the count is (key, language) pairs. A
            // second call finds them edited and returns 0.
            for (String lang : e.getValue()) { putRaw(e.getKey(), lang, null); n++; }
        }
        return n;
    }

    /** Copies a key's non-empty texts to another key. */
    void copyKey(String fromKey, String toKey) {
        // Languages where the source key has no text leave the target untouched; set's
        // normalization applies, so text equal to the target's saved or bundled value adds no
        // edit.
        for (String lang : languages()) {
            String v = get(fromKey, lang);
            if (v != null && !v.isEmpty()) set(toKey, lang, v);
        }
    }

    /** Removes every text of a key. */
    void removeKey(String key) {
        // Covers added languages too, since languages() includes them.
        for (String lang : languages()) remove(key, lang);
    }

    /** Forgets every edit for a key, restoring the saved or bundled state. */
    void revertKey(String key) {
        for (Map<String, String> m : edits.values()) m.remove(key);
        // First values are forgotten as well, so a later edit records the saved text afresh.
        for (Map<String, String> m : firstSeen.values()) m.remove(key);
        edits.values().removeIf(Map::isEmpty);
    }

    /** Forgets the edit of one key in one language. */
    void revert(String key, String language) {
        // Forgetting the first value lets the next edit record it again.
        Map<String, String> seen = firstSeen.get(language);
        if (seen != null) seen.remove(key);
        Map<String, String> l = edits.get(language);
        if (l == null) return;
        l.remove(key);
        if (l.isEmpty()) edits.remove(language);
    }

    /**
     * What each edited text held when this draft first touched it.
     * {@code language - key -> saved}; a {@code null} entry means nothing stood there.
     */
    Map<String, Map<String, String>> savedAtFirstEdit() {
        Map<String, Map<String, String>> out = new TreeMap<>();
        edits.forEach((lang, m) -> {
            // Edited keys without a recorded first value are left out, along with languages whose
            // copy ends up empty.
            Map<String, String> seen = firstSeen.getOrDefault(lang, Map.of());
            Map<String, String> copy = new LinkedHashMap<>();
            for (String key : m.keySet()) {
                // Only edits with a recorded first value are reported.
                if (seen.containsKey(key)) copy.put(key, seen.get(key));
            }
            if (!copy.isEmpty()) out.put(lang, copy);
        });
        return out;
    }

    /** Writes an edit directly, without the normalization {@link #set} applies. */
    void putRaw(String key, String language, String valueOrNull) {
        Map<String, String> seen = firstSeen.computeIfAbsent(language, k -> new LinkedHashMap<>());
        // Records the first value the same way set does.
        if (!seen.containsKey(key)) seen.put(key, source.custom(language, key));
        // No blank check and no comparison with saved or bundled text; a value equal to the custom
        // text stays an edit.
        edits.computeIfAbsent(language, k -> new LinkedHashMap<>()).put(key, valueOrNull);
    }

    /**
     * Added languages are discarded too, returning the draft to the bare source.
     */
    void clear() { edits.clear(); firstSeen.clear(); addedLanguages.clear(); }

    /**
     * Only edits and added languages count; leftover first values do not make the draft non-empty.
     */
    boolean isEmpty() { return edits.isEmpty() && addedLanguages.isEmpty(); }

    private String packText(String key, String language) {
        // Pack text is the resolved text, returned only when a pack file carries the key.
        return source.packFile(language, key) != null ? source.exact(language, key) : null;
    }
}
