/*
 * Switches a landscape between a default photo view and a night photo view by sun elevation,
 * cross-fading between them. afterManifestPreload builds the views and adds their preload tasks to
 * the landscape preload; after that, attach and light changes call updateView, which picks the
 * target view, preloads the night photo if needed and calls setTargetVisibility.
 * setTargetVisibility wraps the night view's display object in a ScreenTextureObject and registers
 * onFadeTick on the ticker. Each tick moves fadeAlpha toward 1 or 0; at the end, one view is left
 * in the container and finishFade runs. finishFade clears fadingView and fadeDisplayObject
 * together and removes the tick listener.
 */
package yo.lib.gl.stage.landscape.photo

import app.landscape4.LandscapeDelta
import app.config2.ErrorReporter
import app.config2.Log2
import app.math.MathUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ScreenTextureObject
import rs.lib.task2.CompositeTask
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import app.sky.landscape.SkyLandscapeView
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.model.LandscapeViewInfo

class PhotoViewsController: LandscapePart() {
    private var defaultView: LandscapeView? = null
    private var nightView: PhotoLandscapeView? = null
    private var nightViewLoadTask: Task2? = null
    private var fadingView: LandscapeView? = null
    private var fadeDisplayObject: ScreenTextureObject? = null
    /**
     * Opacity of the fade sprite: 0 means the target view is hidden and 1 means fully shown.
     * finishFade does not reset it, so a reversed or later fade starts from the last value.
     */
    private var fadeAlpha = 0f
    /**
     * Milliseconds still to wait before alpha starts moving; onFadeTick counts it down.
     */
    private var fadeDelay: Long = 0
    /**
     * Direction of the current fade: true fades the night view in, false fades it out.
     */
    private var targetVisibility = false
    private var alphaSpeedPerMs = 0f
    private val onFadeTick = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val landscapeContext = context
            val viewContainerPart = landscape.viewContainerPart
            val fadeDisplayObject = fadeDisplayObject ?: throw IllegalStateException("Required value was null.")
            val nativeSprite = fadeDisplayObject.sprite
            val defaultView = defaultView ?: throw IllegalStateException("Required value was null.")
            val fadingView = fadingView ?: throw IllegalStateException("Required value was null.")
            val deltaMs = landscapeContext.ticker.deltaMs
            // While a delay remains, the tick only counts it down, clamped at zero. For example, a
            // 1000 ms delay with 16 ms ticks leaves alpha unchanged for about 63 ticks.
            if (fadeDelay != 0L) {
                fadeDelay -= deltaMs
                if (fadeDelay < 0) fadeDelay = 0
                return
            }
            var finished = false
            if (targetVisibility) {
                fadeAlpha += deltaMs * alphaSpeedPerMs
                if (fadeAlpha > 1) {
                    fadeAlpha = 1f
                    // The view's display object is added straight to the container, so the view
                    // stays visible once finishFade detaches the texture object. The default view
                    // is then dropped.
                    viewContainerPart.container.addChild(fadingView.dob ?: throw IllegalStateException("Required value was null."))
                    viewContainerPart.remove(defaultView)
                    setView(fadingView)
                    finished = true
                }
            } else {
                fadeAlpha -= deltaMs * alphaSpeedPerMs
                if (fadeAlpha < 0) {
                    fadeAlpha = 0f
                    // Fully faded out: the night view leaves the container and the default view
                    // becomes current.
                    viewContainerPart.remove(fadingView)
                    setView(defaultView)
                    finished = true
                }
            }
            nativeSprite.setAlpha(fadeAlpha)
            if (finished) {
                finishFade()
            }
        }
    }
    private val onNightViewPreloadFinish: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val task = (value as TaskEvent).task
            // Clearing the task first lets the following updateView get past its pending-task
            // check instead of returning.
            nightViewLoadTask = null
            // A failed preload leaves the default view in place; the next updateView requests the
            // preload again.
            if (!task.isSuccess()) {
                return
            }
            // skip if detached while the night photo was loading
            if (!isAttached) return
            updateView()
        }
    }

    private fun setView (view: LandscapeView) {
        landscape.view = view
    }

    /**
     * Returns the night view info while the sun is below the night threshold, otherwise null.
     */
    private fun findCurrentViewInfo(): LandscapeViewInfo? {
        // 1.5 is the SUN_ELEVATION_NIGHT threshold. For example, elevation 0.5 returns the night
        // info and 2.0 returns null. It throws if the landscape has no info.
        return if (context.momentModel.getAstro().getSunState().position.elevation < 1.5) (landscape.info ?: throw IllegalStateException("Required value was null.")).findViewById(LandscapeViewInfo.ID_NIGHT) else null
    }

    private fun cancelFade() {
        finishFade()
        // Throws if nightView is null; doDispose calls this only while a fade is running.
        landscape.viewContainerPart.remove(nightView ?: throw NullPointerException("nightView is null"))
    }

    private fun finishFade() {
        val fadeDisplayObject = fadeDisplayObject
        if (fadeDisplayObject != null) {
            // The parent is read before detachChild so the container is still known for the
            // removals.
            val container = fadeDisplayObject.parent
            if (!fadeDisplayObject.isDisposed) {
                fadeDisplayObject.detachChild()
                container?.removeChild(fadeDisplayObject)
                container?.removeChild(fadeDisplayObject.sprite)
            }
        }
        // The fields are cleared even when the texture object was already disposed.
        this.fadeDisplayObject = null
        fadingView = null
        val ticker = context.ticker
        ticker.onTick.remove(onFadeTick)
    }

    private fun setTargetVisibility(targetView: LandscapeView, delayMs: Long, target: Boolean) {
        if (targetView.parent == null && targetView.isAttached) {
            val er = ErrorReporter.log
            er.putValue("fadingView.isDisposed", targetView.isDisposed)
            er.report(IllegalStateException("setTargetVisibility(), fadingView.isAttached, while its parent is null"))
        }
        val fadingView = fadingView
        // A fade already heading toward the same target is left to run.
        if (fadingView != null && targetVisibility == target) return
        // With no fade running, nothing happens if the night view's presence in the container
        // already matches the target, for example target true while the night view already has a
        // parent.
        if (fadingView == null && target == (nightView?.parent != null)) return
        // When a fade is running the other way, only the delay and direction change; alpha
        // continues from its current value.
        fadeDelay = delayMs
        targetVisibility = target
        val defaultView = defaultView ?: throw NullPointerException("defaultView is null")
        if (defaultView == targetView) {
            throw IllegalStateException("Default fadingView fade is not supported")
        }
        Log2.debug("this.fadingView=${this.fadingView}")
        if (this.fadingView == null) {
            this.fadingView = targetView
            val viewContainerPart = landscape.viewContainerPart
            // The default view must be in the container as the base layer. If it is missing, the
            // target view is removed first so that the default view is added before it.
            if (defaultView.parent == null) {
                if (targetView.parent != null) {
                    Log2.debug("before removing fadingView")
                    viewContainerPart.remove(targetView)
                }
                viewContainerPart.add(defaultView)
            }
            if (targetView.parent == null) {
                // A target that is attached but has no parent is reported, and the method returns
                // before any texture object is created.
                if (targetView.isAttached) {
                    val er = ErrorReporter.log
                    er.putValue("fadingView.isDisposed", targetView.isDisposed)
                    er.report(IllegalStateException("fadingView.isAttached, while its parent is null"))
                    return
                }
                viewContainerPart.add(targetView)
            }
            Log2.debug("before fadeDisplayObject = ...")
            val fadeDisplayObject = ScreenTextureObject().apply {
                name = "fadeDisplay, fadingView.name=${targetView.name}"
                disposeOnRemove = true
            }
            Log2.debug("before container.addChild(fadeDisplay), fadingView.dob=${targetView.dob}")
            viewContainerPart.container.addChild(fadeDisplayObject)
            if (!targetView.isAttached) {
                throw IllegalStateException("fadingView is detached")
            }
            // The texture object takes the target's display object as its child. Its sprite, added
            // to the container, is what onFadeTick fades.
            fadeDisplayObject.child = targetView.dob ?: throw IllegalStateException("fadingView.getDob() is null")
            viewContainerPart.container.addChild(fadeDisplayObject.sprite)
            fadeDisplayObject.sprite.setAlpha(fadeAlpha)
            this.fadeDisplayObject = fadeDisplayObject
            val ticker = context.ticker
            ticker.onTick.add(onFadeTick)
        } else if (this.fadingView != targetView) {
            // Switching to a different target while a fade is running is rejected.
            throw IllegalStateException("fadingView is not null")
        }
    }

    /**
     * Chooses between the default and the night view from the current sun elevation
     * and starts the fade between them.
     */
    internal fun updateView() {
        if (!isAttached) return
        val defaultView = this.defaultView ?: throw NullPointerException("defaultView is null")

        val sunElevation = context.momentModel.getAstro().getSunState().position.elevation
        // The speed is derived from sun elevation with bounds 1.5 and 10 and speeds 0.001 and 0.01
        // per ms. At 0.001 per ms a full fade from 0 to 1 takes 1000 ms.
        alphaSpeedPerMs = MathUtils.interpolate(sunElevation.toFloat(), 1.5f, 10f, 0.001f, 0.01f)
        // Above 10 degrees the speed is 0.1 per ms, so a full fade takes about 10 ms.
        if (sunElevation > 10) {
            alphaSpeedPerMs = 0.1f
        }
        val targetViewInfo = findCurrentViewInfo()
        if (targetViewInfo != null && LandscapeViewInfo.ID_NIGHT == targetViewInfo.id) {
            var nightView = this.nightView
            if (nightView == null) {
                nightView = PhotoLandscapeView(landscape, targetViewInfo)
                nightView.init()
                nightView.name = "view.night"
                this.nightView = nightView
            }

            // While a night preload is running, this call returns; onNightViewPreloadFinish calls
            // updateView again when it ends.
            var task = nightViewLoadTask
            if (task != null) {
                return
            }

            // A null task means there is nothing left to load, so the fade starts now. Entrance
            // mode 0 adds a 1000 ms delay before alpha moves.
            task = nightView.requestCompositePreloadTask()
            nightViewLoadTask = task
            if (task == null) {
                setTargetVisibility(nightView, if (targetViewInfo.manifest.entranceMode == 0) NIGHT_ENTRANCE_DELAY_MS else 0, true)
            } else {
                task.onFinishSignal.subscribe(onNightViewPreloadFinish)
                if (!task.isStarted) {
                    task.start()
                }
                // While the night photo loads, the default view stays current.
                setView(defaultView)
            }
        } else {
            val nightView1 = nightView
            if (nightView1 == null) {
                setView(defaultView)
            } else {
                // When a night view exists, daylight fades it out rather than switching at once.
                setTargetVisibility(nightView1, 0, false)
            }
        }
    }

    override fun doInit() {
        // Until afterManifestPreload runs, the landscape shows a SkyLandscapeView.
        setView(SkyLandscapeView(landscape))
    }

    /**
     * Collects the preload tasks of the default view and, at night, the night view into one
     * composite added to landscapePreloadTask. updateView runs only if that composite succeeds.
     * The check calls throw IllegalStateException when a manifest is missing.
     */
    fun afterManifestPreload(landscapePreloadTask: CompositeTask) {
        val viewsTask = CompositeTask().apply {
            name = "viewsPreloadTask"
            onFinishSignal.subscribe(object : EventListener<Event> {
                override fun onEvent(value: Event?) {
                    if (this@apply.isSuccess()) {
                        updateView()
                    }
                }
            })
        }

        val info = landscape.info ?: throw IllegalStateException("Required value was null.")
        check(info.hasManifest)
        val defaultViewInfo = info.getDefaultView()
        check(defaultViewInfo.hasManifest)

        val defaultView = PhotoLandscapeView(landscape, defaultViewInfo).apply {
            name = "view.default"
            init()
        }
        var viewTask = defaultView.requestCompositePreloadTask()
        if (viewTask != null) {
            viewsTask.add(viewTask)
        }

        // Setting defaultView marks this part as initialized for doAttach and
        // doLandscapeContextChange.
        this.defaultView = defaultView

        val targetViewInfo = findCurrentViewInfo()
        if (targetViewInfo != null && LandscapeViewInfo.ID_NIGHT == targetViewInfo.id) {
            val nightView = PhotoLandscapeView(landscape, targetViewInfo).apply {
                name = "view.${targetViewInfo.id}"
                init()
            }
            viewTask = nightView.requestCompositePreloadTask()
            if (viewTask != null) {
                viewsTask.add(viewTask)
            }
            // At night the night view becomes current straight away, with no fade.
            setView(nightView)
            this.nightView = nightView
        } else {
            setView(defaultView)
        }

        landscapePreloadTask.add(viewsTask)
    }

    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        if (defaultView == null) {
            // not initialized yet
            return
        }
        // Only a full change or a light change can move the sun across the threshold, so other
        // deltas are ignored.
        if (delta.all || delta.lightChanged) {
            updateView()
        }
    }

    override fun doAttach() {
        super.doAttach()
        if (defaultView == null) {
            // not initialized yet
            return
        }
        updateView()
    }

    override fun doDispose() {
        // The fade is cancelled before the views are disposed, so the ticker listener and the
        // texture object are released first.
        if (fadingView != null) {
            // a fade is in progress, interrupt it
            cancelFade()
        }

        nightView?.let { nightView ->
            if (!nightView.isDisposed) {
                nightView.dispose()
            }
            this.nightView = null
        }
        // A pending night preload is cancelled and forgotten.
        nightViewLoadTask?.let { loadTask ->
            loadTask.cancel()
            nightViewLoadTask = null
        }
        defaultView?.let { defaultView ->
            if (!defaultView.isDisposed) {
                defaultView.dispose()
            }
            this.defaultView = null
        }
    }

    companion object {
        /**
         * Used by updateView only when the night manifest's entrance mode is 0.
         */
        private const val NIGHT_ENTRANCE_DELAY_MS = 1_000L

        /**
         * Sun elevation threshold to switch between night and day views.
         */
        private const val SUN_ELEVATION_NIGHT = 1.5

        /**
         * Above this elevation the fade runs at its fastest speed.
         */
        private const val SUN_ELEVATION_DAY = 10.0
    }
}
