/*
 * update alone makes and drops the sheets. It runs on attach, and again whenever the context delta
 * marks all or a weather change. A sheet is made the first time its precipitation appears, and is
 * removed and disposed when that precipitation stops. Play state and layout are only passed on to
 * whichever sheets exist. doDetach drops both sheets, so a later attach builds them anew.
 */
package app.interpolator

import app.landscape4.LandscapeContext
import app.landscape4.LandscapeDelta
import app.texture.factory.TextureFactory
import yo.lib.mp.gl.core.CoreGlView
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.sqrt

/**
 * The falling rain or snow in front of the whole landscape: shows the sheet that the current
 * weather's precipitation asks for, as dense as its intensity, leaning with the wind, over the
 * view's diagonal so that a leaning sheet still covers it.
 */
class PrecipBox(private val landscapeContext: LandscapeContext) : LandscapePart("precipBox") {
    private var rainSheet: RainSheetBase? = null
    private var snowSheet: SnowSheetBase? = null

    override fun doAttach() {
        update()
    }

    override fun doDetach() {
        rainSheet?.let { removeSheet(it) }
        rainSheet = null
        snowSheet?.let { removeSheet(it) }
        snowSheet = null
    }

    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        if (delta.all || delta.weatherChanged) update()
    }

    override fun doPlay(play: Boolean) {
        rainSheet?.isPlay = play
        snowSheet?.isPlay = play
    }

    override fun doLayout() {
        rainSheet?.let { place(it) }
        snowSheet?.let { place(it) }
    }

    private fun update() {
        val precipitation = landscapeContext.weather.sky.precipitation
        val repo = CoreGlView.getInstance().coreTexturesRepo
        // Hail is shown with the rain sheet. Rain and snow are checked separately, so if both
        // flags are set, both sheets are shown together.
        if (precipitation.isRain || precipitation.isHail) {
            // An existing sheet is kept and only reconfigured, so changes of density or wind do
            // not rebuild it.
            val sheet = rainSheet ?: TextureFactory.createRainSheet(repo.rainTextureTask.getTexture()).also {
                rainSheet = it
                addSheet(it)
            }
            configure(sheet, precipitation.getDensity())
        } else {
            rainSheet?.let { removeSheet(it) }
            rainSheet = null
        }
        if (precipitation.isSnow) {
            val sheet = snowSheet ?: TextureFactory.createSnowSheet(repo.snowTextureTask.getTexture()).also {
                snowSheet = it
                addSheet(it)
            }
            configure(sheet, precipitation.getDensity())
        } else {
            snowSheet?.let { removeSheet(it) }
            snowSheet = null
        }
    }

    private fun configure(sheet: RainSheetBase, density: Float) {
        sheet.density = density
        sheet.windSpeed = landscapeContext.windSpeed
        // A newly made sheet takes on the part's current play state.
        sheet.isPlay = isPlay
        place(sheet)
    }

    /**
     * Centres the sheet on the view; its side is the view's diagonal.
     */
    private fun place(sheet: RainSheetBase) {
        val view = viewOrNull ?: return
        val w = view.width.toFloat()
        val h = view.height.toFloat()
        // Does nothing while the view has no size yet; doLayout places the sheets again later.
        if (w <= 0f || h <= 0f) return
        // For a 300 x 400 view, the diagonal is 500, x is 150 and y is 200 - 250 = -50. A 500 px
        // side measured down from y then spans -50 to 450, going 50 px past both the top and the
        // bottom.
        sheet.diagonalSize = sqrt(w * w + h * h)
        sheet.x = w / 2f
        sheet.y = h / 2f - sheet.diagonalSize / 2f
    }

    private fun addSheet(sheet: RainSheetBase) {
        getContainer().addChild(sheet)
    }

    private fun removeSheet(sheet: RainSheetBase) {
        // The sheet is taken out of its parent, if it still has one, before it is disposed.
        sheet.parent?.removeChild(sheet)
        sheet.dispose()
    }
}
