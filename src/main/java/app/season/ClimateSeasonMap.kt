/*
 * Translates a season id from one climate to another through a nested table keyed by source
 * climate, then target climate, then season id. The table is built on first use and is only read
 * afterwards, so a season the target pair does not list comes back as null.
 */
package app.season

object ClimateSeasonMap {
    @JvmField
    var continentalClimate: String = "continental"
    @JvmField
    var mediterraneanClimate: String = "mediterranian"
    private var defaultClimate = "continental"
    /**
     * Only the two cross-climate pairs exist, so naming the same climate on both sides finds no
     * inner map. For example, going from continental to mediterranian turns both autumn and naked
     * into winter.
     */
    private val transitions: HashMap<String, HashMap<String, HashMap<String, String>>> by lazy {
        val result: HashMap<String, HashMap<String, HashMap<String, String>>> = hashMapOf()
        val continental: HashMap<String, HashMap<String, String>> = hashMapOf()

        val continentalT2MED: HashMap<String, String> = hashMapOf()
        continentalT2MED.put("winter", "winter")
        continentalT2MED.put("spring", "spring")
        continentalT2MED.put("summer", "summer")
        continentalT2MED.put("autumn", "winter")
        continentalT2MED.put("naked", "winter")
        continental.put("mediterranian", continentalT2MED)
        result.put("continental", continental)

        val mediterranian = hashMapOf<String, HashMap<String, String>>()
        result.put("mediterranian", mediterranian)

        val mediterraniasT2CON = hashMapOf<String, String>()
        mediterraniasT2CON.put("winter", "naked")
        mediterraniasT2CON.put("spring", "spring")
        mediterraniasT2CON.put("summer", "summer")
        mediterranian.put("continental", mediterraniasT2CON)

        result
    }

    @JvmStatic
    fun transitionSeason(fromClimate: String, toClimate: String, seasonId: String): String? {
        // An unknown fromClimate stops at the !! with a NullPointerException. A known fromClimate
        // with no entry for toClimate raises the RuntimeException. A missing seasonId returns
        // null, as autumn does from mediterranian.
        val to: HashMap<String, String> = transitions[fromClimate]!![toClimate]
                ?: throw RuntimeException("\"to\" climate map is null, fromClimate=" + fromClimate
                        + ", toClimate=" + toClimate + ", seasonId=" + seasonId)

        return to[seasonId]
    }
}
