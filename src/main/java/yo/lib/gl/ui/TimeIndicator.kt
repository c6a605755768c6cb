package yo.lib.gl.ui

import rs.lib.gl.ui.UiSkinContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.time.Moment

/**
 * The HUD clock: a [TimeLabel] of the moment on a skin. In transparent mode the transparent skin
 * is used instead of the background skin; with no transparent skin it then has none.
 */
class TimeIndicator(moment: Moment) : UiSkinContainer(TimeLabel(moment)) {
    private var transparentSkin: DisplayObject? = null
    private var isTransparent = false

    init {
        name = "TimeIndicator"
    }

    fun getTimeLabel(): TimeLabel {
        return content as TimeLabel
    }

    fun setTransparent(value: Boolean) {
        if (isTransparent == value) return
        isTransparent = value
        invalidateSkin()
    }

    fun setTransparentSkin(dob: DisplayObject?) {
        if (transparentSkin === dob) return
        transparentSkin = dob
        invalidateSkin()
    }

    override fun doPickSkin(): DisplayObject? {
        return if (isTransparent) transparentSkin else super.doPickSkin()
    }
}
