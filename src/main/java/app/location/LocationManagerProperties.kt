package app.location

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Stored properties of the location manager (the "location" record of the json map table).
 */
class LocationManagerProperties {
    /**
     * True when no location was stored yet, the app's first launch.
     */
    var isFirstLaunch = false

    /**
     * True once the location onboarding was shown.
     */
    var onboardingDone = false

    fun readJson(json: JsonObject?) {
        if (json == null) return
        onboardingDone = JsonUtils.getBoolean(json, "onboardingDone", false)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtils.putBoolean(map, "onboardingDone", onboardingDone, false)
    }
}
