package com.talmevia.achievements.admin;

import com.talmevia.achievements.book.ChainIndex;
import com.talmevia.achievements.config.AchievementDefinition;
import com.talmevia.achievements.config.Trigger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Draft-editor operations for achievement <b>chains</b>, as built by
 * {@link ChainIndex}. The editor can open a neighbour stage, or append a new
 * stage that inherits the last one's trigger, icon, difficulty and category,
 * then bump the count ("Tame 2 animals → Tame 4") and the stage numeral in
 * every translation. All defaults stay editable afterwards.
 */
public final class ChainOps {

    /** Matches a numbered achievement id: {@code base_<n>} → groups base and n. */
    private static final Pattern NUMBERED = Pattern.compile("^(.*)_(\\d+)$");

    private static final String[] ROMAN = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX",
            "X", "XI", "XII", "XIII", "XIV", "XV", "XVI", "XVII", "XVIII", "XIX", "XX"};

    private ChainOps() {
    }

    /** The full chain containing {@code id}, first stage first; empty when the id is unknown. */
    public static List<AchievementDefinition> chain(AchDraft d, String id) {
        // The chain is built from the draft while holding its lock, so the stage list comes from
        // one consistent state.
        synchronized (d) {
            List<AchievementDefinition> stages = ChainIndex.build(d.achievements()).chainOf(id);
            // A known id that belongs to no chain forms a one-stage chain.
            if (stages.isEmpty() && d.achievement(id) != null) {
                return List.of(d.achievement(id));
            }
            return stages;
        }
    }

    /** The previous stage's id, or {@code null} for the first stage / an unchained node. */
    public static String previous(AchDraft d, String id) {
        List<AchievementDefinition> c = chain(d, id);
        for (int i = 1; i < c.size(); i++) {
            if (c.get(i).getId().equals(id)) {
                return c.get(i - 1).getId();
            }
        }
        return null;
    }

    /** The next stage's id, or {@code null} for the final stage / an unchained node. */
    public static String next(AchDraft d, String id) {
        List<AchievementDefinition> c = chain(d, id);
        for (int i = 0; i < c.size() - 1; i++) {
            if (c.get(i).getId().equals(id)) {
                return c.get(i + 1).getId();
            }
        }
        return null;
    }

    /**
     * Appends the next stage to the chain containing {@code memberId}: a new
     * achievement inheriting the last stage's trigger, icon, difficulty,
     * visibility and category, with the trigger count bumped (continuing the
     * previous progression step) and {@code requires} pointing at the last
     * stage. Every language's name and description are copied and bumped.
     */
    static Outcome appendStage(AchDraft d, String memberId) {
        AchievementDefinition member = d.achievement(memberId);
        if (member == null) {
            return Outcome.fail("aadmin.content.not_found", String.valueOf(memberId));
        }
        List<AchievementDefinition> stages = chain(d, memberId);
        // The new stage always follows the chain's final stage, whichever member was given.
        AchievementDefinition last = stages.isEmpty() ? member : stages.getLast();
        AchievementDefinition prev = stages.size() >= 2 ? stages.get(stages.size() - 2) : null;
        String newId = nextId(d, last.getId());
        int lastCount = last.getTrigger() != null ? last.getTrigger().getCount() : 0;
        int prevCount = prev != null && prev.getTrigger() != null ? prev.getTrigger().getCount() : 0;
        // Example: prev 2, last 4 → step 2 → count 6. With a single stage at 2, the step is the
        // count itself → 4.
        int count = nextCount(prevCount, lastCount);

        AchievementDefinition def = new AchievementDefinition();
        def.setId(newId);
        def.setCategory(last.getCategory());
        def.setIconItem(last.getIconItem());
        def.setDifficulty(last.getDifficulty());
        def.setHidden(last.isHidden());
        def.setShowRequires(last.getShowRequires());
        Trigger t = last.getTrigger();
        // With no trigger, the stage gets a manual trigger with count 0.
        def.setTrigger(t != null ? new Trigger(t.getType(), t.getTarget(), count) : new Trigger("manual", null, 0));
        def.setRequires(last.getId());

        Source target = d.source(last.getId());
        // The stage goes into the same custom file as the last stage, or into CUSTOM otherwise.
        Outcome o = d.create(newId, def, target != null && target.customFile() != null ? target : Source.CUSTOM);
        if (!o.ok()) {
            return o;
        }
        // Names and descriptions embed the count of the PREVIOUS stage ("Tame 2
        // animals"): copy every translation to the new stage and bump both the
        // numeral and the count per language, so each language stays editable.
        TranslationDraft tr = d.translations();
        for (String lang : tr.languages()) {
            String name = tr.get(AchDraft.nameKey(last.getId()), lang);
            if (name != null && !name.isBlank()) {
                // stages.size() + 1 is the new stage's number. It is used only when the name has
                // no numeral to increment.
                tr.set(AchDraft.nameKey(newId), lang, bumpStage(name, stages.size() + 1));
            }
            String desc = tr.get(AchDraft.descKey(last.getId()), lang);
            if (desc != null && !desc.isBlank()) {
                tr.set(AchDraft.descKey(newId), lang, bumpCount(desc, lastCount, count));
            }
        }
        return Outcome.ok("aadmin.content.stage_added", newId);
    }

    /** The next free id after {@code lastId} in its numbering (base_2, base_3, …). */
    static String nextId(AchDraft d, String lastId) {
        Matcher m = NUMBERED.matcher(lastId);
        String baseId = m.matches() ? m.group(1) : lastId;
        // "tame_3" → base "tame", first try "tame_4". A non-numbered "tame" starts at "tame_2".
        int n = m.matches() ? Integer.parseInt(m.group(2)) + 1 : 2;
        // Tries at most 500 numbers, then falls back to suggestId.
        for (int i = 0; i < 500; i++, n++) {
            String candidate = baseId + "_" + n;
            if (d.isIdFree(candidate)) {
                return candidate;
            }
        }
        return d.suggestId(baseId);
    }

    /** The next stage's trigger count: continue the progression step, always above the last count. */
    static int nextCount(int prevCount, int lastCount) {
        if (lastCount <= 0) {
            return 1;
        }
        // Continues a growing progression, otherwise doubles. prev 2, last 5 → 8; no prev, or no
        // growth, with last 5 → 10. The long math avoids overflow and the result is capped at
        // Integer.MAX_VALUE.
        long step = prevCount > 0 && lastCount > prevCount ? (long) lastCount - prevCount : lastCount;
        long next = lastCount + step;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(lastCount + 1L, next));
    }

    /**
     * Rewrites a stage display name for the next stage: a trailing roman numeral
     * is incremented ("Shard Collector II" → "III"), as is a trailing arabic
     * numeral ("Shard Collector 2" → "3"); otherwise the numeral of
     * {@code stage} is appended (" II", or " 21" beyond the table).
     */
    static String bumpStage(String name, int stage) {
        String trimmed = name.trim();
        int space = trimmed.lastIndexOf(' ');
        String tail = space >= 0 ? trimmed.substring(space + 1) : "";
        String head = space >= 0 ? trimmed.substring(0, space) : trimmed;
        // Stops before the last entry, so a trailing "XX" is not incremented; it falls through and
        // gets the stage numeral appended.
        for (int i = 1; i < ROMAN.length - 1; i++) {
            if (ROMAN[i].equals(tail)) {
                return head + " " + ROMAN[i + 1];
            }
        }
        // Up to four digits: "Level 9999" → "Level 10000".
        if (tail.matches("\\d{1,4}")) {
            return head + " " + (Integer.parseInt(tail) + 1);
        }
        // Example: "Tamer" at stage 2 → "Tamer II"; stage 21 → "Tamer 21".
        return trimmed + " " + (stage < ROMAN.length ? ROMAN[stage] : String.valueOf(stage));
    }

    /**
     * Rewrites the previous stage's count in a description to the next stage's
     * ("Tame 2 animals" → "Tame 4 animals"), using the first number grouping the
     * count appears in. A description that shows no count is returned unchanged.
     */
    static String bumpCount(String desc, int oldCount, int newCount) {
        if (oldCount <= 0) {
            return desc;
        }
        List<String[]> forms = new ArrayList<>();
        forms.add(new String[]{String.valueOf(oldCount), String.valueOf(newCount)});
        // The plain form is tried first. Below 1000 the grouped forms equal the plain one.
        forms.add(new String[]{group(oldCount, '.'), group(newCount, '.')});
        forms.add(new String[]{group(oldCount, ','), group(newCount, ',')});
        forms.add(new String[]{group(oldCount, ' '), group(newCount, ' ')});
        for (String[] f : forms) {
            // Not preceded by a digit, '.' or ',' and not followed by a digit. With old 2, "Tame 2
            // animals" matches but "Tame 20" and "1.2" do not. Every match of the first form found
            // is replaced.
            Pattern p = Pattern.compile("(?<![\\d.,])" + Pattern.quote(f[0]) + "(?![\\d])");
            Matcher m = p.matcher(desc);
            if (m.find()) {
                return m.replaceAll(Matcher.quoteReplacement(f[1]));
            }
        }
        return desc;
    }

    /** Thousands-grouped rendering of {@code n} ("1234567" → "1.234.567"). */
    private static String group(int n, char sep) {
        String s = String.valueOf(n);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A separator goes before every third digit counted from the right: 1234567 with ',' →
            // "1,234,567"; 999 → "999".
            if (i > 0 && (s.length() - i) % 3 == 0) {
                out.append(sep);
            }
            out.append(s.charAt(i));
        }
        return out.toString();
    }

}
