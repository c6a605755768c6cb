/*
 * Base display object for a wallpaper screen that holds a landscape, a HUD panel and optional dark
 * glass, top cover and bottom cover quads. initialize() connects it to a
 * WallpaperLandscapeController, builds the display tree, registers listeners and lets the subclass
 * add its content through buildContent(). doBeforeChildrenDispose() removes those listeners again.
 * Visibility, resize, hidden and active changes only call invalidate(), so a later validation pass
 * does the relayout. Settings changes set the dark glass alpha directly.
 */
package wallpaper.screen

import app.config2.Dispatcher
import app.gradient.GradientView
import app.landscape.undo.LandscapePanel
import app.landscape3.TopCoverRenderable
import app.landscape4.LandscapeContext
import app.math.MathUtils
import app.tween.DisplayTweens
import app.ui.UiSchemeController
import app.ui.model.EdgeToEdgeHelper
import animation.MultiValueAnimator
import app.landscape7.DebugStatsView
import core.AppContext
import rs.lib.gl.ui.UiControl
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.gl.display.ValidatedDisplayObject
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObjectUtils
import yo.lib.gl.stage.LandscapeHost
import yo.lib.mp.gl.landscape.core.Landscape
import yo.wallpaper.Wallpaper.WallpaperEngine

abstract class LandscapeScreen(@JvmField val engine: WallpaperEngine) : ValidatedDisplayObject() {
  lateinit var landscapeController: WallpaperLandscapeController
  protected lateinit var hud: UiControl
  protected lateinit var landscapePanel: LandscapePanel
  protected lateinit var hudLayout: LocationLabel
  @JvmField
  protected var hidden = false
  private var active = false
  /**
   * Set only by initialize(). Disposal checks it so that listeners and lateinit fields are touched
   * only after they were assigned.
   */
  private var attached = false
  private var topCover: TopCoverRenderable? = null
  @JvmField
  protected var darkGlass: ColorQuad? = null
  protected lateinit var debugStatsView: DebugStatsView
  @JvmField
  protected var index = 0
  /**
   * How far the scene is lifted above the launcher's dock, set by the layouts.
   */
  @JvmField
  protected var bottomOffset = 0
  /**
   * Last requested container Y. animateOffsetY() compares against it to skip repeated targets.
   */
  private var offsetY = 0.0f
  private var offsetTween: MultiValueAnimator? = null
  protected var themeId = 0
  protected lateinit var hostAdapter: GradientView
  private lateinit var uiSchemeController: UiSchemeController
  @JvmField
  protected val container = DisplayObjectContainer()
  private val bottomCover = ColorQuad()

  val landscapeContext: LandscapeContext
    get() = landscapeController.context2

  val landscape: Landscape
    get() = landscapeHost.landscape

  private val landscapeHost: LandscapeHost
    get() = landscapeController.host


  /**
   * Vertices 0 and 1 get one color and vertices 2 and 3 another, so the quad is shaded between
   * those two pairs.
   */
  init {
    bottomCover.name = "bottom_cover"
    bottomCover.setVertexColor24(0, 0)
    bottomCover.setVertexColor24(1, 0)
    bottomCover.setVertexColor24(2, -16777216)
    bottomCover.setVertexColor24(3, -16777216)
  }

  private val visibleListener = object : EventListener<Event> {
    override fun onEvent(event: Event?) {
      invalidate()
    }
  }


  private val resizeListener = object : EventListener<Event> {
    override fun onEvent(event: Event?) {
      invalidate()
    }
  }

  /**
   * The screen must already be on a stage, because checkNotNull(stage) below throws otherwise.
   * WallpaperScreenManager calls addChildAt before calling this. The order matters: hud and
   * landscapePanel exist before buildContent() runs, and the UiSchemeController is attached last.
   */
  fun initialize(landscapeController: WallpaperLandscapeController) {
    this.landscapeController = landscapeController
    this.attached = true
    this.addChild(this.container)

    this.debugStatsView = DebugStatsView(landscapeController.context2)
    Dispatcher.main().post { this.isDisposed }
    this.themeId = EdgeToEdgeHelper.getThemeId(AppContext.Instance.get().context())
    val landscapeHost = landscapeController.host
    this.container.addChild(landscapeHost)
    this.hud = UiControl()
    this.addChild(this.hud)
    this.hudLayout = LocationLabel(this)
    DisplayObjectUtils.setChildAttachedAt(this.hud, this.hudLayout, true)
    val hostAdapter = GradientView()
    hostAdapter.reflectedTarget = landscapeHost
    this.hostAdapter = hostAdapter
    this.landscapePanel = LandscapeHostView(landscapeHost)
    this.hud.addChild(this.landscapePanel)
    this.landscapePanel.onVisibleChange.add(visibleListener)
    this.landscapePanel.onResize.add(resizeListener)

    // Every settings change re-applies the dark glass alpha, but only if the glass has been
    // created.
    this.landscapeContext.onChange.add(settingsListener)

    buildContent()

    val currentStage = checkNotNull(this.stage)
    val scheme = UiSchemeController(currentStage.uiManager, landscapeHost)
    scheme.attach()
    this.uiSchemeController = scheme
    threadController.runPending()
  }

