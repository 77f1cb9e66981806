package com.talmevia.achievements.ui.aadmin;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.achievements.admin.TranslationDraft;
import com.talmevia.achievements.kslang.KsLang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * The language switcher of the translations view: a row of short chips (EN
 * DE FR ...), each with a dot showing the translation state of that language.
 *
 * <p>Stateless render helper: it writes the {@code #Lg*} chips under the
 * given bar root.</p>
 */
public final class LangChips {

    /** Maximum number of chips rendered. */
    public static final int MAX = 12;

    /**
     * Extra width added to every chip slot on top of its own width, so a chip at minimum width
     * takes 34.
     */
    private static final int GAP = 4;
    /** Narrowest possible chip width. */
    private static final int MIN_WIDTH = 30;

    /** Translation state of one language for the object under edit. */
    public enum State { TRANSLATED, MISSING, CHANGED }

    private LangChips() {}

    /**
     * The languages to offer: those of the draft, otherwise the KS Lang
     * registry, with {@code en-US} first if it is not already listed.
     */
    public static List<String> languages(AdminCtx c) {
        try {
            // Both a failure reading the draft and an empty language list fall through to the
            // registry.
            List<String> langs = c.draft().translations().languages();
            if (!langs.isEmpty()) return langs;
        } catch (RuntimeException ignored) {
            // Fall through to the registry
        }
        List<String> out = new ArrayList<>(KsLang.getSupportedLanguages().keySet());
        // en-US is only inserted when absent; if the registry already lists it, it keeps its place
        // in the key order.
        if (!out.contains("en-US")) out.add(0, "en-US");
        return out;
    }

    /**
     * Translation state from the draft origin: bundled/custom/pack
     * translations count as translated, drafted or removed ones as
     * changed, nothing as missing.
     */
    public static State state(TranslationDraft.Origin origin) {
        if (origin == null) return State.MISSING;
        // The switch has no default, so each new Origin constant needs a case here before this
        // compiles.
        return switch (origin) {
            case BUNDLED, CUSTOM, PACK -> State.TRANSLATED;
            case DRAFT, REMOVED -> State.CHANGED;
            case MISSING -> State.MISSING;
        };
    }

    /** State lookup for one key in one draft. */
    public static java.util.function.Function<String, State> of(TranslationDraft tr, String key) {
        return lang -> state(tr.origin(key, lang));
    }

    /**
     * Short labels for the given languages: the primary subtag (en, de),
     * unless two languages share it, then the full tag stays (pt-BR
     * versus pt-PT).
     */
    public static Map<String, String> labels(List<String> langs) {
        Map<String, Integer> primaries = new HashMap<>();
        // Counts languages per primary subtag, e.g. [pt-BR, pt-PT, en-US] gives pt=2 and en=1, so
        // the labels become PT-BR, PT-PT and EN.
        for (String lang : langs) primaries.merge(primary(lang), 1, Integer::sum);
        Map<String, String> out = new HashMap<>();
        for (String lang : langs) {
            String prim = primary(lang);
            String label = primaries.getOrDefault(prim, 0) > 1 ? lang : prim;
            out.put(lang, label.toUpperCase(Locale.ROOT));
        }
        return out;
    }

    private static String primary(String lang) {
        // A null language counts under the empty primary subtag.
        if (lang == null) return "";
        int dash = lang.indexOf('-');
        return dash < 0 ? lang : lang.substring(0, dash);
    }

    /**
     * Renders the chips into the bar {@code bar} (at most {@link #MAX}).
     * Click action per chip: {@code actionPrefix + lang}. Each chip is
     * sized to fit its label.
     */
    public static void render(UICommandBuilder ui, UIEventBuilder ev, String bar,
                              List<String> langs, String selected,
                              java.util.function.Function<String, State> state,
                              String actionPrefix) {
        Map<String, String> labels = labels(langs);
        // Walks all MAX slots, not just the list, so unused slots are hidden; languages past the
        // twelfth get no chip.
        for (int i = 0; i < MAX; i++) {
            String slot = bar + " #Lg" + i;
            boolean show = i < langs.size();
            ui.set(slot + ".Visible", show);
            if (!show) continue;
            String lang = langs.get(i);
            String label = labels.getOrDefault(lang, lang);
            boolean on = lang.equals(selected);
            // Without a state function, every chip shows as translated.
            State st = state != null ? state.apply(lang) : State.TRANSLATED;
            ui.set(slot + " #T.Text", label);
            // Selected chips lift the color, missing ones recede.
            ui.set(slot + " #T.Style.TextColor",
                    on ? "#e9d3a0ff" : st == State.MISSING ? "#5f6470ff" : "#c9c4baff");
            ui.set(slot + " #On.Visible", on);
            String dot = slot + " #Dot";
            String dotColor = switch (st) {
                case TRANSLATED -> "#43c98bff";
                case MISSING -> "#f18da0ff";
                case CHANGED -> "#d4af6aff";
            };
            AaUi.color(ui, dot, dotColor);
            // A label whose caps width is 14 gives w = 34 and a slot 38 wide; any width of 10 or
            // less hits the 30 floor.
            int w = Math.max(MIN_WIDTH, AaUi.capsWidth(label, 7, 1.0f) + 20);
            AaUi.size(ui, slot, w + GAP, 22);
            Bind.click(ev, slot + " #B", actionPrefix + lang);
        }
    }
}
