/*
 * Picks the UI locale from the device default and loads locale strings: English always, then the
 * resolved locale's strings on top when the language is not English. The resolved id is published
 * to Localization only in doFinish, after doRun has loaded the strings.
 */
package app.host

import app.config2.DebugFlags
import app.config2.Log2
import app.core.HostController
import app.i18n.Localization
import core.AppContext
import rs.lib.task2.TaskEvent
import rs.lib.task.ThreadTask
import yo.app.R
import java.util.Locale

class LocaleLoadTask : ThreadTask<Any>() {
    private lateinit var localeId: String
    private var languageCode: String? = null

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        Localization.systemLocale = localeId
        Localization.language = localeId
    }

    override fun doRun() {
        val locale = Locale.getDefault()
        val language = locale.language
        val country = locale.country

        localeId = Localization.resolveLocale(language, country)
        languageCode = Localization.toLanguageCode(localeId)
        // Codes missing from supportedLocales fall back to English, which also makes the second
        // load below skip.
        if (!LocationHostModel.supportedLocales.contains(languageCode)) {
            localeId = "en"
            languageCode = "en"
        }

        val androidContext = AppContext.Instance.app.context

        var stream = androidContext.resources.openRawResource(R.raw.locale_en)
        HostController.instance.configHandler.loadLocaleStrings(stream, "en")

        if (!DebugFlags.verbose) {
            Log2.info("locale lang=$languageCode")
        }
        if (languageCode != null && languageCode != "en") {
            stream = androidContext.resources.openRawResource(R.raw.locale)
            HostController.instance.configHandler.loadLocaleStrings(stream, localeId)
        }
    }
}
