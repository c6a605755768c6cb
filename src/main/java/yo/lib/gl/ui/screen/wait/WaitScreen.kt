/*
 * Full-screen overlay that covers the stage with a solid background, hosts one replaceable page
 * and fades its own alpha in or out. A timer tick interpolates alpha over fadeIntervalSec. When a
 * fade ends, a one-shot handler runs first (fadeFinishHandler), then the caller's
 * fadeFinishCallback; both get false when a newer fade cancels the current one. Completeness
 * combines the finished state of the assigned task with the page's own flag, is recomputed when
 * either changes and is announced through onCompleteChange only on a change. The page is attached
 * only while the screen is visible and parented, and the screen sizes itself to the stage whenever
 * its content is visible.
 */
package yo.lib.gl.ui.screen.wait

import rs.lib.mp.event.Signal

import app.config2.Dispatcher
import app.datetime.PeriodicTimer
import app.location.LocationManager2
import events.FontStyle

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ValidatedDisplayObject
import rs.lib.mp.pixi.ColorQuad
import rs.lib.task2.Task2

class WaitScreen: ValidatedDisplayObject() {

    companion object {
        private const val BACKGROUND = 1320503
        /**
         * When set, setAlpha scales every alpha by 0.8, so the screen never reaches full opacity
         * and isTransparent stays true.
         */
        var DEBUG_TRANSPARENT = false
    }

    interface FinishCallback {
        fun onFinish(success: Boolean)
    }

    lateinit var locationManager: LocationManager2
    var progressPage: ProgressWaitPage? = null
        private set
    var fadeIntervalSec = 0.4f
    /**
     * Can never be set back to null, because checkNotNull throws for a null value unless the field
     * already holds null. The finish listener moves from the old task to the new one, and the page
     * hears about the change before completeness is recomputed.
     */
    var task: Task2? = null
        set(value) {
            if (field === value) return
            checkNotNull(value)
            field?.onFinishSignal?.remove(onTaskFinish)
            val prev = field
            field = value
            page?.onTaskChange(value, prev)
            value.onFinishSignal.add(onTaskFinish)
            validateComplete()
        }

    /**
     * True whenever the applied alpha differs from 1; only setAlpha updates it.
     */
    var isTransparent = false
        private set
    private var isComplete = false
    var onCompleteChange: Signal<Any?> = Signal()
    @JvmField
    var onVisibleChange: Signal<Any?> = Signal()
    @JvmField
    var onTransparentChange: Signal<Any?> = Signal()
    private val background = ColorQuad()
    private var timer = PeriodicTimer(1)

    lateinit var smallFontStyle: FontStyle
    lateinit var temperatureFontStyle: FontStyle
    lateinit var mediumFontStyle: FontStyle

    var page: WaitScreenPage? = null
        private set
    private var isFadePending = false
    private var startAlpha = 0f
    private var finishAlpha = 0f
    private var startMs = 0L
    /**
     * Caller's callback for the current fadeIn or fadeOut; it is cleared before it is invoked, so
     * it fires at most once.
     */
    private var fadeFinishCallback: FinishCallback? = null
    /**
     * Internal step (onFadeIn or onFadeOut) that runs first when a fade ends; onFadeFinish nulls
     * it before calling it, so a cancel followed by a completion cannot fire it twice.
     */
    private var fadeFinishHandler: FinishCallback? = null

    init {
        name = "WaitScreen"
        background.setColor(BACKGROUND)
        background.name = "background"
        addChild(background)
        page = null
    }

    /**
     * Reports the interrupted fade as unsuccessful, which passes false on to the caller's
     * callback.
     */
    private fun cancelFade() {
		if (isFadePending) {
			timer.stop()
			timer.onTick.remove(tick)
			onFadeFinish(false)
		}
        isFadePending = false
    }

    private fun completeFade() {
        isFadePending = false
		timer.stop()
        timer.onTick.remove(tick)
        onFadeFinish(true)
    }

    /**
     * If alpha already equals the target, the fade finishes at once as a success and no timer
     * starts. Otherwise the start time and start alpha are recorded for tick to interpolate from.
     */
    private fun fadeTo(finishAlpha: Float) {
        if (isFadePending) {
            cancelFade()
        }
		if (alpha == finishAlpha) {
			onFadeFinish(true)
			return
		}

        startMs = System.currentTimeMillis()
        startAlpha = alpha
        this.finishAlpha = finishAlpha
		isFadePending = true
        timer.onTick.add(tick)
        timer.reset()
        timer.start()
    }

    private fun onFadeFinish(success: Boolean) {
		val finishHandler = this.fadeFinishHandler
		this.fadeFinishHandler = null
		finishHandler?.onFinish(success)
    }

    /**
     * Linear interpolation. With fadeIntervalSec 0.4, t is 0.5 at 200 ms after the start, so a
     * fade from 0 to 1 sets alpha to 0.5. Once more than 400 ms have passed, t exceeds 1, alpha
     * lands exactly on the target and the fade completes.
     */
    private val tick = EventListener { _: Event ->

        val now = Dispatcher.currentTimeMs()
        if (now < startMs) {
            startMs = now // The clock moved backwards
        }
        val t = (now - startMs) / (fadeIntervalSec * 1000)
        val finish = t > 1
        val fade = if (finish) 1f else t
        alpha = startAlpha + (finishAlpha - startAlpha) * fade

        if (finish) {
            completeFade()
        }
	}

