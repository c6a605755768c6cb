/*
 * Display container that holds one Landscape at a time and falls back to a SkyLandscape built from
 * the context when none is open. Assigning landscape tears down the old one, sizes and adds the
 * new one, attaches it once the host is on a stage and has a width, and dispatches
 * onLandscapeSwitch with both landscapes. doLayout and doStageAdded retry the attach, so a
 * landscape assigned before layout or staging is still attached later. Play state follows the
 * host's content play flag and is passed to the context as visibility.
 */
package yo.lib.gl.stage

import app.landscape4.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.gl.display.ValidatedDisplayObject
import rs.lib.mp.pixi.Rectangle
import app.sky.landscape.SkyLandscape
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.model.LandscapeTransform

class LandscapeHost(val context: LandscapeContext): ValidatedDisplayObject() {
    @JvmField
    var onLandscapeSwitch = EventDispatcher<Event>()

    /**
     * This is created during construction, because landscape's initial value reads it. Switching
     * never disposes it; only doDispose releases it.
     */
    val emptyLandscape by lazy {
        val result = SkyLandscape()
        result.setup(context)
        result
    }

    var landscape: Landscape = emptyLandscape
    set(value) {
        // Reassigning the current landscape does nothing, so no event is dispatched.
        if (value == field) return
        val oldLandscape = field
        if (oldLandscape.isAttached) {
            oldLandscape.detach()
        }
        if (oldLandscape.parent === this) {
            removeChild(oldLandscape)
        }
        if (oldLandscape != emptyLandscape) {
            oldLandscape.dispose()
        }

        // On a fresh restart the host may not be dimensioned yet, so width and height can be NaN.
        // The landscape is resized in doLayout() later.

        if (!width.isNaN() && !height.isNaN()) value.setViewport(width.toInt(), height.toInt())
        // The event is filled before field changes, so listeners see both the outgoing and the
        // incoming landscape.
        val e = LandscapeChangeEvent()
        e.oldLandscape = oldLandscape
        e.newLandscape = value
        field = value
        addChild(value)
        // Attaching needs a stage and a known width. Otherwise doLayout or doStageAdded attaches
        // the landscape later.
        if (stage != null && !width.isNaN()) {
            landscape.attach(landscape.info)
        }
        landscape.isPlay = isContentPlay()
        if (isContentVisible) {
            invalidate()
            apply()
        }

        var view = value.view
        // Unless the renderer draws on demand, the view starts zoomed in 5% (scale × 1.05) and
        // animates back to its own transform.
        if (!context.renderer.isOnDemand) {
            if (view.isReadyToTransform && view.defaultTransform != null) {
                val transform = LandscapeTransform(checkNotNull(view.transform))
                val zoomTransform = LandscapeTransform(transform)
                // For example, a scale of 2.0 becomes 2.1 here, and animateTransform then eases it
                // back to 2.0.
                zoomTransform.scale *= 1.05f
                view.assignTransform(zoomTransform)
                view.animateTransform(transform, 0.000625f)
            }
        }

        value.opened()
        onLandscapeSwitch.dispatch(e)
    }

    fun closeLandscape() {
        landscape = emptyLandscape
    }

    override fun doBeforeChildrenDispose() {
        context.sun.setEnabled(false)
        landscape.detach()
        super.doBeforeChildrenDispose()
    }

    override fun doContentPlay(value: Boolean) {
        context.setVisible(value)
        landscape.isPlay = value
    }
    
    override fun doContentVisible(value: Boolean) {
        if (value) {
            invalidate()
        }
    }

    override fun doDispose() {
        context.dispose()
        emptyLandscape.dispose()
        super.doDispose()
    }

    override fun doLayout() {
        if (!isContentVisible) return
        if (!width.isNaN() && !height.isNaN()) landscape.setViewport(width.toInt(), height.toInt()) // corresponding to the note on landscape assignment above
        if (!landscape.isAttached && !width.isNaN()) landscape.attach(landscape.info)
        this.clipRect = Rectangle(0f, 0f, width, height)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        addChild(landscape)
        if (!landscape.isAttached && !width.isNaN()) landscape.attach(landscape.info)
    }

    override fun doStageRemoved() {
        if (landscape.isAttached) {
            landscape.detach()
            removeChild(landscape)
        }
    }
}
