/*
 * Drives a landscape for the wallpaper engine. The companion builds the LandscapeContext from the
 * engine's stage renderer, moment model and sound manager before the superclass is constructed,
 * and the init block names and configures that context. Panning combines the engine's scroll
 * progress with an optional pivot taken from the landscape manifest. It sends the resulting ratio
 * to the landscape view and then asks the surface to redraw.
 */
package wallpaper.screen

import app.config2.ThreadRunnable
import app.landscape3.LandscapeController
import app.landscape4.LandscapeContext
import app.device.DeviceInfo
import app.settings.WallpaperSettings
import yo.lib.mp.gl.landscape.core.Landscape
import yo.wallpaper.Wallpaper.WallpaperEngine

class WallpaperLandscapeController(private val engine: WallpaperEngine) : LandscapeController(createContext(engine)) {
  private var panProgress = 0f

  init {
    this.context2.name = "Wallpaper"
    this.context2.tag = "clip"
    this.context2.colorIndex = 4
    this.context2.active = !DeviceInfo.isReducedMode
    this.viewInfo = engine.controller.getTiltController()
  }

  override fun attach(landscape: Landscape) {
    super.attach(landscape)
    this.host.name = "Wallpaper"
  }

  protected override fun beforeOpen() {
    setPanProgress(this.engine.offsetX)
  }

  protected override fun onApplySettings() {
    // The setting is read on the calling thread and applied on the host's thread.
    val availableMoments = WallpaperSettings.isLandscapeActive()
    this.host.threadController.post(
      object : ThreadRunnable() {
        override fun run() {
          host.context.active = availableMoments
          applyPanning()
        }
      },
    )
  }

  fun setPanProgress(panProgress: Float) {
    this.panProgress = panProgress
    this.applyPanning()
  }

  private fun applyPanning() {
    val landscape = this.host.landscape
    var pivotRatio = 0.0f
    val orientationInfo = landscape.requestInfo().getManifest().getOrientationInfo(1)
    val defaultRatio: Float = if (orientationInfo == null) {
      0.5F
    } else {
      val screenPivot = orientationInfo.pivot
      screenPivot.x / landscape.width
    }

    if (WallpaperSettings.isPanPivotEnabled()) {
      pivotRatio = defaultRatio
    }

    // Maps progress 0..1 onto pivotRatio..1. For example, with pivot 0.5, progress 0 gives 0.5 and
    // progress 1 gives 1.0. With pivot panning off, the ratio equals the progress.
    val panRatio = pivotRatio + this.panProgress * (1.0f - pivotRatio)
    if (landscape.isInitialised) {
      landscape.view.setXPanRatio(panRatio)
    }

    this.engine.surfaceView.requestRender()
  }

  companion object {
    fun createContext(engine: WallpaperEngine): LandscapeContext {
      val glView = checkNotNull(engine.view.stage)
      val renderer = glView.renderer
      val momentModel = engine.model.momentModel
      return LandscapeContext(renderer, momentModel, engine.soundManager)
    }
  }
}
