/*
 * Recolours a static scenery object for its distance, material and season, and can report taps
 * through onTap. doAttach sets up tap handling and runs doUpdate once. After that,
 * doLandscapeContextChange reruns doUpdate on full or light changes. doUpdate tints the snow and
 * body children separately when a snow child exists; otherwise it tints the whole display object
 * with the material colour.
 */
package yo.lib.gl.stage.landscape.parts

import app.display.TapListener
import app.landscape4.LandscapeDelta
import landscape.applyColorTransform
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.event.Signal
import yo.lib.mp.gl.landscape.core.LandscapePart

open class StaticObjectPart(name: String, distance: Float) : LandscapePart(name) {

    /**
     * Applied to the container only when interactive is true and this value is non-null at attach
     * time.
     */
    var hitRect: Rectangle? = null
    @JvmField
    var interactive = false
    var snowAlways = false
    @JvmField
    var snowInWinter = false
    val onTap = Signal<PixiEvent>()

    /**
     * Material key for the colour transform; doUpdate may swap in snow for one update without
     * changing this field.
     */
    var material: String = "ground"

    init {
        this.distance = distance
    }

    private val tapListener = TapListener()

    override fun doAttach() {
        val dob = this.dob ?: return
        if (dob is DisplayObjectContainer) {
            dob.interactive = interactive
            // Interactivity is read here and again in doDetach, so changing it while attached
            // leaves attach and detach out of step.
            if (interactive) {
                if (hitRect != null) {
                    dob.hitRect = hitRect
                }
                tapListener.attach(dob, handleTap)
            }
        }
        doUpdate()
    }

    override fun doDetach() {
        if (interactive) {
            tapListener.detach()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        if (delta.all || delta.lightChanged) {
            doUpdate()
        }
    }

    protected open fun doUpdate() {
        var material = this.material
        // && binds tighter than ||, so snow applies when snowAlways is set, or when snowInWinter
        // is set and the season is winter.
        if (snowAlways || snowInWinter && context.momentDay.getSeasonId() == "winter") {
            material = "snow"
        }
        // Either child name is accepted; when a snow child exists, the whole-object tint below is
        // skipped.
        var snowMc = this.container.getChildByNameOrNull("snow_mc") ?: container.getChildByNameOrNull("snow")
        if (snowMc != null) {
            var bodyMc = container.getChildByNameOrNull("body_mc") ?: container.getChildByNameOrNull("body") as DisplayObject
            // Snow child visibility follows the season alone, not snowInWinter.
            val snow = context.momentDay.getSeasonId() == "winter"
            snowMc.visible = snowAlways || snow
            if (!snowAlways && !snow) {
                setDistanceColorTransform(bodyMc, distance)
                return
            }
            setDistanceColorTransform(snowMc, distance, "snow")
            setDistanceColorTransform(bodyMc, distance)
            return
        }
        val dob = checkNotNull(this.dob)
        val colorTransform = dob.requestColorTransform()
        context.applyColorTransform(colorTransform, distance, material)
        dob.applyColorTransform()
    }

    private val handleTap = object : TapListener.TapHandler {
        override fun handle(e: PixiEvent?) {
            onTap.dispatch(e)
        }
    }
}
