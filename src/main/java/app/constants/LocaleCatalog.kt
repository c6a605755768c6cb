/*
 * Builds a lazily created catalog of locales, each with its own table of city names, and applies a
 * chosen entry to the app. The first read of cities runs buildLocales once. applyLocale loads the
 * localization resource for an entry's language (or its code), records that language and clears
 * the cached day and month names. It then posts the unit system and clock pattern to the
 * dispatcher returned by Dispatcher.getMain(). When a locale has no name for a key,
 * LocaleInfo.getCityName falls back to a shared default table.
 */
package app.constants

import core.AppContext
import app.core.HostController
import app.i18n.DayMonthNames
import app.i18n.Localization
import app.config2.Dispatcher
import app.config2.Log2
import app.datetime.ClockFormatter
import app.datetime.DateFormatter
import data.UnitFormatter
import yo.app.R

object LocaleCatalog {

  /**
   * Kotlin's default lazy is synchronized, so buildLocales runs only once. The Arabic entry
   * depends on Localization.isRtlLayout at that first read, so later changes to that flag do not
   * change the list.
   */
  val cities: ArrayList<LocaleInfo> by lazy { buildLocales() }

  @Suppress("UnnecessaryVariable")
  private fun buildLocales(): ArrayList<LocaleInfo> {
    // Entries are appended in the order they are declared, and that is the order callers see in
    // cities. Each run block scopes its own locale val, which lets every block reuse the name.
    val locales = ArrayList<LocaleInfo>()

    run {
      val locale = LocaleInfo()
      locale.code = "en"
      // applyLocale prefers language over code. So "en", "en_us", "en_australia" and "en_canada"
      // all load the "en" resource, while entries that leave language null, such as "ru", use
      // their code instead.
      locale.language = "en"
      // Names are keyed by string ids, and any id left unset here falls back to defaultCityNames.
      // For example, "en" sets no "4", so getCityName("4") yields "Tokyo".
      locale.names.put("0", "Oxford")
      locale.names.put("8", "London")
      // Only key "8" is ever filled in years across these entries.
      locale.years.put("8", "1717")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "ru"
      locale.names.put("0", "Екатеринбург")
      locale.names.put("2", "Нью-Йорк")
      locale.names.put("3", "Бали")
      locale.names.put("4", "Токио")
      locale.names.put("5", "Прага")
      locale.names.put("6", "\u041c\u0430\u043d\u0441\u0444\u0438\u043b\u0434")
      locale.names.put("7", "Инсбрук")
      locale.names.put("8", "Москва")
      locale.years.put("8", "1080")
      locale.names.put("9", "Екатеринбург")
      locale.names.put("10", "Екатеринбург")
      locale.names.put("11", "Екатеринбург")
      // region becomes the unit system in applyLocale. Here "russia" is passed on, while entries
      // with no region get "metric".
      locale.region = "russia"
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      // Worked case: "en" picks the resource through language, "us" sets the unit system through
      // region, and the exact code "en_us" is the only one that selects the 12-hour clock.
      locale.code = "en_us"
      locale.language = "en"
      locale.names.put("0", "Harward")
      locale.names.put("3", "Hawaii")
      locale.names.put("8", "New York")
      locale.years.put("8", "640")
      locale.region = "us"
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "ja"
      locale.names.put("0", "京")
      locale.names.put("3", "バリ")
      locale.names.put("4", "東京都")
      locale.names.put("5", "プラハ")
      locale.names.put("8", "東京都")
      locale.years.put("8", "614")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "en_australia"
      locale.language = "en"
      locale.names.put("0", "Sydney")
      locale.names.put("3", "Perth")
      locale.names.put("8", "Melbourne")
      locale.years.put("8", "1879")
      // setDaylightSaving is called only for this entry.
      locale.setDaylightSaving(true)
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "en_canada"
      locale.language = "en"
      locale.names.put("0", "Osoyoos")
      locale.names.put("8", "Toronto")
      locale.years.put("8", "1930")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "fr_canada"
      locale.language = "fr"
      locale.names.put("0", "Quebec")
      locale.names.put("8", "Montreal")
      locale.years.put("8", "1867")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "de"
      locale.names.put("0", "München")
      locale.names.put("3", "Palma de Mallorca")
      locale.names.put("5", "Prag")
      locale.names.put("8", "München")
      locale.names.put("7", "Hamburg")
      locale.names.put("9", "Köln")
      locale.names.put("10", "Köln")
      locale.names.put("11", "Köln")
      locale.years.put("8", "266")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "fr"
      locale.names.put("0", "Bordeaux")
      locale.names.put("8", "Paris")
      locale.years.put("8", "1061")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "it"
      locale.names.put("0", "Bolzano")
      locale.names.put("5", "Praga")
      locale.names.put("8", "Firenze")
      locale.years.put("8", "445")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "da"
      locale.names.put("0", "København")
      locale.names.put("5", "Prag")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "fi"
      locale.names.put("0", "Lappeenranta")
      locale.names.put("5", "Praha")
      locale.names.put("8", "Helsingfors")
      locale.years.put("8", "1850")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "no"
      locale.names.put("0", "Tromsø")
      locale.names.put("5", "Praha")
      locale.names.put("8", "Bergen")
      locale.years.put("8", "1966")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "sv"
      locale.names.put("0", "Vettershaga")
      locale.names.put("5", "Prag")
      locale.names.put("8", "Stockholm")
      locale.years.put("8", "1985")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "pt"
      locale.names.put("0", "Tóquio")
      locale.names.put("5", "Praga")
      locale.names.put("8", "Porto")
      locale.years.put("8", "1919")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "pt_br"
      locale.language = "pt"
      locale.names.put("0", "Gramado")
      locale.names.put("3", "Bonito")
      locale.names.put("5", "Praga")
      locale.names.put("8", "Rio")
      locale.years.put("8", "1938")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "nl"
      locale.names.put("0", "De Bilt")
      locale.names.put("4", "Tokio")
      locale.names.put("5", "Praag")
      locale.names.put("8", "Amsterdam")
      locale.years.put("8", "1824")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "es"
      locale.names.put("0", "Huesca. Pirineo Aragonés")
      locale.names.put("5", "Praag")
      locale.names.put("8", "Barcelona")
      locale.years.put("8", "519")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "tr"
      locale.names.put("0", "İstanbul")
      locale.names.put("3", "Antalya")
      locale.names.put("5", "Prag")
      locale.names.put("8", "İstanbul")
      locale.years.put("8", "955")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "chs"
      locale.names.put("0", "北京")
      locale.names.put("3", "上海")
      locale.names.put("5", "布拉格")
      locale.names.put("8", "北京")
      locale.years.put("8", "1825")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "ko"
      locale.names.put("0", "서울")
      locale.names.put("5", "프라하")
      locale.names.put("8", "서울")
      locale.years.put("8", "925")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "el"
      locale.names.put("0", "Αθήνα")
      locale.names.put("3", "Κρήτης")
      locale.names.put("5", "Πράγα")
      locale.names.put("8", "Αθήνα")
      locale.years.put("8", "1793")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "cs"
      locale.names.put("0", "Karlovy Vary")
      locale.names.put("5", "Praha")
      locale.names.put("8", "Praha")
      locale.years.put("8", "495")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "sk"
      locale.names.put("0", "Bratislava")
      locale.names.put("3", "Bali")
      locale.names.put("5", "Praha")
      locale.names.put("8", "Bratislava")
      locale.years.put("8", "1773")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "pl"
      locale.names.put("0", "Warszawa")
      locale.names.put("3", "Bali")
      locale.names.put("5", "Kraków")
      locale.names.put("8", "Warszawa")
      locale.years.put("8", "914")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "bg"
      locale.names.put("0", "София")
      locale.names.put("3", "Варна")
      locale.names.put("5", "Прага")
      locale.names.put("8", "София")
      locale.years.put("8", "1855")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "hu"
      locale.names.put("0", "Budapest")
      locale.names.put("3", "Bali")
      locale.names.put("5", "Prága")
      locale.names.put("8", "Budapest")
      locale.years.put("8", "989")
      locales.add(locale)
    }

    run {
      val locale = LocaleInfo()
      locale.code = "uk"
      locale.names.put("0", "Николаев")
      locale.names.put("3", "Одеса")
      locale.names.put("4", "Токіо")
      locale.names.put("5", "Прага")
      locale.names.put("6", "Иннсбрук")
      locale.names.put("8", "Київ")
      locale.years.put("8", "580")
      locales.add(locale)
    }

    // This entry is added only when isRtlLayout is true at the moment the lazy list is first
    // built.
    if (Localization.isRtlLayout) {
      val locale = LocaleInfo()
      locale.code = "ar"
      locale.names.put("0", "أكسفورد")
      locale.names.put("3", "شرم الشيخ")
      locale.names.put("4", "طوكيو")
      locale.names.put("5", "براغ")
      locale.names.put("6", "انسبروك")
      locale.names.put("8", "Dubai")
      locale.years.put("8", "1910")
      locales.add(locale)
    }

    return locales
  }

