/*
 * Maps string country ids to short lowercase codes and marks some ids as special. Lookups go
 * straight to the public countryCodes map, while the special check reads a lazily built set that
 * isSpecialCountry widens by two ids tested inline. For example, isSpecialCountry("2077456")
 * misses the set, fails the first inline comparison and matches the second, so it returns true,
 * while containsSpecialCountry("2077456") alone returns false.
 */
package app.location

object CountryCodes {
    /**
     * Keys are the ids as strings, so callers must pass digits with no prefix. Several keys can
     * share one code: five ids here all map to "gb". An unknown id yields null from the map, and
     * since the map is a public mutable HashMap, entries can be changed at runtime by any caller.
     */
    val countryCodes: HashMap<String, String> =
        hashMapOf(
            "2077456" to "au",
            "290557" to "ae",
            "3865483" to "ar",
            "2782113" to "at",
            "587116" to "az",
            "630336" to "be",
            "732800" to "bg",
            "3469034" to "br",
            "6251999" to "ca",
            "2658434" to "ch",
            "3895114" to "cl",
            "1814991" to "cn",
            "3077311" to "cs",
            "3562981" to "cu",
            "2921044" to "de",
            "2623032" to "dk",
            "357994" to "eg",
            "390903" to "el",
            "2510769" to "es",
            "453733" to "et",
            "660013" to "fi",
            "3017382" to "fr",
            "2635167" to "gb",
            "6269131" to "gb",
            "2638360" to "gb",
            "2634895" to "gb",
            "2641364" to "gb",
            "3202326" to "hr",
            "719819" to "hu",
            "2963597" to "ie",
            "294640" to "il",
            "1269750" to "in",
            "99237" to "iq",
            "130758" to "ir",
            "2629691" to "is",
            "3175395" to "it",
            "1861060" to "ja",
            "614540" to "ka",
            "1527747" to "kg",
            "1522867" to "kk",
            "1835841" to "ko",
            "272103" to "lb",
            "3042058" to "li",
            "1227603" to "lk",
            "597427" to "lt",
            "2960313" to "lu",
            "458258" to "lv",
            "2542007" to "ma",
            "2993457" to "mc",
            "3194884" to "me",
            "718075" to "mk",
            "2029969" to "mn",
            "617790" to "mo",
            "3996063" to "mx",
            "1733045" to "my",
            "2750405" to "nl",
            "3144096" to "no",
            "2186224" to "nz",
            "3932488" to "pe",
            "798544" to "pl",
            "2264397" to "pt",
            "289688" to "qa",
            "798549" to "ro",
            "2017370" to "ru",
            "3057568" to "sk",
            "3190538" to "sl",
            "6290252" to "sp",
            "2661886" to "sv",
            "1220409" to "tg",
            "1605651" to "th",
            "1218197" to "tk",
            "2464470" to "tn",
            "298795" to "tr",
            "1512440" to "uz",
            "690791" to "uk",
            "3573591" to "tt",
        )

    /**
     * Built on first access through lazy, which by default synchronizes that first build, and
     * reused afterwards. Membership does not depend on countryCodes: "2802361" is in this set but
     * has no entry in the map, so a special id need not have a country code.
     */
    private val specialCountryIds: HashSet<String> by lazy {
        // Repeated ids in the list would collapse into one set entry. A lookup with null finds
        // nothing and returns false.
        HashSet<String>(
            listOf(
                "2635167", // UK
                "2634895",
                "2638360",
                "2641364",
                "6269131",
                "2963597", // Ireland
                "2921044", // Germany
                "3017382", // France
                "2750405", // Netherlands
                "2802361",
                "2960313", // Luxembourg
                "2510769", // Spain
                "2658434", // Switzerland
                "3190538", // Slovenia
                "660013", // Finland
                "2661886", // Sweden
                "3144096", // Norway
                "2623032", // Denmark
                "453733",
            ),
        )
    }

    /**
     * Whether the geoname id is in the special country set.
     */
    @JvmStatic
    fun containsSpecialCountry(geonameId: String?): Boolean = specialCountryIds.contains(geonameId)

    /**
     * The special country set plus Japan and Australia.
     */
    @JvmStatic
    fun isSpecialCountry(countryId: String): Boolean =
        (
            containsSpecialCountry(countryId) ||
                "1861060" == countryId || // Japan
                "2077456" == countryId // Australia
        )
}
