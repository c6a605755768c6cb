package yo.lib.gl.stage.landscape.parts

import app.config2.Log2
import app.landscape4.LandscapeDelta
import app.season.ClimateSeasonMap
import yo.lib.gl.stage.IHitPointChecker
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Class to handle landscape season books for the particular site (landscape) view.
 */
abstract class SeasonBook @JvmOverloads constructor(name: String?, id: String? = null): LandscapePart(name, id), IHitPointChecker {
    @JvmField
    protected var seasonId: String? = null
    @JvmField
    var assetsDir: String? = null

    /**
     * Debug helper. If set, season book treats it as the current season id.
     */
    var debugSeasonId: String? = null

    /**
     * Content is managed by the subclass, so the base does not create a content container.
     */
    init {
        this.isAutoContentContainer = false
    }

    /**
     * Called after possible season changes
     */
    private fun onPossibleSeasonChange() {
        doPossibleSeasonChange()
    }

    private fun resolveLandscapeSeasonId(defaultSeasonId: String): String {
        val climateId = landscape.climateId
        // Without a climate id the model season is used unchanged; an unmapped climate also falls
        // back to it.
        if (climateId == null) return defaultSeasonId
        return ClimateSeasonMap.transitionSeason(ClimateSeasonMap.continentalClimate, climateId, defaultSeasonId) ?: defaultSeasonId
    }

    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        // Model changes that arrive while detached are only logged.
        if (!isAttached) {
            Log2.i("SeasonBook, model change event when not attached")
            return
        }
        // A season can change only when the day changes, or on a full context change.
        if (delta.all || delta.dayChanged) {
            onPossibleSeasonChange()
            return
        }
    }

    /**
     * Book is doing its season handling here.
     */
    protected open fun doPossibleSeasonChange() {
        // subclass may override this method
    }

    /**
     * do not interact
     */
    override fun hitTestPoint(x: Float, y: Float): Boolean {
        return false
    }

    protected fun resolveSeasonId(): String {
        // The debug season id, when set, overrides both the model season and the climate mapping.
        var seasonId = resolveLandscapeSeasonId(context.momentDay.getSeasonId())
        if (debugSeasonId != null) {
            seasonId = debugSeasonId!!
        }
        return seasonId
    }
}