  @JvmStatic
  fun applyLocale(localeInfo: LocaleInfo) {
    // language wins over code when both are set. If both are null, checkNotNull throws
    // IllegalStateException before any state changes.
    val localeName = checkNotNull(localeInfo.language ?: localeInfo.code)
    val context = AppContext.instance.context
    // This initial value is always replaced by the looked-up id before the resource is opened.
    var resourceId = R.raw.locale
    val resources = LocaleResources.resourceIds

    @Suppress("UnnecessaryVariable")
    val key = localeName

    @Suppress("SpellCheckingInspection")
    val fid = resources[key]
    if (fid == null) {
      Log2.i("locale not found, $localeName")
      return
    }
    // The map value is converted with toInt() to get the raw resource id. An unknown id makes
    // openRawResource throw Resources.NotFoundException.
    resourceId = fid.toInt()
    val stream = context.resources.openRawResource(resourceId)

    val localization = HostController.getInstance().configHandler
    // Strings are loaded before Localization.language is set. Code that reacts to the language
    // therefore sees the new strings already in place.
    localization.load(stream, localeName)
    Localization.language = localeName
    // Clearing the cache forces day and month names to be rebuilt in the new language the next
    // time they are read.
    DayMonthNames.invalidate()

    // A null region maps to "metric". For example, "de" gives "metric" and "ru" gives "russia".
    val units = localeInfo.region ?: "metric"

    val dispatcher = Dispatcher.getMain()
    // Everything in this block runs later in the posted callback, not inline. The resource load
    // and language change above take effect before units and clock format do.
    dispatcher.post {
      UnitFormatter.setUnitSystem(units)

      val formatter = DateFormatter.Companion
      // The 24-hour pattern is the default for every locale except the one matched below.
      val clock = formatter.fromPattern("H:mm:ss")

      var use12 = false
      // The match is on code, not language. So "en_canada" and "en_australia" keep "H:mm:ss" even
      // though they share the "en" language with "en_us".
      if (localeInfo.code == "en_us") {
        use12 = true
      }

      // checkNotNull throws if fromPattern returns null, so ClockFormatter never receives a null
      // format.
      val activePattern =
          checkNotNull(if (use12) formatter.fromPattern("h:mm:ss") else clock)

      ClockFormatter.setFormat(activePattern)
    }
  }

