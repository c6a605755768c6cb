package app.sky2

import app.landscape4.LandscapeDelta

/**
 * The pending change of the sky, gathered by SkyModel between validations and dispatched as the
 * value of its change event. Flags only ever turn on; a new event starts with all of them off.
 */
class SkyEvent {
    /**
     * Everything changed, listeners redo their whole state.
     */
    @JvmField
    var all = false

    /**
     * The sky size or scale changed.
     */
    @JvmField
    var sizeChanged = false

    /**
     * Something besides the size changed: the landscape context, the offset or the white alpha.
     */
    @JvmField
    var changed = false

    private var offsetChanged = false

    var allChanged: Boolean
        get() = all
        set(value) {
            all = value
        }

    var alphaChanged = false
        set(value) {
            field = value
            if (value) changed = true
        }

    /**
     * The landscape context change this sky change comes from, null when the sky model itself
     * changed.
     */
    var landscapeDelta: LandscapeDelta? = null
        set(value) {
            field = value
            if (value != null) changed = true
        }

    val delta: LandscapeDelta?
        get() = landscapeDelta

    val contextDelta: LandscapeDelta?
        get() = landscapeDelta

    val changedSource: LandscapeDelta?
        get() = landscapeDelta

    val contextChanged: Boolean
        get() = landscapeDelta != null

    /**
     * The sky model itself (size, offset, alpha or everything) changed.
     */
    val isChanged: Boolean
        get() = all || sizeChanged || alphaChanged || offsetChanged

    val modelChanged: Boolean
        get() = isChanged

    /**
     * The sun moved: the moment or its astro state changed.
     */
    val isSunChanged: Boolean
        get() {
            val d = landscapeDelta ?: return false
            if (d.all) return true
            val md = d.momentDelta ?: return false
            return md.all || md.astroChanged
        }

    /**
     * The look of the sky changed: the model itself, the weather or the sun.
     */
    val skyChanged: Boolean
        get() {
            if (isChanged) return true
            val d = landscapeDelta ?: return false
            return d.all || d.weatherChanged || isSunChanged
        }

    fun setOffsetChanged(value: Boolean) {
        offsetChanged = value
        if (value) changed = true
    }

    fun positionChanged(): Boolean = offsetChanged

    override fun toString(): String {
        return "SkyEvent(all=$all, size=$sizeChanged, offset=$offsetChanged, alpha=$alphaChanged, delta=${landscapeDelta != null})"
    }
}
