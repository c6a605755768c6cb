package yo.lib.gl.ui.forecastPanel

import rs.lib.gl.ui.IPressable
import rs.lib.mp.gl.display.ValidatedDisplayObject
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectUtils

/**
 * The skin of a selected day tile: a back layer with a front layer over it, both the size of the
 * skin. The pressed state goes to both layers.
 */
class DayTileSkin(private val front: DisplayObject, private val back: DisplayObject) : ValidatedDisplayObject(), IPressable {
    private var pressed = false

    init {
        addChild(back)
        addChild(front)
    }

    override fun getPressed(): Boolean = pressed

    override fun setPressed(value: Boolean) {
        if (pressed == value) return
        pressed = value
        (front as? IPressable)?.setPressed(value)
        (back as? IPressable)?.setPressed(value)
    }

    override fun doLayout() {
        DisplayObjectUtils.setSizedSize(back, width, height)
        DisplayObjectUtils.setSizedSize(front, width, height)
        (back as? ValidatedDisplayObject)?.apply()
        (front as? ValidatedDisplayObject)?.apply()
    }
}
