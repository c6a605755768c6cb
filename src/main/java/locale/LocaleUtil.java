package locale;

import java.util.Locale;

import app.i18n.Localization;

/**
 * The locale the app speaks, as an id like "en" or "uk": the chosen language, else the system
 * locale, else the JVM default.
 */
public final class LocaleUtil {
    private LocaleUtil() {
    }

    public static String getLocale() {
        String language = Localization.INSTANCE.getLanguage();
        if (language != null) return language;
        String system = Localization.INSTANCE.getSystemLocale();
        if (system != null) return system;
        return Locale.getDefault().toString();
    }
}