  private val settingsListener = object : EventListener<DeltaEvent> {
    override fun onEvent(event: DeltaEvent) {
      darkGlass?.let { updateDarkGlassAlpha(it) }
    }
  }

  protected abstract fun buildContent()

  /**
   * Creates the dark glass on the first call and returns the same quad afterwards. All four
   * vertices start with one color, and the quad is not added to any container here.
   */
  protected fun getDarkGlass(): ColorQuad {
    var glass = this.darkGlass
    if (glass == null) {
      glass = ColorQuad()
      this.darkGlass = glass
      glass.name = "darkGlass"
      glass.setVertexColor24(0, 1610612736)
      glass.setVertexColor24(1, 1610612736)
      glass.setVertexColor24(2, 1610612736)
      glass.setVertexColor24(3, 1610612736)
    }

    return glass
  }

  /**
   * Creates the top cover on first use and caches it. Callers place it in the display tree.
   */
  protected fun getTopCover(): TopCoverRenderable {
    var topCover = topCover
    if (topCover == null) {
      topCover = TopCoverRenderable()
      this.topCover = topCover
      topCover.name = "top_cover"
    }

    return topCover
  }

  /**
   * Skipped when initialize() never ran. In that case the listeners were never added, and the
   * lateinit fields would throw on access.
   */
  override fun doBeforeChildrenDispose() {
    if (attached) {
      landscapePanel.onVisibleChange.remove(visibleListener)
      landscapePanel.onResize.remove(resizeListener)

      landscapeContext.onChange.removeListener(settingsListener)
      uiSchemeController.detach()
    }
  }

  /**
   * A null landscape gives false. A landscape without info fails checkNotNull with
   * IllegalStateException.
   */
  protected fun isSkyOrOcean(landscape: Landscape?): Boolean {
    if (landscape == null) return false

    val info = checkNotNull(landscape.info)
    val id = info.id
    return id == "com.yowindow.sky" || id == "com.yowindow.ocean"
  }


  /**
   * The first call creates the tween and sets the container straight to the target without
   * animating. Later calls set the new target on the tween, end it if it is running, and start it
   * again.
   */
  protected fun animateOffsetY(targetOffsetY: Float) {
    if (this.offsetY == targetOffsetY) {
      return
    }

    this.offsetY = targetOffsetY
    val offsetTween = this.offsetTween
    if (offsetTween == null) {
      this.offsetTween = DisplayTweens.yTween(this.container).apply {
        setDuration(250L)
      }
      this.container.setY(targetOffsetY)
    } else {
      offsetTween.setFloatValues(targetOffsetY)
      if (offsetTween.isRunning()) {
        offsetTween.end()
      }

      offsetTween.start()
    }
  }

  /**
   * Both setters invalidate only on an actual change, so repeated calls with the same value do
   * nothing.
   */
  fun setHidden(hidden: Boolean) {
    if (this.hidden == hidden) {
      return
    }

    this.hidden = hidden
    this.invalidate()
  }

  fun setActive(active: Boolean) {
    if (this.active == active) {
      return
    }

    this.active = active
    this.invalidate()
  }

  /**
   * Called through settingsListener on each landscape context change.
   */
  protected fun updateDarkGlassAlpha(darkGlass: ColorQuad) {
    // Dark sky counts as darkness 5 (full glass), a light one as 3 (none).
    val darkness = if (this.landscapeContext.skyColorModel.isDark) 5 else 3
    val alpha = MathUtils.interpolate(darkness.toFloat(), 3.0f, 5.0f, 0.0f, 1.0f)
    darkGlass.setAlpha(alpha)
  }

}
