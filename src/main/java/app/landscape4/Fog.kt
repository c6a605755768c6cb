/*
 * Derives the landscape's fog and haze from weather visibility, sun altitude and cloud cover.
 * updateDensity turns visibility into an exponential density. updateGroundColor and updateSkyColor
 * blend colours from the altitude tables toward a tinted grey by sky coverage. Each update writes
 * only when the value changes, and then marks light and air changed on the context's pending
 * delta. The get*Argb and getFog* methods turn a distance into an alpha of 1 - exp(-density *
 * distance), packed with the cached colour.
 */
package app.landscape4

import app.sky2.GroundColorTable
import app.sky2.SkyColorTable
import rs.lib.mp.color.ColorAlpha
import rs.lib.mp.color.ColorUtils
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max

/**
 * Track air-related data in container
 */

class Fog(private val landscapeContext: LandscapeContext) {
  var groundColor: Int = 0xffffff
    private set

  var skyColor: Int = 0xffffff
    private set

  private var density: Float = 0.0f

  /**
   * The fog colour as seen against the sky (same as skyColor).
   */
  val color: Int
    get() = skyColor

  private fun computeSkyColor(): Int {
    val c1 = ColorUtils.multiplyAlpha(0x9DAAB2, landscapeContext.skyColorModel.getTintColor())
    val c2 = landscapeContext.momentModel.getAstro().getSunState().position.altitude.toDouble()

    var r = SkyColorTable.table[c2.toFloat()]
    // Mixed with the ground fog colour at distance 7000, whose alpha comes from the current
    // density.
    r = ColorUtils.mixColors(r!!, getGroundArgb(7000f))
    // Unknown clouds (NaN cloudiness) mix in nothing.
    val skyMix = landscapeContext.momentModel.getWeather().sky.coverage()
    return ColorUtils.interpolate(r, c1, skyMix)
  }

  private fun computeGroundColor(): Int {
    val c1 = ColorUtils.multiplyAlpha(0x9DAAB2, landscapeContext.skyColorModel.getTintColor())
    val c2 = landscapeContext.momentModel.getAstro().getSunState().position.altitude.toDouble()

    val r = GroundColorTable.table[c2.toFloat()]!!
    val groundMix = landscapeContext.momentModel.getWeather().sky.coverage()
    return ColorUtils.interpolate(r, c1, groundMix)
  }

  fun dispose() {

  }

  /**
   * The base density acts as a floor: with a density of 0, distance 7000 gives 1 - exp(-ln 2) =
   * 0.5.
   */
  fun getFogAlpha(distance: Float): Float {
    var density = baseFogDensity
    if (this.density > density) density = this.density
    return (1.0 - exp((-density * distance).toDouble())).toFloat()
  }

  fun getFogColor(distance: Float, dst: ColorAlpha?): ColorAlpha {
    val r = dst ?: ColorAlpha()
    val alpha = (1.0 - exp((-this.density * distance).toDouble())).toFloat()
    r.color = groundColor
    r.alpha = alpha
    return r
  }

  fun getFogArgb(distance: Float): Int {
    val alpha = 1.0 - exp((-this.density * distance).toDouble())
    // Uses the current density only, without the base-density floor.
    return ((alpha * 255).toInt() shl 24) + groundColor
  }

  fun getSkyArgb(distance: Float): Int {
    var alphaValue = 0
    val density = max(baseFogDensity, this.density)
    val alpha = 1.0 - exp((-density * distance).toDouble())
    alphaValue = (alpha * 255).toInt()
    // Clamping keeps the alpha byte in 0..255; for example, a negative distance gives 0.
    if (alphaValue < 0) alphaValue = 0
    if (alphaValue > 255) alphaValue = 255
    return (alphaValue shl 24) + skyColor
  }

  fun getGroundArgb(distance: Float): Int {
    var alphaValue = 0
    val alpha = 1.0 - exp((-density * distance).toDouble())
    alphaValue = (alpha * 255).toInt()
    if (alphaValue < 0) alphaValue = 0
    if (alphaValue > 255) alphaValue = 255
    return (alphaValue shl 24) + groundColor
  }

  fun getDensity(): Float {
    return density
  }

  /**
   * Returns the weather visibility distance, which computeDensity turns into a density.
   */
  fun getRawDensity(): Float {
    return landscapeContext.momentModel.getWeather().visibility.value.distance
  }

  /**
   * Update density and color.
   */
  fun updateDensityAndSky() {
    updateDensity()
    updateSkyColor()
  }

  /**
   * Marks air changed even when neither colour changes, unlike the update methods.
   */
  fun invalidateColors() {
    landscapeContext.getOrCreateDelta().airChanged = true
    updateGroundColor()
    updateSkyColor()
  }

  fun updateSkyColor() {
    val c = computeSkyColor()
    if (skyColor == c) return
    skyColor = c
    val delta = landscapeContext.getOrCreateDelta()
    delta.lightChanged = true
    delta.airChanged = true
  }

  fun updateGroundColor() {
    val c = computeGroundColor()
    if (groundColor == c) return
    groundColor = c
    landscapeContext.getOrCreateDelta().lightChanged = true
    landscapeContext.getOrCreateDelta().airChanged = true
  }

  fun updateDensity() {
    val rawDensity = getRawDensity()
    val d = computeDensity(rawDensity)
    // An equal density returns before getOrCreateDelta, so no delta is created and no validation
    // is scheduled.
    if (density == d) return
    density = d
    val delta = landscapeContext.getOrCreateDelta()
    delta.lightChanged = true
    delta.airChanged = true
  }

  companion object {
    /**
     * This is ln 2 / 7000, the density at which fog reaches half alpha at distance 7000.
     */
    var baseFogDensity: Float = -ln(0.5).toFloat() / 7000

    /**
     * Density falls inversely with visibility: visibility 2 gives half the density scale. A NaN
     * visibility gives 0, which means no fog.
     */
    fun computeDensity(visibility: Float): Float {
      if (visibility.isNaN()) return 0f
      val result: Float
      if (visibility == 0f) {
        // zero visibility is treated as a visibility of 1
        result = FogConstants.getDensityScale()
      } else {
        result = FogConstants.getDensityScale() / visibility
      }
      return result
    }
  }
}
