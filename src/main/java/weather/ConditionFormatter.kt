/*
 * Turns comma-separated weather condition text into localized text, caching each result under its
 * whole input string. translate registers a language listener on its first call, then serves from
 * the cache or calls translateList. translateList splits on commas and passes each part to
 * translateCondition. translateCondition strips a leading intensity word, a leading descriptor, a
 * trailing "In Vicinity" and a trailing shower word, and maps the remainder through conditionMap.
 * It then rebuilds the text as intensity, descriptor, core, shower, vicinity. For example, "Light
 * Rain Showers In Vicinity" becomes the translations of Light, Rain, Shower and In Vicinity, in
 * that order.
 */
package weather

import app.i18n.Localization
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

object ConditionFormatter {
    /**
     * Keyed by the full input passed to translate, so "Rain, Fog" and "Rain" are cached
     * separately; emptied whenever the language changes.
     */
    private val cache: HashMap<String, String> = HashMap()

    /**
     * inVicinityText is matched against the input, while inVicinityKey is the key passed to
     * translation.
     */
    private var inVicinityText: String = "In Vicinity"
    private var inVicinityKey: String = "In Vicinity"

    private val intensityMap: Map<String, String>
        get() = intensityMapLazy.value
    
    /**
     * Each lookup table is built on its first access through its getter, so Localization is not
     * touched until a condition is actually formatted.
     */
    private val intensityMapLazy: Lazy<Map<String, String>> = lazy {
        hashMapOf<String, String>().apply {
            put("Light", "Light")
            put("Heavy", "Heavy")
        }
    }
    
    private val descriptorMap: Map<String, String>
        get() = descriptorMapLazy.value
    
    private val descriptorMapLazy: Lazy<Map<String, String>> = lazy {
        hashMapOf<String, String>().apply {
            put("Shallow", "Shallow")
            put("Partial", "Partial")
            put("Patches", "Patches")
            put("Freezing", "Freezing")
            put("Blowing", "Blowing")
            put("Low Drifting", "Low Drifting")
        }
    }
    
    private val showerMap: Map<String, String>
        get() = showerMapLazy.value

    private val showerMapLazy: Lazy<Map<String, String>> = lazy {
        hashMapOf<String, String>().apply {
            put("Showers", "Shower")
            put("Drizzle", "Drizzle")
        }
    }
    
    private val conditionMap: Map<String, String>
        get() = conditionMapLazy.value
    
    /**
     * Several inputs share one translation key: Overcast gives Cloudy, and both "Thunderstorm
     * Rain" and "Thunderstorms and Rain" give "Rain And Thunder"; a remainder missing from this
     * map is returned untranslated.
     */
    private val conditionMapLazy: Lazy<Map<String, String>> = lazy {
        hashMapOf<String, String>().apply {
            put("Clear", "Clear")
            put("Fair", "Fair")
            put("Cloudy", "Cloudy")
            put("Overcast", "Cloudy")
            put("Rain", "Rain")
            put("Sleet", "Sleet")
            put("Snow", "Snow")
            put("Showers", "Shower")
            put("Hail", "Hail")
            put("Thunderstorm", "Thunderstorm")
            put("Fog", "Fog")
            put("Mist", "Mist")
            put("Smoke", "Smoke")
            put("Sand", "Sand")
            put("Haze", "Haze")
            put("Spray", "Spray")
            put("Drizzle", "Drizzle")
            put("Snow And Thunder", "Snow And Thunder")
            put("Thunderstorm Rain", "Rain And Thunder")
            put("Thunderstorms and Rain", "Rain And Thunder")
            put("Sleet Showers", "Sleet Showers")
            put("Snow Showers", "Snow Showers")
            put("Partly Cloudy", "Partly Cloudy")
            put("Mostly Cloudy", "Mostly Cloudy")
            put("Showers With Thunder", "Shower With Thunder")
            put("Rain And Thunder", "Rain And Thunder")
            put("Snow Grains", "Snow Grains")
            put("Ice Crystals", "Ice Crystals")
            put("Ice Pellets", "Ice Pellets")
            put("Small Hail", "Small Hail")
            put("Unknown Precipitation", "Unknown Precipitation")
            put("Volkanic Ash", "Volkanic Ash")
            put("Widespread Dust Haze", "Widespread Dust Haze")
            put("Well Developed Dust / Sand Whirls", "Sand Whirls")
            put("Scattered Clouds", "Scattered Clouds")
        }
    }
    