	/**
	 * Ignored while the screen is hidden; doContentVisible adds and removes this listener as
	 * visibility changes.
	 */
	private val onStageResize = EventListener<Any?> {
		if (!isVisible) return@EventListener
		checkNotNull(stage).let {
			setSize(it.width.toFloat(), it.height.toFloat())
			apply()
		}
	}

	/**
	 * The page is attached only while the screen is visible and in the display tree. It is added
	 * after the background and sized to the screen before attach, so its layout starts at full
	 * size.
	 */
	private fun updatePageAttach() {
		if (isDisposed) return
		val attach = isVisible && parent != null
		val page = page ?: return
		if (page.isAttached == attach) return
		if (!attach) {
			page.detach()
			removeChild(page)
			return
		}
		addChild(page)
		page.setSize(width, height)
		page.attach()
		invalidate()
	}

    private val onPageCompleteChange = EventListener<Any?> {
        validateComplete()
    }

    /**
     * Requires a task. When a page is present, it can hold completeness back even after the task
     * has finished.
     */
    private fun validateComplete() {
        var isComplete = checkNotNull(task).isFinished
        page?.let {
            isComplete = isComplete && it.isComplete
        }
        if (this.isComplete == isComplete) return
        this.isComplete = isComplete
        onCompleteChange.dispatch(null)
    }

	override fun doContentVisible(contentVisible: Boolean) {
		stage?.let {
			if (contentVisible) {
				it.onResize.add(onStageResize)
				setSize(it.width.toFloat(), it.height.toFloat())
				invalidate()
				apply()
			}
			else {
				it.onResize.remove(onStageResize)
			}
		}
		updatePageAttach()
		onVisibleChange.dispatch(null)
	}

    /**
     * Disposes the page only when it is not a child of any display object.
     */
    override fun doDispose() {
        if (page != null && page?.parent == null) {
            if (!(page!!.isDisposed)) page!!.dispose()
            page = null
        }
        progressPage = null
		timer.stop()
        super.doDispose()
    }

    override fun doLayout() {
        page?.setSize(width, height)
        background.setSize(width, height)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (isContentVisible) {
			val stage = checkNotNull(this.stage)
			setSize(stage.width.toFloat(), stage.height.toFloat())
		}
    }

    /**
     * Any running fade is cancelled first, so its pending callback receives false before the new
     * callback is stored.
     */
    fun fadeIn(fadeFinishCallback: FinishCallback?) {
        if (isFadePending) cancelFade()
        this.fadeFinishCallback = fadeFinishCallback
        fadeFinishHandler = onFadeIn
        isVisible = true
		fadeTo(1f)
    }

    fun fadeOut(fadeFinishCallback: FinishCallback?) {
        if (isFadePending) cancelFade()
        this.fadeFinishCallback = fadeFinishCallback
        fadeFinishHandler = onFadeOut
        val stage = checkNotNull(this.stage)
        // With the renderer paused, alpha jumps straight to 0 and the fade-out is reported
        // finished at once, which also hides the screen through onFadeOut.
        if (stage.renderer.paused) {
            this.alpha = 0f
            onFadeFinish(true)
        }
        else {
            fadeTo(0f)
        }
    }

    private val onFadeIn = object : FinishCallback {
        override fun onFinish(success: Boolean) {
            val fadeFinishCallback = this@WaitScreen.fadeFinishCallback
            this@WaitScreen.fadeFinishCallback = null
            if (fadeFinishCallback != null) {
                fadeFinishCallback.onFinish(success)
            }
        }
    }

    /**
     * Hides the screen only after the caller's callback has run, whether the fade completed or was
     * cancelled.
     */
    private val onFadeOut = object : FinishCallback {
        override fun onFinish(success: Boolean) {
            val fadeFinishCallback = this@WaitScreen.fadeFinishCallback
            this@WaitScreen.fadeFinishCallback = null
            if (fadeFinishCallback != null) {
                fadeFinishCallback.onFinish(success)
            }
            this@WaitScreen.isVisible = false
        }
    }

    private val onTaskFinish = EventListener { _: Event ->
        validateComplete()
    }

    /**
     * Any transparency change is dispatched before the new alpha is applied.
     */
    override fun setAlpha(value: Float) {
            var alpha = value
            if (DEBUG_TRANSPARENT) {
                alpha *= 0.8f
            }
            val isTransparent = !(alpha == 1f)
            if (this.isTransparent != isTransparent) {
                this.isTransparent = isTransparent
                onTransparentChange.dispatch(null)
            }
            super.setAlpha(alpha)
        }

    fun instantFadeIn() {
        isVisible = true
        alpha = 1f
    }

    fun instantFadeOut() {
        isVisible = false
        alpha = 0f
    }

    /**
     * The previous page is unsubscribed and detached but not disposed. The new page is attached
     * only if the screen is currently visible and parented.
     */
    fun setPage(newPage: WaitScreenPage) {
        val prevPage = page
        if (prevPage === newPage) return
        if (prevPage != null) {
            prevPage.onCompleteChange.remove(onPageCompleteChange)
            if (prevPage.isAttached) {
				prevPage.detach()
				removeChild(prevPage)
            }
        }

        newPage.onCompleteChange.add(onPageCompleteChange)
        page = newPage
        updatePageAttach()
        if (task != null) validateComplete()
    }

    /**
     * Created lazily on the first call and reused afterwards; locationManager must be set before
     * that first call.
     */
    fun requestProgressPage(): ProgressWaitPage {
        if (progressPage == null) {
            progressPage = ProgressWaitPage(this, locationManager)
        }
        return progressPage!!
    }

}
