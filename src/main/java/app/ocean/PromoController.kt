/*
 * Owns the promo scripts and the locale and location setup they rely on. Construction resets the
 * location manager, applies a fixed English metric locale and posts a recents refresh to the main
 * dispatcher. Scripts then call back into it for the app, the locale settings and weather JSON
 * assets. runNextScript cancels whatever script is running and starts the next one in the array,
 * wrapping to the first.
 */
package app.ocean

import app.config2.Dispatcher
import app.constants.LocaleCatalog
import app.constants.LocaleCatalog.LocaleInfo
import app.core.HostController
import app.file.FileUtils
import app.location.LocationManager
import app.main.AppBase
import kotlinx.serialization.json.JsonObject
import rs.lib.script.Script
import java.io.IOException

class PromoController(app: AppBase) {

    val app: AppBase = app

    private var scriptIndex = 0

    private var currentScript: Script? = null

    /**
     * Played in array order by runNextScript; with a single entry, each call restarts the same
     * scenario.
     */
    private val scripts: Array<Script> = arrayOf(
        OceanPromoScenario(this)
    )

    var settings: LocaleInfo

    init {
        val lm = app.model
        val locationController: LocationManager = lm.locationManager
        locationController.reset()

        val localeInfo = LocaleInfo()
        localeInfo.code = "en_uk"
        localeInfo.language = "en"
        localeInfo.region = "metric"
        settings = localeInfo

        LocaleCatalog.applyLocale(settings)

        val dispatcher = Dispatcher.main()
        dispatcher.post {
            val guiController = HostController.instance()
            val rm = guiController.model
            val locationManager = rm.locationManager
            locationManager.notifyRecentsChanged()
            locationManager.flushPendingUpdate()
        }
    }

    fun loadWeatherJson(name: String): JsonObject {
        // E.g. "currentForPromo" reads weather/currentForPromo.js.
        val path = "weather/" + name + ".js"

        val json =
            try {
                FileUtils.readJsonAsset(path)
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }

        // An IOException and a null result both end in a RuntimeException that names the path.
        return json
            ?: throw RuntimeException("json load error, path: " + path)
    }

    fun restart() {
        runNextScript()
    }

    fun runNextScript() {
        currentScript?.cancel()

        // Wraps before indexing, so the index never passes the end of the array.
        if (scriptIndex == scripts.size) {
            scriptIndex = 0
        }

        val s = scripts[scriptIndex]
        s.start()

        currentScript = s

        scriptIndex++
    }
}