    private var cacheClearListener: EventListener<Event>? = null

    fun translate(text: String): String {
        // The listener is created and added only once per process, on the first translate call, so
        // entries already cached in the old language are dropped when the language changes.
        if (cacheClearListener == null) {
            cacheClearListener = object : EventListener<Event> {
                override fun onEvent(event: Event) {
                    cache.clear()
                }
            }
            Localization.languageListeners.add2(cacheClearListener!!)
        }

        // A cached value is returned without reprocessing; on a miss the computed text is stored
        // before returning.
        var result = cache[text]
        if (result == null) {
            result = translateList(text)
            cache[text] = result
        }
        return result
    }

    private fun translateList(s: String): String {
        val array = s.split(",")
        var res = ""
        for (i in 0 until array.size) {
            val condition = translateCondition(array[i])
            // A separator is added only once res is non-empty, so leading parts that translate to
            // empty text add nothing: ",Rain" yields just the translation of Rain.
            if ("" != res) {
                res += ", "
            }
            res += condition
        }
        return res
    }

    // Splits off intensity, descriptor, vicinity and shower parts, then translates the remaining condition.
    private fun translateCondition(s1: String): String {
        var intensityWord: String? = null
        var descriptorWord: String? = null
        var inVicinityWord: String? = null
        var showerWord: String? = null

        // Trimming drops spaces and every control character at or below the space code, so " Rain"
        // after a comma matches "Rain".
        var s = s1.trim { it <= ' ' }

        var condition: String? = null
        // Only a match at index 0 counts, and the first matching key ends the loop, so at most one
        // intensity word and one descriptor are taken, in that order: "Heavy Freezing Rain" loses
        // Heavy first, then Freezing.
        val iterator = intensityMap.keys.iterator()
        while (iterator.hasNext()) {
            val key = iterator.next()
            if (s.indexOf(key) == 0) {
                intensityWord = intensityMap[key]
                intensityWord = Localization.translate(intensityWord!!)
                s = s.substring(key.length).trim { it <= ' ' }
                break
            }
        }
        val iterator2 = descriptorMap.keys.iterator()
        while (iterator2.hasNext()) {
            val key = iterator2.next()
            if (s.indexOf(key) == 0) {
                descriptorWord = descriptorMap[key]
                descriptorWord = Localization.translate(descriptorWord!!)
                s = s.substring(key.length).trim { it <= ' ' }
                break
            }
        }
        var index = s.lastIndexOf(inVicinityText)
        // The index != -1 check matters when s is one character shorter than the suffix: for a
        // 10-character s, lastIndexOf gives -1 and 10 - 11 is also -1.
        if (index == s.length - inVicinityText.length && index != -1) {
            inVicinityWord = Localization.translate(inVicinityKey)
            s = s.substring(0, index).trim { it <= ' ' }
        }

        val iterator3 = showerMap.keys.iterator()
        while (iterator3.hasNext()) {
            val key: String = iterator3.next()
            index = s.lastIndexOf(key)
            // Same suffix test as for vicinity; "Snow Showers" is kept whole so that it reaches
            // its own conditionMap entry.
            if (index == s.length - key.length && index != -1 && "Snow Showers" != s) {
                // A shower word at index 0 is not split off, so a bare "Showers" or "Drizzle"
                // stays as the core condition and is mapped through conditionMap.
                if (index != 0) {
                    showerWord = showerMap[key]
                    showerWord = Localization.translate(showerWord!!)
                    s = s.substring(0, index).trim { it <= ' ' }
                    break
                }
            }
        }

        var localized = conditionMap[s]
        if (localized != null) {
            condition = Localization.translate(localized)
        }
        if (condition != null) s = condition

        // Words are joined with single spaces, and empty parts are skipped; if nothing was
        // stripped, the result is just the translated or original core.
        var result = ""
        if (intensityWord != null) {
            result += "$intensityWord "
        }
        if (descriptorWord != null) {
            result += "$descriptorWord "
        }
        result += s
        if (showerWord != null) {
            result += " $showerWord"
        }
        if (inVicinityWord != null) {
            result += " $inVicinityWord"
        }
        return result
    }


}
