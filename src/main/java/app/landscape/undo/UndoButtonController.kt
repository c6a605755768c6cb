package app.landscape.undo

import animation.Animator2
import animation.MultiValueAnimator
import app.config2.Dispatcher
import app.config2.Task2
import app.datetime.PeriodicTimer
import app.i18n.Localization
import app.config2.Log2
import app.tween.DisplayTweens
import rs.lib.gl.ui.SkinButton
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.core.CoreGlView
import yo.lib.mp.gl.landscape.model.LandscapeInfo

/**
 * Visibility depends on three inputs, checked in updateVisibility: the touch controller's
 * transforming flag, a running timer, and a pressed button; a tap resets the view and the stored
 * transform.
 */
class UndoButtonController(
    private val host: HudStage
) {

    // Кнопка «Restore view»: показывается, пока ландшафт трансформируется,
    // и сбрасывает его трансформацию
    
    val hud: SkinButton = SkinButton()

    /**
     * This is the last value computed by updateVisibility, and only that method changes it; each
     * change moves the button and adds or removes the landscape switch listener.
     */
    private var active: Boolean = false
    /**
     * The X position used while active; landscapeOffset is the position used while inactive.
     */
    private var portraitOffset = 0
    private var landscapeOffset = 0

    /**
     * This is created on the first animateX call, which places the button directly instead of
     * animating it.
     */
    private var tween: MultiValueAnimator? = null
    /**
     * This is created the first time a transformation ends while the button is active; its ticks
     * call updateVisibility, and while it runs the button counts as active.
     */
    private var timer: PeriodicTimer? = null

    /**
     * Следующее обновление меняет видимость сразу, без анимации.
     */
    private var skipNextUpdate = false

    // что сейчас куда нужно сдвигать
    private var targetX = Float.NaN
    
    private var animationListener: Animator2.AnimatorListener
    private val timerListener: EventListener<Event>

    init {
        // The host must already have a stage; checkNotNull throws otherwise.
        val stage = checkNotNull(host.stage)
        val uiManager = stage.uiManager

        Localization.languageListeners += ::onLocaleChange

        host.landscapeHostTouchController.onLandscapeTransformingChange += ::onLandscapeTransformingChange

        hud.hovered = true
        hud.init()
        val fonts = checkNotNull(uiManager.fontStyles)
        hud.getOrCreateLabel().setStyle(fonts.smallFontStyle)
        hud.setHudReadConflict(host.hudReadConflict)
        val arrow = CoreGlView.getInstance().uiAtlas.requireRegion("undo")
        hud.setAlignment(SkinButton.ALIGN_LEFT)
        hud.setIcon(arrow)

        // The same references must be removed in dispose.
        hud.tapped += ::onAction
        hud.stateChanged += ::onStateChange
        hud.getOrCreateLabel().setText(Localization.translate("Restore view"))
        
        updateVisibility()

        // On start, the button becomes visible so that a slide-out can be seen; on end, it stays
        // visible only if it is still active.
        animationListener = object : Animator2.AnimatorListener {
            override fun onAnimationStart(animation: Animator2) {
                hud.isVisible = true
            }

            override fun onAnimationEnd(animation: Animator2) {
                hud.isVisible = active
            }

            override fun onAnimationCancel(animation: Animator2) {
                // do nothing
            }

            override fun onAnimationRepeat(animation: Animator2) {
                // do nothing
            }
        }
        
        timerListener = object : EventListener<Event> {
            override fun onEvent(value: Event) {
                updateVisibility()
            }
        }
    }
    
    private fun onAction(e: Event?) {
        Log2.debug("action")
        val aview = host
        val landscape = aview.landscape
        val view = landscape.view
        // Without a default transform, a tap does nothing, not even a visibility update.
        val transform = view.defaultTransform ?: return

        
        view.animateTransform(transform, 0.001f)
        
        // Сбрасываем сохранённую трансформацию для текущей ориентации сцены
        val orientation = checkNotNull(landscape.stage).orientation
        val landscapeInfo = checkNotNull(landscape.info).mainInfo
        // The orientation is read now, but the stored transform is cleared later on the main
        // thread by ResetTransformAction.
        Dispatcher.getMainThreadController().post(ResetTransformAction(landscapeInfo, orientation))
        // трансформация сброшена, останавливаем таймер
        timer?.stop()
        // With the timer stopped, the button hides unless a gesture or a press still holds it
        // active.
        updateVisibility()
    }

    val isActive: Boolean
        get() = active

    private fun onLandscapeChange(e: Event?) {
        timer?.stop()
        updateVisibility()
    }

    /**
     * The timer is restarted only when a gesture ends while the button is shown; during a gesture,
     * the transforming flag alone keeps the button active.
     */
    private fun onLandscapeTransformingChange(any: Any?) {
        val landscapeTransforming = host.landscapeHostTouchController.isLandscapeTransforming
        if (!landscapeTransforming && active) {
            // трансформация ландшафта закончилась, перезапускаем таймер
            val t = timer ?: PeriodicTimer(10_000, 1).also {
                it.onTick.add(timerListener)
                timer = it
            }
            // One timer instance and listener are reused, and it is reset and started again after
            // each finished gesture.
            t.reset()
            t.start()
        }
        Log2.debug("onLandscapeTransformingChange, b=${landscapeTransforming}")
        updateVisibility()
    }

    private fun onLocaleChange(e: Event?) {
        host.threadController.enqueue(object : Task2 {
            override fun run() {
                restoreView()
            }
        })
    }

    /**
     * The pressed state is an input to visibility, so releasing the button re-evaluates it.
     */
    private fun onStateChange(e: Event?) {
        if (hud.state == SkinButton.STATE_UP) {
            updateVisibility()
        }
    }

    /**
     * For example, if targetX is 40, animateX(40) returns at once, while animateX(0) sets targetX
     * to 0 and retargets the tween.
     */
    private fun animateX(x: Float) {
        if (targetX == x) return
        targetX = x

        val tw = tween
        if (tw == null) {
            val newTween = DisplayTweens.xTween(hud)
            newTween.setDuration(500L)
            tween = newTween
            hud.setX(x)
            newTween.addListener(animationListener)
            return
        }

        tw.setFloatValues(x)
        // A running tween is ended first so that start begins a fresh run toward the new value.
        if (tw.isRunning()) {
            tw.end()
        }

        // прокручиваем до конца
        tw.start()
    }

    private fun restoreView() {
        checkNotNull(hud.label).setText(Localization.translate("Restore view"))
        hud.invalidate()
    }

    /**
     * This removes the registrations made in init and updateVisibility; the switch listener is
     * present only if the button was left active.
     */
    fun dispose() {
        hud.tapped -= ::onAction
        hud.stateChanged -= ::onStateChange

        Localization.languageListeners -= ::onLocaleChange
        host.landscapeHostTouchController.onLandscapeTransformingChange -= ::onLandscapeTransformingChange

        val landscapeHost = host.landscapeRuntime.landscapeHost
        if (landscapeHost.onLandscapeSwitch.containsFunction(::onLandscapeChange)) {
            landscapeHost.onLandscapeSwitch -= ::onLandscapeChange
        }

        val t = timer
        if (t != null) {
            t.onTick.remove(timerListener)
            if (t.isRunning()) {
                t.stop()
            }
            timer = null
        }

        tween?.removeAllListeners()
    }

    /**
     * Обновить видимость сразу, без анимации
     */
    fun updateWithoutAnimation() {
        // The flag is cleared only when the active state actually changes; otherwise it stays set
        // until the next change.
        skipNextUpdate = true
        updateVisibility()
    }

    private fun updateVisibility() {
        var b = host.landscapeHostTouchController.isLandscapeTransforming ||
                (timer != null && timer!!.isRunning()) ||
                hud.state == SkinButton.STATE_DOWN
        // For example, after a gesture with the timer running, b is true, but a hudLevel of 1
        // forces it to false.
        if (b && host.hudLevel != 0) b = false

        // Returning when nothing changed prevents the switch listener from being added twice.
        if (active == b) return
        this.active = b
        host.invalidate()

        val landscapeHost = host.landscapeRuntime.landscapeHost
        if (b) {
            landscapeHost.onLandscapeSwitch += ::onLandscapeChange
        }
        else {
            landscapeHost.onLandscapeSwitch -= ::onLandscapeChange
        }

        if (skipNextUpdate) {
            skipNextUpdate = false
            hud.isVisible = b
            return
        }

        if (b) {
            // The slide to portraitOffset is skipped while the button has no parent; hiding always
            // slides to landscapeOffset.
            if (hud.parent != null) {
                animateX(portraitOffset.toFloat())
            }
        }
        else {
            animateX(landscapeOffset.toFloat())
        }
    }

    fun setLandscapeOffset(value: Int) {
        if (landscapeOffset == value) return
        landscapeOffset = value
        // The button moves at once only while inactive; otherwise the new value is used on the
        // next hide.
        if (!active) {
            animateX(value.toFloat())
        }
    }

    fun setPortraitOffset(value: Int) {
        if (portraitOffset == value) return
        portraitOffset = value
        // The button moves at once only while active; otherwise the new value is used on the next
        // show.
        if (active) {
            animateX(value.toFloat())
        }
    }

    companion object {
        private open class ResetTransformAction(
            private val info: LandscapeInfo,
            private val orientation: Int
        ) : () -> Unit {
            /**
             * The transform is cleared for one orientation only, and the info is then invalidated
             * and applied.
             */
            override fun invoke() {
                val orientationInfo = info.getOrientationInfo(orientation)
                orientationInfo.transform = null
                info.invalidateAll()
                info.apply()
            }
        }
    }

    /**
     * Applies the HUD level: the parts shown depend on it.
     */
    fun updateLayout() {
        // This only re-evaluates visibility, which includes the hudLevel check.
        updateVisibility()
    }
}
