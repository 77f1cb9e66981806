package com.talmevia.achievements.ui.aadmin.players;

import com.talmevia.achievements.service.players.AuditEntry;
import com.talmevia.achievements.service.players.PlayerOp;
import com.talmevia.achievements.ui.aadmin.AaUi;
import com.talmevia.achievements.ui.aadmin.AdminCtx;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Display strings shared by the tab, its modal and its audit log. */
final class PlayerText {

    /**
     * Both formatters use the server's default zone, fixed when the class loads, not the admin's
     * zone.
     */
    private static final DateTimeFormatter DATE_TIME =
        DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter DATE =
        DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault());

    private PlayerText() {
    }

    /** The achievement's display name, falling back to its raw id. */
    static String name(AdminCtx c, String id) {
        if (id == null) return "";
        String key = "achievements.name." + id;
        String t = c.t(key);
        // A blank result, or the key echoed back, counts as untranslated, so the raw id is shown.
        return t == null || t.isBlank() || t.equals(key) ? id : t;
    }

    /** A title's display name, falling back to its raw id. */
    static String title(AdminCtx c, String id) {
        if (id == null) return "";
        String key = "achievements.title." + id;
        String t = c.t(key);
        return t == null || t.isBlank() || t.equals(key) ? id : t;
    }

    /** Thousands separator that follows the admin's language, not the server's. */
    static String n(AdminCtx c, long value) {
        // Uses the admin's language tag, e.g. 12345 gives "12.345" for "de" and "12,345" for "en".
        // A null or unusable tag falls back to plain digits.
        try {
            return NumberFormat.getIntegerInstance(Locale.forLanguageTag(c.language())).format(value);
        } catch (RuntimeException ex) {
            return String.valueOf(value);
        }
    }

    /** "25.06.2026 14:31", or empty for no timestamp. */
    static String dateTime(long epochMillis) {
        // Zero or negative millis means "no timestamp" and gives an empty string.
        return epochMillis > 0 ? DATE_TIME.format(Instant.ofEpochMilli(epochMillis)) : "";
    }

    /** "25.06.2026". */
    static String date(long epochMillis) {
        return epochMillis > 0 ? DATE.format(Instant.ofEpochMilli(epochMillis)) : "";
    }

    /** Coarse "how long ago" for a timestamp. */
    static String ago(AdminCtx c, long epochMillis) {
        // A missing timestamp gets its own "unknown" text rather than a huge age.
        if (epochMillis <= 0) return c.t("aadmin.players.ago.unknown");
        PlayersModel.Ago a = PlayersModel.ago(epochMillis, System.currentTimeMillis());
        return c.t("aadmin.players.ago." + a.unit(), a.value());
    }

    /** One queued/performed operation as a sentence, with real names. */
    static String op(AdminCtx c, PlayerOp op) {
        if (op == null || op.kind() == null) return "";
        String ach = op.achievementId() != null ? name(c, op.achievementId()) : "";
        // Keys come from the lowercased enum name, e.g. GIVE_POINTS gives
        // "aadmin.players.op.give_points". Variants append _quiet, _cascade or _all.
        String base = "aadmin.players.op." + op.kind().name().toLowerCase(Locale.ROOT);
        return switch (op.kind()) {
            case GRANT -> c.t(op.quiet() ? base + "_quiet" : base, ach);
            case REVOKE -> c.t(op.cascade() ? base + "_cascade" : base, ach);
            case RESET, SET_TITLE -> c.t(base, ach);
            case SET_PROGRESS -> c.t(base, ach, op.amount());
            case GIVE_POINTS, TAKE_POINTS -> c.t(base, op.amount());
            // A null key is the deliver-all form built by PlayerModal for DELIVER_ALL.
            case DELIVER_PENDING -> c.t(op.key() == null ? base + "_all" : base);
            default -> c.t(base);
        };
    }

    /** "date · adminName · reason" from the log row's op. */
    static String logSub(AdminCtx c, AuditEntry row) {
        // dateTime() is empty for a missing time, so the text can then begin with the separator.
        StringBuilder s = new StringBuilder(dateTime(row.at()));
        PlayerOp op = row.op();
        if (op != null && op.adminName() != null) s.append(" \u00b7 ").append(op.adminName());
        if (op != null && op.reason() != null && !op.reason().isBlank()) {
            // The reason is cut to 46 characters to fit the log row.
            s.append(" \u00b7 ").append(AaUi.ellipsis(op.reason(), 46));
        }
        return s.toString();
    }

    /** The localized name of a state. */
    static String state(AdminCtx c, AuditEntry.State state) {
        return c.t("aadmin.players.state." + state.name().toLowerCase(Locale.ROOT));
    }

    /** The accent colour for a state. */
    static String stateColor(AuditEntry.State state) {
        return switch (state) {
            case APPLIED -> "#43c98bff";
            case QUEUED -> "#e0a23cff";
            case FAILED -> "#f18da0ff";
            // Any state without its own colour falls back to grey.
            default -> "#938f86ff";
        };
    }

    /** The darker line colour for a state. */
    static String stateLine(AuditEntry.State state) {
        return switch (state) {
            case APPLIED -> "#24513cff";
            case QUEUED -> "#6a4e1cff";
            case FAILED -> "#9a3346ff";
            default -> "#2a3240ff";
        };
    }

    /** A formatted stat value: hours+minutes for playtime, a plain count
     *  otherwise. */
    static String statValue(AdminCtx c, String statId, long value) {
        // Playtime is split into hours and minutes. Only the hours go through the locale
        // separator.
        if ("playtime_minutes".equals(statId)) {
            long[] hm = PlayersModel.hoursMinutes(value);
            return c.t("aadmin.players.stat.hm", n(c, hm[0]), hm[1]);
        }
        return n(c, value);
    }
}
