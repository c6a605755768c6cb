/*
 * Chooses the UI language and loads its translated strings. applyLocale maps a device locale to a
 * code, falls back to "en" if it is unsupported, and stores the result as Localization's system
 * locale and language. It then parses the raw locale JSON resource into Localization.translations
 * and invalidates cached day and month names.
 */
package app.core

import android.content.res.Configuration
import app.config2.LogEntry
import app.device2.Assertions
import app.host.LocaleLoadTask
import app.host.LocationHostModel
import app.i18n.DayMonthNames
import app.i18n.Localization
import core.AppContext
import app.config2.Log2
import org.json.JSONException
import org.json.JSONObject
import rs.lib.json.JsonUtil
import yo.app.R
import java.io.IOException
import java.io.InputStream
import java.util.HashMap
import java.util.Locale

class LocaleManager {

  private var currentLocale: Locale = Locale.getDefault()

  init {
    Localization.loadTask = LocaleLoadTask()
  }

  private fun applyLocale(locale: Locale) {
    val systemLocale = Localization.resolveLocale(locale.language, locale.country)
    val systemLanguage = Localization.toLanguageCode(systemLocale)
    // The support check uses the language code, but a supported result keeps the resolved locale
    // value; any code outside LocationHostModel.supportedLocales becomes "en".
    val systemLocale2 = if (arrayListOf(*LocationHostModel.supportedLocales).indexOf(systemLanguage) == -1) "en" else systemLocale
    Localization.systemLocale = systemLocale2
    Localization.language = systemLocale2

    // load locale strings
    val stream: InputStream = AppContext.system.context.resources.openRawResource(R.raw.locale)
    loadLocaleStrings(stream, systemLocale2)
    // Set after loading so the next onConfigurationChanged compares against the locale actually
    // applied.
    currentLocale = locale
    DayMonthNames.invalidate()
  }

  /**
   * Converts JSON locale string object to Map
   */
  @Throws(JSONException::class)
  private fun parseStrings(obj: JSONObject): Map<String, String> {
    val result: MutableMap<String, String> = HashMap()
    val iter: Iterator<String?> = obj.keys()
    var key: String
    var value: Any
    while (iter.hasNext()) {
      key = iter.next() as String
      value = obj[key]
      // Only string values are kept; numbers, nested objects and other JSON types are skipped.
      val stringValue = if (value is String) value else null
      stringValue ?: continue
      result[key] = stringValue
    }
    return result
  }

  fun onConfigurationChanged(newConfig: Configuration) {
    val locale = newConfig.locale
    // Only the language is compared, so a country-only change such as en_US to en_GB does not
    // reload strings.
    if (!Assertions.isEqual(locale.language, currentLocale.language)) {
      applyLocale(locale)
    }
  }

  fun load(stream: InputStream?, locale: String) {
    loadLocaleStrings(stream, locale)
  }

  fun loadLocaleStrings(stream: InputStream?, locale: String) {
    var json: JSONObject?
    json = try {
      JsonUtil.readObject(stream)
    } catch (e: IOException) {
      LogEntry.reportError(e)
      null
    } catch (e: JSONException) {
      LogEntry.reportError(e)
      null
    }
    // A read or parse failure is reported and leaves any translations already loaded for this
    // locale unchanged.
    if (json == null) {
      Log2.info("locale was not found, locale=$locale")
      return
    }
    try {
      Localization.translations[locale] = parseStrings(json)
    } catch (e: JSONException) {
      LogEntry.reportError(e)
    }
  }

}
