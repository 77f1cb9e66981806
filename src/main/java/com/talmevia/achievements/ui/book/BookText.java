package com.talmevia.achievements.ui.book;

import com.talmevia.achievements.AchievementPlugin;
import com.talmevia.achievements.kslang.KsLang;
import com.talmevia.achievements.service.AchievementService;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

/**
 * Every piece of text the book shows. Static chrome lives in the
 * {@code achievements.book.*} keys and dynamic sentences are formatted
 * around them. Achievement/category/title text is looked up through the
 * plugin's localization.
 */
public final class BookText {

    /**
     * The server's default zone, not the viewer's. Every date, time and today/yesterday split uses
     * it.
     */
    private static final ZoneId ZONE = ZoneId.systemDefault();

    private BookText() {
    }

    /** Raw key lookup through the plugin; falls back to the key itself. */
    public static String raw(String fullKey) {
        AchievementPlugin plugin = AchievementPlugin.getInstance();
        AchievementService service = plugin != null ? plugin.getService() : null;
        if (service == null) {
            return fullKey;
        }
        // Looked up without a player. A null result falls back to the key, so a missing
        // translation shows as its key text.
        String value = service.getLocalized(null, fullKey);
        return value != null ? value : fullKey;
    }

    /** A book chrome string, optionally with {0} {1} substitutions. */
    public static String t(String key, Object... args) {
        // Only book chrome gets this prefix. Achievement, title and category text use their own
        // prefixes below.
        return format(raw("achievements.book." + key), args);
    }

    /** A tracker-HUD string. */
    public static String hud(String key, Object... args) {
        return format(raw("achievements.tracker." + key), args);
    }

    public static String format(String template, Object... args) {
        if (template == null) {
            return "";
        }
        String out = template;
        // Placeholders are replaced in index order on the growing string, so an argument
        // containing "{1}" is itself replaced by the next argument. Placeholders with no argument
        // stay literal.
        for (int i = 0; i < args.length; i++) {
            out = out.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return out;
    }

    /** Substitute placeholders by name instead of by position. */
    public static String named(String template, Map<String, String> args) {
        if (template == null) {
            return "";
        }
        if (args == null || args.isEmpty()) {
            return template;
        }
        String out = template;
        for (Map.Entry<String, String> e : args.entrySet()) {
            if (e.getKey() == null) {
                continue;
            }
            // A null value blanks its placeholder. A placeholder with no map entry stays as
            // literal text.
            out = out.replace("{" + e.getKey() + "}", e.getValue() == null ? "" : e.getValue());
        }
        return out;
    }

    /** Localized achievement name/description/category/title. */
    public static String name(String achievementId) {
        return achievementId == null ? "" : raw("achievements.name." + achievementId);
    }

    public static String desc(String achievementId) {
        return achievementId == null ? "" : raw("achievements.desc." + achievementId);
    }

    public static String title(String titleId) {
        return titleId == null ? "" : raw("achievements.title." + titleId);
    }

    public static String category(String categoryId) {
        return categoryId == null ? "" : raw("achievements.book.cat." + categoryId);
    }

    public static String difficulty(String difficulty) {
        return t("diff." + BookModel.difficultyKey(difficulty));
    }

    public static String lang() {
        String lang = KsLang.getCurrentLanguage();
        // Falls back to en-US when no current language is set.
        return lang != null ? lang : "en-US";
    }

    public static Locale locale() {
        return BookModel.localeOf(lang());
    }

    public static String n(long value) {
        return BookModel.formatNumber(value, locale());
    }

    /** A share sentence, localized per the viewer's language. */
    public static String share(int percentTenths) {
        return t("percent", BookModel.percentTenths(percentTenths, locale()));
    }

    public static String date(long millis) {
        try {
            DateTimeFormatter f = DateTimeFormatter.ofPattern(t("date_pattern"), locale());
            return f.format(Instant.ofEpochMilli(millis).atZone(ZONE));
        } catch (IllegalArgumentException badPattern) {
            // The date pattern is the one piece of chrome that is NOT plain text,
            // so a broken translation would otherwise throw deep inside a render.
            return DateTimeFormatter.ofPattern("dd.MM.", Locale.ROOT)
                    .format(Instant.ofEpochMilli(millis).atZone(ZONE));
        }
    }

    public static String when(long millis) {
        // Zero or a negative value means no timestamp, so nothing is shown.
        if (millis <= 0L) {
            return "";
        }
        ZonedDateTime at = Instant.ofEpochMilli(millis).atZone(ZONE);
        String time = BookModel.twoDigits(at.getHour()) + ":" + BookModel.twoDigits(at.getMinute());
        // Today and yesterday are judged against the current clock in the same zone used for the
        // hour and minute.
        return switch (BookModel.dayOf(millis, System.currentTimeMillis(), ZONE)) {
            case TODAY -> t("time.today", time);
            case YESTERDAY -> t("time.yesterday", time);
            case OLDER -> t("time.date", date(millis), time);
        };
    }
}