  /**
   * Holds one catalog entry. code identifies it, language selects the resource file, region
   * selects the unit system, and names and years map string ids to display text.
   */
  class LocaleInfo {
    @JvmField
    var code: String? = null
    @JvmField
    var language: String? = null
    @JvmField
    var region: String? = null

    /**
     * Declared as LinkedHashMap, so iteration follows insertion order. In "de", for instance, "8"
     * comes before "7".
     */
    var names: MutableMap<String, String> = LinkedHashMap()
    var years: MutableMap<String, String> = LinkedHashMap()

    /**
     * Looks up the id in this locale's names first, then in defaultCityNames. If neither has it,
     * checkNotNull throws IllegalStateException. For example, "ja" with "5" gives "プラハ", "ja" with
     * "6" gives "Mansfield", and an id present in neither table throws.
     */
    fun getCityName(shotId: String): String {
      var name = names[shotId]
      if (name == null) {
        name = defaultCityNames[shotId]
      }
      return checkNotNull(name)
    }

    @Suppress("UNUSED_PARAMETER")
    fun setDaylightSaving(isDaylightSavings: Boolean) {

    }

    companion object {
      /**
       * This fallback table is shared by every LocaleInfo and is read-only. It covers ids "0"
       * through "12" plus "ocean_sunrise".
       */
      private val defaultCityNames = mapOf(
          "0" to "Oxford",
          "1" to "Oxford",
          "2" to "New York",
          "3" to "Bali",
          "4" to "Tokyo",
          "5" to "Prague",
          "6" to "Mansfield",
          "7" to "Innsbruck",
          "8" to "New York",
          "9" to "Budapest",
          "10" to "Oxford",
          "11" to "Oxford",
          "12" to "Prague",
          "ocean_sunrise" to "Atlantic Ocean"
      )
    }
  }
}
