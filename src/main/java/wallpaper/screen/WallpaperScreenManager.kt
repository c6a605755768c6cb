/*
 * Owns the wallpaper's landscape screen and its controllers. The calls must come in order:
 * initWaitScreen(), then initLandscapeController(), which passes the wait screen controller on,
 * then attachLandscape(). attachLandscape() picks a phone or classic screen, puts it at the bottom
 * of the stage, initializes it and keeps its size in step with the stage. release() disposes only
 * what was created, checking stageCreated, the GL context and screenAdded, and disposes the
 * renderer last.
 */
package wallpaper.screen

import app.landscape3.WaitScreenController
import app.device.DeviceInfo
import render.GlRenderer
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Stage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.wallpaper.Wallpaper.WallpaperEngine

class WallpaperScreenManager(val engine: WallpaperEngine, val renderer: GlRenderer) {
  lateinit var landscapeController: WallpaperLandscapeController
  lateinit var screen: LandscapeScreen
  lateinit var waitScreenController: WaitScreenController
  lateinit var screenController: WallpaperScreenController
  private var screenAdded = false
  val stage: Stage?
    get() = this.renderer.stage

  private val resizeListener = object : EventListener<Any?> {
    override fun onEvent(event: Any?) {
      this@WallpaperScreenManager.updateScreenSize()
    }
  }

  fun attachLandscape(landscape: Landscape) {
    screenAdded = true
    landscapeController.attach(landscape)

    val stage = checkNotNull(this.stage)

    screen = when {
      DeviceInfo.isPhone -> PhoneWallpaperView(engine)
      else -> ClassicWallpaperView(engine)
    }
    // Index 0 puts the screen beneath any other stage children. Adding it before initialize()
    // gives that call the stage it requires.
    stage.addChildAt(screen, 0)
    screen.initialize(landscapeController)
    updateScreenSize()
    stage.onResize.add(resizeListener)
  }


  fun release() {

    if (engine.stageCreated) {
      screenController.dispose()
      landscapeController.detach()
    }

    if (this.renderer.hasGlContext) {

      waitScreenController.dispose()
    }

    if (screenAdded) {
      screen.dispose()
      checkNotNull(stage).onResize.removeListener(this.resizeListener)
    }

    renderer.dispose()
  }

  fun initLandscapeController() {
    this.landscapeController = WallpaperLandscapeController(this.engine)
    this.screenController = WallpaperScreenController(this.waitScreenController, this.landscapeController)
  }

  fun initWaitScreen() {
    this.waitScreenController = WaitScreenController(this.renderer)
    this.waitScreenController.name = "Wallpaper"
  }

  private fun updateScreenSize() {
    val stage = checkNotNull(this.stage)
    screen.setSize(stage.width.toFloat(), stage.height.toFloat())
    screen.apply()
  }
}
