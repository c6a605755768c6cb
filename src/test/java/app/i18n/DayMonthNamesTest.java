/*
 * Installs a zh translation table that maps each English day name to a two-character name, then
 * switches the language and the system locale to zh. The test checks that the first short day name
 * is the whole translated name. The @After step clears both settings, removes the table and
 * invalidates the cached names, so later tests see the default language.
 */
package app.i18n;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class DayMonthNamesTest {
    @After
    public void reset() {
        Localization.setLanguage(null);
        Localization.setSystemLocale(null);
        Localization.INSTANCE.getTranslations().remove("zh");
        DayMonthNames.invalidate();
    }

    @Test
    public void dayNamesShorterThanThreeCharactersAreTheirOwnShortNames() {
        String[] english = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        String[] chinese = {"\u5468\u65e5", "\u5468\u4e00", "\u5468\u4e8c", "\u5468\u4e09", "\u5468\u56db", "\u5468\u4e94", "\u5468\u516d"};
        Map<String, String> zh = new HashMap<>();
        for (int i = 0; i < english.length; i++) zh.put(english[i], chinese[i]);
        Localization.INSTANCE.getTranslations().put("zh", zh);
        Localization.setSystemLocale("zh");
        Localization.setLanguage("zh");
        // Cached names built under the earlier language would otherwise be returned unchanged.
        DayMonthNames.invalidate();

        assertEquals("\u5468\u65e5", DayMonthNames.getShortDayNames().get(0));
    }
}
